package com.bosch.ptmt.thermal.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.model.LocalSettingModel;

import java.util.Locale;

/**
 * Applies the app language. The chosen language is stored by LanguageSettings in
 * localSettings.json (LocalSettingModel); "system" follows the device language.
 */
public class LocaleManager {

    private static final String LANGUAGE_SYSTEM = "system";

    /**
     * Wraps the context with the stored language, e.g. from attachBaseContext.
     */
    public Context setLocale(Context context) {
        return updateResources(context, getStoredLocale(context));
    }

    /**
     * Applies a newly chosen language to the given activity and the process default.
     *
     * @param language a Locale string such as "pt" or "zh_TW", or "system"
     * @param isSystemLanguage true to follow the device language
     */
    public Context setNewLocale(Activity activity, String language, boolean isSystemLanguage) {
        Locale locale = isSystemLanguage || LANGUAGE_SYSTEM.equals(language)
                ? getSystemLocale() : toLocale(language);
        Session.getSession().setLanguage(activity, isSystemLanguage ? LANGUAGE_SYSTEM : language);
        return updateResources(activity, locale);
    }

    /**
     * Sets the locale as process default and on the context's resources. From API 24 a new
     * configuration context is returned; older versions update the shared resources in place and
     * return the same context.
     */
    public Context updateResources(Context context, Locale locale) {
        // This also changes the default locale for the whole process.
        Locale.setDefault(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        }
        return updateResourcesLocaleLegacy(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    private Locale getStoredLocale(Context context) {
        LocalSettingModel settings = new LocalSettingModel().getSettingModel(context);
        Locale locale = settings.getLanguageCode();
        if (locale == null || LANGUAGE_SYSTEM.equals(settings.getLanguage())) {
            return getSystemLocale();
        }
        return locale;
    }

    @SuppressWarnings("deprecation")
    private static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }

    private static Locale toLocale(String language) {
        // Locale.toString form: language[_COUNTRY]
        String[] parts = language.split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
