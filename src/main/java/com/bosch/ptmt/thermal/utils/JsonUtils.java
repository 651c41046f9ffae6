package com.bosch.ptmt.thermal.utils;

import android.content.Context;
import android.util.Log;

import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static final String TAG = "JsonUtils";
    /**
     * Created lazily by getDateFormat and shared by dateFromRfc3339 and dateToRfc3339.
     */
    private static SimpleDateFormat dateFormat;

    /**
     * Create a unique identifier.
     * @return String that represents the new identifier.
     */
    public static String createIdentifier() {
        // Gives 36 characters with four hyphens, in upper case, so comparing against lower-case
        // UUID text needs a case-insensitive check.
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }

    /**
     * Gets a Date object from RFC 3339 string.
     * @param src - The date string
     * @return JavaScript Date
     */
    public static Date dateFromRfc3339(String src) {
        Date date = null;
        try {
            // Returns null, after logging, when the text does not start with
            // yyyy-MM-dd'T'HH:mm:ss'Z'. Fractional seconds or numeric offsets before the Z fail to
            // parse.
            date = getDateFormat().parse(src);
        } catch (ParseException pe) {
            Log.e(TAG, "ParseException", pe);
        }
        return date;
    }

    /**
     * Formats the date to a RFC 3339 string format.
     *
     * @param date
     *            - The date object that will be converted to a RFC 3339
     *            compliant string.
     */
    public static String dateToRfc3339(Date date) {
        // A null date gives an empty string, not null.
        String result = "";
        if (date != null) {
            result = getDateFormat().format(date);
        }
        return result;
    }

    /**
     * Gets float value from string. This function is being used as a wrapper to
     * handle exceptions.
     * @param src String
     * @return float
     */
    public static float getFloat(String src) {
        // Null, empty and unparseable input all give 0.0f, so a stored zero cannot be told apart
        // from a failure.
        float result = 0.0f;
        if (src != null && src.length() > 0) {
            try {
                result = Float.parseFloat(src);
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "NumberFormatException", nfe);
            }
        }
        return result;
    }

    /**
     * Set/Get Method for Date Format
     * @return DataFormat
     */
    private static DateFormat getDateFormat() {
        if (dateFormat == null) {
            // allowed date format RFC 3339
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        }
        return dateFormat;
    }

    /**
     * Method converts the format of date to dd/MM/yy
     * @param lastModifiedTime Date
     * @return String
     */
    public static String formatTimestamp(Date lastModifiedTime) {
        // Fixed day-first pattern with a two-digit year; the app locale does not change the field
        // order.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", AbstractBaseActivity.getLocale());
        return dateFormat.format(lastModifiedTime);
    }

    /**
     * Method used to convert date to dd-MM-yyyy format
     *
     * @param date Date
     * @return String
     */
    public static String formatPlanDate(Date date) {
        SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy", AbstractBaseActivity.getLocale());
        return df2.format(date);
    }

    /**
     * Format GTC date date. Format GTC according to the Device Setting
     *
     * @param date    the date
     * @param context the context
     * @return the date
     */
    public static String formatGTCDate(Date date, Context context) {
        // Follows the device's date-order setting rather than the app locale.
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        return df.format(date);
    }

    /**
     * formate Time according to the device setting(US, UK etc.)
     *
     * @param date    the date
     * @param context the context
     * @return the date
     */
    public static String formatGTCTime(Date date, Context context) {
        // Follows the device's 12/24-hour setting.
        java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
        return df.format(date);

    }

    /**
     * Method converts the format of date to dd/MM/yy
     * @param lastModifiedTime Date
     * @return String
     */
    public static String formatDateForPlanList(Date lastModifiedTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", AbstractBaseActivity.getLocale());
        return dateFormat.format(lastModifiedTime);
    }

    /**
     * Gets the formatted date from object.
     *
     * @param lastModifiedTime The date object.
     * @return String - formatted date
     */
    public static String formatTimestampDate(Date lastModifiedTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", AbstractBaseActivity.getLocale());
        return dateFormat.format(lastModifiedTime);
    }

    /**
     * Method converts the format of time to hh:mm a for English, HH:mm otherwise
     *
     * @param appSettings
     * @param lastModifiedTime Date
     * @return String
     */
    public static String formatTimestampTime(AppSettings appSettings, Date lastModifiedTime) {
        // Only the language is checked, so every English variant gets the 12-hour clock.
        if (appSettings.getLocale().getLanguage().equalsIgnoreCase("en")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a", appSettings.getLocale());
            return dateFormat.format(lastModifiedTime);
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", appSettings.getLocale());
            return dateFormat.format(lastModifiedTime);
        }
    }

    /**
     * Converts point to JSON object.
     *
     * @param point
     *            CGPoint - The value that will be converted to JSON.
     */
    public static JSONObject pointToJson(CGPoint point) throws JSONException {
        JSONObject jsonPoint = new JSONObject();
        // A null point yields an empty object, which CGPointFromJson reads back as (0, 0).
        if (point != null) {
            jsonPoint.put("x", point.x);
            jsonPoint.put("y", point.y);
        }

        return jsonPoint;
    }

    /**
     * Converts a point to string.
     *
     * @param point
     *            CGPoint
     * @return String
     */
    public static String pointToString(CGPoint point) {
        String result = null;

        if (point != null) {
            // Produces "{x, y}", e.g. "{12.5, 3.0}", which is the form CGPointFromString parses.
            result = "{" + point.x + ", " + point.y + "}";
        }

        return result;
    }

    /**
     * convert json object point to CGPoint
     *
     * @param json json object
     * @return CGPoint
     */
    public static CGPoint CGPointFromJson(JSONObject json) {
        CGPoint point = new CGPoint();

        if (json != null) {
            // Missing or non-numeric keys fall back to 0.
            point.x = (float) json.optDouble("x", 0);
            point.y = (float) json.optDouble("y", 0);
        }

        return point;
    }

    /**
     * @param pointStr string
     * @return cgPoint
     */
    public static CGPoint CGPointFromString(String pointStr) {
        CGPoint point = new CGPoint();

        if (pointStr != null) {
            // Captures runs of signs, digits, dots and exponent markers between the braces. For
            // example, "{12.5, 3.0}" gives x 12.5 and y 3.0. Without a match, the point keeps its
            // constructed values.
            Pattern p = Pattern.compile("\\{([-+0-9.eE]*)[^-+0-9.]*([-+0-9.eE]*)\\}");
            Matcher m = p.matcher(pointStr);
            if (m.find()) {

                // An empty capture group becomes 0 through getFloat.
                point.x = getFloat(m.group(1));
                point.y = getFloat(m.group(2));
            }
        }

        return point;
    }
}
