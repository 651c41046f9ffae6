/*
 * Base activity for picture and thermal screens, holding helpers that subclasses call with their
 * own views and models. It positions and scales a background view and an optional photo view from
 * a pan offset clamped to the thermal view's maximum extent, picks a sketch-import service from
 * device type, screen orientation and rotation value, reads EXIF orientation into the model,
 * copies imported images into the project folder and exports a JPEG. Container width and height
 * are static, so every instance shares the values last set by setPlaceHolderForBgImage.
 * currentProject is filled by getCurrentProject, and saveOriginalPictureOnImport and
 * exportJpegImage read it, so it must be loaded first.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.model.BasePictureModel;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.service.project.ImportPictureSketchService;
import com.bosch.ptmt.thermal.service.project.ImportPlanSketchService;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.view.BasePictureThermoView;
import com.bosch.ptmt.thermal.ui.view.Motion;
import com.bosch.ptmt.thermal.ui.view.PictureDrawView;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * @description Class controls the functionality of picture activities.
 */
public class BasePictureActivity extends AbstractBaseActivity {
    public static final String KEY_NOTE_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID";
    public static final String KEY_PLAN_CREATED = "com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_CREATED";
    public static final String KEY_PICTURE_CREATED = "com.bosch.ptmt.thermal.ui.activity.activity.KEY_PICTURE_CREATED";
    public static final String KEY_PLAN_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID";
    public static final String TODO_ACTIVITY = "com.bosch.ptmt.thermal.ui.activity.TODO_ACTIVITY";
    public static final String NOTE_ACTIVITY = "com.bosch.ptmt.thermal.ui.activity.NOTE_ACTIVITY";
    public static final String KEY_PROJECT_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID";
    static final int MENU_ANIMATION_DURATION = 450;
    /**
     * Static, so the size is shared by all instances of this activity and its subclasses; the last
     * caller of the setters wins.
     */
    private static int containerHeight;
    private static int containerWidth;
    int mTouchSlop;
    public ScaleGestureDetector scaleDetector;
    public Motion mInitialMotion, mMotion;
    boolean isDraftActivated;
    ImageView draftView;
    protected AlertDialog mAlertDialog;
    protected AlertDialog mOptionAlertDialog;
    /**
     * Set by subclasses when a dialog is shown and reset by closeAllDialogs.
     */
    protected boolean isAlertDialogOpen = false;
    protected boolean isOptionsAlertDialogOpen = false;
    PictureDrawView glmPictureDrawView;
    ImageView glmPicureThermalView;
    ProjectModel currentProject;
    ExportSettings exportSettings;

    /**
     * This callback is triggered when activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_picture);
    }

    /**
     * Callback for touch event.
     *
     * @param event
     * @return boolean
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * @description set picture on screen
     */
    void setViewTranslation(float scaleFactor, float dx, float dy, BasePictureThermoView basePictureThermoView, ImageView backgroundView, ImageView photoView, CGPoint imageOffset,
                            float sketchScale, BasePictureModel mModel) {
        // Maximum pan extent at the given scale, used to keep the offset inside the picture.
        CGPoint thermalMaxSize = basePictureThermoView.getMaxSize(scaleFactor);
        // get the inverse maximum size
        dx = -dx;
        float maxWidth = thermalMaxSize.x;
        dy = -dy;
        float maxHeight = thermalMaxSize.y;
        dx = maxWidth < dx ? maxWidth : dx;
        dx = 0.0f > dx ? 0.0f : dx;
        dy = maxHeight < dy ? maxHeight : dy;
        dy = 0.0f > dy ? 0.0f : dy;
        //inverse it again
        dx = -dx;
        dy = -dy;
        // Combined scale applied to both views, e.g. sketchScale 0.5 and scaleFactor 2 give 1.
        final float f = sketchScale * scaleFactor;
        float dX = imageOffset.x + dx;
        float dY = imageOffset.y + dy;
        backgroundView.setTranslationX(dX);
        backgroundView.setTranslationY(dY);
        // Pivoting at the negated image offset makes the scale grow from the image origin rather
        // than from the view centre.
        backgroundView.setPivotX(-imageOffset.x);
        backgroundView.setPivotY(-imageOffset.y);
        backgroundView.setScaleX(f);
        backgroundView.setScaleY(f);

        // The photo view is optional; when present it shares the translation and scale but pivots
        // on the model's draft offset, so mModel must not be null in this case.
        if (photoView != null) {
            photoView.setTranslationX(dX);
            photoView.setTranslationY(dY);
            photoView.setPivotX(-mModel.getDraftOffset().x);
            photoView.setPivotY(-mModel.getDraftOffset().y);
            photoView.setScaleX(f);
            photoView.setScaleY(f);
        }
    }

    /**
     * @description creates picture sketch.
     */
    void createPictureSketch(int imageCorrectionAngle, BasePictureModel mModel, String path) {
        // Only ThermoModel and PictureModel record the angle; other BasePictureModel types are
        // left unchanged.
        if (mModel instanceof ThermoModel) {
            ((ThermoModel) mModel).setCreateRotationAngle(imageCorrectionAngle);
        } else if (mModel instanceof PictureModel) {
            ((PictureModel) mModel).setCreateRotationAngle(imageCorrectionAngle);
        }
        // On tablets, landscape with angle 0 or 2, or portrait with angle 1 or 3, starts the plan
        // sketch service and sets the tab-orientation flag; the opposite pairing starts the
        // picture sketch service and clears it. An angle outside 0 to 3 matches neither branch, so
        // no service starts. Phones always start the plan service and leave the flag untouched.
        if (DeviceUtils.isTablet(this)) {
            // tablet
            if ((DeviceUtils.isLandscape(this) && (imageCorrectionAngle == 0 || imageCorrectionAngle == 2)) || (!DeviceUtils.isLandscape(this) && (imageCorrectionAngle == 1 || imageCorrectionAngle == 3))) {
                Intent intent = new Intent(BasePictureActivity.this, ImportPlanSketchService.class);
                intent.putExtra("PICTURE_PATH", path);
                startService(intent);
                if (mModel instanceof ThermoModel) {
                    ((ThermoModel) mModel).setTaborientationCheck(true);
                } else if (mModel instanceof PictureModel) {
                    ((PictureModel) mModel).setTaborientationCheck(true);
                }
            } else if ((DeviceUtils.isLandscape(this) && (imageCorrectionAngle == 1 || imageCorrectionAngle == 3)) || (!DeviceUtils.isLandscape(this) && (imageCorrectionAngle == 0 || imageCorrectionAngle == 2))) {

                Intent intent = new Intent(BasePictureActivity.this, ImportPictureSketchService.class);
                intent.putExtra("PICTURE_PATH", path);
                startService(intent);
                if (mModel instanceof ThermoModel) {
                    ((ThermoModel) mModel).setTaborientationCheck(false);
                } else if (mModel instanceof PictureModel) {
                    ((PictureModel) mModel).setTaborientationCheck(false);
                }
            }

        } else {//Smartphone
            Intent intent = new Intent(BasePictureActivity.this, ImportPlanSketchService.class);
            intent.putExtra("PICTURE_PATH", path);
            startService(intent);
        }
    }

    /**
     * @description update translation
     */
    void updateTranslation(float updatedScale, BasePictureThermoView basePictureThermoView, ImageView backgroundView, ImageView photoView, CGPoint imageOffset, float sketchScale, PictureModel mPictureModel) {
        // The cast requires the view to be a PictureDrawView; the view's current translation is
        // reapplied at the new scale.
        PictureDrawView view = (PictureDrawView) basePictureThermoView;
        setViewTranslation(updatedScale, view.getTranslationDx(), view.getTranslationDy(), basePictureThermoView, backgroundView, photoView, imageOffset, sketchScale, mPictureModel);
    }

    /**
     * @description save captured image rotation
     */
    void saveCapturedImageRotation(String imagePath, BasePictureModel model) {
        File capturedImageOrientation = new File(imagePath);
        try {
            File capturedImageOrientationFile = new File(capturedImageOrientation.getAbsolutePath());
            ExifInterface capturedImageOrientationExif = new ExifInterface(capturedImageOrientationFile.getAbsolutePath());
            // A missing orientation tag reads as 0; missing width or height read as 1, so an image
            // without size tags is never marked landscape.
            int capturedImageOrientationAngle = capturedImageOrientationExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            int imageWidth = capturedImageOrientationExif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 1);
            int imageHeight = capturedImageOrientationExif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 1);
            model.setCapturedImageOrientationAngle(capturedImageOrientationAngle);
            // The landscape flag is only set here, never cleared for portrait images, so a value
            // already on the model survives. Example: 4000 by 3000 with orientation 6 is first set
            // true and then reset to false.
            if (imageWidth > imageHeight) {
                model.setImageOrientationTypeLandscape(true);
                // 6 is ExifInterface.ORIENTATION_ROTATE_90 and 8 is ORIENTATION_ROTATE_270. Such an
                // image is not marked landscape even though its stored width is larger.
                if (capturedImageOrientationAngle == 6 || capturedImageOrientationAngle == 8) {
                    model.setImageOrientationTypeLandscape(false);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * @return current project details
     */
    ProjectModel getCurrentProject() {
        // Looks up the project by the app-wide selected ID and caches it in currentProject for the
        // export and import helpers.
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    static int getContainerWidth() {
        return containerWidth;
    }

    void setContainerWidth(int containerWidth) {
        BasePictureActivity.containerWidth = containerWidth;
    }

    static int getContainerHeight() {
        return containerHeight;
    }

    void setContainerHeight(int containerHeight) {
        BasePictureActivity.containerHeight = containerHeight;
    }

    /**
     * @description creates a new image on import
     */
    File createBackgroundImage() {
        File baseImageDirectory = new File(FileUtils.getDataDir(getApplicationContext()).toString());
        if (!baseImageDirectory.exists()) {
            // mkdir creates only the last directory level.
            baseImageDirectory.mkdir();
        }
        // The file name is fixed, so every import targets the same plan.jpeg and replaces the
        // previous one.
        File newImage = new File(baseImageDirectory, "plan.jpeg");
        openImportImageIntent(FileUtils.getFileURI(newImage), R.string.add_picture_alert_title, true, null);
        return newImage;
    }

    /**
     * @description Remove background image
     */
    void removeBackgroundImage(ImageView backgroundView) {
        backgroundView.setVisibility(View.GONE);
        // Resource ID 0 clears the drawable so the view no longer holds the image.
        backgroundView.setImageResource(0);
    }

    void setBackgroundImage(PictureModel mPictureModel, BasePictureThermoView basePictureThermoView, ImageView photoView, ImageView backgroundView, BasePictureModel model) {
        photoView.setVisibility(View.VISIBLE);
        model.displayDraftImage(photoView);
        // Measured sizes are 0 before layout; storing only positive values keeps the model's
        // previous size until the view has been measured.
        if (photoView.getMeasuredHeight() > 0) {
            model.setDraftViewHeight(photoView.getMeasuredHeight());
        }
        if (photoView.getMeasuredWidth() > 0) {
            model.setDraftViewWidth(photoView.getMeasuredWidth());
        }

    }

    void draftActivationChanged(BasePictureThermoView basePictureThermoView, PlanActionMode oldMode, PlanActionMode newMode, boolean checkOps) {
    }

    void setPlaceHolderForBgImage(BasePictureModel model, float placeholderMinDraftVisibility) {
        // Resets the draft to the given visibility and scale 1 before sizing the placeholder.
        model.setDraftVisibility(placeholderMinDraftVisibility);
        model.setDraftScale(1f);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize reports the full display including system bars, and that size becomes the
        // shared container size.
        display.getRealSize(size);

        setContainerWidth(size.x);
        setContainerHeight(size.y);

        Point softNavigation = DeviceUtils.getNavigationBarSize(getApplicationContext());

        // A draft offset is computed only when the navigation bar size has both components
        // nonzero; otherwise the draft is placed at offset 0,0.
        if (softNavigation.x != 0 && softNavigation.y != 0) {
            int height = DeviceUtils.getNavigationBarHeight(getApplicationContext(), true);
            float offset = 0f;
            if (softNavigation.y == 0) {
                offset = -height / 2f;
            }
            model.setDraftOffset(0f, offset);
        } else
            model.setDraftOffset(0f, 0f);
    }

    /**
     * @description save text....
     */
    void saveTitleText(String mText) {
        // Only phones persist the title; on tablets the settings are left untouched. store()
        // writes the change through the settings manager.
        if (!DeviceUtils.isTablet(getApplicationContext())) {
            ExportSettings settings = getExportSettings();
            if (settings != null) {
                settings.setTitleName(mText);
                settings.store();
            }
        }
    }

    ExportSettings getExportSettings() {
        // Fetched once from the settings manager and cached for later calls.
        if (exportSettings == null) {
            exportSettings = ThermalApp.getSettingsManager(this).getExportSettings();
        }
        return exportSettings;
    }

    float scaleTheShape(float scaleFactor, float updatedScale, double diagonal, BasePictureThermoView basePictureThermoView, float minDimen) {
        float mUpdatedScale = updatedScale;
        // When the scale factor is below minDimen times the diagonal, the scale becomes
        // scaleFactor / diagonal with a floor of 1; otherwise the caller's updatedScale is kept.
        // With diagonal 100 and minDimen 3: 250 gives 2.5, 50 gives 0.5 raised to 1, and 400 keeps
        // updatedScale.
        if (scaleFactor < minDimen * diagonal) {
            mUpdatedScale = scaleFactor / (float) diagonal;
            if (mUpdatedScale < 1) {
                mUpdatedScale = 1f;
            }
        }
        // The result is applied to the view with its current translation, so basePictureThermoView
        // must be a PictureDrawView.
        PictureDrawView view = (PictureDrawView) basePictureThermoView;
        view.setTranslation(mUpdatedScale, view.getTranslationDx(), view.getTranslationDy());

        return mUpdatedScale;
    }

    /**
     * @description save original picture
     */
    void saveOriginalPictureOnImport(File imageFile, IProjectManager projectManager, BasePictureModel model, String pictureId, ProjectModel mProject) {
        // The target is projects/<currentProject id>/pictures or
        // thermos/<pictureId>/images/original-picture.jpeg; currentProject must already be loaded
        // by getCurrentProject.
        File projectsDir = FileUtils.getDirectory("projects/" + currentProject.getIdentifier(), getApplicationContext());
        String folder = (model instanceof PictureModel) ? "pictures" : "thermos";
        File pictureFolder = new File(projectsDir, folder + "/" + pictureId);
        if (!pictureFolder.exists()) {
            // mkdir creates only the pictureId folder, so the project and type folders must
            // already exist.
            pictureFolder.mkdir();
        }
        File photoFolder = new File(pictureFolder, "images");
        File originalPictureFile = new File(photoFolder, "original-picture.jpeg");
        // Without a project manager nothing is copied; a copy failure is logged and not rethrown.
        if (projectManager != null) {
            projectManager.prepareTargetFile(originalPictureFile);
            File pictureFiles = new File(originalPictureFile.getAbsolutePath());
            try {
                FileUtils.copyFile(imageFile, pictureFiles);
            } catch (IOException ex) {
                Log.e("Picture Activity", "Error in copying files ", ex);
            }
        }
    }

    protected void closeAllDialogs() {
        // Only dialogs that are showing are dismissed, and only their open flags are reset.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            isAlertDialogOpen = false;
            mAlertDialog.dismiss();
        }
        if (mOptionAlertDialog != null && mOptionAlertDialog.isShowing()) {
            isOptionsAlertDialogOpen = false;
            mOptionAlertDialog.dismiss();
        }
    }

    protected void exportJpegImage(File dataDirectory, String filename) {
        // A null directory exports nothing. Its path is used as the JPEG file itself, and the
        // export name is the project name, an underscore and the given file name, so
        // currentProject must be loaded.
        if (dataDirectory != null) {
            ArrayList<Uri> fileUri = new ArrayList<>();
            File jpegFile = new File(dataDirectory.getPath());
            fileUri.add(FileUtils.getFileURI(jpegFile));
            exportAsJpeg(fileUri, currentProject.getName() + "_" + filename);
        }
    }
}
