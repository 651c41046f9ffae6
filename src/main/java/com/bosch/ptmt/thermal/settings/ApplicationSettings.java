/*
 * Pairs each stored preference key with its default value. Boolean, int and float defaults are
 * kept as one Number, with true as 1 and false as 0, while string defaults go to a separate field.
 * The typed getters turn that Number back into whatever type the caller asks for.
 */
package com.bosch.ptmt.thermal.settings;

public enum  ApplicationSettings

{
	RESET_BLUETOOTH("resetBluetooth", false),
	SAVE_CONNECTED_DEVICE("saveConnectedDevice", true),
	CONNECTED_DEVICE_UUID("connectedDeviceUuid", ""),
	CONNECTED_DEVICE_NAME("connectedDeviceName", ""),
    LANGUAGE_KEY("languageKey", ""),
    UNIT_KEY("unitKey", "cm"),
    DECIMAL_PLACES("decimalPlaces",0),
    WALL_THICKNESS("wallThickness", 200f),
	SNAP_TO_ANGLE("snapToAngle", true),
	EXPORT_SETTINGS("exportSettings", ""),
	MEASURES_FOR_PARALLEL_WALL("measuresForParallelWall", true),
	TEMPERATURE_UNIT("swapTemperatureUnit",false),
	SHOW_THERMO_TEMPERATURE_LABELS("showThermoTemperatureLabels", true),
	SHOW_GTC_LABELS("showGtcLabels", true),
	SHOW_CHANGE_USAGE_DATA("showChangeUsageData",true),
    NOTES_SELECTED("notesSelected",false),
    TODOS_SELECTED("todosSelected",false),
    ANGLES_SELECTED("anglesSelected",false),
    SELF_MEASURED_SELECTED("selfMeasuredSelected",false),
    LOCAL_UNIT_KEY("localUnitKey", "cm"),
    LOCAL_DECIMAL_PLACES("localDecimalPlaces",1),
    ;

	/**
	 * Each constant fills exactly one of numDefault and strDefault; the other stays null, which
	 * the getters read as 0, false or null.
	 */
	private final String key;
    private Number numDefault;
    private String strDefault;

    ApplicationSettings(String key, boolean defaultValue)
	{
		this.key = key;
        this.numDefault = (defaultValue == true) ? 1 : 0;
	}

    ApplicationSettings(String key, float defaultValue)
	{
		this.key = key;
		this.numDefault = defaultValue;
	}
	
	ApplicationSettings(String key, int defaultValue)
	{        
	    this.key = key;
        this.numDefault = defaultValue;
	}

    ApplicationSettings(String key, String defaultValue)
	{
		this.key = key;
		this.strDefault = defaultValue;
	}

	/**
	 * True only when the stored number is above zero, so string constants report false and
	 * WALL_THICKNESS (200f) reports true.
	 */
	public boolean getBooleanDefault()
	{
        return (numDefault != null) && numDefault.intValue() > 0;
	}

    public float getFloatDefault()
    {
        // Any numeric constant can be read as float or int: DECIMAL_PLACES gives 0.0f and 0,
        // WALL_THICKNESS gives 200.0f and 200, since intValue drops any fraction.
        return (numDefault == null) ? 0f : numDefault.floatValue();
    }

	public int getIntegerDefault()
	{
        return (numDefault == null) ? 0 : numDefault.intValue();    
	}

	public String getKey()
	{
		return key;
	}

    /**
     * Null for every constant built from a boolean, int or float default.
     */
    public String getStringDefault()
    {
        return this.strDefault;
    }

    /**
     * Changes the default on the shared enum constant, so every later caller in the process sees
     * the new value.
     */
    public void setStrDefault(String strDefault) {
        this.strDefault = strDefault;
    }
}
