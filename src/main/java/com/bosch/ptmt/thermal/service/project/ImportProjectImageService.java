/*
 * Copies a picked picture to "project.jpeg" in the app's root data directory, downsampled against
 * a 1024 by 1024 target and rotated upright. The rotation angle comes from
 * BitmapUtils.rotationForImage, using the "uri" extra when present and otherwise a file Uri for
 * the path; pixels are always decoded from the file path. saveBitmap writes JPEG at quality 100
 * and removes the file when writing fails. The outcome is a broadcast without extras:
 * TEMPLATE_LOGO_CREATE_OK, or the action with a double underscore, TEMPLATE_LOGO__CREATE_ERROR,
 * which receivers must match exactly.
 */
package com.bosch.ptmt.thermal.service.project;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 导入工程图片
 */
public class ImportProjectImageService extends IntentService {

    private static final String TAG = "ImportProjectImageService";

    public ImportProjectImageService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //拿到图片路径
        String picturePath = intent.getStringExtra("PICTURE_PATH");
        // Only the rotation lookup uses this Uri.
        final Uri imageUri;
        //拿到Uri
        if (intent.getStringExtra("uri") != null)
            imageUri = Uri.parse(intent.getStringExtra("uri"));
        else
            imageUri = null;

        //拿到图片文件
        File imageFile = new File(picturePath);
        if (!imageFile.exists()) {
            Log.e(TAG, "Can't find selected picture: " + imageFile.getAbsolutePath());
            Intent infoIntent = new Intent("TEMPLATE_LOGO__CREATE_ERROR");
            sendBroadcast(infoIntent);
            return;
        }

        //得到存放图片的目录
        File templatesDirectory = FileUtils.getRootDataDir(getApplicationContext());
        if (!templatesDirectory.exists()) {
            if (!templatesDirectory.mkdirs()) {
                Log.e(TAG, "Can't create templates directory: " + templatesDirectory.getAbsolutePath());
                Intent infoIntent = new Intent("TEMPLATE_LOGO__CREATE_ERROR");
                sendBroadcast(infoIntent);
                return;
            }
        }

        try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            // Keeps density scaling off, so the decoded size depends only on inSampleSize.
            bitmapOptions.inScaled = false;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bitmapOptions);

            //计算inSampleSize值
            bitmapOptions.inSampleSize = BitmapUtils.calculateInSampleSize(bitmapOptions, 1024, 1024, true);
            final int orientationDegrees;
            if (imageUri == null)
                orientationDegrees = BitmapUtils.rotationForImage(this, Uri.fromFile(imageFile));
            else
                orientationDegrees = BitmapUtils.rotationForImage(this, imageUri);

            final Matrix matrix = new Matrix();

            // An angle of 0 leaves the identity matrix, so createBitmap below only copies.
            if (orientationDegrees != 0) {
                matrix.preRotate(orientationDegrees);
            }

            //拿到图片
            bitmapOptions.inJustDecodeBounds = false;
            final Bitmap logoBitmap = BitmapFactory.decodeFile(picturePath, bitmapOptions);
            if (logoBitmap == null) {
                Intent infoIntent = new Intent("TEMPLATE_LOGO__CREATE_ERROR");
                sendBroadcast(infoIntent);
                return;
            }
            //将bitmap的真实，宽高和像素矩阵传入
            Bitmap originalBitmap = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), matrix, false);


            // The fixed name means each import replaces the previous project image.
            File templateLogoFile = new File(templatesDirectory, "project.jpeg");
            saveBitmap(originalBitmap, templateLogoFile);

            // saveBitmap deletes the file when writing did not succeed, so its existence is the
            // success test.
            if (!templateLogoFile.exists()) {
                Intent infoIntent = new Intent("TEMPLATE_LOGO__CREATE_ERROR");
                sendBroadcast(infoIntent);
                return;
            }
            Intent infoIntent = new Intent("TEMPLATE_LOGO_CREATE_OK");
            sendBroadcast(infoIntent);

        } catch (OutOfMemoryError ex) {
            Intent infoIntent = new Intent("TEMPLATE_LOGO__CREATE_ERROR");
            sendBroadcast(infoIntent);
            Log.e(TAG, "OutOfMemoryError ", ex);
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            Intent infoIntent = new Intent("TEMPLATE_LOGO__CREATE_ERROR");
            sendBroadcast(infoIntent);
            return;
        }
    }

    /**
     * saved becomes true only when compress reports success, and a failed close sets it back to
     * false. The finally block then deletes the file whenever saved is false, including when an
     * exception was caught. Errors while opening or writing are logged and broadcast here as well.
     */
    private void saveBitmap(Bitmap bitmap, File templateLogoFile) {

        FileOutputStream fileOutputStream = null;
        boolean saved = false;

        try {
            //文件输出流
            fileOutputStream = new FileOutputStream(templateLogoFile);
            // 将bitmap压成jpeg格式的文件
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

        } catch (FileNotFoundException ex) {
            Log.e(TAG, "Can't create sketch file: " + templateLogoFile.getAbsolutePath());
            Log.e(TAG, "FileNotFoundException", ex);
            Intent infoIntent = new Intent("TEMPLATE_LOGO__CREATE_ERROR");
            sendBroadcast(infoIntent);

        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "OutOfMemoryError in sketch", ex);
            Intent infoIntent2 = new Intent("TEMPLATE_LOGO__CREATE_ERROR");
            sendBroadcast(infoIntent2);

        } catch (Exception ex) {
            Log.e(TAG, "OutOfMemoryError in sketch", ex);
            Intent infoIntent3 = new Intent("TEMPLATE_LOGO__CREATE_ERROR");
            sendBroadcast(infoIntent3);

        } finally {
            if (fileOutputStream != null) {
                try {
                    //close关闭
                    fileOutputStream.close();
                } catch (IOException ex) {
                    saved = false;
                    Log.e(TAG, "FileOutputStream close failed ", ex);
                }
            }
            if (!saved) {
                templateLogoFile.delete();
            }
        }

    }
}
