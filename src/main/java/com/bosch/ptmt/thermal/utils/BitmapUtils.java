/*
 * Static helpers that decode, scale, crop, rotate, combine and save Android bitmaps. The decoding
 * paths first read only the image bounds, then pick a power-of-two or ratio-based inSampleSize so
 * that large files load near the requested size. Orientation comes from EXIF data or a content
 * provider, is turned into degrees, and is applied through Matrix-based copies. Some helpers
 * recycle their input, so callers must not use the source bitmap afterwards. Thumbnails are cached
 * as sibling files named with their width and are reused only when the stored width matches.
 */
package com.bosch.ptmt.thermal.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.model.GTCMetaDataContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * Uses the smaller of the two ratios, so both decoded dimensions stay at or above roughly the
     * requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return calculateInSampleSize(options, reqWidth, reqHeight, true);
    }

    /**
     * Computes the sample size from the ratio of the bounds to the requested size.
     * If useSmallerRatio is set, the smaller of the height and width ratios is used, otherwise the larger.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight,
                                            boolean useSmallerRatio) {
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int inSampleSize;
        // Images already within the request are never upsampled. Otherwise each ratio is rounded,
        // not floored: bounds of 4000x3000 with a 1000x1000 request give a width ratio of 4 and a
        // height ratio of 3, so the result is 3 with useSmallerRatio and 4 without. The decoder
        // rounds a value that is not a power of two down to one.
        if (outHeight <= reqHeight && outWidth <= reqWidth) {
            inSampleSize = 1;
        } else {
            int heightRatio = Math.round((float) outHeight / reqHeight);
            inSampleSize = Math.round((float) outWidth / reqWidth);
            if (useSmallerRatio ? heightRatio < inSampleSize : heightRatio > inSampleSize) {
                inSampleSize = heightRatio;
            }
        }
        return inSampleSize;
    }

    /**
     * Content URIs are queried for their "orientation" column, and the first row's value is
     * returned as is. File URIs read the EXIF tag from the path and map it to 0, 90, 180 or 270.
     * Any other scheme, a null or empty cursor, or an EXIF read error yields 0.
     */
    public static int rotationForImage(Context context, Uri uri) {
        if (uri.getScheme().equals("content")) {
            String[] projection = {"orientation"};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getInt(0);
                    }
                } finally {
                    // Runs on every path, including the early return of the value.
                    cursor.close();
                }
            }
        } else if (uri.getScheme().equals("file")) {
            float degrees;
            try {
                degrees = exifOrientationToDegrees(new ExifInterface(uri.getPath())
                        .getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL));
            } catch (IOException e) {
                Log.e(TAG, "Error checking exif", e);
                return 0;
            }
            return (int) degrees;
        }
        return 0;
    }

    /**
     * Scales the bitmap to the given size and crops its center by the visual camera scale of the container.
     * Returns null if bitmap or container is null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float newWidth, float newHeight, GTCMetaDataContainer container) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float widthF = width;
        float heightF = height;
        // The scale factors come from the full bitmap, but createBitmap applies them to the
        // cropped region. For example, a 640x480 bitmap with newWidth 1280, newHeight 960 and a
        // camera scale of 2 gives a 320x240 crop at (160, 120), which is returned as 640x480.
        matrix.postScale(newWidth / widthF, newHeight / heightF);
        if (container != null) {
            float visCamScale = container.getFlVisCamScaleVgaQvga();
            int cropHeight;
            int cropWidth;
            // Scales below 1 keep the whole bitmap, so the result is exactly newWidth by
            // newHeight.
            if (visCamScale >= 1.0) {
                cropHeight = (int) (heightF / visCamScale);
                cropWidth = (int) (widthF / visCamScale);
            } else {
                cropWidth = width;
                cropHeight = height;
            }
            return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth,
                    cropHeight, matrix, true);
        }
        return null;
    }

    /**
     * The integer angles select the private rotateImage overload, which recycles the input, so the
     * passed bitmap must not be used after a rotation. A mirrored or missing tag, or EXIF that
     * can't be read, returns the same bitmap.
     */
    public static Bitmap getExifRotation(String path, Bitmap bitmap) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            Log.e(TAG, "IOException ", e);
            exif = null;
        }
        if (exif == null) {
            return bitmap;
        }
        int orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
        if (orientation != ExifInterface.ORIENTATION_ROTATE_180) {
            if (orientation != ExifInterface.ORIENTATION_ROTATE_90) {
                if (orientation != ExifInterface.ORIENTATION_ROTATE_270) {
                    return bitmap;
                }
                return rotateImage(bitmap, 270);
            }
            return rotateImage(bitmap, 90);
        }
        return rotateImage(bitmap, 180);
    }

    public static Bitmap scaleToSize(Bitmap bitmap, float maxWidth, float maxHeight) {
        // Only shrinks, and keeps the aspect ratio by using the smaller factor. A 2000x1000 bitmap
        // with a maximum of 800x800 gives factors 0.4 and 0.8, so it becomes 800x400. Sizes are
        // truncated to ints, and no filtering is applied.
        if (bitmap.getHeight() > maxHeight || bitmap.getWidth() > maxWidth) {
            float scale = maxWidth / bitmap.getWidth();
            float heightScale = maxHeight / bitmap.getHeight();
            if (scale > heightScale) {
                scale = heightScale;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale), false);
        }
        return bitmap;
    }

    /**
     * The file is opened twice, once for the bounds and once for the pixels. A missing or
     * unreadable file returns null.
     */
    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
        try {
            File file = new File(path);
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            int scale = 1;
            boundsOptions.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(file);
            try {
                BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
            } finally {
                boundsStream.close();
            }
            int outWidth = boundsOptions.outWidth;
            int outHeight = boundsOptions.outHeight;
            // Halves while both halves still meet the request. A 4000x3000 image with a 500x500
            // request goes to 2000x1500 and then 1000x750, and stops because 375 is below 500, so
            // the scale is 4.
            while (outWidth / 2 >= reqWidth && outHeight / 2 >= reqHeight) {
                outWidth /= 2;
                outHeight /= 2;
                scale *= 2;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            FileInputStream imageStream = new FileInputStream(file);
            try {
                return BitmapFactory.decodeStream(imageStream, null, decodeOptions);
            } finally {
                imageStream.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            return null;
        }
    }

    /**
     * Rotates the bitmap and recycles the source bitmap.
     */
    private static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The copy must exist before the source is recycled; afterwards only the returned bitmap
        // can be drawn.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotated;
    }

    /**
     * Deletes all files in the same directory that share the file's base name and extension.
     */
    public static void deleteImageFiles(File file) {
        // The base name ends at the first dot and the extension starts there. For "photo.jpg",
        // this deletes every name starting with "photo." and ending in ".jpg", including thumbnails
        // such as "photo.160.jpg".
        File parentFile = file.getParentFile();
        String name = file.getName();
        // A name without a dot, or a parent that is not a directory, deletes nothing.
        if (parentFile.isDirectory() && name.contains(".")) {
            String extension = name.substring(name.indexOf("."));
            int dotIndex = name.indexOf(".");
            int index = 0;
            String baseName = name.substring(0, dotIndex);
            // The file itself also matches and is deleted. A null listing, which File.list returns
            // on an I/O error, deletes nothing, and failed deletions are ignored.
            String[] fileNames = parentFile.list();
            if (fileNames != null) {
                int length = fileNames.length;
                for (; index < length; index++) {
                    String fileName = fileNames[index];
                    if (fileName.startsWith(baseName + ".") && fileName.endsWith(extension)) {
                        new File(parentFile, fileName).delete();
                    }
                }
            }
        }
    }

    public static Bitmap getImage(int resId, Context context) {
        SparseArray<Bitmap> array = new SparseArray<>();
        Bitmap bitmap = array.get(resId);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            array.put(resId, bitmap);
        }
        return bitmap;
    }

    public static void getImageSize(CGSize size, String path) {
        // Only the header is decoded, so no pixel memory is allocated, and the width and height
        // are written into the caller's CGSize.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        size.set(options.outWidth, options.outHeight);
    }

    /**
     * Loads the cached thumbnail or creates it from the image file and stores it next to the image.
     */
    public static Bitmap getThumbImage(File file, int width, int height, boolean forceRecreate) {
        File thumbFile = getThumbFileName(file, width);
        Bitmap bitmap;
        if (forceRecreate) {
            bitmap = null;
        } else {
            bitmap = loadImageAsBitmap(thumbFile);
        }
        // A cached thumbnail counts only when its width equals the request. Otherwise, or when
        // forceRecreate is set, it is rebuilt from the full image. If the full image can't be
        // loaded, the mismatched thumbnail or null is returned.
        if (bitmap == null || bitmap.getWidth() != width) {
            Bitmap source = loadImageAsBitmap(file);
            if (source != null) {
                // Landscape images are scaled straight to width x height. Portrait and square
                // images are first turned 90 degrees counterclockwise before scaling.
                if (source.getWidth() > source.getHeight()) {
                    bitmap = Bitmap.createScaledBitmap(source, width, height, false);
                } else {
                    Matrix matrix = new Matrix();
                    matrix.preRotate(-90.0F);
                    bitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                            source.getHeight(), matrix, true), width, height, false);
                }
                // Overwrites the thumbnail file next to the image, using the format chosen by its
                // extension.
                saveBitmapAsImage(thumbFile, bitmap);
            }
        }
        return bitmap;
    }

    public static Bitmap loadImageAsBitmap(File file) {
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Names ending in "png" keep an alpha channel with ARGB_8888. All other names decode
            // as RGB_565, which drops alpha and uses 2 bytes per pixel. A missing file, or a
            // failed decode, returns null.
            if (file.getName().toLowerCase(Locale.US).endsWith("png")) {
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            } else {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            }
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
        return null;
    }

    public static Bitmap loadImageNearSize(File file, int reqWidth, int reqHeight) {
        return loadImageNearSize(file.getAbsolutePath(), reqWidth, reqHeight);
    }

    private static Bitmap loadImageNearSize(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Two passes over the same options: first the bounds, then a decode sampled by the smaller
        // ratio.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static void saveBitmapAsImage(File file, Bitmap bitmap) {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            // PNG is lossless and ignores the quality of 80, while every other name gets JPEG at
            // quality 80. Errors are only logged, so callers can't tell whether the file was
            // written.
            if (file.getName().toLowerCase(Locale.US).endsWith("png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        } finally {
            try {
                stream.close();
            } catch (Throwable e) {
                Log.e(TAG, "Throwable", e);
            }
        }
    }

    public static Bitmap makeTransparent(Bitmap bitmap, int alpha) {
        // The bitmap is drawn into a new ARGB_8888 bitmap with the paint alpha (0 to 255) applied,
        // and the source is left untouched.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
        return result;
    }

    /**
     * Resizes the bitmap and recycles the source bitmap.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        // No filtering is applied, and the copy is made before the source is recycled.
        Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        bitmap.recycle();
        return resized;
    }

    private static File getThumbFileName(File file, int width) {
        // Every ".jpg" in the name is replaced, so "a.jpg" with width 160 becomes "a.160.jpg".
        // Other names get the width before the last extension, so "a.png" becomes "a.160.png".
        String name = file.getName();
        String thumbName = name.replace(".jpg", "." + width + ".jpg");
        if (thumbName.equals(name)) {
            int dot = name.lastIndexOf('.');
            thumbName = dot < 0 ? name + "." + width : name.substring(0, dot) + "." + width + name.substring(dot);
        }
        return new File(file.getParent(), thumbName);
    }

    public static boolean isBitmapSizeGreaterThanDeviceSize(Bitmap bitmap, Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        // The available area comes from the current activity's display metrics through
        // DeviceUtils, with index 0 as width and 1 as height. A null bitmap, or one that reaches
        // either limit exactly, counts as too large.
        ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int[] availableSpaceForPicture = DeviceUtils.getAvailableSpaceForPicture(metrics, context);
        int availableWidth = availableSpaceForPicture[0];
        int availableHeight = availableSpaceForPicture[1];
        return bitmap == null || bitmap.getWidth() >= availableWidth || bitmap.getHeight() >= availableHeight;
    }

    /**
     * Unlike the private integer overload, this keeps the source bitmap. For 90 or 270 degrees the
     * result has its width and height swapped.
     */
    public static Bitmap rotateImage(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Both bitmaps are drawn unscaled at the origin, with the foreground on top. The result takes
     * the background's size and config, so any part of the foreground beyond it is clipped.
     */
    public static Bitmap overlay(Bitmap background, Bitmap foreground) {
        Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(background, new Matrix(), null);
        canvas.drawBitmap(foreground, new Matrix(), null);
        return result;
    }

    /**
     * Takes the new height before the new width, the reverse of getResizedBitmap, and does not
     * recycle the source.
     */
    public static Bitmap getResizedCreatedBitmap(Bitmap bitmap, int newHeight, int newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * Returns the rectangle of the bitmap fitted and centered into the given view size.
     */
    public static RectF getBitmapRect(Bitmap bitmap, int viewWidth, int viewHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float viewWidthF = viewWidth;
        float widthF = width;
        float viewHeightF = viewHeight;
        float heightF = height;
        // Fits by the smaller scale and centers the leftover space. A 400x200 bitmap in a 300x300
        // view gives a scale of 0.75, a size of 300x150 and the rect (0, 75, 300, 225).
        float scale = Math.min(viewWidthF / widthF, viewHeightF / heightF);
        float scaledWidth = widthF * scale;
        float scaledHeight = scale * heightF;
        float left = (viewWidthF - scaledWidth) / 2.0F;
        float top = (viewHeightF - scaledHeight) / 2.0F;
        return new RectF(left, top, scaledWidth + left, scaledHeight + top);
    }

    /**
     * Mirrored and unknown orientation tags map to 0.
     */
    private static float exifOrientationToDegrees(int orientation) {
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90.0F;
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180.0F;
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270.0F;
        }
        return 0.0F;
    }
}
