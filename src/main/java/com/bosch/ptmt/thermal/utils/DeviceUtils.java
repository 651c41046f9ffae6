package com.bosch.ptmt.thermal.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.measurementunit.ThermoMeasurementUnit;
import com.bosch.ptmt.thermal.model.GTCMetaDataContainer;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.parser.impl.GTCMetaDataParserImpl;
import com.bosch.ptmt.thermal.settings.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.UUID;

/**
 * The Class DeviceUtils to check device is tablet or not and get unique id for device.
 */
public class DeviceUtils {

    private static final String TAG = DeviceUtils.class.getSimpleName();

    /**
     * Check device is tablet or not by calculating the diagonal of the screen.
     *
     * @param activity the activity
     * @return true, if is tablet device
     */
    public static boolean issTabletDevice(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Physical size comes from pixel counts divided by dpi. Example: 1080 x 1920 at 420 dpi is
        // 2.57 x 4.57 inches, about a 5.2 inch diagonal, so not a tablet. This uses the reported
        // xdpi/ydpi, not the isTablet resource used elsewhere.
        float yInches = dm.heightPixels / dm.ydpi;
        float xInches = dm.widthPixels / dm.xdpi;
        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
        if (diagonalInches >= 6.5) {
            // 6.5inch device or bigger
            return true;
        } else {
            // smaller device
            return false;
        }
    }

    /**
     * Gives back the maximum width and length of the screen.
     *
     * @param context the context
     * @param size    - the size which the parameter to return the result
     */
    public static void getDisplaySize(Context context, Point size) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The values follow the current rotation, so width and height swap when the screen turns.
        size.x = metrics.widthPixels;
        size.y = metrics.heightPixels;
    }

    /**
     * Gets the displaysize based on orientation. landscape and portrait.
     *
     * @param context the context
     * @param size    the size
     */
    public static void getDisplaySizeBasedOnOrientation(
            Context context, Point size) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        size.x = metrics.widthPixels;
        size.y = metrics.heightPixels;
        // The context must be an Activity; anything else throws ClassCastException here.
        int rotation = ((Activity) context).getWindowManager().getDefaultDisplay()
                .getRotation();

        if (DeviceUtils.isTablet(context)) {
            // True when the tablet's natural orientation is landscape: landscape at rotation
            // 0/180, or portrait at 90/270. Then x gets the longer side. Otherwise, and always on
            // phones, x gets the shorter side, so the result does not follow the current rotation.
            if (((DeviceUtils.isLandscape(context)) && (rotation == Surface.ROTATION_0 || rotation ==
                    Surface
                            .ROTATION_180)) || ((!DeviceUtils.isLandscape(context)) && (rotation == Surface
                    .ROTATION_90 || rotation == Surface.ROTATION_270))) {
                if (metrics.widthPixels > metrics.heightPixels) {
                    size.x = metrics.widthPixels;
                    size.y = metrics.heightPixels;
                } else {
                    size.x = metrics.heightPixels;
                    size.y = metrics.widthPixels;
                }
            } else {
                if (metrics.widthPixels < metrics.heightPixels) {
                    size.x = metrics.widthPixels;
                    size.y = metrics.heightPixels;
                } else {
                    size.x = metrics.heightPixels;
                    size.y = metrics.widthPixels;
                }
            }
        } else {
            // mobile devices
            if (metrics.widthPixels < metrics.heightPixels) {
                // portrait
                size.x = metrics.widthPixels;
                size.y = metrics.heightPixels;
            } else {
                // landscape
                size.x = metrics.heightPixels;
                size.y = metrics.widthPixels;
            }
        }
    }

    public static boolean isTablet(Context c) {
        boolean isTablet = false;
        try {
            // The resource flag is read first. If it cannot be read, the screen size class
            // decides, and LARGE and XLARGE count as tablet.
            isTablet = c.getResources().getBoolean(R.bool.isTablet);
        } catch (Exception e) {
            e.printStackTrace();
            isTablet = (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        return isTablet;
    }

    /**
     * Checks if is landscape.
     *
     * @param c the context
     * @return true, if is landscape
     */
    public static boolean isLandscape(Context c) {
        boolean isLandscape = false;
        isLandscape = c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        return isLandscape;
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // A null list, or a list without an adapter, is left untouched.
        if (listView != null) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                return;
            }
            // UNSPECIFIED mode lets each row measure to its natural height; the list width only
            // travels along as the size.
            int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View view = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // The previous row goes back as convertView, so an adapter that recycles measures
                // every row with one view.
                view = listAdapter.getView(i, view, listView);
                if (i == 0) {
                    view.setLayoutParams(new LayoutParams(desiredWidth, LayoutParams.WRAP_CONTENT));
                }
                view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            LayoutParams params = listView.getLayoutParams();
            // Adds one divider between each pair of rows, count − 1 in all.
            params.height = totalHeight
                    + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    public static UUID UUID(Context context) {
        // Throws IllegalArgumentException if the file content is not a UUID string.
        return UUID.fromString(UUIDString(context));
    }

    /**
     * Synchronized so the exists-check, write and read run once even with concurrent first calls,
     * instead of two threads writing different ids. The result is cached in ConstantsUtils.sUUID
     * for the life of the process.
     */
    private static synchronized String UUIDString(Context context) {
        if (ConstantsUtils.sUUID == null) {
            final File uuidFile = new File(context.getFilesDir(), "DEVICE_UUID");
            try {
                if (!uuidFile.exists()) {
                    writeUUID(uuidFile);
                }
                // Reads back what the file holds rather than keeping the new value, so the cache
                // always matches the stored id, including one written by an earlier run.
                ConstantsUtils.sUUID = readUUID(uuidFile);
            } catch (Exception e) {
                // Any IO failure surfaces as an unchecked exception. The cache stays null, so the
                // next call tries again.
                throw new RuntimeException(e);
            }
        }
        return ConstantsUtils.sUUID;
    }

    private static void writeUUID(File uuidFile) throws IOException {
        FileOutputStream out = new FileOutputStream(uuidFile);
        // Written with the default charset and read back the same way in readUUID. The UUID text
        // is ASCII, so it round-trips.
        out.write(UUID.randomUUID().toString().getBytes());
        out.close();
    }

    private static String readUUID(File uuidFile) throws IOException {
        RandomAccessFile f = new RandomAccessFile(uuidFile, "r");
        // The whole file is read, so its length must fit in an int.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    /**
     * Get current screen rotation angle.
     *
     * @param context the context
     * @return angle
     */
    public static int getScreenRotationAngle(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int displayRotation = windowManager.getDefaultDisplay().getRotation();

        int angle = 0;

        // ROTATION_270 is reported as -90, and the rotation checks in this class compare against
        // -90. An unknown value gives 0.
        switch (displayRotation) {

            case Surface.ROTATION_0:
                angle = 0;
                break;

            case Surface.ROTATION_90:
                angle = 90;
                break;

            case Surface.ROTATION_180:
                angle = 180;
                break;

            case Surface.ROTATION_270:
                angle = -90;
                break;

            default:
                break;
        }

        return angle;
    }


    /**
     * Gets the initial device rotation angle.
     *
     * @param context the context
     * @return the device rotation angle
     * <p>
     * For tablets, the device is in predominantly portrait
     * orientation for tablets. The landscape is rare. For these devices, the
     * ROTATION_0 (display rotation 0) is typically used for the portrait and
     * ROTATION_90 for the landscape styles. But it also varies with devices.
     * <p>
     * ROTATED_LAND_TABS_CONFIG - tablet device, landscape style (ROTATION_0)
     * ROTATED_PORT_TABS_CONFIG - tablet device, portrait style (ROTATION_90)
     * ACTUAL_LAND_TABS_CONFIG - tablet device, landscape style (ROTATION_90)
     * ACTUAL_PORT_TABS_CONFIG - tablet device, portrait style (ROTATION_0)
     */

    public static boolean getDeviceRotationAngle(Context context, boolean enabled) {

        int rotation = ((Activity) context).getWindowManager().getDefaultDisplay()
                .getRotation();

        if (DeviceUtils.isTablet(context) && enabled == true) {

            // The opposite test to isLandscapeHeadedTab. It is true only for tablets whose natural
            // orientation is portrait, and only with enabled set; phones always get false. Despite
            // the name it returns a flag, not an angle.
            if ((DeviceUtils.isLandscape(context) && (rotation == Surface.ROTATION_90 || rotation ==
                    Surface.ROTATION_270)) || (!(DeviceUtils.isLandscape(context)) && (rotation == Surface
                    .ROTATION_0 || rotation == Surface.ROTATION_180))) {

                return true;
            }

        }

        return false;

    }

    /**
     * Tab landscape head.
     *
     * @param context the context
     * @return true, if successful
     */
    public static boolean isLandscapeHeadedTab(Context context) {

        boolean rotated = false;
        Activity activity = ThermalApp.getActivity();
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        if (DeviceUtils.isTablet(context)) {

            // True when the tablet's natural orientation is landscape. Rotation comes from
            // ThermalApp's current activity, while orientation comes from the given context.
            if ((DeviceUtils.isLandscape(context) && (rotation == Surface.ROTATION_0 || rotation == Surface
                    .ROTATION_180)) || (!(DeviceUtils.isLandscape(context)) && (rotation == Surface.ROTATION_90 ||
                    rotation == Surface.ROTATION_270))) {
                rotated = true;
            }

        }

        return rotated;
    }

    /**
     * Tab landscape head for portrait.
     *
     * @param context the context
     * @return true, if successful
     */
    public static boolean isLandscapeHeadedTabForPortrait(Context context) {

        boolean rotated = false;
        Activity activity = ThermalApp.getActivity();
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        if (DeviceUtils.isTablet(context)) {

            // The complement of isLandscapeHeadedTab for tablets; both are false on phones.
            if ((!(DeviceUtils.isLandscape(context)) && (rotation == Surface.ROTATION_0 || rotation == Surface
                    .ROTATION_180)) || ((DeviceUtils.isLandscape(context)) && (rotation == Surface.ROTATION_90 ||
                    rotation == Surface.ROTATION_270))) {
                rotated = true;
            }

        }

        return rotated;
    }

    /**
     * Gets the camera orientation angle.
     *
     * @param context     the context
     * @param orientation the orientation
     * @param isApi2      the is api2
     * @return the camera orientation angle
     */
    public static int getCameraOrientationAngle(Context context, int orientation, boolean isApi2) {
        // Returns codes, not degrees. 0, 1 and 3 are the codes that getImageRotationAngle turns
        // into 0, 90 and -90, and the ones retrieveRotationAngleInDegrees tests in its no-EXIF
        // branch. EXIF values other than those tested below leave 0.
        int orientationAngle = 0;

        // Build.MANUFACTURER is compared case-sensitively with one fixed value. Every other maker
        // only ever gets 1 (when isApi2) or 0.
        if (Build.MANUFACTURER.equals("samsung")) {
            Activity activity = ThermalApp.getActivity();
            int rotation = activity.getWindowManager().getDefaultDisplay()
                    .getRotation();
            if (DeviceUtils.isTablet(context)) {
                // tablets
                if (((DeviceUtils.isLandscape(context)) && (rotation == Surface.ROTATION_0 || rotation == Surface
                        .ROTATION_180)) || ((!DeviceUtils.isLandscape(context)) && (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270))) {
                    // ACTUAL_LAND_TABS_CONFIG
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        orientationAngle = 1;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        orientationAngle = 3;
                    }

                } else {
                    if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                        orientationAngle = 1;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        orientationAngle = 3;
                    }
                }

            } else {
                // mobile devices
                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    orientationAngle = 1;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    orientationAngle = 3;
                }
            }
        } else {
            if (isApi2) {
                orientationAngle = 1;
            }

        }

        return orientationAngle;
    }

    /**
     * This method returns the angle by which the bitmap has to be rotated with respective to original angle measured
     * with gravity sensor. Samsung devices the angle is oriented perfectly. In other cases we need to rotate
     * the image by 90 degrees
     *
     * @param context                  the context
     * @param exifOrientation          the exif orientation
     * @param fallingDownReturnsAllFF  the falling down returns all ff
     * @param screenRotationCode       the screen rotation code (0..3)
     * @return the rotation angle in degrees
     */
    public static int retrieveRotationAngleInDegrees(Context context, int exifOrientation, boolean
            fallingDownReturnsAllFF, int screenRotationCode) {

        // Returns degrees. An exifOrientation of -1 selects the branch using
        // screenRotationCode, which is compared with the codes 1 and 3; other values give 0.
        int angle = 0;

        if (exifOrientation != -1) {
            // if exif is enabled
            if (Build.MANUFACTURER.equals("samsung")) {

                Activity activity = ThermalApp.getActivity();

                int rotation = activity.getWindowManager().getDefaultDisplay()
                        .getRotation();

                // Tablets Samsung

                if (DeviceUtils.isTablet(context)) {

                    if (((DeviceUtils.isLandscape(context)) && (rotation == Surface.ROTATION_0 || rotation == Surface
                            .ROTATION_180)) || ((!DeviceUtils.isLandscape(context)) && (rotation ==
                            Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {

                        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {

                            // ACTUAL_LAND_TABS_CONFIG
                            angle = 90;
                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {

                            // ACTUAL_LAND_TABS_CONFIG
                            angle = -90;
                        }

                    } else {
                        // actual portrait

                        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            angle = 90;
                        } else if (exifOrientation == ExifInterface.ORIENTATION_NORMAL) {
                            angle = -90;
                        }

                    }

                } else {

                    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {

                        angle = 90;
                    } else if (exifOrientation == ExifInterface.ORIENTATION_NORMAL) {

                        angle = -90;

                    }

                }

            } else {

                // mobile devices and tablet devices

                if (fallingDownReturnsAllFF) {
                    // Outside that manufacturer the EXIF value is ignored, and only
                    // fallingDownReturnsAllFF picks -90 or 0.
                    angle = -90;

                } else {

                    angle = 0;

                }

            }

        } else {
            //  if exif is not available
            if (Build.MANUFACTURER.equals("samsung")) {

                if (screenRotationCode == 3) {

                    angle = 90;

                } else if (screenRotationCode == 1) {

                    angle = -90;
                }

            } else {

                // for rest of all devices
                if (screenRotationCode == 3 || screenRotationCode == 1) {
                    angle = -90;
                } else {
                    angle = 0;
                }

            }

        }

        return angle;

    }

    /**
     * Checks if is rotation required for measurment. This method
     * differentiates if a measurement is in landscape or in portrait side and
     * differs if it is required to rotate the gravity angle of measurement. If
     * rotation required then screen rotation angle and device rotation angle
     * shuold be added. If the measurement angle is calculated for reference
     * angle for flipping screen to next screen then only differentiate by
     * screen rotation angle, not by device rotation angle.
     *
     * @param context the context
     * @param arc     the arc in radians
     * @return true, if is rotation required for measurment
     */
    public static boolean isRotationRequired(Context context, double arc) {

        int screenRotationAngle = getScreenRotationAngle(context);

        // arc is in radians. Each rotation selects a half-turn window with inclusive ends, shifted a
        // quarter turn per step. -90 takes 0..π, 0 takes π/2..3π/2, 180 wraps through 0 (≥ 3π/2 or
        // ≤ π/2), and 90 takes everything from π up. For example, arc = π with rotation 0 gives
        // true; any other angle gives false.
        if (screenRotationAngle == -90 && (arc >= 0 && arc <= Math.PI)) {
            return true;
        } else if (screenRotationAngle == 0 && (arc >= Math.PI * 0.5 && arc <= 3 * Math.PI * 0.5)) {
            return true;
        } else if (screenRotationAngle == 180 && (arc >= 3 * Math.PI * 0.5 || arc <= Math.PI * 0.5)) {
            return true;
        } else if (screenRotationAngle == 90 && (arc >= Math.PI)) {
            return true;
        }
        return false;
    }

    /**
     * For plan 1st point. This method
     * calculate if rotation to be done based at two perspectives. One is as it
     * is and another is assuming device rotated.
     *
     * @param context         the context
     * @param arc             the arc in radians
     * @param isDeviceRotated the is device rotated
     * @return true, if is rotation required for plan
     */
    public static boolean isRotationRequiredForPlan(Context context, double arc, boolean isDeviceRotated) {

        boolean isRotationRequired = false;

        int screenRotationAngleinDeg = 0;

        Activity activity = ThermalApp.getActivity();
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        if (DeviceUtils.isTablet(context)) {
            // tablets
            if (isDeviceRotated) {

                if (((DeviceUtils.isLandscape(context)) && (rotation == Surface.ROTATION_90 || rotation == Surface
                        .ROTATION_270)) || ((!DeviceUtils.isLandscape(context)) && (rotation == Surface
                        .ROTATION_0 || rotation == Surface.ROTATION_180))) {
                    // Shifts the angle back one quarter turn to view the tablet as if rotated. The
                    // result stays within -90, 0, 90 and 180, the only values the windows below
                    // test: 0 becomes -90, 90 becomes 0, 180 becomes 90, and -90 wraps to 180
                    // instead of -180.
                    if (getScreenRotationAngle(context) == -90) {
                        screenRotationAngleinDeg = getScreenRotationAngle(context) + 270;
                    } else {
                        screenRotationAngleinDeg = getScreenRotationAngle(context) - 90;
                    }

                } else {
                    screenRotationAngleinDeg = getScreenRotationAngle(context);
                }
            } else {
                screenRotationAngleinDeg = getScreenRotationAngle(context);
            }
        } else {
            // mobile devices
            screenRotationAngleinDeg = getScreenRotationAngle(context);
        }

        // According to screen rotation angle difference this
        // condition is true to
        // have come to rotation mode.
        if (screenRotationAngleinDeg == -90 && (arc >= 0 && arc <= Math.PI)) {
            isRotationRequired = true;
        } else if (screenRotationAngleinDeg == 0 && (arc >= Math.PI * 0.5 && arc <= 3 * Math.PI * 0.5)) {
            isRotationRequired = true;
        } else if (screenRotationAngleinDeg == 180 && (arc >= 3 * Math.PI * 0.5 || arc <= Math.PI * 0.5)) {
            isRotationRequired = true;
        } else if (screenRotationAngleinDeg == 90 && (arc >= Math.PI)) {
            isRotationRequired = true;
        }

        return isRotationRequired;
    }

    /**
     * This method returns the round off value and does the rotation of axis if required.
     *
     * @param context the context
     * @param arc     the arc in radians
     * @return true, if successful
     */
    public static boolean rotationMeasureValue(Context context, double arc) {

        int screenRotationAngle = getScreenRotationAngle(context);

        // Both sides are rounded to three places before comparing. 3π/2 is 4.71238… and rounds to
        // 4.712, so roughly arc from 4.7115 to 4.7125 matches, and only while the screen reports 90.
        if (screenRotationAngle == 90 && round(arc, 3) == round(270.0 * Math.PI / 180, 3)) {
            return true;
        }
        return false;
    }

    /**
     * Round.
     *
     * @param unroundedNumber  the unrounded number
     * @param decimalPlaces    the decimal places
     * @return rounded value
     */
    private static double round(double unroundedNumber, int decimalPlaces) {

        if (decimalPlaces < 0) {
            throw new IllegalArgumentException();
        }
        // new BigDecimal(double) takes the exact binary value, so a number printed as 2.675 is
        // really slightly below it and rounds to 2.67, not 2.68.
        BigDecimal bd = new BigDecimal(unroundedNumber);
        bd = bd.setScale(decimalPlaces, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Dp to pixel.
     *
     * @param dp the dp
     * @return float
     */
    public static float dpToPixel(Context c, int dp) {

        // 0 short-circuits, and a null context returns dp unscaled. Example: 16 dp at 420 dpi
        // (density 2.625) gives 42 px.
        if (dp == 0) {
            return 0;
        } else if (c == null) {
            return dp;
        } else {
            final Resources res = c.getResources();
            final DisplayMetrics dm = res.getDisplayMetrics();

            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
        }

    }

    /**
     * Gets the navigation bar height.
     *
     * @param context    the context
     * @param marginStep the margin step
     * @return the navigation bar height
     */
    public static int getNavigationBarHeight(Context context, boolean marginStep) {
        int navigationBarHeight = 0;

        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");

        // Returns 0 when the framework lacks the dimen. With marginStep true the height is
        // returned even when hasNavBar would report no bar.
        if (resourceId > 0 && (marginStep || hasNavBar(context))) {
            navigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return navigationBarHeight;
    }

    /**
     * Checks for nav bar.
     *
     * @param context the context
     * @return true, if successful
     */
    @TargetApi(14)
    @SuppressLint("NewApi")
    private static boolean hasNavBar(Context context) {

        boolean hasNavBar = false;

        // API 19 and below always report no bar.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

            return false;

        }

        // Emulator has navigation bar, but the check below is false, so
        // returning the true always
        if (Build.FINGERPRINT.startsWith("generic")) {
            return true;
        }

        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // True only when there is neither a permanent menu key nor a hardware back key.
        boolean hasHomeKey = (!hasMenuKey && !hasBackKey);

        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if ((id > 0 && resources.getBoolean(id)) || hasHomeKey
                || getNavigationBarSize(context).y > 0) {

            hasNavBar = true;
        }

        return hasNavBar;
    }

    /**
     * Show message ok cancel.
     *
     * @param message   the message
     * @param listener  the listener
     * @param mContext  the m context
     * @param okString  the ok string
     * @param cancelStr the cancel str
     */
    public static void showMessageOKCancel(String message, DialogInterface.OnClickListener listener, Context mContext,
            String okString, String cancelStr) {
        // The negative button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton(okString, listener)
                .setNegativeButton(cancelStr, null)
                .create().show();
    }

    /**
     * Gets the navigation bar size.
     *
     * @param context the context
     * @return the navigation bar size
     */
    public static Point getNavigationBarSize(Context context) {
        Point appUsableSize = getApplicationUsable(context);
        Point realScreenSize = getActualScreenArea(context);

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    /**
     * Use this method to get the ApplicationUsable Area.
     *
     * @param context the context
     * @return the application usable
     */
    public static Point getApplicationUsable(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context
                .WINDOW_SERVICE)).getDefaultDisplay();

        Point appUsableSize = new Point();
        display.getSize(appUsableSize);
        return appUsableSize;
    }

    /**
     * Use this method to get the real size of the screen.
     *
     * @param context the context
     * @return the actual screen area
     */
    private static Point getActualScreenArea(Context context) {

        Display display = ((WindowManager) context.getSystemService(Context
                .WINDOW_SERVICE)).getDefaultDisplay();

        Point realScreenSize = new Point();
        display.getRealSize(realScreenSize);
        return realScreenSize;
    }

    /**
     * This method checks whether device is connected to Internet/internet is switched on.
     *
     * @param context the context
     * @return true, if is device connected to internet
     */
    public static boolean isDeviceConnectedToInternet(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only checks that an active network exists. Whether it is connected or reaches the
        // internet is not tested.
        boolean isConnected = activeNetwork != null;

        return isConnected;

    }

    /**
     * This method is used to check a specific application is installed on the device.
     *
     * @param packageName the package name
     * @param context     the context
     * @return true, if is package installed
     */
    public static boolean isPackageInstalled(String packageName, Context context) {

        PackageManager pm;
        // A null context and an unknown package both give false.
        if (context != null) {
            pm = context.getPackageManager();

            try {

                pm.getPackageInfo(packageName, 0);

            } catch (PackageManager.NameNotFoundException e) {

                return false;
            }

            return true;
        }
        return false;

    }

    /**
     * This method gives the action bar height from themes. Will be useful incase we need to
     * calculate dimensions for custom controls only with respect to screen dimensions.
     *
     * @return the action bar height
     */
    public static int getActionBarHeight() {
        final TypedValue tv = new TypedValue();

        // Uses the theme of ThermalApp's current activity, not a passed context. If actionBarSize
        // cannot be resolved, the fallback 48 is returned as raw pixels, not scaled by density.
        Activity activity = ThermalApp.getActivity();

        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelOffset(tv.data, activity.getResources().getDisplayMetrics());
        }

        // cannot determine actionBarSize, use default fallback value
        return 48;
    }

    /**
     * Gets the device display height.
     *
     * @param context the context
     * @return the device display height
     */
    public static int getDeviceDisplayHeight(Activity context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Gets the device display width.
     *
     * @param context the context
     * @return the device display width
     */
    public static int getDeviceDisplayWidth(Activity context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * This method returns the available space to draw the shape such as pentad, plan etc. based on viewsprit height
     *
     * @param context the context
     * @return the available space to draw shape
     */
    public static int getAvailableSpaceToDrawShape(Activity context) {

        int deviceDisplayHeight = getDeviceDisplayHeight(context);

        // The fixed 100 is subtracted in raw pixels, not scaled by density.
        int availableHeightForDrawing = deviceDisplayHeight - 100;

        return availableHeightForDrawing;

    }

    /**
     * Gets the view distance from top.
     *
     * @param view the view
     * @return the view distance from top
     */
    public static int getViewDistanceFromTop(View view) {

        Rect bounds = new Rect();
        // Only the visible part counts, so a view partly scrolled off the top reports the top edge
        // of that part.
        view.getGlobalVisibleRect(bounds);
        return bounds.top;

    }

    /**
     * Shows the display density as toasts.
     *
     * @param context the context
     */
    public static void getDisplayMetrics(Activity context) {

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The raw dpi is always shown. A bucket name follows only for an exact match, so 420 dpi,
        // for example, gets just the number.
        int densityDpi = metrics.densityDpi;
        Toast.makeText(context, " " + densityDpi, Toast.LENGTH_SHORT)
                .show();
        if (densityDpi == DisplayMetrics.DENSITY_LOW)
            Toast.makeText(context, "ldpi", Toast.LENGTH_SHORT)
                    .show();
        else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM)
            Toast.makeText(context, "mdpi", Toast.LENGTH_SHORT)
                    .show();
        else if (densityDpi == DisplayMetrics.DENSITY_HIGH)
            Toast.makeText(context, "hdpi", Toast.LENGTH_SHORT)
                    .show();
        else if (densityDpi == DisplayMetrics.DENSITY_XHIGH)
            Toast.makeText(context, "xhdpi", Toast.LENGTH_SHORT)
                    .show();
        else if (densityDpi == DisplayMetrics.DENSITY_XXHIGH)
            Toast.makeText(context, "xxhdpi", Toast.LENGTH_SHORT)
                    .show();
        else if (densityDpi == DisplayMetrics.DENSITY_XXXHIGH)
            Toast.makeText(context, "xxxhdpi", Toast.LENGTH_SHORT)
                    .show();

    }

    /**
     * Method to check whether GPS is enabled or not
     * <p>
     * Returns true if GPS is enabled <br/>
     * Returns false if GPS is disabled
     * </p>
     *
     * @param context the context
     * @return boolean
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the network provider or the GPS provider being enabled is enough.
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager
                .GPS_PROVIDER);

    }

    /**
     * Check location permission.
     *
     * @param activity the activity
     * @return true, if successful
     */
    public static boolean checkLocationPermission(Activity activity) {

        // Below API 23 the permission is reported as granted without a check. From 23 on, either
        // coarse or fine location suffices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                    .PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {

                return true;

            } else {
                return false;
            }

        } else {
            return true;
        }

    }

    /**
     * Method to get the available space for picture.
     *
     * @param metrics the metrics
     * @param context the context
     * @return the available space for picture
     */
    public static int[] getAvailableSpaceForPicture(DisplayMetrics metrics, Context context) {
        int[] size = new int[2];

        // Follows the same orientation rules as getDisplaySizeBasedOnOrientation, but with
        // caller-supplied metrics. size[0] is the width and size[1] the height; keep the two
        // methods in step.
        if ((DeviceUtils.isTablet(context))) {
            // tablets
            Activity activity = ThermalApp.getActivity();
            int rotation = activity.getWindowManager()
                    .getDefaultDisplay()
                    .getRotation();

            if (((DeviceUtils.isLandscape(context))
                    && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                    || ((!DeviceUtils.isLandscape(context))
                    && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                if (metrics.widthPixels > metrics.heightPixels) {
                    size[0] = metrics.widthPixels;
                    size[1] = metrics.heightPixels;
                } else {
                    size[0] = metrics.heightPixels;
                    size[1] = metrics.widthPixels;
                }
            } else {
                if (metrics.widthPixels < metrics.heightPixels) {
                    size[0] = metrics.widthPixels;
                    size[1] = metrics.heightPixels;
                } else {
                    size[0] = metrics.heightPixels;
                    size[1] = metrics.widthPixels;
                }
            }
        } else {
            // mobile devices
            if (metrics.widthPixels < metrics.heightPixels) {
                // portrait
                size[0] = metrics.widthPixels;
                size[1] = metrics.heightPixels;
            } else {
                // landscape
                size[0] = metrics.heightPixels;
                size[1] = metrics.widthPixels;
            }
        }

        return size;
    }

    /**
     * Method to convert Pixels to dp value.
     *
     * @param pixels  the pixels
     * @param context the context
     * @return converted dp value
     */
    public static float convertPixelsToDp(float pixels, Context context) {

        float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // The inverse of dpToPixel: 42 px at 420 dpi gives 42 / 2.625 = 16 dp.
        float dp = pixels / (densityDpi / DisplayMetrics.DENSITY_DEFAULT);

        return dp;

    }

    /**
     * Method to get the compensated exif orientation.
     *
     * @param filePath the file path
     * @param bmp      the bmp
     * @return matrix of exif orientation angle
     */
    public static Matrix getMatrixOfImage(String filePath, Bitmap bmp) {

        Matrix m = new Matrix();
        ExifInterface exif = null;
        try {
            // On IOException exif stays null and orientation stays 0, so only the landscape check
            // below can rotate.
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation = 0;
        if (exif != null)
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            m.postRotate(90);
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            m.postRotate(180);
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            m.postRotate(270);
        // postRotate accumulates, so an EXIF 90 on a landscape bitmap gives 180 in total. All
        // rotations are about (0,0), and the matrix carries no translation.
        if (bmp != null && bmp.getWidth() > bmp.getHeight())
            m.postRotate(90);

        return m;

    }

    public static Locale getLocal(Context context) {
        String langStr = Session.getSession().getLanguage(context);
        Locale loc = new Locale(langStr);

        // "system" means follow the device. Then only the language of the system resources is
        // used, without country.
        if (loc.toString().equalsIgnoreCase("system")) {
            Locale systemLoc = Locale.getDefault();
            Locale appLoc = context.getResources().getConfiguration().locale;
            Locale res = Resources.getSystem().getConfiguration().locale;
            loc = new Locale(res.getLanguage());
        }

        return loc;


    }

    public static boolean isCorruptedImage(PictureModel pictureModel) {

        // replace swaps every occurrence; a path without "X.JPG" is read unchanged. A missing file
        // counts as corrupted.
        String originalPath = pictureModel.getPathToPicture().replace("X.JPG", "Y.JPG");


        FileInputStream fisOrgPic = null;

        try {
            fisOrgPic = new FileInputStream(new File(originalPath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return true;
        }

        boolean isCorrupted = loadJFIFImageByteData2(fisOrgPic, pictureModel);

        return isCorrupted;

    }

    /**
     * Returns true for "corrupted": on any exception, or when the picture-in-picture size exceeds
     * 320 by 240 in either direction. It reads the whole stream into memory and always closes fis,
     * including the one opened by isCorruptedImage.
     */
    public static boolean loadJFIFImageByteData2(InputStream fis, PictureModel pictureModel) {
        ByteArrayOutputStream buffer = null;
        try {

            buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];
            while ((nRead = fis.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            byte[] metaDataByteSoure = buffer.toByteArray();
            GTCMetaDataParserImpl metaDataParserImpl = new GTCMetaDataParserImpl();
            metaDataParserImpl.setConnectedDevice(pictureModel.getDeviceName());
            byte[] arr = metaDataParserImpl.readMetaDataBytes(metaDataByteSoure);

            StringBuilder sb = new StringBuilder();
            for (byte b : arr) {
                sb.append(String.format("%02X ", b));
            }


            GTCMetaDataContainer m_container = metaDataParserImpl.parseMetaDataBytes(arr);


            int imageWidth = m_container.getUi16PicInPicSizeX();
            int imageHeight = m_container.getUi16PicInPicSizeY();
            if (imageHeight <= 240 && imageWidth <= 320) {
                return false;
            }
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (buffer != null)
                    buffer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public static void displayCorruptedToast(Context context) {
        Toast.makeText(context, context.getString(R.string.invalid_meta_data), Toast.LENGTH_SHORT).show();

    }

    /**
     * Method to check the max and min limit.
     *
     * @param temperature            the temperature
     * @param format                 the format
     * @param m_gtcMetaDataContainer the m gtc meta data container
     * @param context                the context
     * @param showUnit               the show unit
     * @return the string
     */
    public static String checkMaxandMinLimit(float temperature,
                                             ThermoMeasurementUnit format,
                                             GTCMetaDataContainer m_gtcMetaDataContainer, Context context,
                                             Boolean showUnit) {

        boolean is_minLimit = false;
        boolean is_maxLimit = false;
        // Clamping applies only to device names containing one of the two markers; other readings
        // pass unchanged. The first marker limits to -20..600, the second to -10..400. Example:
        // -25 on the first becomes the formatted -20 with "<" in front.
        if (m_gtcMetaDataContainer.getStrDeviceName().contains("GTC_600C") &&
                temperature < -20.0F) {
            temperature = -20.0F;
            is_minLimit = true;
        } else if (m_gtcMetaDataContainer.getStrDeviceName().contains("GTC_400C")
                && temperature < -10.0F) {
            temperature = -10.0F;
            is_minLimit = true;
        } else if (m_gtcMetaDataContainer.getStrDeviceName().contains("GTC_600C") &&
                temperature > 600.0F) {
            temperature = 600.0F;
            is_maxLimit = true;
        } else if (m_gtcMetaDataContainer.getStrDeviceName().contains("GTC_400C")
                && temperature > 400.0F) {
            temperature = 400.0F;
            is_maxLimit = true;
        }

        String finalTempValue = AppSettings.formatThermoMeasurement(temperature,
                format, context, false, showUnit);

        if (is_minLimit) {
            finalTempValue = "<" + finalTempValue;
        } else if (is_maxLimit) {
            finalTempValue = ">" + finalTempValue;
        }

        return finalTempValue;
    }

    /**
     * Method to get the angle by which the image should be rotated.
     *
     * @param context           the context
     * @param rotationCode      the rotation code (0..3)
     * @return the angle by which the image should be rotated
     */
    public static int getImageRotationAngle(Context context, int rotationCode) {
        int angle = 0;

        // The input is one of the 0..3 codes, not an ExifInterface constant.
        // ORIENTATION_ROTATE_90, which is 6, falls to default and yields 0. Code 3 gives -90
        // rather than 270, matching getScreenRotationAngle.
        switch (rotationCode) {

            case 0:
                angle = 0;
                break;

            case 1:
                angle = 90;
                break;

            case 2:
                angle = 180;
                break;

            case 3:
                angle = -90;
                break;

            default:
                break;
        }

        return angle;

    }
}
