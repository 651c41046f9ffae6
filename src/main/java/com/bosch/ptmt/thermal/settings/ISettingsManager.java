package com.bosch.ptmt.thermal.settings;

import java.util.Set;

/**
 * Interface defining basic functions of the application settings manager, most methods corresponds to the methods in {@link android.content.SharedPreferences}.
 */
public interface ISettingsManager {

    /**
     * @see android.content.SharedPreferences#getBoolean(String, boolean)
     */
    boolean getBoolean(ApplicationSettings key);

    /**
     * @see android.content.SharedPreferences#getBoolean(String, boolean)
     */
    boolean getBoolean(String key, boolean defValue);

    /**
     * @see android.content.SharedPreferences.Editor#putBoolean(String, boolean)
     */
    void putBoolean(ApplicationSettings key, boolean value);

    /**
     * @see android.content.SharedPreferences.Editor#putBoolean(String, boolean)
     */
    void putBoolean(String key, boolean value);

    /**
     * @see android.content.SharedPreferences#getFloat(String, float)
     */
    float getFloat(ApplicationSettings key);

    /**
     * @see android.content.SharedPreferences#getFloat(String, float)
     */
    float getFloat(String key, float defValue);

    /**
     * @see android.content.SharedPreferences.Editor#putFloat(String, float)
     */
    void putFloat(ApplicationSettings key, float value);

    /**
     * @see android.content.SharedPreferences.Editor#putFloat(String, float)
     */
    void putFloat(String key, float value);

    /**
     * @see android.content.SharedPreferences#getInt(String, int)
     */
    int getInt(ApplicationSettings key);

    /**
     * @see android.content.SharedPreferences#getInt(String, int)
     */
    int getInt(String key, int defValue);

    /**
     * @see android.content.SharedPreferences.Editor#putInt(String, int)
     */
    void putInt(ApplicationSettings key, int value);

    /**
     * @see android.content.SharedPreferences.Editor#putInt(String, int)
     */
    void putInt(String key, int value);

    /**
     * @see android.content.SharedPreferences#getLong(String, long)
     */
    long getLong(ApplicationSettings key, long defValue);

    /**
     * @see android.content.SharedPreferences#getLong(String, long)
     */
    long getLong(String key, long defValue);

    /**
     * @see android.content.SharedPreferences.Editor#putLong(String, long)
     */
    void putLong(ApplicationSettings key, long value);

    /**
     * @see android.content.SharedPreferences.Editor#putLong(String, long)
     */
    void putLong(String key, long value);

    /**
     * Retrieves a stored String value.
     *
     * @param key identifier for the value
     * @see android.content.SharedPreferences#getString(String, String)
     */
    String getString(ApplicationSettings key);

    /**
     * @see android.content.SharedPreferences#getString(String, String)
     */
    String getString(String key, String defValue);

    /**
     * @see android.content.SharedPreferences.Editor#putString(String, String)
     */
    void putString(ApplicationSettings key, String value);

    /**
     * @see android.content.SharedPreferences.Editor#putString(String, String)
     */
    void putString(String key, String value);

    /**
     * @see android.content.SharedPreferences#getStringSet(String, Set)
     */
    Set<String> getStringSet(ApplicationSettings key, Set<String> defValues);

    /**
     * @see android.content.SharedPreferences#getStringSet(String, Set)
     */
    Set<String> getStringSet(String key, Set<String> defValues);

    /**
     * @see android.content.SharedPreferences.Editor#putStringSet(String, Set)
     */
    void putStringSet(ApplicationSettings key, Set<String> values);

    /**
     * @see android.content.SharedPreferences.Editor#putStringSet(String, Set)
     */
    void putStringSet(String key, Set<String> values);

    /**
     * Get the application specific settings.
     *
     * @return The current application settings.
     */
    AppSettings getAppSettings();

    /**
     * Get the export specific settings.
     *
     * @return The current export settings.
     */
    ExportSettings getExportSettings();

    /**
     * @see android.content.SharedPreferences.Editor#clear()
     */
    void clear();

}
