/*
 * Screen that lists language names from a string array and switches the app language to the one
 * tapped. The list adapter is given this activity as a LocaleSelected listener; onLocaleSelected
 * records the label and setLanguageCode maps it to a Locale. setNewLocale then writes the choice
 * to localSettings.json in the project's Settings folder and afterwards hands the locale to
 * ThermalApp.localeManager. The LocalSettingModel loaded in onCreate is kept and modified in place
 * on each choice, so every save writes its other fields as they were loaded.
 */
package com.bosch.ptmt.thermal.settings;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.LocalSettingModel;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class LanguageSettings extends AbstractBaseActivity implements LocaleSelected {

    /**
     * Loaded once in onCreate; updateLocalSettings changes only its language code and language
     * before each save.
     */
    private LocalSettingModel tempLocalSettings;
    /**
     * Must hold the current label before setLanguageCode runs, since updateLocalSettings stores it
     * as the language name.
     */
    private String languageSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_settings);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        LocalSettingModel localSettingModel = new LocalSettingModel();

        ListView languageList = (ListView) findViewById(R.id.languages_list);
        ImageView backbutton = (ImageView) findViewById(R.id.toolbar_back);

        // Must be loaded before any selection arrives, because every save mutates and writes this
        // model.
        tempLocalSettings = localSettingModel.getSettingModel(ThermalApp.getActivity());

        String[] values = getResources().getStringArray(R.array.languages);

        // The third argument hands this activity to the adapter as its LocaleSelected
        // implementation.
        languageList.setAdapter(new CustomLanguageAdapter(this, values, this));

        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without further changes; each selection has already been saved when it
                // was made.
                finish();
            }
        });

    }

    @Override
    public void onLocaleSelected(String language) {
        // Stored first because updateLocalSettings reads it while setLanguageCode is running.
        languageSelected = language;
        setLanguageCode(language);
    }

    private void setLanguageCode(String language) {

        Locale newLocale;
        // The argument must equal a case label exactly, character for character; any string that
        // matches no label falls through to default and selects the system language.
        switch (language) {
            case "Portugu\u00eas":
                newLocale = new Locale(getResources().getString(R.string.lang_pt));
                setNewLocale(newLocale, false);
                break;

            case "Deutsch":
                newLocale = new Locale(getResources().getString(R.string.lang_de));
                setNewLocale(newLocale, false);
                break;

            case "Espa\u00f1ol":
                newLocale = new Locale(getResources().getString(R.string.lang_es));
                setNewLocale(newLocale, false);
                break;

            case "Svenska":
                newLocale = new Locale(getResources().getString(R.string.lang_sv));
                setNewLocale(newLocale, false);
                break;

            case "Nederlands":
                newLocale = new Locale(getResources().getString(R.string.lang_nl));
                setNewLocale(newLocale, false);
                break;

            case "Dansk":
                newLocale = new Locale(getResources().getString(R.string.lang_da));
                setNewLocale(newLocale, false);
                break;

            case "Italiano":
                newLocale = new Locale(getResources().getString(R.string.lang_it));
                setNewLocale(newLocale, false);
                break;

            case "Polski":
                newLocale = new Locale(getResources().getString(R.string.lang_pl));
                setNewLocale(newLocale, false);
                break;

            case "\u0411\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438":
                newLocale = new Locale(getResources().getString(R.string.lang_bg));
                setNewLocale(newLocale, false);
                break;

            case "\u010ce\u0161tina":
                newLocale = new Locale(getResources().getString(R.string.lang_cs));
                setNewLocale(newLocale, false);
                break;

            case "Slovensky":
                newLocale = new Locale(getResources().getString(R.string.lang_sk));
                setNewLocale(newLocale, false);
                break;

            case "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac":
                newLocale = new Locale(getResources().getString(R.string.lang_el));
                setNewLocale(newLocale, false);
                break;

            case "Rom\u00e2n\u0103":
                newLocale = new Locale(getResources().getString(R.string.lang_ro));
                setNewLocale(newLocale, false);
                break;

            case "\u0420\u0443\u0441\u0441\u043a\u0438\u0439":
                newLocale = new Locale(getResources().getString(R.string.lang_ru));
                setNewLocale(newLocale, false);
                break;

            case "Magyar":
                newLocale = new Locale(getResources().getString(R.string.lang_hu));
                setNewLocale(newLocale, false);
                break;

            case "T\u00fcrk\u00e7e":
                newLocale = new Locale(getResources().getString(R.string.lang_tr));
                setNewLocale(newLocale, false);
                break;

            case "\u0443\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0438\u0439":
                newLocale = new Locale(getResources().getString(R.string.lang_uk));
                setNewLocale(newLocale, false);
                break;

            case "English":
                newLocale = new Locale(getResources().getString(R.string.lang_en));
                setNewLocale(newLocale, false);
                break;

            case "Norsk":
                newLocale = new Locale(getResources().getString(R.string.lang_no));
                setNewLocale(newLocale, false);
                break;

            case "\u0641\u0627\u0631\u0633\u06cc":
                newLocale = new Locale(getResources().getString(R.string.lang_fa));
                setNewLocale(newLocale, false);
                break;

            case "\u0639\u0631\u0628\u064a":
                newLocale = new Locale(getResources().getString(R.string.lang_ar));
                setNewLocale(newLocale, false);
                break;

            case "Fran\u00e7ais":
                newLocale = new Locale(getResources().getString(R.string.lang_fr));
                setNewLocale(newLocale, false);
                break;

            case "Traditional Chinese":
                // The two Chinese cases use the predefined Locale constants, which carry a country
                // as well as a language, while the others build a Locale from a language string
                // resource alone.
                newLocale = Locale.TRADITIONAL_CHINESE;
                setNewLocale(newLocale, false);
                break;

            case "Simplified Chinese":
                newLocale = Locale.SIMPLIFIED_CHINESE;
                setNewLocale(newLocale, false);
                break;

            case "Bahasa Indonesia":
                newLocale = new Locale(getResources().getString(R.string.lang_id));
                setNewLocale(newLocale, false);
                break;

            case "\u0e44\u0e17\u0e22":
                newLocale = new Locale(getResources().getString(R.string.lang_th));
                setNewLocale(newLocale, false);
                break;

            case "\ud55c\uad6d\uc5b4":
                newLocale = new Locale(getResources().getString(R.string.lang_ko));
                setNewLocale(newLocale, false);
                break;
            case "\u65e5\u672c\u8a9e":
                newLocale = new Locale(getResources().getString(R.string.lang_ja));
                setNewLocale(newLocale, false);
                break;

            default:
                // The placeholder language system goes to the locale manager with isSystemLanguage
                // true, and updateLocalSettings stores the device's current language instead of
                // it.
                setNewLocale(new Locale("system"), true);
                break;
        }
    }

    private void setNewLocale(Locale newLocale, boolean isSystemLanguage) {
        // The choice is written to disk before the locale manager is called; newLocale.toString()
        // passes, for example, zh_TW for TRADITIONAL_CHINESE and system for the default case.
        saveSettingValue(newLocale, isSystemLanguage);
        ThermalApp.localeManager.setNewLocale(ThermalApp.getActivity(), newLocale.toString(), isSystemLanguage);
    }

    private void saveSettingValue(final Locale newLocale, final boolean isSystemLanguage) {
        LocalSettingModel updatedLocalSettings = updateLocalSettings(newLocale, isSystemLanguage);
        File settingsFolder = FileUtils.getProjectFolder("Settings", ThermalApp.getActivity());
        File settingsFile = new File(settingsFolder + "/" + "localSettings.json");

        // Creation is tried only when the file is absent; if it fails the stack trace is printed
        // and jsonToFile is still called with the same file.
        if (!settingsFile.exists()) {
            try {
                settingsFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileUtils.jsonToFile(updatedLocalSettings.toGSON(updatedLocalSettings), settingsFile);
    }

    private LocalSettingModel updateLocalSettings(Locale newLocale, boolean isSystemLanguage) {
        // For a named language both the Locale and the tapped label are stored; for the system
        // case only the language part of the device configuration is kept, so a region such as
        // en_GB becomes en, and the label becomes system.
        if (!isSystemLanguage) {
            tempLocalSettings.setLanguageCode(newLocale);
            tempLocalSettings.setLanguage(languageSelected);
        } else {
            Configuration systemConfiguration = Resources.getSystem().getConfiguration();
            tempLocalSettings.setLanguageCode(new Locale(systemConfiguration.locale.getLanguage()));
            tempLocalSettings.setLanguage("system");
        }
        return tempLocalSettings;
    }
}
