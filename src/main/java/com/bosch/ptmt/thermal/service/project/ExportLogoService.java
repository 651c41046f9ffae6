/*
 * Turns a picked image into a logo candidate: it decodes the file downsampled to the display size,
 * rotates it by its EXIF orientation, scales it to the display dimensions, and saves it as a JPEG
 * named "Templogo.jpeg" in the app data directory. If that file exists afterwards,
 * LogoCropActivity is started with its path. Each failure path sends a plain "LOGO_IMPORT_ERROR"
 * broadcast, usually carrying the picture path. Success sends no broadcast; starting the crop
 * activity is the only result.
 */
package com.bosch.ptmt.thermal.service.project;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import com.bosch.ptmt.thermal.ui.activity.LogoCropActivity;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExportLogoService extends IntentService {

    private static final String TAG = "ExportLogoService";

    public ExportLogoService() {
        super( "ExportLogoService" );
    }

    /**
     * The action string is the status itself; the path extra is added only when non-null, and the
     * broadcast is not sticky.
     */
    private void broadcastIntent( final String status, final String PicturePath ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( status );
        if ( PicturePath != null )
        broadcastIntent.putExtra( "PICTURE_PATH", PicturePath );
        sendBroadcast( broadcastIntent );
    }


    @Override
    protected void onHandleIntent( Intent intent ) {
        // The picture path extra is required, since new File throws NullPointerException for a
        // null path.
        final String PicturePath = intent.getStringExtra( "PICTURE_PATH" );
        File pictureFile = new File( PicturePath );

        if ( !pictureFile.exists() )
        {
            Log.e(TAG, "Can't find selected picture: " + pictureFile.getAbsolutePath());
            broadcastIntent( "LOGO_IMPORT_ERROR", PicturePath );
            return;
        }

        // The root data directory must exist or be creatable before any decoding starts.
        final File saveDir = FileUtils.getRootDataDir(getApplicationContext());
        // As in the missing-file case, processing stops after this broadcast.
        if (!saveDir.exists() && !saveDir.mkdirs()) {
            Log.e(TAG, "Can't create sketches directory: " + saveDir.getAbsolutePath());
            broadcastIntent("LOGO_IMPORT_ERROR", PicturePath);
            return;
        }

        //determine points for scaling of the picture
        // load the bitmap bounds only
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        //noinspection ResultOfMethodCallIgnored
        BitmapFactory.decodeFile( pictureFile.getAbsolutePath(), options );

        Point pictureSize = new Point();
        DeviceUtils.getDisplaySize( this, pictureSize );
        // The longer display edge is used as both target width and height, e.g. 1080x2340 gives
        // 2340, so the decode is bounded the same way in portrait and landscape.
        int maxSize = pictureSize.x > pictureSize.y ? pictureSize.x : pictureSize.y;
        try {
            Bitmap rawSketch = readBitmap( pictureFile, maxSize, maxSize);
            // readBitmap returns null when the file can't be decoded as an image.
            if (rawSketch == null) {
                broadcastIntent("LOGO_IMPORT_ERROR", PicturePath);
                return;
            }

           // The scaling target is the display size, not the picture's own dimensions.
           float picwidth = (float) pictureSize.x;
           float picheight = (float) pictureSize.y;

            // Stays 0 for normal, undefined, flipped or transposed orientations, and when EXIF
            // data can't be read, because that exception is swallowed.
            int rotateDeg = 0;
            try {
                ExifInterface exif = null;
                File imageFile = new File(pictureFile.getAbsolutePath());
                exif = new ExifInterface(imageFile.getAbsolutePath());
                int imageOrientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);

                if(imageOrientation != ExifInterface.ORIENTATION_NORMAL) {
                    switch (imageOrientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90: {
                            rotateDeg = 90;
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_180: {
                            rotateDeg = 180;
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_270: {
                            rotateDeg = 270;
                            break;
                        }
                    }
                }
            }catch(Exception e){}

            Matrix matrix = new Matrix();
            // A rotation of 0 gives an identity matrix, so createBitmap then copies the pixels
            // unrotated; the true flag enables filtering for 90, 180 and 270 degrees.
            matrix.postRotate(rotateDeg);
            Bitmap rotatedBitmap = Bitmap.createBitmap(rawSketch, 0, 0, rawSketch.getWidth(), rawSketch.getHeight(), matrix, true);

            //scale the image before saving
            Bitmap finalBitmap = BitmapUtils.scaleToSize( rotatedBitmap, picwidth, picheight);

            if (finalBitmap != null) {
                File dataDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM);
                // Deleting first makes the exists check below reflect only this save, not a
                // leftover logo from an earlier import.
                File file = new File(FileUtils.getDataDir(getApplicationContext()).toString(), "Templogo.jpeg");
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                // If saving fails, saveBitmap sends the error broadcast itself, with the target
                // file path; the exists check below then skips the crop screen when no file was
                // written.
                saveBitmap(finalBitmap, file);

                // A missing external DCIM directory ends with an error broadcast, even though the
                // temporary logo has already been written.
                if (!dataDir.exists()) {
                    broadcastIntent("LOGO_IMPORT_ERROR", PicturePath);
                    return;
                }

                if (file.exists()) {
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // service context rather than an activity; the extras give the full temp file
                    // path and its bare name.
                    Intent intentToBeNewRoot = new Intent(this, LogoCropActivity.class);
                    intentToBeNewRoot.putExtra("texturePath",file.toString());
                    intentToBeNewRoot.putExtra("picture.jpeg","Templogo.jpeg");
                    intentToBeNewRoot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentToBeNewRoot);
                }
            } else {
                broadcastIntent( "LOGO_IMPORT_ERROR", PicturePath );
            }
        } catch ( OutOfMemoryError | Exception e ) {
            broadcastIntent("LOGO_IMPORT_ERROR", PicturePath);
        }
    }

    private Bitmap readBitmap(final File sketchImgFile, final int destWidth, final int destHeight) {
        // decode the bounds first to pick a sample size, then decode the image itself
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        //noinspection ResultOfMethodCallIgnored
        BitmapFactory.decodeFile(sketchImgFile.getAbsolutePath(), options);

        // inJustDecodeBounds must be set back to false, or the second decode would again fill only
        // the size fields and return no pixels.
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, destWidth, destHeight);
        options.inJustDecodeBounds = false;
        final Bitmap image = BitmapFactory.decodeFile( sketchImgFile.getAbsolutePath(), options );

        if (image == null) return null;

        return Bitmap.createBitmap( image, 0, 0, image.getWidth(), image.getHeight() );
    }

    /**
     * Writes the bitmap as JPEG at quality 70. Any failure broadcasts "LOGO_IMPORT_ERROR" with the
     * target file path rather than the picture path. The stream is closed in finally, and close
     * errors are ignored.
     */
    private void saveBitmap( final Bitmap bmp, final File file ) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream( file );
            bmp.compress( Bitmap.CompressFormat.JPEG, 70, out );
        } catch ( FileNotFoundException e ) {
            broadcastIntent( "LOGO_IMPORT_ERROR" , file.toString());
        } catch ( OutOfMemoryError | Exception e ) {
            broadcastIntent( "LOGO_IMPORT_ERROR" , file.toString() );
        } finally {
            if ( out != null )
                try { out.close(); } catch ( IOException e ) { /* ignore */ }
        }
    }
}
