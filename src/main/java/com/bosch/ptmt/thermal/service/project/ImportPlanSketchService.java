/*
 * Turns a picked picture into the plan image "plan.jpeg" in the app's root data directory and
 * reports the outcome as a broadcast. onHandleIntent checks the source file and directory, then
 * readBitmap decodes it downsampled against the screen's longer side. On screens whose screen_size
 * resource is 10, the bitmap is fitted to the screen with the sides swapped to match its
 * orientation. On other screens it is first rotated by an angle from EXIF or forced by its shape,
 * then fitted to the screen. saveBitmap writes JPEG at quality 70, and success sends
 * SKETCH_CREATE_OK with a landscape flag.
 */
package com.bosch.ptmt.thermal.service.project;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 创建Sketch/草图
 */
public class ImportPlanSketchService extends IntentService {

    private static final String TAG = "ImportPlanSketchService";

    public ImportPlanSketchService() {
        super("ImportPlanSketchService");
    }

    /**
     * Sends the action with the path under PICTURE_PATH when one is given; onHandleIntent passes
     * the source picture path, saveBitmap passes the output file path.
     */
    private void broadcastIntent(String intentAction, String picturePath) {
        Intent intent = new Intent();
        intent.setAction(intentAction);
        if (picturePath != null) {
            intent.putExtra("PICTURE_PATH", picturePath);
        }
        sendBroadcast(intent);
    }

    /**
     * Same as broadcastIntent plus ORIENTATION_FLAG; callers pass true when the saved bitmap is
     * wider than it is tall.
     */
    private void broadcastIntentWithOrientation(String intentAction, String picturePath, boolean landscape) {
        Intent intent = new Intent();
        intent.setAction(intentAction);
        if (picturePath != null) {
            intent.putExtra("PICTURE_PATH", picturePath);
        }
        intent.putExtra("ORIENTATION_FLAG", landscape);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //获取图片路径
        String picturePath = intent.getStringExtra("PICTURE_PATH");
        //通过图片路径获取图片文件
        File sketchPictureFile = new File(picturePath);
        // A missing source is reported before any directory is created.
        if (!sketchPictureFile.exists()) {
            Log.e(TAG, "Can't find selected picture: " + sketchPictureFile.getAbsolutePath());
            broadcastIntent("SKETCH_CREATE_ERROR", picturePath);
            return;
        }

        //得到存放草图文件的路径，并创建文件
        File sketchesDirectory = FileUtils.getRootDataDir(getApplicationContext());
        if (!sketchesDirectory.exists()) {
            if (!sketchesDirectory.mkdirs()) {
                Log.e(TAG, "Can't create sketches directory: " + sketchesDirectory.getAbsolutePath());
                broadcastIntent("SKETCH_CREATE_ERROR", picturePath);
                return;
            }
        }

        Bitmap sketchBitmap;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        //获取图片大小
        BitmapFactory.decodeFile(sketchPictureFile.getAbsolutePath(), bitmapOptions);
        //得到手机尺寸
        //the longer screen side is used for both decode dimensions
        Point screenSize = new Point();
        DeviceUtils.getDisplaySize(this, screenSize);
        // Example: a 1080x1920 screen gives maxWidth = maxHeight = 1920, a square decode limit
        // that ignores whether the picture is portrait or landscape.
        int maxWidth = screenSize.x > screenSize.y ? screenSize.x : screenSize.y;
        int maxHeight = maxWidth;

        // Both targets start at zero but are set from the screen inside the try before either
        // branch uses them.
        int orientationDegrees = 0;
        float deviceWidth = 0, deviceHeight = 0;

        try {
            //获取到bitmap图片
            sketchBitmap = readBitmap(sketchPictureFile, maxWidth, maxHeight);
            if (sketchBitmap == null) {
                broadcastIntent("SKETCH_CREATE_ERROR", picturePath);
                return;
            }

            // The screen size as reported is the default target; the non-10 path scales to it
            // unchanged.
            deviceWidth = screenSize.x;
            deviceHeight = screenSize.y;

            // The value comes from a resource and so can differ by device configuration; only 10
            // selects the branch below.
            int screenSizeType = getApplicationContext().getResources().getInteger(R.integer.screen_size);
            //on 10 inch screens the target size follows the bitmap orientation and no EXIF rotation is applied
            if (screenSizeType == 10) {
                // Example: a 4000x3000 bitmap on a 1200x1920 screen gives a 1920x1200 target; a
                // portrait bitmap on a landscape screen is swapped the other way, so the target's
                // long side lies along the bitmap's long side.
                if (sketchBitmap.getWidth() > sketchBitmap.getHeight()) {

                    if (screenSize.y > screenSize.x) {
                        deviceWidth = screenSize.y;
                        deviceHeight = screenSize.x;
                    }

                } else {

                    if (screenSize.x > screenSize.y) {
                        deviceWidth = screenSize.y;
                        deviceHeight = screenSize.x;
                    }

                }

                // A null result from scaling is reported as an error.
                sketchBitmap = BitmapUtils.scaleToSize(sketchBitmap, deviceWidth, deviceHeight);
                if (sketchBitmap == null) {
                    broadcastIntent("SKETCH_CREATE_ERROR", picturePath);
                    return;
                }
                // The fixed name means each import replaces the previous plan image.
                File sketchFile = new File(sketchesDirectory, "plan.jpeg");
                // saveBitmap deletes the file on any failure, so its existence is the success test
                // here.
                saveBitmap(sketchBitmap, sketchFile);
                if (!sketchFile.exists()) {
                    broadcastIntent("SKETCH_CREATE_ERROR", picturePath);
                    return;
                }
                broadcastIntentWithOrientation("SKETCH_CREATE_OK", picturePath, sketchBitmap.getWidth() > sketchBitmap.getHeight());
                return;
            }

        } catch (OutOfMemoryError ex) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
            // reported.
            Log.e(TAG, "OutOfMemoryError in sketch", ex);
            broadcastIntent("SKETCH_CREATE_ERROR", picturePath);
            return;
        } catch (Exception ex) {
            Log.e(TAG, "Exception in sketch", ex);
            broadcastIntent("SKETCH_CREATE_ERROR", picturePath);
            return;
        }

        // Stays UNDEFINED when EXIF cannot be read, which keeps the 180-degree test below false.
        int exifOrientation = ExifInterface.ORIENTATION_UNDEFINED;

        try {

            //从Exif中读取角度值,给图片
            try {
                ExifInterface exif;
                exif = new ExifInterface(new File(sketchPictureFile.getAbsolutePath()).getAbsolutePath());
                exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // Only the three pure rotation tags give an angle; mirrored and other values give
                // 0.
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientationDegrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientationDegrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientationDegrees = 270;
                        break;
                    default:
                        orientationDegrees = 0;
                }
            } catch (Exception ex) {
                // unreadable EXIF data: no rotation
                orientationDegrees = 0;
            }

            // For a landscape bitmap the EXIF angle is replaced: it turns 90 degrees, or -90 when
            // EXIF says 180 and Build.MANUFACTURER equals the literal checked. Example: 4000x3000
            // becomes 3000x4000 either way. Portrait bitmaps keep the EXIF angle.
            if (sketchBitmap.getWidth() > sketchBitmap.getHeight()) {
                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180 && Build.MANUFACTURER.equals("Google")) {
                    orientationDegrees = -90;
                } else {
                    orientationDegrees = 90;
                }

            }
            Matrix matrix = new Matrix();
            matrix.postRotate(orientationDegrees);
            // With an angle of 0 the matrix is the identity and this only copies; filtering is on
            // for rotated output.
            sketchBitmap = Bitmap.createBitmap(sketchBitmap, 0, 0, sketchBitmap.getWidth(), sketchBitmap.getHeight(), matrix, true);
            // Scales to the screen size as reported, without the side swap used on 10 inch
            // screens.
            sketchBitmap = BitmapUtils.scaleToSize(sketchBitmap, deviceWidth, deviceHeight);
            if (sketchBitmap != null) {
                File sketchFile = new File(sketchesDirectory, "plan.jpeg");
                saveBitmap(sketchBitmap, sketchFile);
                if (!sketchFile.exists()) {
                    broadcastIntent("SKETCH_CREATE_ERROR", picturePath);
                    return;
                }
                broadcastIntentWithOrientation("SKETCH_CREATE_OK", picturePath, sketchBitmap.getWidth() > sketchBitmap.getHeight());
                return;
            }

            // Reached only when scaleToSize returned null.
            broadcastIntent("SKETCH_CREATE_ERROR", picturePath);

        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "OutOfMemoryError in sketch", ex);
            broadcastIntent("SKETCH_CREATE_ERROR", picturePath);
        } catch (Exception ex) {
            Log.e(TAG, "Exception in sketch", ex);
            broadcastIntent("SKETCH_CREATE_ERROR", picturePath);
        }


    }

    /**
     * Decodes bounds first so BitmapUtils.calculateInSampleSize can pick the sample size from the
     * real dimensions and the given limits, then decodes the pixels. Returns null when decoding
     * fails and otherwise a bitmap made from the decoded one by createBitmap.
     */
    private Bitmap readBitmap(File sketchPictureFile, int deviceWidth, int deviceHeight) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sketchPictureFile.getAbsolutePath(), bitmapOptions);
        bitmapOptions.inSampleSize = BitmapUtils.calculateInSampleSize(bitmapOptions, deviceWidth, deviceHeight);
        bitmapOptions.inJustDecodeBounds = false;
        Bitmap sketchBitmap = BitmapFactory.decodeFile(sketchPictureFile.getAbsolutePath(), bitmapOptions);

        if (sketchBitmap == null) {
            return null;
        }

        return Bitmap.createBitmap(sketchBitmap, 0, 0, sketchBitmap.getWidth(), sketchBitmap.getHeight());
    }

    /**
     * Writes JPEG at quality 70. A false result from compress is turned into an IOException so the
     * generic catch handles it like the other failures: the partial file is deleted and an error
     * is broadcast with the output path. The stream is closed in finally and a close failure is
     * ignored.
     */
    private void saveBitmap(Bitmap bitmap, File sketchFile) {

        FileOutputStream fileOutputStream = null;


        try {
            fileOutputStream = new FileOutputStream(sketchFile);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream)) {
                throw new IOException("JPEG compression failed");
            }

        } catch (FileNotFoundException ex) {
            sketchFile.delete();
            broadcastIntent("SKETCH_CREATE_ERROR", sketchFile.toString());
        } catch (OutOfMemoryError ex) {
            sketchFile.delete();
            broadcastIntent("SKETCH_CREATE_ERROR", sketchFile.toString());
        } catch (Exception ex) {
            sketchFile.delete();
            broadcastIntent("SKETCH_CREATE_ERROR", sketchFile.toString());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                }
            }
        }

    }
}
