/*
 * Lists language names and ticks the one whose code matches the language stored in the session.
 * The constructor turns each display name into a code through getLanguageCode and keeps those
 * codes in languageList at the same positions as the names. getView recomputes the ticked row from
 * the session on every call and binds a new or reused row. Its click handler reports the chosen
 * name through the LocaleSelected callback, redraws the list and sets two static flags in
 * ConstantsUtils.
 */
package com.bosch.ptmt.thermal.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomLanguageAdapter extends ArrayAdapter<String> {

    Context context;

    LocaleSelected localeSelected;

    String[] languages;

    /**
     * Codes parallel to languages, index for index; indexOf on this list maps the session language
     * back to a row.
     */
    List<String> languageList = new ArrayList<>();

    /**
     * -1 means no row is ticked.
     */
    private int selectedPosition = -1;

    CustomLanguageAdapter(Context context, String[] languages, LocaleSelected localeSelected) {
        // The same array backs the ArrayAdapter, so the row count is the length of languages.
        super(context, R.layout.locale_list_view, languages);

        this.context = context;
        this.languages = languages;
        this.localeSelected = localeSelected;
        for (String language : languages) {
            languageList.add(getLanguageCode(language));
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String language = Session.getSession().getLanguage(context);
        // Reassigned on every bind, so the tick always follows the session language; a code not in
        // the list gives -1 and no tick, and if several names map to "system" only the first of
        // them can be ticked.
        selectedPosition = languageList.indexOf(language);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder;
        // Rows are reused: a row is inflated and given a ViewHolder only when convertView is null,
        // otherwise the holder kept in its tag is used.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.locale_list_view, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.languageName.setText(languages[position]);

        viewHolder.languageName.setTextColor(Color.BLACK);

        viewHolder.checkIcon.setTag(position);
        // INVISIBLE rather than GONE keeps the icon's space, so the text sits at the same place in
        // ticked and unticked rows.
        if (position == selectedPosition) {
            viewHolder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkIcon.setVisibility(View.INVISIBLE);
        }

        // A new listener is set on each bind so it captures this call's position; a reused row
        // would otherwise report the row it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The callback gets the display name, not the code; notifyDataSetChanged makes
                // getView run again, which takes the tick from the session again, so this
                // assignment lasts only until then.
                selectedPosition = position;
                localeSelected.onLocaleSelected(languages[position]);
                notifyDataSetChanged();
                ConstantsUtils.LOCALE_CHANGE = true;
                ConstantsUtils.MainActivity_Locale = true;
            }
        });
        return convertView;
    }

    /**
     * Maps a display name to a language code by exact, case-sensitive match, reading most codes
     * from string resources; "Български" uses the literal "bg", and any name not listed, such as
     * "english" in lower case, gives "system".
     */
    private String getLanguageCode(String language) {
        String languageCode = "system";
        switch (language) {
            case "English":
                languageCode = context.getResources().getString(R.string.lang_en);
                break;
            case "Deutsch":
                languageCode = context.getResources().getString(R.string.lang_de);
                break;
            case "Nederlands":
                languageCode = context.getResources().getString(R.string.lang_nl);
                break;
            case "Simplified Chinese":
                languageCode = context.getResources().getString(R.string.lang_cn);
                break;
            case "Traditional Chinese":
                languageCode = context.getResources().getString(R.string.lang_tw);
                break;
            case "Italiano":
                languageCode = context.getResources().getString(R.string.lang_it);
                break;
            case "Français":
                languageCode = context.getResources().getString(R.string.lang_fr);
                break;
            case "Português":
                languageCode = context.getResources().getString(R.string.lang_pt);
                break;
            case "Svenska":
                languageCode = context.getResources().getString(R.string.lang_sv);
                break;
            case "Русский":
                languageCode = context.getResources().getString(R.string.lang_ru);
                break;
            case "Español":
                languageCode = context.getResources().getString(R.string.lang_es);
                break;
            case "فارسی":
                languageCode = context.getResources().getString(R.string.lang_fa);
                break;
            case "Română":
                languageCode = context.getResources().getString(R.string.lang_ro);
                break;
            case "Türkçe":
                languageCode = context.getResources().getString(R.string.lang_tr);
                break;
            case "한국어":
                languageCode = context.getResources().getString(R.string.lang_ko);
                break;
            case "український":
                languageCode = context.getResources().getString(R.string.lang_uk);
                break;
            case "عربي":
                languageCode = context.getResources().getString(R.string.lang_ar);
                break;
            case "日本語":
                languageCode = context.getResources().getString(R.string.lang_ja);
                break;
            case "Magyar":
                languageCode = context.getResources().getString(R.string.lang_hu);
                break;
            case "Norsk":
                languageCode = context.getResources().getString(R.string.lang_no);
                break;
            case "Dansk":
                languageCode = context.getResources().getString(R.string.lang_da);
                break;
            case "ไทย":
                languageCode = context.getResources().getString(R.string.lang_th);
                break;
            case "Български":
                languageCode = "bg";
                break;
            case "Bahasa Indonesia":
                languageCode = context.getResources().getString(R.string.lang_id);
                break;
            case "Čeština":
                languageCode = context.getResources().getString(R.string.lang_cs);
                break;
            case "Polski":
                languageCode = context.getResources().getString(R.string.lang_pl);
                break;
            case "Ελληνικά":
                languageCode = context.getResources().getString(R.string.lang_el);
                break;
            case "Slovensky":
                languageCode = context.getResources().getString(R.string.lang_sk);
                break;
            default:
                languageCode = "system";
        }

        return languageCode;
    }
}
