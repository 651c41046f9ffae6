package com.bosch.ptmt.thermal.utils;

/**
 * Constants shared across the app: action bar header keys, fragment tags, folder names and a few
 * values that are written at run time (locale change flags, orientation, device UUID cache).
 */
public class ConstantsUtils {

    // Action bar headers: setupActionBar picks the action bar layout by these keys.
    public static final String DEFAULT_HEADER = "DEFAULT_HEADER";
    public static final String PLAN_HEADER = "PLAN_HEADER";
    public static final String NOTES_HEADER = "NOTES_HEADER";
    public static final String DETAILS_LIST_HEADER = "DETAILS_LIST_HEADER";
    public static final String EDIT_NOTE_HEADER = "EDIT_NOTE_HEADER";
    public static final String MAINACTIVITY_HEADER = "MAINACTIVITY_HEADER";
    public static final String WIFI_HEADER = "WIFI_HEADER";
    public static final String MEASUREMENT_LIST_HEADER = "MEASUREMENT_LIST_HEADER";
    public static final String MEASUREMENT_LIST_HEADER_FRAGMENT = "MEASUREMENT_LIST_HEADER_FRAGMENT";
    public static final String MEASUREMENT_LIST_HEADER_PHONE = "MEASUREMENT_LIST_HEADER_PHONE";
    public static final String MULTIPLE_EXPORT_HEADER = "MULTIPLE_EXPORT_HEADER";

    // Fragment tags in RetrieveCustomerData.
    public static final String TAG_NOTE_GRAGMENT = "TAG_NOTE_FRAGMENT";
    // RetrieveCustomerData looks the thermal list up as "ThermalI" before a share.
    public static final String TAG_THERMAL_FRAGMENT = "ThermalI";
    public static final String TAG_TODOS_FRAGMENT = "TAG_TODOS_FRAGMENT";
    public static final String TAG_MULTI_THERMAL_EXPORT_FRAGMENT = "TAG_MULTI_THERMAL_EXPORT_FRAGMENT";

    // Download folder of the thermal camera images below the files folder (FTPClientMgrImpl
    // writes into ".GTC_TEMP").
    public static final String FILE_PATH_GTC = "/.GTC_TEMP";
    public static final String NO_MEDIA_FILE_NAME = ".nomedia";

    // Orientation passed to the menu handlers and, as LinearLayout orientation, to the draft popup.
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 0;

    // Audio note recording limit in milliseconds.
    public static final int AUDIO_NOTE_RECORD_MAX_DURATION = 120000;

    // Extra height for the wall view on a phone in portrait.
    public static final float WALL_ADDITTIONAL_SCALE_FACTOR = 100.0f;

    // Written at run time.
    public static String CURRENT_ORIENTATION = "PORTRAIT";
    public static boolean LOCALE_CHANGE = false;
    public static boolean MainActivity_Locale = false;
    public static String sUUID = null;
}
