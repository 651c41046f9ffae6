/*
 * Declares the same 37 language constants and behaviour as AppLanguage, but lists ENGLISH, SPANISH
 * and FRENCH right after SYSTEM. Because enums compare by declaration order, sorting these
 * constants puts those three first. Since the constant names match, a name stored from either enum
 * resolves through fromString in the other.
 */
package com.bosch.ptmt.thermal.enums;

import android.content.Context;
import android.content.res.Resources;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;

import java.util.Locale;

public enum AppLanguageNA implements Comparable<AppLanguageNA>{

    SYSTEM(null),
    ENGLISH(new Locale("en","")),
    SPANISH(new Locale("es","")),
    FRENCH(new Locale("fr","")),
    ARABIC(new Locale("ar","")),
    BULGARIAN(new Locale("bg","")),
    CZECH(new Locale("cs","")),
    DANISH(new Locale("da","")),
    GERMAN(new Locale("de","")),
    GREEK(new Locale("el","")),
    FARSI(new Locale("fa","")),
    ESTONIAN(new Locale("et","")),
    FINNISH(new Locale("fi","")),
    CROATIAN(new Locale("hr","")),
    HUNGARIAN(new Locale("hu","")),
    INDONESIAN(new Locale("in","")),
    ITALIAN(new Locale("it","")),
    JAPANESE(new Locale("ja","")),
    KOREAN(new Locale("ko","")),
    LITHUANIAN(new Locale("lt","")),
    LATVIAN(new Locale("lv","")),
    MACEDONIA(new Locale("mk","")),
    NORWEGIAN(new Locale("nb","")),
    DUTCH(new Locale("nl","")),
    POLISH(new Locale("pl","")),
    PORTUGUESE(new Locale("pt","")),
    ROMANIAN(new Locale("ro","")),
    RUSSIAN(new Locale("ru","")),
    SLOVAK(new Locale("sk","")),
    SLOVENIAN(new Locale("sl","")),
    SERBIAN(new Locale("sr","")),
    SWEDISH(new Locale("sv","")),
    THAI(new Locale("th","")),
    TURKISH(new Locale("tr","")),
    VIETNAMESE(new Locale("vi","")),
    SIMPLIFIED_CHINESE(new Locale("zh","CN")),
    TRADITIONAL_CHINESE(new Locale("zh","TW"));

    private Locale locale;
    private Context mContext;
    public static AppLanguageNA fromString(final String name){
        AppLanguageNA result = SYSTEM;
        if(name != null){
            try {
                // Locale.ENGLISH keeps the upper-casing stable on any device, so "french" becomes
                // "FRENCH". Unknown names throw IllegalArgumentException, which is swallowed so
                // the result stays SYSTEM.
                result = Enum.valueOf(AppLanguageNA.class, name.toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException e){
                //DO NOTHING
            }
        }
        return result;
    }

    AppLanguageNA(final Locale loc){
        locale = loc;
        // Called for every constant while the enum class initialises, the first call passing
        // SYSTEM's null locale.
        AbstractBaseActivity.setLocale(locale);
    }

    public Locale getLocale(){
        // A null locale marks SYSTEM and is swapped for the device locale each time this is
        // called.
        return locale == null ? Resources.getSystem().getConfiguration().locale : locale;
    }

    /**
     * Stores the context on this shared constant and returns it, so a caller can chain toString.
     */
    public AppLanguageNA setContext(Context context, Locale loc){
        mContext = context;
        return this;
    }

    @Override
    public String toString(){
        if(locale != null) {
            Locale res;
            if (mContext != null) {
                // The comparison is by reference, which holds only for the two Chinese constants
                // themselves. They use resource labels because their display language would
                // otherwise be identical.
                if (locale == TRADITIONAL_CHINESE.getLocale()) {
                    return mContext.getResources().getString(R.string.lang_traditional_chinese);
                }
                if (locale == SIMPLIFIED_CHINESE.getLocale()) {
                    return mContext.getResources().getString(R.string.lang_simplified_chinese);
                }
            }
            res = locale;
            // The language name is rendered in that language itself, e.g. SPANISH gives "español".
            return res.getDisplayLanguage(res);
        }
        return mContext != null ? mContext.getString(R.string.system) : "System";
    }

}
