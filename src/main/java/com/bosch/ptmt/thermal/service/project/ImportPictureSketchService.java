package com.bosch.ptmt.thermal.service.project;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.util.Log;

import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Service to import picture image as sketch
 */
public class ImportPictureSketchService extends IntentService {
	private static final String TAG = "ImportPictureSketchService";


    /**
     * Broadcasts the given status together with the picture path.
     */
    private void broadcastIntent(String status, String path){
    	Intent localIntent =
                new Intent();
    	
    	localIntent.setAction(status);
    	if(path != null)
         localIntent.putExtra("PICTURE_PATH", path);
        sendBroadcast(localIntent);
    }

    /**
     * ORIENTATION_FLAG is true when the saved image is wider than it is tall.
     */
    private void broadcastIntentWithOrientation(String status, String path, boolean orientation){
        Intent localIntent =
                new Intent();

        localIntent.setAction(status);
        if(path != null)
            localIntent.putExtra("PICTURE_PATH", path);
        localIntent.putExtra("ORIENTATION_FLAG",orientation);
        sendBroadcast(localIntent);
    }

	public ImportPictureSketchService() {
		super("ImportPictureSketchService");
	}

	/**
	 * Post "SKETCH_CREATE_OK" or "SKETCH_CREATE_ERROR" as soon as the import is done
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        String imagePath = intent.getStringExtra("PICTURE_PATH");
        // The intent must carry PICTURE_PATH, because new File(null) throws.
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            Log.e(TAG, "Can't find selected picture: " + imageFile.getAbsolutePath());
            broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
            return;
        }

        final File sketchesFolder = FileUtils.getRootDataDir(getApplicationContext());
        // create sketches folder if not exists
        if (!sketchesFolder.exists()) {
            // mkdirs also creates missing parent folders.
            if (!sketchesFolder.mkdirs()) {
                Log.e(TAG, "Can't create sketches directory: "
                        + sketchesFolder.getAbsolutePath());
                broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
                return;
            }
        }

        // get the size of the image
        final BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options2);
        final Point screenSize = new Point();
        DeviceUtils.getDisplaySize(this, screenSize);
        // Both bounds use the longer screen side, so the decoded image is large enough in either
        // orientation. For example, a 1080x1920 screen gives maxSize 1920.
        final int maxSize = (screenSize.y > screenSize.x ? screenSize.y
                : screenSize.x);

        Bitmap bitmap;
        try {

            bitmap = readBitmap(imageFile, maxSize, maxSize);
            if (bitmap == null) {
                broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
                return;
            }

            final float desiredWidth = screenSize.x;
            final float desiredHeight = screenSize.y;


            /** correct orientation */
            ExifInterface exif;
            // Stays 0 when the EXIF data cannot be read or has no rotation tag. Any error here
            // leaves the image unrotated.
            int rotationAngle = 0;
            try {
                File imgFile = new File(imageFile.getAbsolutePath());
                exif = new ExifInterface(imgFile.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotationAngle = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotationAngle = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotationAngle = 270;
                }
            } catch (Exception e) {
                // can't read exif interface
            }
            Matrix mat = new Matrix();
            // A landscape bitmap whose EXIF angle leaves it landscape (none, 0 or 180) is turned 90
            // degrees, so the sketch is portrait; the picture screens turn it back by the captured
            // EXIF tag. A landscape bitmap tagged 90 or 270, and a portrait or square one, turns by
            // its EXIF angle. For example, a 4000x3000 bitmap becomes 3000x4000.
            mat.postRotate(bitmap.getWidth() > bitmap.getHeight() && rotationAngle % 180 == 0 ? 90 : rotationAngle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);


            /** Scale to screen size */
            final Bitmap finalBitmap = BitmapUtils.scaleToSize(bitmap,
            		desiredWidth, desiredHeight);


            if (finalBitmap != null) {
                // Every import writes the same "plan.jpeg", replacing the previous sketch.
                final File filePlanJpg = new File(sketchesFolder, "plan.jpeg");
                saveBitmap(finalBitmap, filePlanJpg);
                // saveBitmap returns nothing, so the existence check is the only failure signal
                // here.
                if(!filePlanJpg.exists()){
                    broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
                    return;
                }
                boolean imageOrientation = false;

                if(finalBitmap.getWidth() > finalBitmap.getHeight())
                    imageOrientation = true;

                broadcastIntentWithOrientation("SKETCH_CREATE_OK", imagePath, imageOrientation);
            } else {
                broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
            }
        } catch (OutOfMemoryError ofm) {
            broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
            return;

        } catch (Exception ex) {
            broadcastIntent("SKETCH_CREATE_ERROR", imagePath);
        }
    }

    /**
     * Safely reads a bitmap at the desired image size.
     *
     * @param bitmapFile
     * @param desiredWidth
     * @param desiredHeight
     * @return
     */
    private Bitmap readBitmap(File bitmapFile, int desiredWidth,
            int desiredHeight) {
        // Decoding is done in two passes. Bounds are read first to choose inSampleSize, so the
        // full-resolution image is never held in memory.
        Bitmap retVal = null;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);

        // Calculate inSampleSize
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options,
                desiredWidth, desiredHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap temp = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(),
                options);
        // Returns null when the file cannot be decoded as an image.
        if (temp == null) {
            return null;
        }

        // Create a bitmap from the decoded one
        retVal = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(),
                temp.getHeight());

        return retVal;
    }

    private void saveBitmap(Bitmap bitmap, File fileImage) {
        FileOutputStream out = null;
        boolean saved = false;
        
        try {
            out = new FileOutputStream(fileImage);
            // JPEG quality is on a 0-100 scale. 70 trades detail for file size.
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (FileNotFoundException fnf) {
            broadcastIntent ("SKETCH_CREATE_ERROR", fileImage.toString());
        } catch (OutOfMemoryError om) {
            broadcastIntent("SKETCH_CREATE_ERROR", fileImage.toString());
        } catch (Exception ex) {
            broadcastIntent ("SKETCH_CREATE_ERROR", fileImage.toString());
        }
        finally {
            // The stream is closed on every path. A failure while closing counts as a failed save.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    saved = false;
                }
            }
            if (!saved) {
                fileImage.delete();
            }
        }
    }
}
