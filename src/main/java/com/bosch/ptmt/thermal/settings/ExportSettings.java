/*
 * Holds the options for an export: flags for which content goes in, a length unit, a number of
 * decimal places, a set of local counterparts and a title. The constructor sets every field to a
 * default and then lets readJSON overwrite any key found in the JSON string that the settings
 * manager keeps under EXPORT_SETTINGS. store writes the current state back under the same key
 * through toJSON, so setters only change memory until store is called. getUnitFormatter builds one
 * NumberFormat from the locale of an AppSettings on first use and keeps it, changing only its
 * fraction digits on later calls.
 */
package com.bosch.ptmt.thermal.settings;

import android.text.TextUtils;
import android.util.Log;

import com.bosch.ptmt.thermal.enums.Unit;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding all settings regarding the export.<br>
 */
public class ExportSettings {

    private boolean exportNotes;
    private boolean exportPictures;
    private boolean exportTodos;
    private boolean exportWallsWithObjects;
    private boolean exportAreas;
    private boolean exportAngles;
    private boolean exportOnlySelfMeasured;
    private boolean exportUseOwnLogo;
    private boolean shouldUseOwnLogo;
    private boolean settingsModified;
    /**
     * Unlike settingsModified, this flag is neither read by readJSON nor written by toJSON, so it
     * lasts only as long as this instance.
     */
    private boolean settingsChanged;
    /**
     * Null until the first getUnitFormatter call, then the same instance is reused and mutated.
     */
    private NumberFormat unitFormatter;
    private Unit unit;
    private int decimalPlaces;
    private boolean localSettingsNotes;
    private boolean localSettingsTodos;
    private boolean localSettingsAngles;
    private boolean localSettingsSelfMeasured;
    private boolean localSettingsUseOwnLogo;
    private Unit localSettingsUnit;
    private int localSettingsDecimalPlaces;
    private boolean localExportSettings;
    private String titleName;

    /**
     * Source of the stored JSON in the constructor and target of store; it is also handed to
     * AppSettings to obtain the formatter's locale.
     */
    private final ISettingsManager settingsMgr;

    public ExportSettings(ISettingsManager settingsMgr) {

        // Defaults must be set before readJSON because each optX call there falls back to the
        // current field value; with an empty, missing or unparsable string every field keeps these
        // values.
        this.exportNotes = true;
        this.exportPictures = true;
        this.exportTodos = true;
        this.exportWallsWithObjects = true;
        this.exportAreas = true;
        this.exportAngles = false;
        this.exportOnlySelfMeasured = true;
        this.exportUseOwnLogo = false;
        this.shouldUseOwnLogo = false;

        this.unit = Unit.cm;
        this.decimalPlaces = 0;

        this.localSettingsNotes = true;
        this.localSettingsTodos = true;
        this.localSettingsAngles = true;
        this.localSettingsSelfMeasured = true;
        this.localSettingsUseOwnLogo = true;
        this.localSettingsUnit = Unit.cm;
        // -1 lasts only while no JSON object is parsed; once readJSON parses one without the local
        // decimal key, this takes the value of decimalPlaces instead.
        this.localSettingsDecimalPlaces = -1;
        this.localExportSettings = false;
        this.titleName = "";

        this.settingsMgr = settingsMgr;
        final String json = settingsMgr.getString(ApplicationSettings.EXPORT_SETTINGS);
        readJSON(json);
    }

    public boolean isShouldUseOwnLogo() {
        return shouldUseOwnLogo;
    }

    public void setShouldUseOwnLogo(boolean shouldUseOwnLogo) {
        this.shouldUseOwnLogo = shouldUseOwnLogo;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public Unit getUnit() {
        return unit;
    }

    /**
     * Callers that kept an earlier reference see any change in fraction digits, since the one
     * cached object is mutated rather than replaced.
     */
    public NumberFormat getUnitFormatter() {
        return getUnitFormatter(this.decimalPlaces);
    }

    /**
     * Only the first call reads a locale, so a later change of the app locale does not reach the
     * cached formatter; later calls just compare and reset the maximum fraction digits.
     */
    private NumberFormat getUnitFormatter(int decimalPlaces) {
        if (this.unitFormatter == null) {
            AppSettings tempAppSettings = new AppSettings(settingsMgr);
            this.unitFormatter = createUnitFormatter(tempAppSettings.getLocale(), decimalPlaces);
        } else {
            if (this.unitFormatter.getMaximumFractionDigits() != decimalPlaces) {
                setDecimalPlaces(this.unitFormatter, decimalPlaces);
            }
        }
        return this.unitFormatter;
    }

    /**
     * In a locale using a point, 2 places turn 1234.5678 into 1234.57 and 2.10 into 2.1, because
     * grouping is off and the minimum fraction is 0; with 0 places 2.5 rounds half up to 3 and 0.4
     * gives 0, as one integer digit is always kept.
     */
    private static NumberFormat createUnitFormatter(Locale locale, int decimalPlaces) {
        NumberFormat formatter = NumberFormat.getNumberInstance(locale);
        setDecimalPlaces(formatter, decimalPlaces);
        formatter.setGroupingUsed(false);
        formatter.setMinimumIntegerDigits(1);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        return formatter;
    }

    public boolean isExportAngles() {
        return exportAngles;
    }

    public boolean isExportAreas() {
        return exportAreas;
    }

    public boolean isExportNotes() {
        return exportNotes;
    }

    public boolean isExportOnlySelfMeasured() {
        return exportOnlySelfMeasured;
    }

    public boolean isExportPictures() {
        return exportPictures;
    }

    public boolean isExportUseOwnLogo() {
        return exportUseOwnLogo;
    }

    public boolean isExportWallsWithObjects() {
        return exportWallsWithObjects;
    }

    public boolean isExportTodos() {
        return exportTodos;
    }

    public boolean isSettingsModified() {
        return settingsModified;
    }

    public void setSettingsModified(boolean settingsModified) {
        this.settingsModified = settingsModified;
    }

    public boolean isSettingsChanged() {
        return settingsChanged;
    }

    public void setSettingsChanged(boolean settingsChanged) {
        this.settingsChanged = settingsChanged;
    }

    /**
     * Changes only the stored count; the cached formatter picks it up on the next getUnitFormatter
     * call.
     */
    public void setDecimalPlaces(int decimalPlaces) {
        if (this.decimalPlaces != decimalPlaces) {
            this.decimalPlaces = decimalPlaces;
        }
    }

    /**
     * A minimum of 0 drops trailing zeros, so the count is an upper bound on fraction digits, not
     * a fixed width.
     */
    private static void setDecimalPlaces(NumberFormat format, int decimalPlaces) {
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(decimalPlaces);
    }

    public void setExportAngles(boolean exportAngles) {
        this.exportAngles = exportAngles;
    }

    public void setExportUseOwnLogo(boolean exportUseOwnLogo) {
        this.exportUseOwnLogo = exportUseOwnLogo;
    }

    /**
     * @see #exportAreas
     */
    public void setExportAreas(boolean exportAreas) {
        this.exportAreas = exportAreas;
    }

    /**
     * @see #exportNotes
     */
    public void setExportNotes(boolean exportNotes) {
        this.exportNotes = exportNotes;
    }

    /**
     * @see #exportOnlySelfMeasured
     */
    public void setExportOnlySelfMeasured(boolean exportOnlySelfMeasured) {
        this.exportOnlySelfMeasured = exportOnlySelfMeasured;
    }

    /**
     * @see #exportPictures
     */
    public void setExportPictures(boolean exportPictures) {
        this.exportPictures = exportPictures;
    }

    /**
     * @see #exportTodos
     */
    public void setExportTodos(boolean exportTodos) {
        this.exportTodos = exportTodos;
    }

    /**
     * @see #exportWallsWithObjects
     */
    public void setExportWallsWithObjects(boolean exportWallsWithObjects) {
        this.exportWallsWithObjects = exportWallsWithObjects;
    }

    /**
     * Sets a new measurement unit to be used in the export.
     *
     * @param unit measurement unit
     */
    public void setUnit(Unit unit) {
        if (this.unit != unit) {
            this.unit = unit;
        }
    }

    public boolean isLocalSettingsNotes() {
        return localSettingsNotes;
    }

    public void setLocalSettingsNotes(boolean localSettingsNotes) {
        this.localSettingsNotes = localSettingsNotes;
    }

    public boolean isLocalSettingsTodos() {
        return localSettingsTodos;
    }

    public void setLocalSettingsTodos(boolean localSettingsTodos) {
        this.localSettingsTodos = localSettingsTodos;
    }

    public boolean isLocalSettingsAngles() {
        return localSettingsAngles;
    }

    public void setLocalSettingsAngles(boolean localSettingsAngles) {
        this.localSettingsAngles = localSettingsAngles;
    }

    public boolean isLocalSettingsSelfMeasured() {
        return localSettingsSelfMeasured;
    }

    public void setLocalSettingsSelfMeasured(boolean localSettingsSelfMeasured) {
        this.localSettingsSelfMeasured = localSettingsSelfMeasured;
    }

    public Unit getLocalSettingsUnit() {
        return localSettingsUnit;
    }

    public void setLocalSettingsUnit(Unit localSettingsUnit) {
        this.localSettingsUnit = localSettingsUnit;
    }

    public int getLocalSettingsDecimalPlaces() {
        return localSettingsDecimalPlaces;
    }

    public void setLocalSettingsDecimalPlaces(int localSettingsDecimalPlaces) {
        this.localSettingsDecimalPlaces = localSettingsDecimalPlaces;
    }

    public boolean isLocalExportSettings() {
        return localExportSettings;
    }

    public void setLocalExportSettings(boolean localExportSettings) {
        this.localExportSettings = localExportSettings;
    }

    public boolean isLocalSettingsUseOwnLogo() {
        return localSettingsUseOwnLogo;
    }

    public void setLocalSettingsUseOwnLogo(boolean localSettingsUseOwnLogo) {
        this.localSettingsUseOwnLogo = localSettingsUseOwnLogo;
    }

    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    /**
     * Saves the {@link ExportSettings} by using {@link #settingsMgr}.
     */
    public void store() {
        // The whole object is rewritten each time, including settingsModified but not
        // settingsChanged.
        final String json = toJSON();
        settingsMgr.putString(ApplicationSettings.EXPORT_SETTINGS, json);
    }

    private void readJSON(String json) {
        // Every key is optional: a missing key, or a value that cannot be read as the needed type,
        // leaves the field's current value, so JSON lacking some keys still loads.
        if (!TextUtils.isEmpty(json)) {
            try {
                // Only this constructor can throw here; if the text is not a JSON object, the
                // exception is logged and all fields keep their defaults.
                final JSONObject object = new JSONObject(json);

                this.exportAngles = object.optBoolean("exportAngles", this.exportAngles);
                this.exportAreas = object.optBoolean("exportAreas", this.exportAreas);
                this.exportNotes = object.optBoolean("exportNotes", this.exportNotes);
                this.exportOnlySelfMeasured = object.optBoolean("exportOnlySelfMeasured", this.exportOnlySelfMeasured);
                this.exportPictures = object.optBoolean("exportPictures", this.exportPictures);
                this.exportTodos = object.optBoolean("exportTodos", this.exportTodos);
                this.exportWallsWithObjects = object.optBoolean("exportWallsWithObjects", this.exportWallsWithObjects);
                this.exportUseOwnLogo = object.optBoolean("exportUseOwnLogo", this.exportUseOwnLogo);
                this.shouldUseOwnLogo = object.optBoolean("shouldUseOwnLogo", this.shouldUseOwnLogo);

                this.settingsModified = object.optBoolean("settingsModified", this.settingsModified);
                // The fallback reads the current unit's name, so unit must be non-null here; the
                // constructor sets it to cm before calling readJSON.
                this.unit = Unit.parseName(object.optString(ApplicationSettings.UNIT_KEY.getKey(), this.unit.name()));
                this.decimalPlaces = object.optInt(ApplicationSettings.DECIMAL_PLACES.getKey(), this.decimalPlaces);

                this.localSettingsNotes = object.optBoolean("localSettingsNotes", this.localSettingsNotes);
                this.localSettingsTodos = object.optBoolean("localSettingsTodos", this.localSettingsTodos);
                this.localSettingsAngles = object.optBoolean("localSettingsAngles", this.localSettingsAngles);
                this.localSettingsSelfMeasured = object.optBoolean("localSettingsSelfMeasured", this.localSettingsSelfMeasured);
                this.localExportSettings = object.optBoolean("localExportSettings", this.localExportSettings);
                // When the key is missing, the value just read for exportUseOwnLogo is used.
                this.localSettingsUseOwnLogo = object.optBoolean("localSettingsUseOwnLogo", this.exportUseOwnLogo);
                // These two fallbacks read unit and decimalPlaces, which were assigned a few lines
                // above, so JSON without local keys copies the global unit and decimal places into
                // the local ones; moving these lines above those assignments would change that.
                this.localSettingsUnit = Unit.parseName(object.optString(ApplicationSettings.LOCAL_UNIT_KEY.getKey(), this.unit.name()));
                this.localSettingsDecimalPlaces = object.optInt(ApplicationSettings.LOCAL_DECIMAL_PLACES.getKey(), this.decimalPlaces);
                // With no default argument a missing key yields an empty string, replacing the
                // current title.
                this.titleName = object.optString("title_name");
            } catch (JSONException e) {
                Log.e("ExportSettings ", "JSONException ", e);
            }
        }
    }

    private String toJSON() {
        // Keys match those read in readJSON, so a stored string loads back into the same fields;
        // the title goes under title_name.
        final JSONObject object = new JSONObject();
        try {
            object.put("exportAngles", this.exportAngles);
            object.put("exportAreas", this.exportAreas);
            object.put("exportNotes", this.exportNotes);
            object.put("exportOnlySelfMeasured", this.exportOnlySelfMeasured);
            object.put("exportPictures", this.exportPictures);
            object.put("exportTodos", this.exportTodos);
            object.put("exportWallsWithObjects", this.exportWallsWithObjects);
            object.put("exportUseOwnLogo", this.exportUseOwnLogo);
            object.put("shouldUseOwnLogo", this.shouldUseOwnLogo);

            object.put("settingsModified", this.settingsModified);
            object.put(ApplicationSettings.UNIT_KEY.getKey(), this.unit != null ? this.unit.name() : Unit.cm);
            object.put(ApplicationSettings.DECIMAL_PLACES.getKey(), this.decimalPlaces);

            object.put("localSettingsNotes", this.localSettingsNotes);
            object.put("localSettingsTodos", this.localSettingsTodos);
            object.put("localSettingsAngles", this.localSettingsAngles);
            object.put("localSettingsSelfMeasured", this.localSettingsSelfMeasured);
            object.put("localExportSettings", this.localExportSettings);
            object.put("title_name", this.titleName);
            object.put("localSettingsUseOwnLogo", this.localSettingsUseOwnLogo);
            object.put(ApplicationSettings.LOCAL_UNIT_KEY.getKey(), this.localSettingsUnit != null ? this.localSettingsUnit.name() : Unit.cm);
            object.put(ApplicationSettings.LOCAL_DECIMAL_PLACES.getKey(), this.localSettingsDecimalPlaces);
        } catch (JSONException e) {
            // A failed put is logged and the object built so far is still returned, so store may
            // save only part of the keys.
            Log.e("ExportSettings ", "JSONException ", e);
        }

        // JSONObject.toString() never returns null.
        return object.toString();
    }
}
