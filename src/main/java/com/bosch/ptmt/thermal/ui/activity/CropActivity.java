/*
 * Lets the user choose a region of an image file and saves that region as a JPEG. onCreate decodes
 * the file named by the "texturePath" extra into the CropImageView and wires five buttons. The
 * three mode buttons run cropOriginal, cropTexture or cropFree, which set up the view, mark the
 * chosen button and record state as 1, 2 or 3. onSaveInstanceState stores state and onCreate
 * reapplies it when the activity is recreated. Save writes the crop into projects/wallPictures,
 * deletes the source once the write succeeds and returns result 100. Cancel deletes the source and
 * leaves without setting a result.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.crop.CropImageView;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends AbstractBaseActivity
        implements View.OnClickListener {

    private CropImageView cropImageView;
    private Button cropButton, cropFreeButton, textureButton, fullImage, cancelButton;
    private String path;
    /**
     * Starts at 2 so that it matches the texture button, which onCreate marks as selected on a
     * fresh start.
     */
    private int state = 2;
    private String fileName;
    /**
     * Written by saveBitmap and read by onClick straight after it, to decide whether the source
     * may be deleted.
     */
    private boolean bitmapSaved;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle bundle = getIntent().getExtras();
        path = bundle.getString("texturePath");
        // The value stored under the key "picture.jpeg" becomes the name of the output file inside
        // wallPictures.
        fileName = bundle.getString("picture.jpeg");


        Bitmap myBitmap = BitmapFactory.decodeFile(path);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_picture);

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        cropImageView.setImageBitmap(myBitmap);

        cropButton = (Button) findViewById(R.id.btn_save);
        cropButton.setOnClickListener(this);

        fullImage = (Button) findViewById(R.id.buttonCropOriginal);
        fullImage.setOnClickListener(this);

        textureButton = (Button) findViewById(R.id.buttonCropTexture);
        textureButton.setOnClickListener(this);
        // On a fresh start only the button's look is set here; cropTexture itself runs only when
        // state is restored or the button is tapped.
        textureButton.setSelected(true);
        textureButton.setTextColor(ContextCompat.getColor(this, R.color.menu_item_selected));
        cropFreeButton = (Button) findViewById(R.id.buttonCropFree);
        cropFreeButton.setOnClickListener(this);

        cancelButton = (Button) findViewById(R.id.btn_cancel_crop);
        cancelButton.setOnClickListener(this);


        // The bundle is non-null only when the activity is recreated, for example after rotation.
        // A user in free mode rotates, so 3 is saved and cropFree runs again. If the key is
        // absent, getInt gives 0, which matches no case, so the view keeps its defaults.
        if (savedInstanceState != null) {
            int value = savedInstanceState.getInt("ORIENTATION_CHANGE");
            state = value;

            switch (value) {
                case 1:
                    cropOriginal();
                    break;
                case 2:
                    cropTexture();
                    break;
                case 3:
                    cropFree();
                    break;
            }

        }
    }


    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.btn_save) {
            cropButton.setTextColor(ContextCompat.getColor(this, R.color.menu_item_selected));

            File projectDr = FileUtils.getDirectory("projects", getApplicationContext());
            File wallPictures = new File(projectDr, "wallPictures");
            if (!wallPictures.exists()) {
                wallPictures.mkdir();
            }

            if (!wallPictures.exists()) {
                wallPictures.mkdirs();
            }

            // The crop is written to wallPictures/fileName. The source named by path is then
            // deleted, so only the cropped copy remains.
            File orgPath = new File(wallPictures, fileName);
            Bitmap cropped = cropImageView.getCroppedBitmap();
            saveBitmap(cropped, orgPath);
            // When the write fails, the method returns here, so the screen stays open and the
            // source file is kept.
            if (!bitmapSaved) {
                return;
            }

            BitmapUtils.deleteImageFiles(new File(path));

            // The result must be set before leaving so that the caller receives 100.
            setResult(100);
            onBackPressed();
        } else if (i == R.id.buttonCropFree) {
            cropFree();
        } else if (i == R.id.buttonCropOriginal) {
            cropOriginal();

        } else if (i == R.id.buttonCropTexture) {
            cropTexture();

        } else if (i == R.id.btn_cancel_crop) {
            cancelButton.setTextColor(ContextCompat.getColor(this, R.color.menu_item_selected));

            File projectDrTemp = FileUtils.getDirectory("projects", getApplicationContext());
            File wallPicturesTEMP = new File(projectDrTemp, "wallPictures");
            if (!wallPicturesTEMP.exists()) {
                wallPicturesTEMP.mkdir();
            }

            if (!wallPicturesTEMP.exists()) {
                wallPicturesTEMP.mkdirs();
            }

            // Cancel also deletes the source file, so the uncropped image is removed whichever way
            // the user leaves.
            BitmapUtils.deleteImageFiles(new File(path));

            onBackPressed();
        }
    }

    /**
     * Differs from cropTexture only in enabling free crop. Like the other two modes, it clears the
     * view's previous points through setPrevPointsNull.
     */
    private void cropFree() {

        cropFreeButton.setSelected(true);
        textureButton.setSelected(false);
        fullImage.setSelected(false);

        cropFreeButton.setTextColor(ContextCompat.getColor(this, R.color.menu_item_selected));
        textureButton.setTextColor(ContextCompat.getColor(this, R.color.boschBlueColor));
        fullImage.setTextColor(ContextCompat.getColor(this, R.color.boschBlueColor));

        cropImageView.setCropMode(CropImageView.CropMode.RATIO_FREE);
        cropImageView.setCropEnabled(true);
        cropImageView.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
        cropImageView.setFreeCropEnabled(true);
        cropImageView.setPrevPointsNull();
        state = 3;

    }

    private void cropTexture() {
        textureButton.setSelected(true);
        cropFreeButton.setSelected(false);
        fullImage.setSelected(false);
        cropImageView.setCropMode(CropImageView.CropMode.RATIO_FREE);

        textureButton.setTextColor(ContextCompat.getColor(this, R.color.menu_item_selected));
        fullImage.setTextColor(ContextCompat.getColor(this, R.color.boschBlueColor));
        cropFreeButton.setTextColor(ContextCompat.getColor(this, R.color.boschBlueColor));

        cropImageView.setCropEnabled(true);
        cropImageView.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
        cropImageView.setFreeCropEnabled(false);
        cropImageView.setPrevPointsNull();

        state = 2;

    }

    /**
     * The whole image is kept: cropping is turned off and the handles are hidden.
     */
    private void cropOriginal() {
        fullImage.setSelected(true);
        textureButton.setSelected(false);
        cropFreeButton.setSelected(false);

        cropImageView.setFullMode();

        fullImage.setTextColor(ContextCompat.getColor(this, R.color.menu_item_selected));
        textureButton.setTextColor(ContextCompat.getColor(this, R.color.boschBlueColor));
        cropFreeButton.setTextColor(ContextCompat.getColor(this, R.color.boschBlueColor));

        cropImageView.setCropEnabled(false);
        cropImageView.setHandleShowMode(CropImageView.ShowMode.NOT_SHOW);
        cropImageView.setFreeCropEnabled(false);
        cropImageView.setPrevPointsNull();

        state = 1;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back to restore the mode.
        outState.putInt("ORIENTATION_CHANGE", state);
    }

    /**
     * JPEG at quality 100. Any failure is caught here and recorded in bitmapSaved. The stream is
     * closed in finally whenever it was opened.
     */
    private void saveBitmap(Bitmap bitmap, File filePath) {
        FileOutputStream fos = null;
        // Reset first, so that a true value left from an earlier attempt cannot count as success.
        bitmapSaved = false;
        try {
            fos = new FileOutputStream(filePath);
            // compress reports failure by returning false, and that return value is the only
            // success signal besides the exceptions caught below.
            bitmapSaved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {

        } catch (OutOfMemoryError oom) {

        } catch (Exception e) {

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // A failed close also counts as failure, because the data may not have been
                    // fully flushed to the file.
                    bitmapSaved = false;
                }
            }

        }
    }

}
