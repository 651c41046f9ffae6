/*
 * Lists the languages the app can display, each tied to a Locale, with SYSTEM holding null to mean
 * the device language. fromString turns a stored constant name back into a constant, and toString
 * builds the label shown to the user.
 */
package com.bosch.ptmt.thermal.enums;

import android.content.Context;
import android.content.res.Resources;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;

import java.util.Locale;

public enum AppLanguage implements Comparable<AppLanguage>{

  SYSTEM(null),
  ARABIC(new Locale("ar","")),
  BULGARIAN(new Locale("bg","")),
  CZECH(new Locale("cs","")),
  DANISH(new Locale("da","")),
  GERMAN(new Locale("de","")),
  GREEK(new Locale("el","")),
  ENGLISH(new Locale("en","")),
  FARSI(new Locale("fa","")),
  SPANISH(new Locale("es","")),
  ESTONIAN(new Locale("et","")),
  FINNISH(new Locale("fi","")),
  FRENCH(new Locale("fr","")),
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

  public static AppLanguage fromString(final String name){
    AppLanguage result = SYSTEM;
    if(name != null){
      try {
        // Upper-casing with Locale.ENGLISH keeps the lookup independent of the device locale. For
        // example, "italian" becomes "ITALIAN" even on a Turkish device, where the default rules
        // would produce a dotted capital I. A null or unknown name keeps SYSTEM.
        result = Enum.valueOf(AppLanguage.class, name.toUpperCase(Locale.ENGLISH));
      } catch (IllegalArgumentException e){
        //DO NOTHING
      }
    }
    return result;
  }

  private Locale locale;
  /**
   * Each constant is a single shared instance, so a context set here is seen by every later
   * toString on that constant.
   */
  private Context mContext;

  AppLanguage(final Locale loc){
    locale = loc;
    // Runs once per constant during class initialisation, in declaration order, starting with
    // SYSTEM's null locale.
    AbstractBaseActivity.setLocale(locale);
  }

  public Locale getLocale(){
    // SYSTEM resolves to the device configuration's locale at call time; every other constant
    // returns its own stored Locale object.
    return locale == null ? Resources.getSystem().getConfiguration().locale : locale;
  }

  public AppLanguage setContext(Context context, Locale loc){
    mContext = context;
    return this;
  }

  @Override
  public String toString(){
    if(locale != null) {
      Locale res;
      if (mContext != null) {
        // The identity check works because getLocale returns the very object stored on each
        // non-SYSTEM constant. The two Chinese variants need resource strings because
        // getDisplayLanguage names only the language, so both would get the same label.
        if (locale == TRADITIONAL_CHINESE.getLocale()) {
          return mContext.getResources().getString(R.string.lang_traditional_chinese);
        }
        if (locale == SIMPLIFIED_CHINESE.getLocale()) {
          return mContext.getResources().getString(R.string.lang_simplified_chinese);
        }
      }
      res = locale;
      // Each language names itself in its own language; GERMAN, for example, yields "Deutsch".
      return res.getDisplayLanguage(res);
    }
    return mContext != null ? mContext.getString(R.string.system) : "System";
  }

}
