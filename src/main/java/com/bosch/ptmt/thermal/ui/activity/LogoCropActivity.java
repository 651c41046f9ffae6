/*
 * Lets the user crop a logo image, passed by file path in the texturePath extra, to a 26:7 frame
 * and rotate it in 90 degree steps. Saving writes the crop as JPEG to cache-logo.jpeg in the app
 * data directory and reports the outcome by broadcast: LOGO_IMPORT_OK with an orientation flag, or
 * LOGO_IMPORT_ERROR. Save, cancel and back each delete Templogo.jpeg from the same directory on
 * their way out.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.crop.CropImageView;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogoCropActivity extends AbstractBaseActivity implements View.OnClickListener {

    private CropImageView cropImageView;
    private Button cropButton, cancelButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Get extras
        Bundle extras = getIntent().getExtras();
        String absolutePathOfImage = extras.getString("texturePath");
        extras.getString("picture.jpeg");
        // decodeFile returns null when the path is missing or not a decodable image.
        Bitmap bitmap = BitmapFactory.decodeFile(absolutePathOfImage);


        // Set basic content
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_logo);

        // Set CropImageView
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        cropImageView.setImageBitmap(bitmap);

        // Set up CropImageView
        cropButton = (Button) findViewById(R.id.btn_save);
        cropButton.setOnClickListener(this);
        ImageButton cropOriginalButton = (ImageButton) findViewById(R.id.buttonCropOriginal);
        cropOriginalButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.btn_cancel_crop);
        cancelButton.setOnClickListener(this);

        // Init CropImageView content
        cropImageView.setCropMode(CropImageView.CropMode.RATIO_26_7);
        // Minimum size of the crop frame
        cropImageView.setMinFrameSizeInDp(20);

    }


    @Override
    public void onClick(View v) {

        final int id = v.getId();
        switch (id) {

            case R.id.btn_save:
                cropButton.setTextColor(ContextCompat.getColor(this, R.color.menu_item_selected));

                final File tempFile = new File(FileUtils.getDataDir(getApplicationContext()).toString(), "cache-logo.jpeg");
                Bitmap croppedImage = cropImageView.getCroppedBitmap();

                // Any earlier cache file is removed first, so the exists() check below succeeds
                // only if this save wrote the file.
                tempFile.delete();
                saveBitmap(croppedImage, tempFile);


                if (!tempFile.exists()) {
                    //broadcast failure intent
                    broadcastIntent("LOGO_IMPORT_ERROR", null);
                } else {

                    File logoFile = new File(FileUtils.getDataDir(getApplicationContext()).toString(), "Templogo.jpeg");

                    BitmapUtils.deleteImageFiles(logoFile);

                    //broadcast success intent
                    broadcastIntentWithOrientation("LOGO_IMPORT_OK", null, cropImageView.getCroppedBitmap().getWidth() > cropImageView.getCroppedBitmap().getHeight());

                    onBackPressed();
                }

                break;


            case R.id.buttonCropOriginal:
                cropOriginal();
                break;

            case R.id.btn_cancel_crop:
                cancelButton.setTextColor(ContextCompat.getColor(this, R.color.menu_item_selected));
                File logoDrawableFile = FileUtils.getDirectory("projects", getApplicationContext());
                logoDrawableFile = new File(logoDrawableFile, "wallPictures");
                // mkdir creates only the last level. If that fails, for example because the
                // projects directory is missing, mkdirs retries and creates all missing parents.
                if (!logoDrawableFile.exists()) logoDrawableFile.mkdir();
                if (!logoDrawableFile.exists()) logoDrawableFile.mkdirs();

                File file = new File(FileUtils.getDataDir(getApplicationContext()).toString(), "Templogo.jpeg");
                BitmapUtils.deleteImageFiles(file);
                onBackPressed();

                break;

            default:
                break;
        }

    }

    /**
     * Runs on the hardware back key and also on the save and cancel paths, so the temporary logo
     * file is removed before the activity closes.
     */
    @Override
    public void onBackPressed() {
        File logoFile = new File(FileUtils.getDataDir(getApplicationContext()).toString(), "Templogo.jpeg");
        BitmapUtils.deleteImageFiles(logoFile);
        super.onBackPressed();
    }

    /**
     * Each tap turns the image a further 90 degrees and clears the view's previous points.
     */
    private void cropOriginal() {
        cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
        cropImageView.setPrevPointsNull();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Same as broadcastIntent, but always adds the ORIENTATION_FLAG boolean.
     */
    private void broadcastIntentWithOrientation(String action, String absolutePathOfImage, boolean isLandscape) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (absolutePathOfImage != null) {
            intent.putExtra("PICTURE_PATH", absolutePathOfImage);
        }
        intent.putExtra("ORIENTATION_FLAG",isLandscape);
        sendBroadcast(intent);
    }

    /**
     * Writes JPEG at quality 70. A false return from compress becomes an IOException so it lands
     * in the generic branch, which deletes the partial file and broadcasts LOGO_IMPORT_ERROR with
     * the path. OutOfMemoryError is an Error, not an Exception, so it needs its own catch. The
     * stream is closed in finally, and close failures are ignored.
     */
    private void saveBitmap(Bitmap bitmapImage, File imageFile) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            if (!bitmapImage.compress(Bitmap.CompressFormat.JPEG, 70, fos)) throw new IOException();
        }catch(FileNotFoundException fnfe) {
            broadcastIntent("LOGO_IMPORT_ERROR", imageFile.toString());
        }catch(OutOfMemoryError outofmem) {
            imageFile.delete();
            broadcastIntent("LOGO_IMPORT_ERROR", imageFile.toString());
        }catch(Exception exp) {
            imageFile.delete();
            broadcastIntent("LOGO_IMPORT_ERROR", imageFile.toString());
        } finally {
            try {
                if(fos != null)
                    fos.close();
            } catch(IOException e) {
            }
        }
    }

    /**
     * Sends an implicit broadcast carrying only the action, plus PICTURE_PATH when a path is
     * given.
     */
    private void broadcastIntent(String action, String absolutePathOfImage) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (absolutePathOfImage != null) {
            intent.putExtra("PICTURE_PATH", absolutePathOfImage);
        }
        sendBroadcast(intent);
    }
}
