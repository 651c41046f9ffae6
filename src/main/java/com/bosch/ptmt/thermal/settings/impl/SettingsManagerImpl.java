/*
 * Stores and reads typed app preferences in one private SharedPreferences file named after the
 * application class. Each value type has a getter and setter pair taking an ApplicationSettings
 * entry, plus a pair taking a raw key; the entry forms resolve the key (and, for most getters, the
 * entry's built-in default) and then delegate to the key forms. Setters check their argument, then
 * write through a fresh editor committed with apply(). The AppSettings and ExportSettings wrappers
 * are created on first request, cached in this instance and given this manager to read and write
 * through.
 */
package com.bosch.ptmt.thermal.settings.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ApplicationSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.settings.ISettingsManager;

import java.util.Set;

public final class SettingsManagerImpl implements ISettingsManager {


    /**
     * The fully qualified class name of ThermalApp is the file name, so every manager instance
     * opens the same preferences file.
     */
    private static final String PREFERENCES_NAME = ThermalApp.class.getName();

    private final SharedPreferences prefs;

    /**
     * Created on the first getAppSettings call and reused afterwards.
     */
    private AppSettings appSettings;

    /**
     * Created on the first getExportSettings call and reused afterwards.
     */
    private ExportSettings expSettings;

    /**
     * The constructor is private, so instances come only from here; each call builds a new manager
     * with its own cached wrappers over the same file.
     */
    public static ISettingsManager newInstance(final Context context) {
        return new SettingsManagerImpl(context);
    }

    /**
     * Shared argument check for every put method; the message names the offending parameter, e.g.
     * "Parameter 'key' must not be null".
     */
    private static void checkNull(final Object obj, final String objName) {
        if (obj == null) {
            throw new IllegalArgumentException(String.format("Parameter '%1$s' must not be null", objName));
        }
    }

    private SettingsManagerImpl(final Context context) {
        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void clear() {
        // Removes every key in this preferences file; apply() updates the in-memory copy at once
        // and writes to disk in the background.
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    @Override
    public AppSettings getAppSettings() {
        // The wrapper receives this manager, so it reads and writes through the same preferences
        // file.
        if (appSettings == null) {
            appSettings = new AppSettings(this);
        }
        return appSettings;
    }

    @Override
    public boolean getBoolean(final ApplicationSettings setting) {
        // Getters given a null setting fall back to a neutral value instead of throwing: false
        // here, 0f, 0 and null in the other typed getters, and the caller's default for long and
        // string-set.
        if (setting == null) {
            return false;
        }
        return getBoolean(setting.getKey(), setting.getBooleanDefault());
    }

    @Override
    public boolean getBoolean(final String key, final boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    @Override
    public ExportSettings getExportSettings() {
        if (expSettings == null) {
            expSettings = new ExportSettings(this);
        }
        return expSettings;
    }

    @Override
    public float getFloat(final ApplicationSettings setting) {
        if (setting == null) {
            return 0f;
        } else {
            return getFloat(setting.getKey(), setting.getFloatDefault());
        }
    }

    @Override
    public float getFloat(final String key, final float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    @Override
    public int getInt(final ApplicationSettings setting) {
        if (setting == null) {
            return 0;
        }
        return getInt(setting.getKey(), setting.getIntegerDefault());
    }

    @Override
    public int getInt(final String key, final int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    @Override
    public long getLong(final ApplicationSettings setting, final long defaultValue) {
        if (setting == null) {
            return defaultValue;
        } else {
            return getLong(setting.getKey(), defaultValue);
        }
    }

    @Override
    public long getLong(final String key, final long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    @Override
    public String getString(final ApplicationSettings setting) {
        if (setting == null) {
            return null;
        }
        return getString(setting.getKey(), setting.getStringDefault());
    }

    @Override
    public String getString(final String key, final String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    @Override
    public Set<String> getStringSet(final ApplicationSettings setting, final Set<String> defaultValue) {
        if (setting == null) {
            return defaultValue;
        } else {
            return getStringSet(setting.getKey(), defaultValue);
        }
    }

    @Override
    public Set<String> getStringSet(final String key, final Set<String> defaultValue) {
        return prefs.getStringSet(key, defaultValue);
    }

    @Override
    public void putBoolean(final ApplicationSettings setting, final boolean value) {
        checkNull(setting, "setting");
        putBoolean(setting.getKey(), value);
    }

    @Override
    public void putBoolean(final String key, final boolean value) {
        checkNull(key, "key");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public void putFloat(final ApplicationSettings setting, final float value) {
        checkNull(setting, "setting");
        putFloat(setting.getKey(), value);
    }

    @Override
    public void putFloat(final String key, final float value) {
        checkNull(key, "key");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    @Override
    public void putInt(final ApplicationSettings setting, final int value) {
        checkNull(setting, "setting");
        putInt(setting.getKey(), value);
    }

    @Override
    public void putInt(final String key, final int value) {
        checkNull(key, "key");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    @Override
    public void putLong(final ApplicationSettings setting, final long value) {
        checkNull(setting, "setting");
        putLong(setting.getKey(), value);
    }

    @Override
    public void putLong(final String key, final long value) {
        checkNull(key, "key");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    @Override
    public void putString(final ApplicationSettings setting, final String value) {
        checkNull(setting, "setting");
        putString(setting.getKey(), value);
    }

    @Override
    public void putString(final String key, final String value) {
        checkNull(key, "key");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public void putStringSet(final ApplicationSettings setting, final Set<String> value) {
        checkNull(setting, "setting");
        putStringSet(setting.getKey(), value);

    }

    @Override
    public void putStringSet(final String key, final Set<String> value) {
        checkNull(key, "key");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

}
