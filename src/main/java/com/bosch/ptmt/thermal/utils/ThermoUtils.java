/*
 * Builds a screen-sized bitmap of a project's thermal picture and rotates it to match the
 * orientation the picture was captured in. The picture is read from the project's picture path or,
 * when a file name is given, from a file of that name in the same directory, and is then turned by
 * its EXIF matrix. It is drawn on a white canvas sized to the available display space. When it is
 * larger than the device, a blank layer is drawn instead, and that layer is later resized and
 * overlaid on a fresh copy of the picture. The rotation depends on the manufacturer, on tablet
 * versus phone, and on the stored orientation angles.
 */
package com.bosch.ptmt.thermal.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.settings.ExportSettings;

import java.io.File;

/**
 * Thermo Utilities
 */
public class ThermoUtils {

    /**
     * Background used to clear the canvas when the picture fits on the device.
     */
    private static final int WALL_COLOR = Color.WHITE;

    /**
     * Generate thermo jpeg image.
     */
    public static Bitmap generateThermoJpegImage(Context context, ThermoModel projectThermoItem,
                                                 ExportSettings exportThermo, Activity activity,
                                                 String fileName) {
        Path wallPath = new Path();

        Matrix wallMatrix = new Matrix();
        final Paint wallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Canvas wallCanvas = new Canvas();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Display metrics come from the app's current activity, which must be set. They size the
        // output bitmap to the space DeviceUtils reports as available for pictures.
        Activity mActivity = ThermalApp.getActivity();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int[] availableNewSpaceForPicture = DeviceUtils.getAvailableSpaceForPicture(displaymetrics, context);
        int width = availableNewSpaceForPicture[0];
        int height = availableNewSpaceForPicture[1];
        Bitmap wallBitMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        wallCanvas.setBitmap(wallBitMap);
        Bitmap bitmap = null;
        File file = new File(projectThermoItem.getPathToPicture());
        String savedPath = null;
        // A non-empty file name selects a sibling of the project picture: with picture
        // /a/b/img.jpg and name x.jpg, /a/b/x.jpg is loaded. EXIF data is read from that same path
        // below.
        if (!fileName.equals("")) {
            savedPath = file.getAbsoluteFile().getParent();
            savedPath = savedPath + "/" + fileName;
            bitmap = BitmapFactory.decodeFile(savedPath);
        } else {
            bitmap = BitmapFactory.decodeFile(projectThermoItem.getPathToPicture());
        }

        try {
            final String Image_exif_path = !fileName.equals("") ? savedPath : projectThermoItem.getPathToPicture();
            // Applies the EXIF orientation matrix; if this throws, the error is printed and the
            // unrotated bitmap is kept.
            Matrix matrix = DeviceUtils.getMatrixOfImage(Image_exif_path, bitmap);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pictures that fit get a white background first, while larger ones leave the new bitmap
        // transparent.
        if (!BitmapUtils.isBitmapSizeGreaterThanDeviceSize(bitmap, context)) {
            wallCanvas.drawColor(WALL_COLOR);
            wallCanvas.setBitmap(wallBitMap);
        }
        if (BitmapUtils.isBitmapSizeGreaterThanDeviceSize(bitmap, context)) {
            wallCanvas.setBitmap(wallBitMap);
        }

        // A picture that failed to decode skips all drawing, and the method returns null.
        if (bitmap != null) {
            RectF r = BitmapUtils.getBitmapRect(bitmap, width, height);
            wallCanvas.save();
            // For oversized pictures, only an empty transparent bitmap of the same size is drawn
            // into the target rectangle, which keeps the canvas blank; the real picture is merged
            // further down. Smaller pictures are drawn scaled into the rectangle from
            // getBitmapRect.
            if (BitmapUtils.isBitmapSizeGreaterThanDeviceSize(bitmap, context)) {
                Bitmap emptyCanvasBitMap = Bitmap.createBitmap(bitmap.getWidth(),
                        bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                wallCanvas.drawBitmap(emptyCanvasBitMap, null, r, null);
            } else {
                wallCanvas.drawColor(Color.WHITE);
                wallCanvas.drawBitmap(bitmap, null, r, null);
            }
            wallCanvas.restore();
            wallPath.transform(wallMatrix);
            wallPaint.setStyle(Paint.Style.STROKE);
            wallPaint.setStrokeCap(Paint.Cap.ROUND);
            wallPaint.setStrokeJoin(Paint.Join.ROUND);
            wallPaint.setColor(-334806);
            if (DeviceUtils.isTablet(context)) {
                wallPaint.setStrokeWidth(8.0F);
            } else {
                wallPaint.setStrokeWidth(5.0F);
            }
            Matrix mImageRotationMatrix = new Matrix();
            final String brandName = Build.MANUFACTURER;
            // A captured orientation angle of -1 means none was stored, and the else branch uses
            // the creation rotation angle instead.
            if (projectThermoItem.getCapturedImageOrientationAngle() != -1) {
                // On Samsung devices, EXIF orientation codes are mapped to turns. For example, a
                // phone picture with ORIENTATION_NORMAL is turned -90 degrees and one with
                // ORIENTATION_ROTATE_180 is turned +90. Any other code leaves the matrix as
                // identity.
                if (brandName.equals("samsung")) {
                    Display display = ThermalApp.getActivity().getWindowManager().getDefaultDisplay();
                    int rotation = display.getRotation();
                    if (DeviceUtils.isTablet(context)) {
                        // This is true when the configuration is landscape and the display
                        // rotation is 0 or 180, or the configuration is portrait and the rotation
                        // is 90 or 270. In that case the ROTATE_270 and ROTATE_90 codes decide the
                        // turn; otherwise NORMAL and ROTATE_180 do.
                        if ((DeviceUtils.isLandscape(context) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                                || (!DeviceUtils.isLandscape(context) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                            if (projectThermoItem.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_270) {
                                mImageRotationMatrix.postRotate(-90);
                            } else if (projectThermoItem.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_90) {
                                mImageRotationMatrix.postRotate(90);
                            }
                        } else {
                            if (projectThermoItem.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_NORMAL) { // if image on camera is taken on left
                                mImageRotationMatrix.postRotate(-90);
                            } else if (projectThermoItem.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) { // if image on camera taken in right
                                mImageRotationMatrix.postRotate(90);
                            }
                        }
                    } else { // Mobile setting samsung setting
                        if (projectThermoItem.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_NORMAL) {
                            mImageRotationMatrix.postRotate(-90);
                        } else if (projectThermoItem.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) {
                            mImageRotationMatrix.postRotate(90);
                        }
                    }
                } else {
                    // Other manufacturers only turn pictures marked as landscape, by -90 degrees.
                    if (projectThermoItem.isImageOrientationTypeLandscape()) {
                        mImageRotationMatrix.postRotate(-90);
                    }
                }
            } else {
                // Samsung default device setting
                if (brandName.equals("samsung")) {
                    if (projectThermoItem.getCreateRotationAngle() == ExifInterface.ORIENTATION_ROTATE_180) { // if image on camera is taken in right
                        mImageRotationMatrix.postRotate(90);
                    } else if (projectThermoItem.getCreateRotationAngle() == ExifInterface.ORIENTATION_NORMAL) { // if image on camera is taken on left
                        mImageRotationMatrix.postRotate(-90);
                    }
                } else {
                    // Without a captured angle, non-Samsung devices turn both NORMAL and
                    // ROTATE_180 by -90 degrees, whereas Samsung turns them by -90 and +90
                    // respectively.
                    if (projectThermoItem.getCreateRotationAngle() == ExifInterface.ORIENTATION_ROTATE_180 || projectThermoItem.getCreateRotationAngle() == ExifInterface.ORIENTATION_NORMAL) {
                        mImageRotationMatrix.postRotate(-90);
                    }
                }
            }
            Canvas pictureCanvas = new Canvas(wallBitMap);
            Bitmap rotatedImage = null;
            // For oversized pictures, the rotated canvas layer is scaled to the original's
            // dimensions and overlaid on a freshly decoded copy of the picture, instead of
            // returning the screen-sized canvas.
            if (BitmapUtils.isBitmapSizeGreaterThanDeviceSize(bitmap, context)) {
                rotatedImage = Bitmap.createBitmap(wallBitMap, 0, 0, wallBitMap.getWidth(), wallBitMap.getHeight(),
                        mImageRotationMatrix, true);
                Bitmap originalImage = null;
                if (!fileName.equals("")) {
                    originalImage = BitmapFactory.decodeFile(savedPath);
                } else {
                    originalImage = BitmapFactory.decodeFile(projectThermoItem.getPathToPicture());
                }

                Matrix requestMatrix = new Matrix();
                String imageExifPath = fileName.equals("") ? projectThermoItem.getPathToPicture() : savedPath;
                // The EXIF matrix is taken from the same path that the picture was decoded from.
                requestMatrix = DeviceUtils.getMatrixOfImage(imageExifPath, null);
                originalImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), requestMatrix, true);
                // An original that is wider than it is tall is turned 90 degrees, so the base is
                // portrait before the overlay.
                if (originalImage.getWidth() > originalImage.getHeight()) {
                    originalImage = BitmapUtils.rotateImage(originalImage, 90);
                }
                Bitmap resizemergedImageWithSavedImage = BitmapUtils.getResizedCreatedBitmap(rotatedImage,
                        originalImage.getHeight(), originalImage.getWidth());
                rotatedImage = BitmapUtils.overlay(originalImage, resizemergedImageWithSavedImage);
            } else {
                // Pictures that fit return the rotated canvas at the size derived from the screen.
                rotatedImage = Bitmap.createBitmap(wallBitMap, 0, 0, wallBitMap.getWidth(), wallBitMap.getHeight(),
                        mImageRotationMatrix, true);
            }
            return rotatedImage;
        }
        return null;
    }

}
