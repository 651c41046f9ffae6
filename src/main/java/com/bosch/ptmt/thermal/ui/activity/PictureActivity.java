/*
 * Shows one project picture for viewing and annotation. onCreate finds the project and picture
 * from the ids in the launch intent and binds the picture to a drawing view and a popup layer
 * view. Callbacks from those views for selection, dragging, undo stack changes and device
 * measurements are turned back into menu, popup and button state. The picture is held in a static
 * field read through getPlan(), so the callbacks, the export code and static callers all work on
 * the same instance. Broadcast receivers deliver device modes, sketch creation results, PDF
 * completion and upload results, and onActivityResult dispatches on the request codes this class
 * starts. savePlan persists the picture through the project manager and then clears its undo
 * stack; it is called on back press, on leaving, after measurements, after sketch creation and on
 * destroy.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.impl.MTBluetoothDevice;
import com.bosch.ptmt.thermal.enums.AngleTypeSelection;
import com.bosch.ptmt.thermal.enums.DisplayMode;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.enums.WallDrawMode;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTextBoxModel;
import com.bosch.ptmt.thermal.model.NoteTodoModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.model.device.MTSyncContainer;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.ThermoMeasurement;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.service.project.GLMPicturePdfExportService;
import com.bosch.ptmt.thermal.service.project.GTCThermalPdfExportService;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.adapter.NoteAdapter;
import com.bosch.ptmt.thermal.ui.fragment.ExportDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.NotesListFragment;
import com.bosch.ptmt.thermal.ui.fragment.PictureDetailsFragment;
import com.bosch.ptmt.thermal.ui.fragment.TextNoteDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.ToDoListFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.PicturesDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.RenameItemFragment;
import com.bosch.ptmt.thermal.ui.interfaces.DisableUndoRedo;
import com.bosch.ptmt.thermal.ui.interfaces.PictureObjectListener;
import com.bosch.ptmt.thermal.ui.interfaces.SelectedTodoListener;
import com.bosch.ptmt.thermal.ui.interfaces.TodoLinkBottomsheetListener;
import com.bosch.ptmt.thermal.ui.pdf.IPdfExporter;
import com.bosch.ptmt.thermal.ui.pdf.IPdfRenderer;
import com.bosch.ptmt.thermal.ui.view.PictureBaseView;
import com.bosch.ptmt.thermal.ui.view.PictureDrawView;
import com.bosch.ptmt.thermal.ui.view.PicturePopupLayerView;
import com.bosch.ptmt.thermal.ui.view.SketchOrientationHandler;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.DialogUtil;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.GLMGTCPictureMenuModulHandler;
import com.bosch.ptmt.thermal.utils.MathUtils;
import com.bosch.ptmt.thermal.utils.OnMenuSelectedListener;
import com.bosch.ptmt.thermal.utils.Procore.AlertDialogueUtil;
import com.bosch.ptmt.thermal.utils.Procore.ProcoreApiUtil;
import com.bosch.ptmt.thermal.utils.Procore.ProcoreOAuthUtil;
import com.bosch.ptmt.thermal.utils.Screen;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for viewing and editing the selected picture.
 */
public class PictureActivity extends BasePictureActivity implements IBTDeviceManager.OnBTDeviceListener, PictureModel.ShowBracketsNotificationListener,
        PictureObjectListener, UndoManager.UndoManagerDidCloseUndoGroupNotification, View.OnClickListener, PicturePopupLayerView.PicturePopupLayerDelegate,
        OnMenuSelectedListener, PictureDrawView.DrawPlanViewDelegate, IPdfExporter, ExportDialogFragment.onPDFDismissListner, AppSettings.OnSettingsChangedListener, NoteAdapter.OnTextChangedListener,NoteAdapter.OnAudioChangedListener, NoteModel.OnTodoChangedListener,TodoLinkBottomsheetListener,SelectedTodoListener, DisableUndoRedo {


    /**
     * Public and static, so it can be read without an instance; set to "RenameNote" or
     * "RenameTodo" just before renameImagePopup opens the rename dialog, telling that dialog which
     * kind of item currentNoteModel holds.
     */
    public static String currentDialogName = "";
    private static String newGeneratedId;
    /**
     * Gate for the text box dialog: onSelectedNoteChanged opens TextNoteDialogFragment only while
     * this is true and then sets it to false, so repeated selection callbacks for the same tap do
     * not stack dialogs. Being public and static, it can be reset from outside this class.
     */
    public static boolean showNoteDialog = true;
    /**
     * Opaque white in ARGB form; the JPEG export fills the canvas with it before drawing a
     * background image that fits the device size.
     */
    public static final int WALL_COLOR = 0xffffffff;
    static NoteModel currentNoteModel;
    /**
     * Path of the last PDF reported by a PDF_FILE_PATH broadcast extra; onActivityResult uses it
     * to mail the file when the PDF viewer started with request 10 comes back cancelled.
     */
    private static String filePath;
    /**
     * The picture being edited. It is set in onCreate from the project's picture list by plan id;
     * because it is static, getPlan() and setCurrentPlan() share it with callers that have no
     * instance, and a new activity instance replaces it for all of them.
     */
    static PictureModel currentPictureModel;
    /**
     * Overlay that draws popovers for the selected shape or note. Its translation has to track the
     * draw view, which is why every scroll and drag callback updates both with the same scale and
     * offsets.
     */
    PicturePopupLayerView popupLayerView;

    /**
     * shows the current state of the picture activity, it can be Draw, Measure, Select etc
     */
    PlanActionMode actionMode;
    /**
     * Passed as the toolbar-open flag to menuHandler.setActionMode by setPlanActionMode and
     * setActionMode.
     */
    private boolean isOpen = false;
    /**
     * shows the photo and name of current plan
     */
    View detailsSlideIn;
    /**
     * Shows the photo and name of current plan
     */
    PictureDetailsFragment glmPictureDetailsFragment;
    /**
     * Owns the tool menus: it maps menu ids to action, measure, wall draw and note modes, and
     * holds the highlighted icon and tool that onSaveInstanceState stores and onCreate puts back.
     */
    private GLMGTCPictureMenuModulHandler menuHandler;
    /**
     * true if the a note already selected
     */
    boolean noteSelected;
    /**
     * true if a todo is already selected
     */
    boolean todoSelected;
    /**
     * access the helper methods from project controller
     */
    private IProjectManager projectController;
    /**
     * True from the moment createPlanImage starts an image capture until onActivityResult runs;
     * saved as camera_open so a recreated screen knows a capture was in progress.
     */
    private boolean cameraOpen = false;
    /**
     * Id of the picture to open, read from the launch extras; it is also handed to the PDF export
     * service as PlanId.
     */
    private String planID;

    /**
     * Left tool column; on tablets it is the view searched for the active icon when menu state is
     * restored, and it is hidden while the soft keyboard is open.
     */
    private View menuLeft;
    /**
     * Bottom menu frame, faded and hidden together with the left menu by showMenus.
     */
    private View menuBottom;
    private View menuDraft;
    /**
     * Text box note that the dialog is editing; onCreateNote adds text only when the id returned
     * by the dialog equals this note's id, so it must be set before the dialog can report back.
     */
    private NoteModel noteModelForTextBox;
    /**
     * true until the window gets focus for the first time
     */
    boolean firstFocus;
    private String openedNoteId;
    /**
     * true if the picture activity is loading from note activity
     */
    boolean openedFromNote;
    /**
     * true if the picture activity is loading from todo activity
     */
    boolean openedFromTodo;
    /**
     * identifier of the note or todo that is attached to this picture
     */
    String noteIdToBeAttached;
    /**
     * holds selected tool id
     */
    private int selectedToolId;
    /**
     * Integer form of the menu's action mode saved as TOOL; when no active tool id was saved,
     * onCreate turns it back into a mode with getActionModeForSavedId.
     */
    private int tool;

    LinearLayout gtcOverlay;
    /**
     * Slider shown again on resume and on every shape selection change, whenever it is present.
     */
    LinearLayout thermalSlider;
    /**
     * True when the launch intent marks the picture as newly created. savePlan then treats the
     * picture as modified, and on tablets the first focus opens the details panel in edit mode.
     */
    private boolean planCreatedFlag;
    /**
     * Id of the highlighted menu icon, saved as ACTIVE_ICON so the same menu is highlighted after
     * recreation.
     */
    private int activeIcon;
    /**
     * Highlighted tool inside the active icon, saved as ACTIVE_TOOL; a restored value of 0 means
     * no tool was stored, and the mode is then rebuilt from tool instead.
     */
    private int activeTool;
    /**
     * One progress dialog shared by image loading, PDF and JPEG export and uploads. Each
     * assignment replaces the previous reference, each completion path dismisses it only if it is
     * showing, and onPause dismisses it unconditionally.
     */
    private ProgressDialog progress;
    /**
     * Navigation drawer toggled by the menu icon in the action bar; the click is ignored while it
     * is null.
     */
    private DrawerLayout mDrawerLayout = null;
    private int count = 0;
    private String state;
    /**
     * Upload destination built from the folder picker result (request 301): company, project and
     * folder ids and names. Every upload call passes this object unchanged.
     */
    private JSONObject targetFolder = new JSONObject();
    /**
     * Selects where a finished export goes: true sends the PDF or JPEG to the remote upload, false
     * opens or shares it locally. The menu and action bar handlers set it, and it is cleared once
     * an upload has been started.
     */
    boolean uploadToProcore = false;
    /**
     * Last ThermalActivity seen as the app's current activity; kept so undo and redo buttons can
     * still be reached when another activity is current.
     */
    Activity thermalActivity;

    /**
     * called when drawing or measuring change
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Receives device sync containers while the screen is resumed and forwards the device's
        // measurement mode to the draw view.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the sync container action carries a mode; any other action is ignored.
            if ("SYNC_CONTAINER_RECEIVED".equals(intent.getAction())) {
                MTSyncContainer syncContainer = (MTSyncContainer) intent.getSerializableExtra("SYNC_CONTAINER");
                if (syncContainer != null) {

                    // Modes 62, 0 and 60 are dropped. Mode 22 only shows a toast, and every other
                    // mode is forwarded to the draw view together with the distance reference.
                    if (syncContainer.getMode() != 62 && syncContainer.getMode() != 0 && syncContainer.getMode() != 60) {
                        if (syncContainer.getMode() == 22) {
                            Toast.makeText(PictureActivity.this, R.string.please_turn_glm_for_inclination, Toast.LENGTH_SHORT).show();
                        } else {
                            glmPictureDrawView.setMeasurementMode(syncContainer.getMode());
                            glmPictureDrawView.setReferenceLevel(syncContainer.getDistReference());
                            // The send-command flag is cleared each time a mode is taken over from
                            // the broadcast.
                            glmPictureDrawView.setIsSendCommand(false);
                        }
                    }
                }
            }
        }
    };
    private ExportDialogFragment exportPDFChooserDialog;
    private boolean isPDFDialogOpen = false;
    private boolean noteChanged;
    private boolean isToolbarOpen = false;
    private boolean isOrientationChanged = false;
    private String selectedPicturePath = null;
    boolean isNoteAttachedSuccessfully = false;
    private boolean mIsIndividualPicture = false;
    private String setLocale = null;
    /**
     * holds the id of the last deleted note
     */
    private String deletedNoteId;
    private boolean isNoteDeletedSuccessfully = false;
    private int positionPrev;
    private boolean notesCheckPrev = true;
    private boolean todoCheckPrev = true;
    private boolean anglesCheckPrev = true;
    private Unit unitPrev;
    private boolean selfMeasuredCheck = true;
    private boolean isBackPressed = false;
    private File file = null;
    private boolean isSketchReceiverRegistered = false;

    /**
     * called when sketch creation completes or fails
     */
    private final BroadcastReceiver mSketchCreationReceiver = new BroadcastReceiver() {
        // Handles the outcome of sketch creation started by createSketch: success stores the image
        // and saves, failure removes a picture that never got an image.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The orientation may have been locked in onWindowFocusChanged while the first image
            // was loading; either outcome hands orientation back to the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if ("SKETCH_CREATE_OK".equals(intent.getAction())) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                // Pictures live under projects/<project id>/pictures/<picture id> in the app
                // directory. mkdir creates only the last level, so the project directory returned
                // by FileUtils has to exist already.
                File directory = FileUtils.getDirectory("projects/" + currentProject.getIdentifier(), context);
                File pictureFolder = new File(directory, "pictures/" + currentPictureModel.getIdentifier());
                if (!pictureFolder.exists()) {
                    pictureFolder.mkdir();
                }
                final File imagesFolder = new File(pictureFolder, "images");
                // An existing images folder means the picture already had an image, so the old
                // draft image file is deleted and the folder reused. A missing folder means a
                // first import: it is created and showDetailsFragment centres the drawing and
                // schedules the empty-mode menu.
                if (imagesFolder.exists()) {
                    getPlan().deleteDraftImageFile();
                    imagesFolder.mkdir();
                } else {
                    imagesFolder.mkdir();
                    showDetailsFragment();
                }

                // The display rotation captured at sketch creation arrives as ORIENTATION_ANGLE,
                // defaulting to 0 when absent, and is stored with the images folder before the
                // image path is set.
                currentPictureModel.setRotationAngle(intent.getIntExtra("ORIENTATION_ANGLE", 0));
                currentPictureModel.setImagesFolder(imagesFolder);
                // Order matters here: setPlanPictureImage fills the picture path first, so
                // getPathToPicture() is non-null when it is parsed into the background URI, and
                // only then are project and picture saved.
                projectController.setPlanPictureImage(getPlan(), new File(FileUtils.getDataDir(getApplicationContext()).toString()));
                onImportBackgroundImage(Uri.parse(getPlan().getPathToPicture()), 0);
                createProject();
                savePlan();
            } else if ("SKETCH_CREATE_ERROR".equals(intent.getAction())) {
                Toast.makeText(PictureActivity.this, PictureActivity.this.getResources().getString(R.string.import_picture_problem), Toast.LENGTH_SHORT).show();
                // Only a picture that never received an image is deleted on failure; a picture
                // whose retake failed keeps its previous image.
                if (currentPictureModel.getPathToPicture() == null) {
                    deletePlanAndExit();
                }
            }
        }
    };

    /**
     * callback when PDF creation completes
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        // Handles the end of PDF generation started by exportPdf and routes the file to the upload
        // or the local viewer.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Releases the orientation lock taken by exportPdf while the service was running.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (intent != null) {
                    // The flag set by the menu choice decides whether the finished PDF is uploaded
                    // or opened and shared locally.
                    if (uploadToProcore) {
                        uploadFileToProcore(intent);
                    } else {
                        handleShareFileCreated(intent);
                    }
                    // Export settings that were changed for this export are put back; phones and
                    // tablets use different restore methods.
                    if (!DeviceUtils.isTablet(getApplicationContext())) {
                        setPreviousExportSettings();
                    } else {
                        setPreviousExportSettingsForTablet();
                    }
                }
            } else {
                // Any action other than PROJECT_PDF_CREATED is treated as a failed PDF: the dialog
                // closes and an error toast appears.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(getApplicationContext(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Receives the result of a remote upload, closes the upload progress dialog and shows the
     * returned title and message.
     */
    private final BroadcastReceiver mReceiverProcoreExport = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            // The upload may have been started while orientation was locked for an export; it is
            // released here whatever the result.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if ("PROCORE_UPLOAD_RESULT".equals(intent.getAction())) {
                if (intent != null) {
                    String resultMsg = intent.getStringExtra("PROCORE_UPLOAD_RESULT");
                    String description = intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");
                    // The message combines "Picture ", the picture name with spaces replaced by
                    // underscores and the returned description; a picture called "North Wall"
                    // appears as "Picture North_Wall" followed by the description.
                    AlertDialogueUtil.displayAlertDialogue(PictureActivity.this, resultMsg, "Picture " + currentPictureModel.getName().replace(' ', '_') + description);
                }
            } else {
                Toast.makeText(PictureActivity.this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Called when the PDF for a Procore upload has been created
     *
     * @param intent the broadcast carrying the PDF file path
     */
    public void uploadFileToProcore(Intent intent) {
        // A new progress dialog replaces the reference in progress and stays up until
        // mReceiverProcoreExport dismisses it.
        progress = ProgressDialog.show(PictureActivity.this, "", getString(R.string.upload_procore), true);
        if (intent != null) {

            // A PLAN_ID extra means the PDF covers this single picture; its presence decides the
            // upload name below.
            String planId = intent.getStringExtra("PLAN_ID");
            filePath = intent.getStringExtra("PDF_FILE_PATH");

            try {

                if (filePath != null) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        String name;
                        // A single-picture PDF is named after the picture, otherwise after the
                        // project plus "_Picture". Spaces become underscores, so project "Site A"
                        // uploads as "Site_A_Picture".
                        if (planId != null) {
                            name = currentPictureModel.getName().replace(' ', '_');
                        } else {
                            name = currentProject.getName().replace(' ', '_') + "_Picture";
                        }
                        ProcoreApiUtil.uploadFile(this, file, name, targetFolder);

                        // Reset so the next export defaults to the local path unless the user
                        // picks the upload again.
                        uploadToProcore = false;
                    }
                } else {
                    Toast.makeText(this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                }
                // The PDF result is removed as a sticky broadcast so that registering the PDF
                // receiver again in onResume does not deliver the same result a second time.
                removeStickyBroadcast(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            }
        }
    }


    /**
     * The plan view delegate is informed when the user initiates scrolling of the canvas, the events happens only when the use makes a sliding motion on the canvas.
     */
    @Override
    public void doScrolling(float scale) {
        // Moves the draft, draw and thermal image layers to the new scale using the picture's
        // draft offset and scale, then shifts the popup layer by the same screen scale and
        // translation so popovers stay over their shapes.
        updateTranslation(scale, glmPictureDrawView, draftView, glmPicureThermalView, getPlan().getDraftOffset(), getPlan().getDraftScale(), currentPictureModel);
        popupLayerView.setTranslation(glmPictureDrawView.getScreenScale(), scale, glmPictureDrawView.getTranslationDx(), glmPictureDrawView.getTranslationDy());
    }

    /**
     * The plan view delegate is informed when the user ends scrolling of the canvas. The events happens only when the use makes a sliding motion on the canvas.
     */
    @Override
    public void endScrolling(float scale) {

        // Repeats the scrolling update with the final scale, so the last frame of the gesture
        // leaves every layer aligned.
        updateTranslation(scale, glmPictureDrawView, draftView, glmPicureThermalView, getPlan().getDraftOffset(), getPlan().getDraftScale(), currentPictureModel);
        popupLayerView.setTranslation(glmPictureDrawView.getScreenScale(), scale, glmPictureDrawView.getTranslationDx(), glmPictureDrawView.getTranslationDy());
    }

    @Override
    public void onBackPressed() {
        // A popover open in full-screen mode is closed and the back press consumed, so back never
        // leaves the screen from that state.
        if (popupLayerView.getSelectedPopover() != null && popupLayerView.getSelectedPopover().isVisible() && popupLayerView.getSelectedPopover().isFullScreenMode()) {
            popupLayerView.onCloseClicked();
            return;
        }
        closeAllDialogs();
        // On tablets an open details panel of a non-thermal picture is closed first, again
        // consuming the back press.
        if (DeviceUtils.isTablet(this) && !currentPictureModel.isThermalPicture() && detailsSlideIn.getVisibility() == View.VISIBLE) {
            toggleOverview(true);
            return;
        }

        // Before saving, undo stack, selection and flags are reset, and the current zoom and
        // translation are stored as the old values that repositionShape would restore.
        if (currentPictureModel != null) {
            currentPictureModel.clearUndoStack();
            glmPictureDrawView.deselectObjectModels();
            currentPictureModel.resetFlags();
            currentPictureModel.setScreenScaleOld(currentPictureModel.getZoomScale());
            glmPictureDrawView.setTranslationDxOld(glmPictureDrawView.getTranslationDx());
            glmPictureDrawView.setTranslationDyOld(glmPictureDrawView.getTranslationDy());
        }
        // Note text still held in the popover is committed so the save below includes it.
        saveNoteTextWithoutSpace();
        // A picture zoomed beyond 1 is marked modified so the save also records the zoomed view;
        // at zoom 1 or less this step alone does not mark it.
        if (getPlan().getZoomScale() > 1) {
            currentPictureModel.setModified(true);
        }
        savePlan();
        if (currentPictureModel != null) {
            // savePlan already cleared the picture undo stack; removing all actions from both
            // managers also drops the note history before leaving.
            currentPictureModel.getUndoManager().removeAllActions();
            currentPictureModel.getNoteUndoManager().removeAllActions();
        }

        // After a successful attach, RESULT_OK with the new note id is returned while that note
        // still exists in the picture, and the screen finishes.
        if (isNoteAttachedSuccessfully) {
            if (currentPictureModel.getNoteById(newGeneratedId) != null) {
                setResultForIntent();
                finish();
            }
        }

        if (isNoteAttachedSuccessfully) {
            if ((currentPictureModel.getNoteById(newGeneratedId) == null) && (currentProject.getNoteById(openedNoteId) == null) && (currentProject.getTodoById(openedNoteId) == null)) {
                setResultForIntentDeleted();
                finish();
            }

        }

        // The title is saved with the localized pictures label as its default.
        saveTitleText();

        // Non-thermal pictures also close the soft keyboard and the popover before the base class
        // handles back.
        if (!getPlan().isThermalPicture()) {
            closeSoftKeyboard();
            if (popupLayerView != null) {
                popupLayerView.onCloseClicked();
            }
        }
        super.onBackPressed();
    }

    /**
     * Saves the edited title through the base class, supplying the localized pictures string.
     */
    private void saveTitleText() {
        saveTitleText(getResources().getString(R.string.pictures));
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);
        // Handles the details panel buttons and the tablet undo, redo and delete icons after the
        // base class has processed the click.
        switch (v.getId()) {
            case R.id.btn_save:
                // Thermal pictures show the thermal name when it is set and not empty, otherwise
                // the picture name; non-thermal pictures show the picture name.
                if (!currentPictureModel.isThermalPicture()) {
                    setNavTitle(currentPictureModel.getName());
                } else {
                    setNavTitle(currentPictureModel.getThermalName() != null && !currentPictureModel.getThermalName().isEmpty() ? currentPictureModel.getThermalName() : currentPictureModel.getName());

                }
                // Saving closes the details panel with animation and leaves edit mode.
                onShowOverview(false, true);
                glmPictureDetailsFragment.setEditMode(false);
                break;
            case R.id.menu_undo:
                onUndo();
                break;
            case R.id.menu_redo:
                onRedo();
                break;
            case R.id.btn_retake_photo:
                // Starts a new capture whose result arrives in onActivityResult with the new
                // image, then closes the panel.
                createPlanImage();
                onShowOverview(false, true);
                break;
            case R.id.menu_delete:
                // The panel closes first, then the selected object is removed.
                onShowOverview(false, true);
                onDelete();
                break;
            default:
                break;
        }
    }

    @Override
    protected void actionBarClick(final View v) {
        // Same undo, redo and delete routing as onClick, for the action bar buttons; the base
        // class handles the click afterwards.
        switch (v.getId()) {
            case R.id.menu_undo:
                onUndo();
                break;
            case R.id.menu_redo:
                onRedo();
                break;
            case R.id.menu_delete:
                onShowOverview(false, true);
                onDelete();
                break;
            default:
                break;
        }
        super.actionBarClick(v);
    }

    // delegate for undo manager change
    @Override
    public void didChangeUndoStack() {
        // Runs whenever the picture's undo manager closes a group. It refreshes the external undo
        // and redo buttons and redraws so the changed state becomes visible.
        if (currentPictureModel != null) {
            UndoManager undoManager = currentPictureModel.getUndoManager();
            UndoManager noteUndoManager = currentPictureModel.getNoteUndoManager();
            checkUndoRedoButtons();
            glmPictureDrawView.invalidate();
        }
    }

    /**
     * Removes exactly one selected object, checked in this order: line, rectangle, circle marker,
     * angle, highlighter, note. Lines, rectangles, markers and angles also have their measurement
     * references removed from the measurement manager when one exists; highlighters and notes have
     * none.
     */
    private void onDelete() {
        if (glmPictureDrawView.getSelectedWallLine() != null) {
            currentPictureModel.removeWallLine(glmPictureDrawView.getSelectedWallLine());
            if (measurementMgr != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), glmPictureDrawView.getSelectedWallLine().getIdentifier(), false);
            }
            glmPictureDrawView.deselectObjectModels();
        } else if (glmPictureDrawView.getSelectedWallRect() != null) {
            currentPictureModel.removeWallRect(glmPictureDrawView.getSelectedWallRect());
            if (measurementMgr != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), glmPictureDrawView.getSelectedWallRect().getIdentifier(), false);
            }
            glmPictureDrawView.deselectObjectModels();
        } else if (glmPictureDrawView.getSelectedCircleRectModel() != null) {
            currentPictureModel.removeCircleMarker(glmPictureDrawView.getSelectedCircleRectModel());
            if (measurementMgr != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), glmPictureDrawView.getSelectedCircleRectModel().getIdentifier(), false);
            }
            glmPictureDrawView.deselectObjectModels();
        } else if (glmPictureDrawView.getSelectedAngleModel() != null) {
            currentPictureModel.removeWallAngle(glmPictureDrawView.getSelectedAngleModel());
            if (measurementMgr != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), glmPictureDrawView.getSelectedAngleModel().getIdentifier(), false);
            }
            glmPictureDrawView.deselectObjectModels();
        } else if (glmPictureDrawView.getSelectedHighlighter() != null) {
            currentPictureModel.removeHighlighter(glmPictureDrawView.getSelectedHighlighter());
            glmPictureDrawView.deselectObjectModels();
        } else if (glmPictureDrawView.getSelectedNote() != null) {
            // The id is read before removal because the note is deselected afterwards; deleting
            // the note this screen was opened for sets isNoteDeletedSuccessfully.
            deletedNoteId = glmPictureDrawView.getSelectedNote().getIdentifier();
            currentPictureModel.removeNote(glmPictureDrawView.getSelectedNote());
            glmPictureDrawView.deselectNote();
            if ((openedNoteId != null) && (deletedNoteId.equals(openedNoteId))) {
                isNoteDeletedSuccessfully = true;
            }
        }
    }

    /**
     * Note edits take priority: while the note undo manager can undo, only it is used, and the
     * picture manager is used otherwise. After typing in a note and then moving a line, the first
     * undo reverts the text and the line moves back only once the note history is empty.
     */
    private void onUndo() {
        if (currentPictureModel != null) {
            UndoManager picUm = currentPictureModel.getUndoManager();
            UndoManager noteUm = currentPictureModel.getNoteUndoManager();
            // if we have a note inflated we undo on it
            if (noteUm != null && noteUm.canUndo()) {
                // Text still held in the popover is committed first so the undo works on the
                // latest text.
                saveNoteTextWithoutSpace();
                noteUm.undo();

                popupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();
                if (popupLayerView.getNotePopover().getSelectedNote() != null) {
                    if (popupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                        popupLayerView.getNotePopover().refreshToDoPopOver();
                    }
                }
            } else if (picUm.canUndo()) {
                // normal undo (undo drawing/ELE stuff)
                glmPictureDrawView.deselectObjectModels();
                // Selections on shapes and notes are dropped before the picture undo runs, so no
                // selection is left on an object the undo removes or moves.
                glmPictureDrawView.deselectNote();
                picUm.undo();
                // Wall corners are recomputed from the restored lines before the redraw.
                currentPictureModel.invalidateAllWallCorners();
                glmPictureDrawView.invalidate();
            }
            if (glmPictureDrawView != null) {
                glmPictureDrawView.invalidate();
            }
        }
    }

    // delegate for draftImgeActivationChanged
    @Override
    public void onDraftActivationChanged(boolean newdraftActivationState) {
        // Hands the draw view, PlanActionMode.None and the current mode to the base helper, then
        // records the new draft state in isDraftActivated.
        draftActivationChanged(glmPictureDrawView, PlanActionMode.None, actionMode, newdraftActivationState);
        isDraftActivated = newdraftActivationState;
    }

    /**
     * The delegate is informed when the user ends dragging an object model.
     */
    @Override
    public void onDragEnded() {
        // Drag end lets popups show again, drops the note selection and calls didChangeUndoStack,
        // which refreshes the undo buttons and redraws after the move.
        if (glmPictureDrawView != null) {
            popupLayerView.setDraggingStarted(false);
            glmPictureDrawView.deselectNote();
            didChangeUndoStack();
        }
    }

    /**
     * The plan view delegate is informed when the user drags the scene, by zooming, scrolling
     */
    @Override
    public void onDragging() {
        // Unlike the scroll callbacks, dragging uses the draw view's own translation scale for all
        // layers; note popups hide while the scene moves and reappear on selection.
        updateTranslation(glmPictureDrawView.getTranslationScale(), glmPictureDrawView, draftView, glmPicureThermalView, getPlan().getDraftOffset(), getPlan().getDraftScale(),
                currentPictureModel);
        popupLayerView.setTranslation(glmPictureDrawView.getScreenScale(), glmPictureDrawView.getTranslationScale(), glmPictureDrawView.getTranslationDx(), glmPictureDrawView.getTranslationDy());
        if (popupLayerView != null) {
            popupLayerView.hideNotePopups();
        }
    }

    /**
     * The delegate is informed when the user starts dragging an object model.
     */
    @Override
    public void onDragStarted() {
        // All popups close and the popup note selection is cleared as soon as a drag begins.
        if (popupLayerView != null) {
            popupLayerView.setDraggingStarted(true);
            popupLayerView.setSelectedNote(null);
            popupLayerView.hideAllPopups();
        }
    }

    /**
     * The plan view delegate is informed when the user created the plan image from camera or photo library.
     * <p>
     * if url is null the background image is removed
     */
    private void onImportBackgroundImage(Uri url, float zoomScale) {
        // we give room for the view to be centered where we want and compensate the picture
        setPlaceHolderForBgImage(getPlan(), zoomScale);

        // A non-null URI installs the picture into the draft, draw and thermal views and clears
        // selectedPicturePath; while that path is non-null, onCreate and onResume do not start a
        // new capture. A null URI removes the background image.
        if (url != null) {
            setBackgroundImage(currentPictureModel, glmPictureDrawView, draftView, glmPicureThermalView, getPlan());
            selectedPicturePath = null;
        } else {
            removeBackgroundImage(draftView);
        }

    }

    /**
     * Mirrors onUndo: note redo wins while the note manager can redo; otherwise the picture
     * manager redoes and wall corners are recomputed.
     */
    private void onRedo() {
        if (currentPictureModel != null) {
            UndoManager picUm = currentPictureModel.getUndoManager();
            UndoManager noteUm = currentPictureModel.getNoteUndoManager();
            // if we have a note inflated we do noteUm actions
            if (noteUm != null && noteUm.canRedo()) {
                noteUm.redo();
                popupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();
                if (popupLayerView.getNotePopover().getSelectedNote() != null) {
                    if (popupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                        popupLayerView.getNotePopover().refreshToDoPopOver();
                    }
                }
                // we do redo for the picUm
            } else if (picUm.canRedo()) {
                // normal (undo drawing/ELE stuff)
                glmPictureDrawView.deselectObjectModels();
                glmPictureDrawView.deselectNote();
                picUm.redo();
                currentPictureModel.invalidateAllWallCorners();
                glmPictureDrawView.invalidate();
            }
            if (glmPictureDrawView != null) {
                glmPictureDrawView.invalidate();
            }
        }
    }

    @Override
    public void onNoteTextChanged() {
        // Undo and redo buttons follow the note manager only while a note is selected; noteChanged
        // records that the note has history, which later makes savePlan mark the picture modified.
        if (currentPictureModel != null && menuUndoButton != null && menuRedoButton != null) {
            if (glmPictureDrawView.getSelectedNote() != null) {
                UndoManager um = currentPictureModel.getNoteUndoManager();
                menuUndoButton.setEnabled(um.canUndo());
                menuRedoButton.setEnabled(um.canRedo());
                noteChanged = um.canUndo() || um.canRedo();
            }
        }
    }


    /**
     * Interface for notification when the PicturePopupLayer closes or shows the Note popup
     */
    @Override
    public void onNotePopupShowOrHide(UndoManager um) {
        // The popup layer passes the manager that fits the popup now shown or hidden, and the
        // buttons follow its undo and redo state.
        if (menuUndoButton != null && menuRedoButton != null) {
            menuUndoButton.setEnabled(um.canUndo());
            menuRedoButton.setEnabled(um.canRedo());
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // firstFocus is set in onCreate, so this block runs once per activity instance, the first
        // time the window gains focus.
        if (firstFocus && hasFocus) {
            firstFocus = false;
            // onDragging aligns all image layers now that the views have been laid out.
            onDragging();
            if (getPlan() != null) {
                // A picture without an image path is still waiting for its first image, so a
                // loading dialog appears and orientation is locked until mSketchCreationReceiver
                // releases it; this is skipped once deletePlanAndExit has set isBackPressed.
                if ((getPlan().getPathToPicture() == null)) {
                    if (!isBackPressed) {
                        progress = ProgressDialog.show(PictureActivity.this, "", getString(R.string.loading_image), true);
                        progress.setProgressStyle(android.R.attr.progressBarStyleSmall);
                        // API 18 and later lock the current orientation directly; older versions
                        // stay in the current landscape or portrait family with sensor flipping.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                    }
                }
            }
        }
        // Full-screen flags are applied again on every focus change.
        updateSystemUiVisibility();
        if (hasFocus) {
            //initially none is the actionMode
            if (actionMode == PlanActionMode.None) {
                // With no mode chosen yet, the initial tool is picked 500 ms later on the main
                // thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A newly created picture opens the tablet details panel in edit mode,
                        // except when the screen was just rotated.
                        if (planCreatedFlag) {
                            cameraFlag = false;
                            if (DeviceUtils.isTablet(PictureActivity.this) && !isOrientationChanged) {
                                glmPictureDetailsFragment.setEditForFirstTime(planCreatedFlag);
                                onShowOverview(true, true);
                                glmPictureDetailsFragment.onEdit();
                            }
                        }

                        if (!isOrientationChanged) {
                            if (openedFromNote) {
                                menuHandler.setNoteHighlighted();
                                menuHandler.setActionMode(PlanActionMode.Note, true);
                            } else if (openedFromTodo) {
                                menuHandler.setTodoHighlighted();
                                menuHandler.setActionMode(PlanActionMode.Note, true);
                            } else if (todoSelected) {
                                menuHandler.setTodoHighlighted();
                                menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_todo);
                                actionMode = menuHandler.getActionModeForId(R.id.menu_feedback);
                                menuHandler.setActionMode(actionMode, false);
                                setPlanActionMode(actionMode);
                            } else if (noteSelected) {
                                menuHandler.setNoteHighlighted();
                                menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_note);
                                actionMode = menuHandler.getActionModeForId(R.id.menu_feedback);
                                menuHandler.setActionMode(actionMode, false);
                                setPlanActionMode(actionMode);
                            } else {
                                menuHandler.setHighlightedTool(R.id.menu_create, R.id.menu_create_line);
                                actionMode = menuHandler.getActionModeForId(R.id.menu_create_line);
                                menuHandler.setActionMode(actionMode, false);
                                setPlanActionMode(actionMode);
                            }
                        }
                    }
                }, 500);

            }
        }
    }


    /**
     * Calculates and sets the translation/content offset for the picture view.
     *
     * @param zoomScale the zoom scale
     * @param dx the horizontal translation
     * @param dy the vertical translation
     */
    void setDraftViewTranslation(float zoomScale, float dx, float dy) {
        // Applies one transformation to the draw, draft and thermal views, using the picture's
        // draft offset and draft scale.
        setViewTranslation(zoomScale, dx, dy, glmPictureDrawView, draftView, glmPicureThermalView, getPlan().getDraftOffset(), getPlan().getDraftScale(), currentPictureModel);
    }

    /**
     * Binds a picture to the draw and popup views in select mode; nothing happens unless both the
     * view and the picture are non-null. The body reads getPlan() for the image, so the static
     * field must already hold the same picture, as onCreate ensures by assigning it inside the
     * call.
     */
    void setPlan(PictureModel plan) {

        // set the plan for drawing
        if (glmPictureDrawView != null && plan != null) {


            // Thermal pictures show the thermal name when set and non-empty, others the picture
            // name.
            if (!plan.isThermalPicture()) {
                setNavTitle(plan.getName());
            } else {
                setNavTitle(plan.getThermalName() != null && !plan.getThermalName().isEmpty() ? plan.getThermalName() : plan.getName());
            }

            glmPictureDrawView.setPlan(plan);
            popupLayerView.setPlan(plan, true);
            // set the current tool
            glmPictureDrawView.setDisplayMode(DisplayMode.Drawing);
            actionMode = PlanActionMode.Select;
            glmPictureDrawView.setActionMode(actionMode);
            popupLayerView.setActionMode(actionMode);
            // The activity receives the picture's bracket notifications.
            plan.setShowBracketsNotificationListener(this);
            // load the picture only in case the plan has a picture and is not a thermal picture
            if ((getPlan().getPathToPicture() != null) && (getPlan().getPathToPicture().length() > 0) && !getPlan().isThermalPicture()) {
                // Only non-thermal pictures with a non-empty path load the image: draft visibility
                // is set to 0 and draft scale to 1, the image goes into draftView, the layers take
                // the current zoom with zero offset, and the picture is marked modified.
                Uri draftImageUrl = Uri.parse(getPlan().getPathToPicture());
                getPlan().setDraftVisibility(0);
                getPlan().setDraftScale(1.0f);

                if (draftImageUrl != null) {
                    draftView.setVisibility(View.VISIBLE);
                    getPlan().displayDraftImage(draftImageUrl.toString(), draftView);
                    setDraftViewTranslation(getPlan().getZoomScale(), 0, 0);
                } else {
                    draftView.setVisibility(View.GONE);
                    draftView.setImageResource(0);
                }
                getPlan().setModified(true);
            }
        }
    }

    /**
     * make the canvas visible
     */
    void makeCanvasVisible() {
        glmPictureDrawView.makeCanvasVisible();
    }

    /**
     * save plan if there are some modification pending save
     */
    private void savePlan() {
        // Does nothing without both a project and a picture. The picture counts as modified when a
        // new image file exists, it was just created, the picture undo manager can undo or redo,
        // or a note changed; its thumbnail is then cleared so it is regenerated.
        if (currentProject != null && currentPictureModel != null) {
            IProjectManager pc = ThermalApp.getProjectManager(this);
            // if a image file is created or the presence of undo actions assume plan modified
            if (mImageFile != null || planCreatedFlag || currentPictureModel.getUndoManager().canUndo() || currentPictureModel.getUndoManager().canRedo() || noteChanged) {
                currentPictureModel.setModified(true);
                // destroy the thumb pictureDataView for regeneration (not destroying it would make that plan changes won't show up in thumbnail)
                currentPictureModel.setThumbImage(null);
            }

            // Any progress dialog still showing is dismissed before writing.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            // The project's modified flag follows the images folder: no folder means false, any
            // folder means true.
            if (currentPictureModel.getImagesFolder() == null) {
                currentProject.setModified(false);
            } else {
                currentProject.setModified(true);
            }
            // After writing, the undo stack is cleared, so undo never reaches back across a save;
            // a measurement, which calls this method, therefore cannot be undone.
            pc.savePictureModel(currentProject, getPlan());

            // we have no pending changes can clear undoStack
            currentPictureModel.clearUndoStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Full-screen and action-bar-overlay must be requested before super.onCreate and
        // setContentView; requesting a window feature after content has been set throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        // Marks for the orientation handler that the current screen is not the floor plan.
        SketchOrientationHandler.fromFloorPlan = false;
        Bundle extras = getIntent().getExtras();

        // getExtras() returns null for an intent without extras, so the launch intent must carry
        // at least these keys; missing booleans read as false and missing strings as null.
        planID = extras.getString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID");
        String projectId = extras.getString("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID");

        openedNoteId = extras.getString("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID");
        openedFromNote = extras.getBoolean("com.bosch.ptmt.thermal.ui.activity.NOTE_ACTIVITY");

        todoSelected = extras.getBoolean("todo");
        noteSelected = extras.getBoolean("notes");

        openedFromTodo = extras.getBoolean("com.bosch.ptmt.thermal.ui.activity.TODO_ACTIVITY");

        planCreatedFlag = extras.getBoolean("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_CREATED", false);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Project manager used for lookups, deletion and saving throughout this class.
        projectController = ThermalApp.getProjectManager(this);
        // Threshold value to avoid firing scroll, drag or swipe etc events when user just touches the screen
        ViewConfiguration vc = ViewConfiguration.get(this);
        mTouchSlop = vc.getScaledTouchSlop();
        vc.getScaledMinimumFlingVelocity();
        // Inflated without a parent so the same root can be searched for the popup layer and
        // passed to the menu handler before it becomes the content view.
        View glmPictureView = View.inflate(this, R.layout.activity_glm_picture, null);
        setContentView(glmPictureView);
        firstFocus = true;

        /** ************* currentPictureModel draw view ***************** */
        glmPictureDrawView = (PictureDrawView) findViewById(R.id.glm_picture_draw_view);
        // The activity receives the draw view's callbacks for scrolling, dragging, selection and
        // measurement.
        glmPictureDrawView.addDrawPlanViewDelegate(this);

        /** ************* popup layer view ***************** */
        popupLayerView = (PicturePopupLayerView) glmPictureView.findViewById(R.id.glm_picture_popup_layer);
        // The popup layer reports back to this activity and also listens for soft keyboard
        // changes.
        popupLayerView.setPicturePopupLayerDelegate(this);
        setOnSoftKeyboardListener(popupLayerView);
        // Image view is just to show draft version
        draftView = (ImageView) findViewById(R.id.glm_picture_image_view);
        glmPicureThermalView = (ImageView) findViewById(R.id.glm_picture_thermal_view);
        menuBottom = findViewById(R.id.frame_menu_bottom);
        // The handler gets the root view to find its menus and this activity as both context and
        // listener.
        menuHandler = new GLMGTCPictureMenuModulHandler(glmPictureView, this, false, this);
        menuLeft = glmPictureView.findViewById(R.id.frame_menu_left);

        // add button listeners
        if (DeviceUtils.isTablet(this)) {
            // Only tablet layouts contain these icons. Undo, redo and delete start disabled until
            // a selection or undo stack change enables them.
            menuUndoButton = (ImageView) findViewById(R.id.menu_undo);
            menuUndoButton.setOnClickListener(this);
            menuUndoButton.setEnabled(false);
            menuRedoButton = (ImageView) findViewById(R.id.menu_redo);
            menuRedoButton.setOnClickListener(this);
            menuRedoButton.setEnabled(false);
            // and the delete button
            menuDeleteButton = (ImageView) findViewById(R.id.menu_delete);
            menuDeleteButton.setEnabled(false);
            menuDeleteButton.setOnClickListener(this);
            findViewById(R.id.menu_calculator).setOnClickListener(this);
        }

        // Phones pass the landscape or portrait constant to the menu handler; tablets pass 3.
        if (!DeviceUtils.isTablet(this)) {
            if (DeviceUtils.isLandscape(getApplicationContext())) {
                menuHandler.setOrientation(ConstantsUtils.ORIENTATION_LANDSCAPE);
            } else {
                menuHandler.setOrientation(ConstantsUtils.ORIENTATION_PORTRAIT);
            }
        } else {
            menuHandler.setOrientation(3);
        }

        // the main thing is to have a project model
        for (int i = 0; i < projectController.getProjects().size(); i++) {
            // Case-insensitive match on the project id. If several projects match, the last one
            // wins; if none does, currentProject keeps whatever it held before.
            if (projectController.getProjects().get(i).getIdentifier().equalsIgnoreCase(projectId)) {
                currentProject = projectController.getProjects().get(i);
            }
        }

        if (currentProject != null) {
            // The project's picture list is loaded on demand, with 20.0f passed to the loader,
            // before it is searched.
            if (!currentProject.hasPictureList()) {
                ThermalApp.getProjectManager(this).loadProjectPicture(currentProject, 20.0f);
            }

            for (int j = 0; j < currentProject.getPictures().size(); j++) {
                if (currentProject.getPictures().get(j).getIdentifier().equalsIgnoreCase(planID)) {
                    // The assignment inside the call sets the static field before setPlan runs,
                    // which matters because setPlan reads the picture through getPlan().
                    setPlan(currentPictureModel = currentProject.getPictures().get(j));
                }
            }
        }

        // In phone landscape the popup layer is placed to the right of the left menu column.
        if (!DeviceUtils.isTablet(this)) {
            if (DeviceUtils.isLandscape(this)) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.picture_LeftLLView);
                popupLayerView.setLayoutParams(layoutParams);
            }
        }

        // On tablets the popup layer of a thermal picture fills its whole parent.
        if (DeviceUtils.isTablet(this)) {
            if (currentPictureModel != null && currentPictureModel.isThermalPicture()) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popupLayerView.setLayoutParams(layoutParams);
            }
        }

        // after setting the plan we can apply the default arguments
        setupUIViewElements(extras, glmPictureView);
        // The mode stays None until first focus picks the initial tool.
        actionMode = PlanActionMode.None;

        menuHandler.setOnToolSelectedListener(this);
        menuHandler.setActionMode(actionMode, false);
        // Requires that a picture was found; without one this line throws. The current zoom and
        // translation become the old values that repositionShape restores when a popup closes.
        currentPictureModel.setScreenScaleOld(currentPictureModel.getZoomScale());
        // Setting translation old values
        glmPictureDrawView.setTranslationDxOld(glmPictureDrawView.getTranslationDx());
        glmPictureDrawView.setTranslationDyOld(glmPictureDrawView.getTranslationDy());
        // Restoring after recreation: export dialogs that were open are shown again, the menu
        // state is rebuilt from the saved ids, and device command state and note popover are
        // restored.
        if (savedInstanceState != null) {
            cameraOpen = savedInstanceState.getBoolean("camera_open");
            noteChanged = savedInstanceState.getBoolean("KEY_NOTE_MODIFIED");
            isAlertDialogOpen = savedInstanceState.getBoolean("isAlertDialogOpen", false);
            isOptionsAlertDialogOpen = savedInstanceState.getBoolean("OPTIONS_ALERT_OPEN", false);
            if (isAlertDialogOpen) {
                onExportPlan();
            }
            if (isOptionsAlertDialogOpen) {
                jpegExport();
            }

            // A pending picture path blocks a new capture below; ORIENTATION_CHANGE keeps the
            // restored tool instead of the initial one.
            selectedPicturePath = savedInstanceState.getString("PICTURE_PATH");
            isOrientationChanged = savedInstanceState.getBoolean("ORIENTATION_CHANGE");

            selectedToolId = savedInstanceState.getInt("SELECTED_ID");
            activeIcon = savedInstanceState.getInt("ACTIVE_ICON");
            activeTool = savedInstanceState.getInt("ACTIVE_TOOL");
            tool = savedInstanceState.getInt("TOOL");
            isToolbarOpen = savedInstanceState.getBoolean("TOOLBAR_OPEN");
            // activeTool 0 means no highlighted tool was stored, so the mode is rebuilt from the
            // saved tool integer. Otherwise the saved icon and tool are activated again; phones
            // find the icon in the handler's child view, tablets in the left menu.
            if (activeTool == 0) {
                actionMode = menuHandler.getActionModeForSavedId(tool);
            } else {
                actionMode = menuHandler.getActionModeForId(activeTool);
                ImageView activatedView;
                if (!DeviceUtils.isTablet(this)) {
                    activatedView = (ImageView) menuHandler.getChild().findViewById(activeIcon);
                } else {
                    activatedView = (ImageView) menuLeft.findViewById(activeIcon);
                }
                menuHandler.setToolBarOpen(isToolbarOpen);
                menuHandler.setActiveTool(activatedView, activeTool);
                menuHandler.setHighlightedTool(activeIcon, activeTool);
            }
            menuHandler.setMenuIconHighlighted(activeIcon);
            menuHandler.setActionMode(actionMode, isToolbarOpen);

            glmPictureDrawView.setIsSendCommand(savedInstanceState.getBoolean("IS_SEND_COMMAND", false));
            glmPictureDrawView.setPreviousMeasurementMode(savedInstanceState.getInt("MEASUREMENT_TYPE", 0));
            final String openedNotePopupId = savedInstanceState.getString("NOTE_POP_UP_OPEN");
            // The selected note's popover is reopened from a posted runnable 10 ms later rather
            // than immediately.
            if (openedNotePopupId != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onNotePopop(openedNotePopupId);
                    }
                }, 10);
            }

            // Tablets restore the details panel: edit mode, the name being edited and whether the
            // panel was open.
            if (DeviceUtils.isTablet(this)) {
                boolean isDetailsOpen = savedInstanceState.getBoolean("DETAILS_FRAGMENT_IS_OPEN");
                boolean isEditMode = savedInstanceState.getBoolean("DETAILS_FRAGMENT");
                glmPictureDetailsFragment.setEditMode(isEditMode);
                String planName = savedInstanceState.getString("PLAN_NAME");
                glmPictureDetailsFragment.setEditPlanName(planName, true);
                if (isDetailsOpen) {
                    onShowOverview(true, true);
                }
            }
        }

        // Re-centres the image whenever system bars change visibility.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onSystemUiVisibilityChange(int visibility) {

                Point size = DeviceUtils.getNavigationBarSize(getApplicationContext());
                int navigationBarHeight = DeviceUtils.getNavigationBarHeight(getApplicationContext(), true);
                // When the navigation bar size reports zero height, the draft is shifted by half
                // the navigation bar height, so a 96 px bar gives offset (0, -48); otherwise the
                // offset is (0, 0). The layers are then moved again with the current translation.
                if (size.y == 0) {
                    getPlan().setDraftOffset(0, navigationBarHeight / (-2f));
                } else {
                    getPlan().setDraftOffset(0, 0);
                }
                setDraftViewTranslation(getPlan().getZoomScale(), glmPictureDrawView.getTranslationDx(), glmPictureDrawView.getTranslationDy());
            }
        });
        // After a rotation the restored mode is kept; otherwise the mode starts as None.
        if (!isOrientationChanged) {
            actionMode = PlanActionMode.None;
        }
        // Stores draftView's measured size on its first draw pass. The listener removes itself so
        // later frames do not overwrite the value, and returning true lets the frame draw.
        draftView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                draftView.getViewTreeObserver().removeOnPreDrawListener(this);
                getPlan().setDraftViewHeight((draftView.getMeasuredHeight()));
                getPlan().setDraftViewWidth(draftView.getMeasuredWidth());

                return true;
            }
        });

        // Same one-time measurement for the thermal view; both listeners write the same picture
        // fields, so the one that runs later sets the stored size.
        glmPicureThermalView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                glmPicureThermalView.getViewTreeObserver().removeOnPreDrawListener(this);
                currentPictureModel.setDraftViewHeight((glmPicureThermalView.getMeasuredHeight()));
                currentPictureModel.setDraftViewWidth(glmPicureThermalView.getMeasuredWidth());

                return true;
            }
        });

        // A picture without an image starts a capture right away unless one is already running or
        // a chosen path is pending.
        if ((getPlan() != null) && (getPlan().getPathToPicture() == null) && !cameraFlag && selectedPicturePath == null) {
            createPlanImage();
        }

        if (savedInstanceState != null) {
            // The attach flag is restored so a recreated screen does not attach the same note
            // again.
            isNoteAttachedSuccessfully = savedInstanceState.getBoolean("KEY_NOTE_ATTACHED_SUCCESS");

            // The PDF export chooser is shown again if it was open before recreation; the chooser
            // exists only on tablets.
            if (savedInstanceState.getBoolean("PDF_ALERT_OPEN")) {
                initializePDFExportDialog();
            }
        }

        // The note id is read only while no attach has succeeded yet.
        if (isNoteAttachedSuccessfully == false) {
            noteIdToBeAttached = extras.getString("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", null);
        }
        NoteModel noteModelBeingAttached = null;
        if (noteIdToBeAttached != null) {
            if (currentProject != null && currentProject.getNote().size() > 0) {
                for (NoteModel noteModel : currentProject.getNote()) {
                    if (noteModel.getIdentifier().equals(noteIdToBeAttached)) {
                        noteModelBeingAttached = noteModel;
                    }
                }
            }
            if (currentProject != null && currentProject.getTodo().size() > 0) {
                for (NoteModel newNoteModel : currentProject.getTodo()) {
                    if (newNoteModel.getIdentifier().equals(noteIdToBeAttached)) {
                        noteModelBeingAttached = newNoteModel;
                    }
                }
            }
            // A match selects the note tool with that note's type, so the next tap on the picture
            // creates the note that onSelectedNoteChanged fills with the copied content.
            if (noteModelBeingAttached != null) {
                actionMode = PlanActionMode.Note;
                menuHandler.setMenuIconHighlighted(R.id.menu_feedback);
                menuHandler.setNoteType(noteModelBeingAttached.getNoteType());
                noteIdToBeAttached = extras.getString("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", null);
            }

        }
        // The draw view's states are rebuilt after all mode changes above.
        glmPictureDrawView.createStates();
    }

    /**
     * Aligns the layers, selects the note with this id in both views and shows its popover
     * centred; an unknown id passes null to both selections.
     */
    private void onNotePopop(String noteId) {
        onDragging();

        if (currentPictureModel != null) {
            glmPictureDrawView.selectNote(currentPictureModel.getNoteById(noteId));
            popupLayerView.setSelectedNote(currentPictureModel.getNoteById(noteId));

            popupLayerView.showPopoverAtCenterPoint(false, true);
        }
    }

    @Override
    protected void onPause() {

        // Dismissed here so no dialog outlives the paused window.
        if (progress != null) {
            progress.dismiss();
        }

        // These three receivers are registered in onResume; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the pairing has to
        // stay intact.
        unregisterReceiver(mReceiverProcoreExport);
        unregisterReceiver(mReceiverPDF);
        unregisterReceiver(mReceiver);

        // The settings listener is likewise added in onResume and removed here.
        if (appSettings != null) {
            appSettings.removeOnSettingsChangedListener(this);
        }

        // The edited title is saved whenever the screen pauses.
        saveTitleText();

        super.onPause();
    }

    @Override
    public void onUserLeaveHint() {
        // The pending path is cleared before saving, so a return to a picture that still has no
        // image can start a new capture in onResume.
        selectedPicturePath = null;
        savePlan();
        super.onUserLeaveHint();
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void setupUIViewElements(Bundle arg, View planDetailRootView) {
        // Tablets host PictureDetailsFragment in the slide-in frame. It gets the launch extras,
        // the project and picture, and starts in edit mode when the picture was just created.
        if (DeviceUtils.isTablet(this)) {
            detailsSlideIn = findViewById(R.id.glm_picute_details_slide_in);
            glmPictureDetailsFragment = PictureDetailsFragment.newInstance();
            glmPictureDetailsFragment.setOnClickListener(this);
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.glm_picture_details_frame, glmPictureDetailsFragment).commit();
            glmPictureDetailsFragment.setArguments(arg);
            // we give access from this to the project controller base methods
            glmPictureDetailsFragment.setCurrentPlan(currentProject, currentPictureModel);

            glmPictureDetailsFragment.setIsPictureCreated(planCreatedFlag);
            glmPictureDetailsFragment.setEditMode(planCreatedFlag);

            // Tablets and phones use different header constants for the action bar; the title
            // follows the same thermal-name rule as elsewhere.
            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            if (currentPictureModel != null) {
                if (!currentPictureModel.isThermalPicture()) {
                    setNavTitle(currentPictureModel.getName());
                } else {
                    setNavTitle(currentPictureModel.getThermalName() != null && !currentPictureModel.getThermalName().isEmpty() ? currentPictureModel.getThermalName() : currentPictureModel.getName());

                }
            }
        } else {
            setupActionBar(true, ConstantsUtils.PLAN_HEADER);
            if (currentPictureModel != null) {
                if (!currentPictureModel.isThermalPicture()) {
                    setNavTitle(currentPictureModel.getName());
                } else {
                    setNavTitle(currentPictureModel.getThermalName() != null && !currentPictureModel.getThermalName().isEmpty() ? currentPictureModel.getThermalName() : currentPictureModel.getName());

                }
            }
        }
        // update the states of undo redo buttons
        didChangeUndoStack();
    }

    @Override
    public void onDeviceConnected(MTBluetoothDevice device) {
        super.onDeviceConnected(device);

        // After the base handling, the connection is announced with a BT_DEVICE_CONNECTED
        // broadcast.
        Intent intent = new Intent("BT_DEVICE_CONNECTED");
        sendBroadcast(intent);
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();

        // The disconnection is announced with a DEVICE_DISCONNECTED broadcast.
        Intent intent = new Intent("DEVICE_DISCONNECTED");
        sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so these receivers only deliver while the
        // screen is in the foreground.
        registerReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        registerReceiver(mReceiver, new IntentFilter("SYNC_CONTAINER_RECEIVED"));
        registerReceiver(mReceiverProcoreExport, new IntentFilter("PROCORE_UPLOAD_RESULT"));
        updateSystemUiVisibility();

        if (getPlan() != null) {
            // Builds a map of name, modified date, object count and note count. The object count
            // sums circle markers, lines, rectangles, highlighters and angles, so 2 lines and 1
            // rectangle give 3.
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("NAME", currentPictureModel.getName());
            params.put("LAST_MODIFIED_DATE", currentPictureModel.getModifiedDate());
            int numberOfDrawings = currentPictureModel.getAllCircleMarkers().size() + currentPictureModel.getAllWallLines().size() + currentPictureModel.getAllWallRects().size()
                    + currentPictureModel.getAllHighlighters().size() + currentPictureModel.getAllWallAngles().size();
            params.put("NUMBER_OF_OBJECTS", numberOfDrawings);
            params.put("NUMBER_OF_NOTES", currentPictureModel.getAllNotes().size());
            // The sketch receiver stays registered across pauses and is unregistered only in
            // onDestroy; the flag keeps onResume from registering it twice. It is registered once
            // for each of its two actions.
            if (!isSketchReceiverRegistered) {
                registerReceiver(mSketchCreationReceiver, new IntentFilter("SKETCH_CREATE_OK"));
                registerReceiver(mSketchCreationReceiver, new IntentFilter("SKETCH_CREATE_ERROR"));
                isSketchReceiverRegistered = true;
            }
            glmPictureDrawView.invalidate();
        }

        // A visible note popover reloads its list when the screen returns.
        if (popupLayerView != null) {
            if (popupLayerView.getNotePopover() != null && popupLayerView.isNotePopupVisible()) {
                popupLayerView.getNotePopover().refreshNoteAdapter();
            }
        }

        // Any shape popover is closed, the popup's selected shapes are cleared, and
        // repositionShape with all nulls restores the pre-popup translation on phones in portrait.
        if (popupLayerView != null && popupLayerView.getSelectedPopover()!= null) {
            popupLayerView.onCloseClicked();
            popupLayerView.getSelectedPopover().hidePopup();
            popupLayerView.selectedWallLine = null;
            popupLayerView.selectedWallRect = null;
            popupLayerView.selectedAngle = null;
            popupLayerView.selectedHighlighter = null;
            popupLayerView.invalidate();
            popupLayerView.getSelectedPopover().invalidate();
            repositionShape(null, null, null, null);
        }

        if (thermalSlider != null) {
            thermalSlider.setVisibility(View.VISIBLE);
        }

        // The action bar is shown again on every resume.
        updateActionBar(false);

        if (appSettings != null) {
            appSettings.addOnSettingsChangedListener(this);
        }

        // Same capture check as in onCreate, for a screen resumed while its picture still has no
        // image.
        if ((getPlan() != null) && (getPlan().getPathToPicture() == null) && !cameraFlag && selectedPicturePath == null) {
            createPlanImage();
        }
    }

    private void createPlanImage() {
        // cameraOpen is saved across recreation, and the returned file is used by onActivityResult
        // as the target of a camera result.
        cameraOpen = true;
        mImageFile = createBackgroundImage();
    }

    @Override
    protected void onDestroy() {
        // With a picture loaded: undo group notifications stop, dialogs close, the picture is
        // saved unless a rotation is in progress, and the sketch receiver registered in onResume
        // is released.
        if (currentPictureModel != null) {
            currentPictureModel.getUndoManager().removeDidCloseUndoGroupNotification(this);
            closeAllDialogs();
            if (!isOrientationChanged) {
                savePlan();
            }
            unregisterReceiver(mSketchCreationReceiver);
        }
        super.onDestroy();
    }

    /**
     * Marks the project modified and saves it, so the new picture shows up in every list.
     */
    private void createProject() {
        // save the project
        IProjectManager pc = ThermalApp.getProjectManager(this);
        // save the Plan so that it will be visible in all list
        getCurrentProject().setModified(true);
        pc.savePictureProject(currentProject);
    }

    /**
     * Used when no image could be obtained: the flags stop any further capture and the first-focus
     * loading dialog, the picture is deleted from the project and the screen finishes.
     */
    private void deletePlanAndExit() {
        isBackPressed = true;
        cameraFlag = false;
        planCreatedFlag = false;
        projectController.deletePictureModel(currentProject, currentPictureModel, false);
        finish();
    }

    private void createSketch(String imageSketch) {
        // Passes the current display rotation and the image path to the base class; the outcome
        // arrives in mSketchCreationReceiver.
        createPictureSketch(getWindowManager().getDefaultDisplay().getRotation(), currentPictureModel, imageSketch);
    }

    private void handleShareFileCreated(Intent intent) {
        // Opens or shares the PDF named in the broadcast.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if (intent != null) {
            filePath = intent.getStringExtra("PDF_FILE_PATH");
            String planId = intent.getStringExtra("PLAN_ID");
            try {
                if (filePath != null) {
                    final File file = new File(filePath);
                    if (file.exists()) {
                        // An ACTION_VIEW query for application/pdf finds out whether a PDF viewer
                        // is installed.
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        intent1.setType("application/pdf");
                        PackageManager pm = getPackageManager();
                        List<ResolveInfo> activities = pm.queryIntentActivities(intent1, PackageManager.MATCH_DEFAULT_ONLY);
                        int size = activities.size();
                        if (size > 0) {

                            // The URI comes from FileUtils; on API 24 and later the viewer also
                            // gets read permission on it.
                            intent1.setDataAndType(FileUtils.getFileURI(file), "application/pdf");

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            if (planId != null) {
                                mIsIndividualPicture = true;
                            }
                            // Request 10 lets onActivityResult mail the PDF when the viewer is
                            // closed with RESULT_CANCELED; a PLAN_ID extra marks it as a
                            // single-picture export.
                            startActivityForResult(intent1, 10);
                        } else {
                            // Without a viewer, a toast is shown and the PDF goes straight to mail
                            // as "<project>_<picture>", using the thermal name for thermal
                            // pictures when it is set.
                            Toast.makeText(this, R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();

                            String fileName;
                            if (currentPictureModel.isThermalPicture()) {
                                fileName = currentPictureModel.getThermalName() != null && !currentPictureModel.getThermalName().isEmpty() ? currentPictureModel.getThermalName() : currentPictureModel.getName();
                            } else {
                                fileName = currentPictureModel.getName();
                            }

                            if (planId != null) {
                                //share a particular plan
                                exportPdfViaMail(filePath, currentProject.getName() + "_" + fileName);
                            } else {
                                exportPdfViaMail(filePath, currentProject.getName() + "_" + fileName);
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                }

                // A language key replaced in exportPdf for the export is restored once the file
                // has been handled.
                if (setLocale != null) {
                    appSettings.setLanguageKey(setLocale);
                }
                // Removing the sticky broadcast keeps a later registration of the PDF receiver
                // from seeing this result again.
                removeStickyBroadcast(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            }catch (SecurityException ex){
                Log.e("AbstractBaseActivity", "SecurityException: ", ex);
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both capture flags are cleared for any result.
        cameraFlag = false;
        cameraOpen = false;
        // Request 200 is handled as the image capture or gallery result.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // from camera
            boolean isCameraMode = true;
            // No data means camera. With data but no action, it is camera only when there is no
            // data URI; with an action, IMAGE_CAPTURE or inline-data means camera and anything
            // else means gallery.
            if (data != null) {
                // check to see if called through camera
                String action = data.getAction();
                if (action == null) {
                    isCameraMode = data.getData() == null;
                } else {
                    isCameraMode = action.equals("android.media.action.IMAGE_CAPTURE");
                    if (!isCameraMode) {
                        isCameraMode = action.equals("inline-data");
                    }
                }
            }

            if (isCameraMode) {
                // from camera
                if (mImageFile == null) {
                    // When no target file is known, plan.jpeg in the data directory is assumed,
                    // creating the directory if needed.
                    File folder = new File(FileUtils.getDataDir(getApplicationContext()).toString());
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    mImageFile = new File(folder, "plan.jpeg");
                }
            } else {
                // A gallery choice is copied by FileUtils into a file named plan.jpeg.
                mImageFile = FileUtils.chooseImageFromGallery(this, data, "plan.jpeg");
            }

            // Without a usable file the error toast finishes the screen and the picture is
            // deleted.
            if (mImageFile == null || mImageFile.toString() == null || (mImageFile.toString().length() <= 0)) {
                // not accepting the picture
                showPictureImportErrorToast();
                deletePlanAndExit();
            } else {
                // The path is recorded as pending, the original is saved into the project, sketch
                // creation starts and the rotation of the captured image is stored on the picture.
                selectedPicturePath = mImageFile.toString();
                saveOriginalPictureOnImport(mImageFile, projectController, currentPictureModel, currentPictureModel.getIdentifier(), currentProject);
                createSketch(mImageFile.toString());
                saveCapturedImageRotation(mImageFile.toString(), currentPictureModel);
            }
        } else if (requestCode == 10 && resultCode == Activity.RESULT_CANCELED) {
            // The PDF viewer (request 10) came back cancelled: the PDF at filePath is mailed as
            // "<project>_<name>", with the thermal name for thermal pictures when it is set.
            if (filePath != null && currentPictureModel != null) {
                String fileName;
                if (currentPictureModel.isThermalPicture() && currentPictureModel.getThermalName() != null && !currentPictureModel.getThermalName().isEmpty()) {
                    fileName = currentPictureModel.getThermalName();
                } else {
                    fileName = currentPictureModel.getName();
                }
                if (mIsIndividualPicture) {
                    exportPdfViaMail(filePath, currentProject.getName() + "_" + fileName);
                    mIsIndividualPicture = false;
                } else {
                    exportPdfViaMail(filePath, currentProject.getName() + "_" + fileName);
                }

            } else {
                Toast.makeText(this, getString(R.string.pdf_create_error) + "ActivityResult", Toast.LENGTH_SHORT).show();

            }
        } else if (requestCode == 300) {
            // Request 300 is the OAuth screen; success goes straight on to folder selection.
            if (resultCode == Activity.RESULT_OK) {
                Log.d(PictureActivity.class.getSimpleName(), "Returned from OAuth2ProcoreActivity - Activity.RESULT_OK");
                selectProcoreTargetFolder();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(PictureActivity.class.getSimpleName(), "Returned from OAuth2ProcoreActivity - Activity.RESULT_CANCELED");
            }
        } else if (requestCode == 301) {
            // Request 301 is the folder picker; its six extras fill targetFolder and the export
            // choice dialog opens again.
            if (resultCode == Activity.RESULT_OK) {
                Log.d(PictureActivity.class.getSimpleName(), "Returned from ProcoreTargetFolderActivity - Activity.RESULT_OK");
                try {
                    targetFolder.put("companyId", data.getStringExtra("companyId"));
                    targetFolder.put("companyName", data.getStringExtra("companyName"));
                    targetFolder.put("projectId", data.getStringExtra("projectId"));
                    targetFolder.put("projectName", data.getStringExtra("projectName"));
                    targetFolder.put("folderId", data.getStringExtra("folderId"));
                    targetFolder.put("folderName", data.getStringExtra("folderName"));
                    onExportPlan();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("AbstractBaseActivity", "onActivityResult: ", e);
                }
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                // do nothing
                Log.d(PictureActivity.class.getSimpleName(), "Returned from ProcoreTargetFolderActivity - Activity.RESULT_CANCELED");
            }
        }

        // Any cancelled result, for any request code, deletes a picture that still has no image
        // and exits.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (currentPictureModel != null && currentPictureModel.getPathToPicture() == null) {
                deletePlanAndExit();
            }
        }
        if (requestCode == 444) {
            if (currentPictureModel != null) {
                currentPictureModel.getUndoManager().removeAllActions();
                currentPictureModel.getNoteUndoManager().removeAllActions();
                if (thermalActivity != null) {
                    ((ThermalActivity) thermalActivity).disableUndoRedo();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static accessor for the shared picture; it is null until onCreate finds a picture.
     */
    static PictureModel getPlan() {
        return currentPictureModel;
    }

    /**
     * Replaces the shared picture for every caller of getPlan without rebinding any view.
     */
    public void setCurrentPlan(PictureModel currentPlan) {
        PictureActivity.currentPictureModel = currentPlan;
    }

    /**
     * Shows the error toast and finishes the screen.
     */
    private void showPictureImportErrorToast() {
        Toast.makeText(this, R.string.import_picture_problem, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Shown only while a shape is selected; the flag chooses the inclination message over the
     * invalid-assignment message.
     */
    private void showMeasurementInvalidErrorToast(boolean isInclinationMode) {
        if ((glmPictureDrawView != null) && glmPictureDrawView.isShapeSelected()) {
            if (isInclinationMode) {
                Toast.makeText(this, R.string.please_turn_glm_for_inclination, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.invalid_measurement_assignment, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Centres the drawing in its container: tx = (containerWidth - drawingWidth) / -2, so a 1000
     * px container and a 1200 px drawing give tx = 100. The content offset stores the opposite
     * sign, -100.
     */
    private void showDetailsFragment() {
        float containerWidth = getContainerWidth();
        float containerHeight = getContainerHeight();
        float drawingWidth = glmPictureDrawView.getWidth();
        float drawingHeight = glmPictureDrawView.getHeight();
        float tx = ((containerWidth - drawingWidth) / (-2.0f));
        float ty = ((containerHeight - drawingHeight) / (-2.0f));
        glmPictureDrawView.setTranslation(getPlan().getZoomScale(), tx, ty);
        if (getPlan() != null) {
            getPlan().getContentOffset().set(-tx, -ty);
        }

        // With no mode chosen, the menu opens in None mode after 500 ms; tablets also put the
        // details panel into edit mode.
        if (actionMode == PlanActionMode.None) {
            new Handler().postDelayed(new Runnable() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void run() {
                    if (DeviceUtils.isTablet(PictureActivity.this)) {
                        glmPictureDetailsFragment.setEditMode(true);
                        menuHandler.setActionMode(PlanActionMode.None, true);
                    } else {
                        menuHandler.setActionMode(PlanActionMode.None, true);
                    }
                }
            }, 500);
        }
    }

    /**
     * runs the details animation
     *
     * @param shouldBeOpen true to open the details, false to close them
     * @param animate true to animate the change
     */
    private void onShowOverview(final boolean shouldBeOpen, final boolean animate) {
        // Tablet only. Returns early when the panel already has the requested state. Closing
        // cancels the details edit and switches to Draw when no mode was active.
        if (DeviceUtils.isTablet(this)) {
            final View view = detailsSlideIn;
            final boolean isOpen = view.getVisibility() == View.VISIBLE;
            if (shouldBeOpen == isOpen) {
                return;
            }
            if (!shouldBeOpen) {
                glmPictureDetailsFragment.cancel();
                if (actionMode == PlanActionMode.None) {
                    menuHandler.setActionMode(PlanActionMode.Draw, true);
                }
            }
            if (animate) {
                // The slide moves by the panel height: opening runs from -height to 0 and makes
                // the panel visible when it starts, closing runs from 0 to -height and hides it
                // when it ends. Without animation the visibility is set directly.
                final int height = view.getMeasuredHeight();
                TranslateAnimation hideAnim = new TranslateAnimation(0, 0, shouldBeOpen ? -height : 0, shouldBeOpen ? 0 : -height);
                hideAnim.setDuration(MENU_ANIMATION_DURATION);
                hideAnim.setFillAfter(false);
                hideAnim.setFillEnabled(false);
                hideAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (shouldBeOpen) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!shouldBeOpen) {
                            view.setVisibility(View.GONE);
                        }
                    }
                });
                view.startAnimation(hideAnim);
            } else {
                view.setVisibility(shouldBeOpen ? View.VISIBLE : View.GONE);
            }
            // The navigation arrow turns to 180 degrees when the panel is open and back to 0 when
            // it is closed.
            ViewPropertyAnimator propertyAnimator = getIconNavArrow().animate();
            propertyAnimator.setDuration(MENU_ANIMATION_DURATION);
            propertyAnimator.rotation(shouldBeOpen ? 180.0f : 0.0f);
        }
    }

    @Override
    protected void onSofKeyboardChanged(final boolean open) {
        // Menus hide while the keyboard is open; once it closes, onDragging realigns the layers.
        showMenus(!open);
        super.onSofKeyboardChanged(open);

        if (!open) {
            onDragging();
        }
    }

    /**
     * Shows or hides the left, bottom and draft menus together.
     */
    private void showMenus(final boolean show) {
        showViewAnimated(menuLeft, show);
        showViewAnimated(menuBottom, show);
        showViewAnimated(menuDraft, show);
    }

    @Override
    public void onMenuSelected(int menuId) {
        // Any menu choice cancels a pending note attach and closes the details panel.
        if (noteIdToBeAttached != null) {
            noteIdToBeAttached = null;
        }
        onShowOverview(false, true);
        if (glmPictureDrawView != null) {
            glmPictureDrawView.deselectNote();
            // The menu id is mapped to action, measure, wall draw and note modes, which are pushed
            // to the draw and popup views; display mode goes back to Drawing.
            actionMode = menuHandler.getActionModeForId(menuId);
            popupLayerView.setActionMode(actionMode);
            glmPictureDrawView.setActionMode(actionMode);
            MeasureMode modeType = menuHandler.getMeasureModeForId(menuId);
            popupLayerView.setMeasureMode(modeType);
            WallDrawMode wallDrawMode = menuHandler.getWallDrawModeForId(menuId);
            NoteType noteType = menuHandler.getNoteTypeForId(menuId);
            glmPictureDrawView.setNoteType(noteType);
            glmPictureDrawView.setDisplayMode(DisplayMode.Drawing);
            glmPictureDrawView.setWallDrawMode(wallDrawMode);
            if (actionMode == PlanActionMode.Measure) {
                glmPictureDrawView.deselectNote();
            }
            if (actionMode == PlanActionMode.Select) {
                glmPictureDrawView.deselectNote();
            }

            // The delete icon follows whether the draw view has something deletable.
            if (menuDeleteButton != null) {
                menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());
            }

            // A shape that is still selected is repositioned; for the rectangle slot a selected
            // rectangle takes precedence over a selected circle marker.
            if ((glmPictureDrawView.getSelectedWallLine() != null) || (glmPictureDrawView.getSelectedWallRect() != null) || (glmPictureDrawView.getSelectedCircleRectModel() != null)
                    || (glmPictureDrawView.getSelectedAngleModel() != null) || (glmPictureDrawView.getSelectedHighlighter() != null)) {
                repositionShape(
                        glmPictureDrawView.getSelectedWallLine(),
                        (glmPictureDrawView.getSelectedWallRect() != null) ? glmPictureDrawView.getSelectedWallRect() : glmPictureDrawView.getSelectedCircleRectModel(),
                        glmPictureDrawView.getSelectedAngleModel(), glmPictureDrawView.getSelectedHighlighter());
            }

        }
        // The draw view's states are rebuilt for the new mode.
        glmPictureDrawView.createStates();
    }

    /**
     * toggles the details animation
     *
     * @param animate true to animate the change
     */
    void toggleOverview(boolean animate) {
        // Leaves edit mode and flips the panel to the opposite of its current visibility.
        glmPictureDetailsFragment.setEditMode(false);
        onShowOverview(detailsSlideIn.getVisibility() != View.VISIBLE, animate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_rename_glm_picture) {
            editPlan();
            return true;
        }

        if (id == R.id.action_settings_glm_picture) {
            startNextActivity(SettingsActivity.class);
            return true;
        }

        // The flag is set after the dialog call because it is only read once the user picks an
        // export from that dialog.
        if (id == R.id.action_export) {
            onExportPlan();
            uploadToProcore = false;
            return true;
        }

        // Starts authentication or folder selection; the flag marks the coming export for upload.
        if (id == R.id.action_export_to_procore) {
            onExportPlanToProcore();
            uploadToProcore = true;
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onExportPlan() {
        // Shows the PDF/JPEG choice dialog. isAlertDialogOpen lets onCreate show it again after a
        // rotation, and the dismiss listener clears it.
        mAlertDialog = new AlertDialog.Builder(PictureActivity.this).create();
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isAlertDialogOpen = false;
            }
        });
        LayoutInflater inflater = getLayoutInflater(); // Get layout
        View view = inflater.inflate(R.layout.alertdialog_picture_export, null);
        mAlertDialog.setView(view);
        mAlertDialog.show();
        isAlertDialogOpen = true;
        LinearLayout exportPdf = (LinearLayout) view.findViewById(R.id.lyt_export_pdf);
        LinearLayout exportJpeg = (LinearLayout) view.findViewById(R.id.lyt_export_jpeg);
        // Without a project the dialog stays open but neither choice responds.
        if (currentProject == null) {
            return;
        }

        exportPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PDF export uses the exportSettings held by the base class.
                exportPdf(exportSettings);
                isAlertDialogOpen = false;
                mAlertDialog.dismiss();
                closeSoftKeyboard();

            }
        });

        exportJpeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAlertDialogOpen = false;
                mAlertDialog.dismiss();
                closeSoftKeyboard();
                //thermal picture file export
                if (currentPictureModel.isThermalPicture()) {
                    // Thermal pictures export their stored image directly; other pictures first
                    // get the small or original size choice.
                    createJpegImage(getApplicationContext(), "plan.jpeg");
                } else {
                    jpegExport();

                }
            }
        });
    }

    private void jpegExport() {
        // Shows the JPEG size choice; isOptionsAlertDialogOpen lets onCreate reopen it after a
        // rotation.
        mOptionAlertDialog = new AlertDialog.Builder(PictureActivity.this).create();
        LayoutInflater inflaterPDFExportOption = getLayoutInflater(); // Get layout
        View layout = inflaterPDFExportOption.inflate(R.layout.alertdialog_jpg_picture_export_options, null);
        mOptionAlertDialog.setView(layout);
        mOptionAlertDialog.show();
        isOptionsAlertDialogOpen = true;
        mOptionAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isOptionsAlertDialogOpen = false;
                closeSoftKeyboard();
            }
        });
        // The two candidates sit next to the picture file: plan.jpeg and original-picture.jpeg.
        // getPathToPicture() must be non-null here.
        File imageFile = new File(getPlan().getPathToPicture());
        File plan = new File(imageFile.getAbsoluteFile().getParent() + "/" + "plan.jpeg");
        File original = new File(imageFile.getAbsoluteFile().getParent() + "/" + "original-picture.jpeg");
        LinearLayout selectOptionSmall = (LinearLayout) layout.findViewById(R.id.lyt_export_small);
        LinearLayout selectOptionOriginal = (LinearLayout) layout.findViewById(R.id.lyt_export_original);
        TextView sizeSmall = (TextView) layout.findViewById(R.id.txt_small_size);
        TextView sizeOriginal = (TextView) layout.findViewById(R.id.txt_org_size);
        // Sizes are labelled when the original is not below FileUtils' acceptable size, or when
        // FileUtils accepts the difference between the two sizes.
        if (!FileUtils.isSizeLessThanAcceptableSize(original.length())) {
            sizeSmall.setText(FileUtils.formatFileSize(plan.length()));
            sizeOriginal.setText(FileUtils.formatFileSize(original.length()));
        }

        if (FileUtils.isDifferenceOfFileSizeAcceptable(plan.length(), original.length())) {
            sizeSmall.setText(FileUtils.formatFileSize(plan.length()));
            sizeOriginal.setText(FileUtils.formatFileSize(original.length()));
        }

        if (currentProject == null) {
            return;
        }
        selectOptionSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOptionAlertDialog.dismiss();
                // Both choices render and export through createJpegImage, differing only in which
                // file is read and the JPEG quality used.
                File imgFile = createJpegImage(getApplicationContext(), "plan.jpeg");
                exportJpegImage(imgFile, getPlan().getName());
            }
        });

        selectOptionOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOptionAlertDialog.dismiss();
                File imgFile = createJpegImage(getApplicationContext(), "original-picture.jpeg");
                exportJpegImage(imgFile, getPlan().getName());
            }
        });
    }

    /**
     * Renders the picture and its drawings into a bitmap sized to the available screen area, turns
     * the result back to the capture orientation, writes it as JPEG under the app's external
     * Pictures folder and then uploads or shares it. Returns null when writing fails; otherwise it
     * returns the file field.
     */
    File createJpegImage(Context context, String imageName) {
        // Export settings fall back to the app's unit when they were never modified.
        progress = ProgressDialog.show(PictureActivity.this, "", getString(R.string.exporting_to_pdf), true);
        ExportSettings exportSettings = ThermalApp.getSettingsManager(this).getExportSettings();
        // when we don't have modified settings use app defaults
        if (!exportSettings.isSettingsModified()) {
            exportSettings.setUnit(appSettings.getUnit());
        }

        Path path = new Path();
        Matrix matrix = new Matrix();
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas();

        DisplayMetrics metrics = new DisplayMetrics();
        ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // DeviceUtils returns the usable width and height as a two-element array, and the output
        // bitmap takes exactly that size.
        int availableSpace[] = DeviceUtils.getAvailableSpaceForPicture(metrics, context);
        int width = availableSpace[0];
        int height = availableSpace[1];
        currentPictureModel.calculatePictureBoundsAndPath(path, true);
        Bitmap cgImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        String picturePath = getPlan().getPathToPicture();
        File imageFile = new File(picturePath);
        // Non-thermal pictures read the chosen variant file from the picture folder; thermal
        // pictures read the picture path itself.
        if (!currentPictureModel.isThermalPicture()) {
            picturePath = imageFile.getAbsoluteFile().getParent() + "/" + imageName;
        }
        Bitmap image = BitmapFactory.decodeFile(picturePath);
        try {
            Matrix realImageMatrix = new Matrix();
            // The matrix from DeviceUtils turns the decoded image; any exception leaves the image
            // as decoded.
            realImageMatrix = DeviceUtils.getMatrixOfImage(picturePath, image);
            ExifInterface exif = new ExifInterface(picturePath);
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), realImageMatrix, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Images that fit the device get a white fill; larger ones are drawn without it.
        if (!BitmapUtils.isBitmapSizeGreaterThanDeviceSize(image, context)) {
            canvas.drawColor(WALL_COLOR);
            canvas.setBitmap(cgImage);
        }

        if (BitmapUtils.isBitmapSizeGreaterThanDeviceSize(image, context)) {
            canvas.setBitmap(cgImage);
        }

        if (image != null) {
            // calculate bounds for background image
            RectF imageBound = BitmapUtils.getBitmapRect(image, width, height);
            canvas.save();
            // For large images only a transparent bitmap of the same size is drawn at this stage;
            // the real image is composited after rotation further down. Smaller images are drawn
            // on white within bounds from BitmapUtils.
            if (BitmapUtils.isBitmapSizeGreaterThanDeviceSize(image, context)) {
                Bitmap transparentBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                canvas.drawBitmap(transparentBitmap, null, imageBound, null);
            } else {
                canvas.drawColor(WALL_COLOR);
                canvas.drawBitmap(image, null, imageBound, null);
            }
            canvas.restore();
            path.transform(matrix);
            //  Draw PATH
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            // Stroke colour and width are set per device class: 8 px on tablets, 5 px on phones.
            linePaint.setColor(0xfffae42a);
            if (DeviceUtils.isTablet(context)) {
                linePaint.setStrokeWidth(8);
            } else {
                linePaint.setStrokeWidth(5);
            }
            // A separate PictureBaseView draws the picture's shapes in export mode with rotation
            // 0, so the rotation below is the only one applied.
            PictureBaseView planView = new PictureBaseView(this, imageName);
            planView.setPlan(currentPictureModel);
            planView.setExportSettings(exportSettings);
            planView.setDisplayMode(DisplayMode.Export);
            planView.setJpegExport(true);
            planView.setActionMode(PlanActionMode.Draw);
            planView.setRotation(0);
            planView.setPicturePdfExport(true);
            planView.setDrawImageFlag(true);
            planView.draw(canvas);

            // rotation that brings the drawn picture back to the orientation of the captured image
            Matrix mat = new Matrix();
            // With a captured orientation (not -1), devices whose Build.MANUFACTURER equals the
            // hard-coded string turn by EXIF orientation: on phones ORIENTATION_NORMAL gives -90
            // and ORIENTATION_ROTATE_180 gives +90. Other devices turn -90 only for landscape
            // images.
            String manufacturer = android.os.Build.MANUFACTURER;
            if (currentPictureModel.getCapturedImageOrientationAngle() != -1) {
                if (manufacturer.equals("samsung")) {
                    int rotation = ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getRotation();
                    if (DeviceUtils.isTablet(context)) {
                        // On matching tablets whose landscape state disagrees with the display
                        // rotation (landscape at 0 or 180, portrait at 90 or 270), EXIF 270 maps
                        // to -90 and 90 to +90; otherwise the phone mapping applies.
                        if (DeviceUtils.isLandscape(context) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                                || !DeviceUtils.isLandscape(context) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
                            if (currentPictureModel.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_270) {
                                mat.postRotate(-90);
                            } else if (currentPictureModel.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_90) {
                                mat.postRotate(90);
                            }
                        } else if (currentPictureModel.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_NORMAL) {
                            mat.postRotate(-90);
                        } else if (currentPictureModel.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) {
                            mat.postRotate(90);
                        }
                    } else if (currentPictureModel.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_NORMAL) {
                        mat.postRotate(-90);
                    } else if (currentPictureModel.getCapturedImageOrientationAngle() == ExifInterface.ORIENTATION_ROTATE_180) {
                        mat.postRotate(90);
                    }
                } else if (currentPictureModel.isImageOrientationTypeLandscape()) {
                    mat.postRotate(-90);
                }
            } else if (manufacturer.equals("samsung")) {
                // Without a captured orientation the creation rotation decides: for the matching
                // manufacturer ROTATION_270 gives +90 and ROTATION_90 gives -90, elsewhere both
                // give -90; 0 and 180 leave the image unrotated.
                if (currentPictureModel.getCreateRotationAngle() == Surface.ROTATION_270) {
                    mat.postRotate(90);
                } else if (currentPictureModel.getCreateRotationAngle() == Surface.ROTATION_90) {
                    mat.postRotate(-90);
                }
            } else if (currentPictureModel.getCreateRotationAngle() == Surface.ROTATION_270 || currentPictureModel.getCreateRotationAngle() == Surface.ROTATION_90) {
                mat.postRotate(-90);
            }

            Canvas savedCanvas = new Canvas(cgImage);
            // For large images the rendered overlay is rotated, the full source is decoded again
            // and turned upright, turned a further 90 degrees when wider than tall, and the
            // overlay is scaled to its size and composited on top. Smaller images just take the
            // rotated render.
            if (BitmapUtils.isBitmapSizeGreaterThanDeviceSize(image, context)) {
                Bitmap cgResultImage = Bitmap.createBitmap(cgImage, 0, 0, cgImage.getWidth(), cgImage.getHeight(), mat, true);
                Bitmap bRefImage = BitmapFactory.decodeFile(picturePath);
                try {
                    Matrix ma = DeviceUtils.getMatrixOfImage(picturePath, null);
                    bRefImage = Bitmap.createBitmap(bRefImage, 0, 0, bRefImage.getWidth(), bRefImage.getHeight(), ma, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (bRefImage.getWidth() > bRefImage.getHeight()) {
                    bRefImage = BitmapUtils.rotateImage(bRefImage, 90);
                }
                Bitmap scaledBitmap = BitmapUtils.getResizedCreatedBitmap(cgResultImage, bRefImage.getHeight(), bRefImage.getWidth());
                cgImage = BitmapUtils.overlay(bRefImage, scaledBitmap);
            } else {
                cgImage = Bitmap.createBitmap(cgImage, 0, 0, cgImage.getWidth(), cgImage.getHeight(), mat, true);
            }

            savedCanvas.drawBitmap(cgImage, null, imageBound, new Paint());
            try {
                File storageDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File filePath = new File(storageDir, getResources().getString(R.string.app_name));
                if (!filePath.exists()) {
                    // Create the storage directory if it does not exist
                    filePath.mkdirs();
                }
                // Name: project name with path separators replaced by "_", then "_", the picture
                // name and a random UUID, so project "A/B" and picture "Wall" give
                // "A_B_Wall<uuid>.jpeg" and repeated exports never overwrite each other.
                file = new File(filePath, currentProject.getName().replace(File.separatorChar, '_') + "_" + getPlan().getName() + UUID.randomUUID().toString() + ".jpeg");
                FileOutputStream outputStream = new FileOutputStream(file);
                try {
                    // The original variant is written at JPEG quality 100, the small variant at
                    // 70; the stream is closed in finally even when compression fails.
                    if (imageName.equals("original-picture.jpeg")) {
                        cgImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    } else {
                        cgImage.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                    }

                    outputStream.flush();
                } finally {
                    outputStream.close();
                }

                // From API 19 the media scanner is asked to index the new file; older versions
                // send a media mounted broadcast instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    this.sendBroadcast(mediaScanIntent);
                } else {
                    this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + ThermalApp.getActivity().getFilesDir() + file)));
                }
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                progress.dismiss();
                Toast.makeText(this, getString(R.string.unable_export_to_image), Toast.LENGTH_SHORT).show();
                // Any write failure closes the progress dialog, shows a toast and returns null
                // before anything is shared.
                return null;
            }

            ArrayList<Uri> imageUri = new ArrayList<Uri>();
            file = new File(file.getPath());
            // Sharing uses a URI from FileUtils, uploads use the plain path; the share title is
            // "<project>_<picture>".
            Uri uri = FileUtils.getFileURI(file);
            imageUri.add(uri);
            if (uploadToProcore) {
                exportAsJpegToProcore(file.getPath());
            } else {
                exportAsJpeg(imageUri, currentProject.getName() + "_" + getPlan().getName());
            }
        }
        return file;
    }

    protected void exportAsJpegToProcore(String imagePath) {
        // Shows the upload progress dialog, which mReceiverProcoreExport dismisses when the result
        // arrives.
        progress = ProgressDialog.show(PictureActivity.this, "", getString(R.string.upload_procore), true);
        if (imagePath != null) {
            if (new File(imagePath).exists()) {
                // The upload name is the picture name with spaces turned into underscores, sent to
                // the folder in targetFolder; the flag is reset after starting.
                ProcoreApiUtil.uploadFile(this, new File(imagePath), getPlan().getName().replace(' ', '_'), targetFolder);
                uploadToProcore = false;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_export_to_image), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDialogDismiss(boolean isShowing) {
        // The PDF chooser reports its visibility so onSaveInstanceState can store PDF_ALERT_OPEN.
        isPDFDialogOpen = isShowing;
    }

    private void editPlan() {
        // Opens the picture rename dialog for the current project and picture.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Create and show the currentPictureModel dialog
        PicturesDialogFragment newFragment = PicturesDialogFragment.newInstance(this, false);
        newFragment.setCurrentPlan(currentProject, currentPictureModel);
        newFragment.show(fragmentTransaction, "pictureDialog");
    }

    @Override
    public void onActionBarItemClick(View view) {
        switch (view.getId()) {
            case R.id.btn_nav_share:
                //show export pdf popup here
                onExportPlan();
                // The flag is set after the dialog is shown because it is read only when an export
                // is chosen.
                uploadToProcore = false;
                break;
            case R.id.btn_nav_share_procore:
                onExportPlanToProcore();
                uploadToProcore = true;
                break;
            case R.id.icon_nav_arrow:
                toggleOverview(true);
                // On tablets the details panel leaves edit mode whenever the arrow toggles it.
                if(DeviceUtils.isTablet(this)) {
                    glmPictureDetailsFragment.setDetailsEditMode(false);
                }

                break;
            case R.id.icon_nav_menu:
                // The menu icon is ignored until a drawer exists; otherwise it opens or closes the
                // drawer on the start side.
                if (mDrawerLayout == null) {
                    break;
                }
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                break;
            case R.id.text_nav_back:
                // Back is posted 100 ms later; finish() runs right after onBackPressed in the same
                // runnable.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                            onBackPressed();
                        finish();

                    }
                }, 100);
                break;
            case R.id.text_nav_menu:
                onShowOverview(false, false);
                break;
            default:
                break;
        }
        super.onActionBarItemClick(view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if (!DeviceUtils.isTablet(this)) {
            // Only phones inflate the picture options menu; tablets use the on-screen icons.
            getMenuInflater().inflate(R.menu.menu_picture, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Interface for notification when WallLine has been selected
     */
    @Override
    public void onSelectedWallLineChanged(WallLineModel wallLine) {
        // Selecting a line clears every other shape type, so at most one shape is selected; a null
        // line only updates the popup and the buttons.
        if (wallLine != null) {
            glmPictureDrawView.deselectCirlceMarker();
            glmPictureDrawView.deselectWallAngle();
            glmPictureDrawView.deselectWallRect();
            glmPictureDrawView.deselectHighlighters();
        }
        if (thermalSlider != null) {
            thermalSlider.setVisibility(View.VISIBLE);
        }

        if (popupLayerView != null) {
            popupLayerView.setSelectedWallLine(wallLine);
            repositionShape(wallLine, null, null, null);
        }

        // enable / disable delete button
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());
        }

        // enable / disable undo/redo buttons
        checkUndoRedoButtons();
    }

    /***
     * Scales the selected shape into the area above the popup on phones in portrait mode,
     * or restores the previous translation once no shape is selected any more.
     *
     * @param wallLineModel the selected wall line or null
     * @param wallRectModel the selected rectangle or circle marker or null
     * @param wallDrawAngleModel the selected angle or null
     * @param highlighterModel the selected highlighter or null
     */
    private void repositionShape(final WallLineModel wallLineModel, final WallRectModel wallRectModel, final WallDrawAngleModel wallDrawAngleModel, final HighlighterModel highlighterModel) {
        // Phones in portrait only. While a shape popover is visible, the current view is stored
        // and the shape is scaled to fit the space left above the popover and below the action
        // bar.
        if (!DeviceUtils.isLandscape(this) && !DeviceUtils.isTablet(this)) {
            CGPoint centerMidPoint = null;
            float zoomSc = currentPictureModel.getZoomScale();
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            float popupHeight = 0f;
            boolean isPopupShown = false;

            if (popupLayerView != null && popupLayerView.getSelectedPopover() != null && popupLayerView.getSelectedPopover().isVisible()) {
                currentPictureModel.setScreenScaleOld(currentPictureModel.getZoomScale());
                glmPictureDrawView.setTranslationDxOld(glmPictureDrawView.getTranslationDx());
                glmPictureDrawView.setTranslationDyOld(glmPictureDrawView.getTranslationDy());
                popupHeight = popupLayerView.getSelectedPopover() != null ? popupLayerView.getSelectedPopover().getViewHeight() : 0f;
                double shapeLength;
                int screenHeight = size.y;
                float toolBarHeight = getResources().getDimension(R.dimen.action_bar_height);
                // Half the free height is used: (1920 - 112 - 600) / 2 = 604 px for a 1920 px
                // screen, a 112 px bar and a 600 px popover; scaleTheShape compares this with the
                // shape's longest extent.
                float usableHeight = (screenHeight - toolBarHeight - popupHeight) / 2;
                if (wallLineModel != null && wallLineModel.isSelected()) {
                    isPopupShown = true;
                    CGPoint startPoint = wallLineModel.getStartPoint().getPosition();
                    CGPoint endPoint = wallLineModel.getEndPoint().getPosition();
                    double lineLength = Screen.getDistance(startPoint, endPoint);
                    scaleTheShape(usableHeight, currentPictureModel.getZoomScale(), lineLength, glmPictureDrawView, currentPictureModel.getZoomScale());
                    centerMidPoint = Screen.getLineMidpoint(startPoint, endPoint);
                } else if (highlighterModel != null && highlighterModel.isSelected()) {
                    isPopupShown = true;
                    double yLength = highlighterModel.getHighlighterBounds().height();
                    shapeLength = yLength;
                    scaleTheShape(usableHeight, zoomSc, shapeLength, glmPictureDrawView, currentPictureModel.getZoomScale());
                    centerMidPoint = Screen.getHighlighterMidPoint(highlighterModel);
                } else if (wallRectModel != null && wallRectModel.isSelected()) {
                    isPopupShown = true;
                    // Rectangles and circle markers use the longest of their four sides; angles
                    // use the longer of their two arms.
                    double x1 = MathUtils.DistanceBetweenPoints(wallRectModel.getPoint1().getPosition(), wallRectModel.getPoint2().getPosition());
                    double x2 = MathUtils.DistanceBetweenPoints(wallRectModel.getPoint2().getPosition(), wallRectModel.getPoint3().getPosition());
                    double x3 = MathUtils.DistanceBetweenPoints(wallRectModel.getPoint3().getPosition(), wallRectModel.getPoint4().getPosition());
                    double x4 = MathUtils.DistanceBetweenPoints(wallRectModel.getPoint4().getPosition(), wallRectModel.getPoint1().getPosition());

                    shapeLength = Math.max(Math.max(Math.max(x1, x2), x3), x4);
                    scaleTheShape(usableHeight, zoomSc, shapeLength, glmPictureDrawView, currentPictureModel.getZoomScale());
                    centerMidPoint = Screen.getRectangleMidPoint(wallRectModel.getPoint1(), wallRectModel.getPoint2(), wallRectModel.getPoint3(), wallRectModel.getPoint4());
                } else if (wallDrawAngleModel != null && wallDrawAngleModel.isSelected()) {
                    isPopupShown = true;
                    double lengthX = MathUtils.DistanceBetweenPoints(wallDrawAngleModel.getPoint1().getPosition(), wallDrawAngleModel.getPoint2().getPosition());
                    double lengthY = MathUtils.DistanceBetweenPoints(wallDrawAngleModel.getPoint2().getPosition(), wallDrawAngleModel.getPoint3().getPosition());
                    shapeLength = Math.max(lengthX, lengthY);

                    scaleTheShape(usableHeight, zoomSc, shapeLength, glmPictureDrawView, currentPictureModel.getZoomScale());
                    centerMidPoint = Screen.getAngleMidPoint(wallDrawAngleModel.getPoint1(), wallDrawAngleModel.getPoint2(), wallDrawAngleModel.getPoint3());
                }
            } else {
                // With no shape and a popup recorded as open, the stored scale and translation are
                // restored on the draw and image layers and the popup flag is cleared.
                if (wallLineModel == null && wallRectModel == null && wallDrawAngleModel == null && highlighterModel == null) {
                    if (currentPictureModel.isPopUpOpen()) {
                        glmPictureDrawView.setMaxHeightOffset(0);
                        glmPictureDrawView.setTranslation(currentPictureModel.getScreenScaleOld(), glmPictureDrawView.getTranslationDxOld(), glmPictureDrawView.getTranslationDyOld());
                        // Resetting the old values
                        setDraftViewTranslation(currentPictureModel.getScreenScaleOld(), glmPictureDrawView.getTranslationDxOld(), glmPictureDrawView.getTranslationDyOld());
                        currentPictureModel.setPopUpOpen(false);
                    }
                }
            }
            // Nothing more to do unless a selected shape with a midpoint was found.
            if (!isPopupShown || centerMidPoint == null) {
                return;
            }

            // Marks the popup open so the next call without a shape restores the view, and limits
            // vertical travel by the popover height.
            currentPictureModel.setPopUpOpen(true);
            if (popupLayerView != null && popupLayerView.getSelectedPopover() != null) {
                glmPictureDrawView.setMaxHeightOffset(popupLayerView.getSelectedPopover().getViewHeight());
            }
            float midPointCoordinates[] = {centerMidPoint.x, centerMidPoint.y};
            // The shape's centre is mapped to screen coordinates through the draw view's matrix.
            glmPictureDrawView.getScreenMatrix().mapPoints(midPointCoordinates);
            int deltaX = (int) (size.x - midPointCoordinates[0]);
            float deltaY = midPointCoordinates[1] - (size.y - getResources().getDimension(R.dimen.action_bar_height) - ((popupLayerView.getSelectedPopover() != null) ? popupLayerView.getSelectedPopover().getViewHeight() : 0f));

            glmPictureDrawView.invalidate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Everything is stored only while a picture is loaded.
        super.onSaveInstanceState(outState);
        if (currentPictureModel != null) {
            outState.putBoolean("isAlertDialogOpen", isAlertDialogOpen);
            outState.putBoolean("OPTIONS_ALERT_OPEN", isOptionsAlertDialogOpen);
            outState.putBoolean("camera_open", cameraOpen);
            outState.putBoolean("IS_SEND_COMMAND", glmPictureDrawView.getIsSendCommand());
            outState.putInt("MEASUREMENT_TYPE", glmPictureDrawView.getPreviousMeasurementMode());
            // Menu highlight state is read from the handler here so onCreate can rebuild the same
            // tool; pending note text is committed first.
            selectedToolId = menuHandler.getHighlightedMenu();
            activeIcon = menuHandler.getHighlightedMenu();
            activeTool = menuHandler.getHighlightedTool(activeIcon);
            tool = menuHandler.getIntValueForActionMode(menuHandler.getPlanActionMode());
            isToolbarOpen = menuHandler.getToolBarOpen();
            saveNoteTextWithoutSpace();
            outState.putInt("SELECTED_ID", selectedToolId);
            outState.putInt("ACTIVE_ICON", activeIcon);
            outState.putInt("ACTIVE_TOOL", activeTool);
            outState.putInt("TOOL", tool);
            outState.putBoolean("TOOLBAR_OPEN", isToolbarOpen);
            // The content offset is reset to zero before recreation.
            currentPictureModel.getContentOffset().x = 0.0f;
            currentPictureModel.getContentOffset().y = 0.0f;
            if (glmPictureDrawView.getSelectedNote() != null) {
                outState.putString("NOTE_POP_UP_OPEN", glmPictureDrawView.getSelectedNote().getIdentifier());
            }

            // A pending picture path is saved only while one is pending, taken from the current
            // image file.
            if ((selectedPicturePath != null) && (mImageFile != null) && (mImageFile.toString() != null)) {
                selectedPicturePath = mImageFile.toString();
                outState.putString("PICTURE_PATH", selectedPicturePath);
            }
            // Unless a capture is running, ORIENTATION_CHANGE is saved as true, and the new
            // instance keeps its restored tool instead of choosing the initial one.
            if (!cameraFlag) {
                isOrientationChanged = false;
                outState.putBoolean("ORIENTATION_CHANGE", true);
            }

            // Tablets save panel visibility, edit mode and the name being edited, and copy the
            // name typed in the panel into the picture.
            if (DeviceUtils.isTablet(this)) {
                outState.putBoolean("DETAILS_FRAGMENT_IS_OPEN", detailsSlideIn.getVisibility() == View.VISIBLE);
                outState.putBoolean("DETAILS_FRAGMENT", glmPictureDetailsFragment.getDetailsMode());
                outState.putString("PLAN_NAME", glmPictureDetailsFragment.getPlanName());
                if (!cameraFlag) {
                    outState.putBoolean("DETAILS_FRAGMENT", glmPictureDetailsFragment.getDetailsMode());
                }
                currentPictureModel.setName(glmPictureDetailsFragment.getEditText(R.id.plan_name_edit_text));
            }
            outState.putInt("SELECTED_MENU_ITEM_POSITION", popupLayerView.getMenuItemPosition());
            // Selected shapes that still exist in the picture are deselected before recreation.
            if (glmPictureDrawView.getSelectedWallLine() != null && currentPictureModel.getWallLineById(glmPictureDrawView.getSelectedWallLine().getIdentifier()) != null) {
                glmPictureDrawView.deselectWallLines();
            }
            if (glmPictureDrawView.getSelectedHighlighter() != null && currentPictureModel.getHighlighterById(glmPictureDrawView.getSelectedHighlighter().getIdentifier()) != null) {
                glmPictureDrawView.deselectHighlighters();
            }
            if (glmPictureDrawView.getSelectedWallRect() != null && currentPictureModel.getWallRectById(glmPictureDrawView.getSelectedWallRect().getIdentifier()) != null) {
                glmPictureDrawView.deselectWallRect();
            }
            if (glmPictureDrawView.getSelectedCircleRectModel() != null && currentPictureModel.getCircleMarkerById(glmPictureDrawView.getSelectedCircleRectModel().getIdentifier()) != null) {
                glmPictureDrawView.deselectCirlceMarker();
            }
            if (glmPictureDrawView.getSelectedAngleModel() != null && currentPictureModel.getWallAngleById(glmPictureDrawView.getSelectedAngleModel().getIdentifier()) != null) {
                glmPictureDrawView.deselectWallAngle();
            }

            outState.putBoolean("PDF_ALERT_OPEN", isPDFDialogOpen);

            // A visible PDF chooser stores its settings before recreation.
            if (exportPDFChooserDialog != null) {
                if (exportPDFChooserDialog.isVisible()) {
                    exportPDFChooserDialog.store();
                }

            }

            // The attach flag and note-changed flag survive recreation.
            outState.putBoolean("KEY_NOTE_ATTACHED_SUCCESS", isNoteAttachedSuccessfully);
            outState.putBoolean("KEY_NOTE_MODIFIED", noteChanged);
        }
    }

    /*function to edit note*/
    public void onEditNote(String id, String edittextString) {
        // Only non-blank text replaces the text of the note's first text box element; the keyboard
        // closes and the canvas redraws either way.
        if (edittextString != null && edittextString.trim().length() > 0) {
            NoteModel noteModel = getPlan().getNoteById(id);
            if (noteModel != null && noteModel.getNoteTextBoxElements() != null && !noteModel.getNoteTextBoxElements().isEmpty() && noteModel.getNoteTextBoxElements().get(0) != null) {
                noteModel.getNoteTextBoxElements().get(0).setText(edittextString);
            }
        }
        closeSoftKeyboard();
        glmPictureDrawView.invalidate();
    }

    /*function to delete note*/
    public void onDeleteNote(String id) {
        // Deletes only when the id resolves to the very object selected in the draw view; deleting
        // the note this screen was opened for sets isNoteDeletedSuccessfully.
        NoteModel noteModel = getPlan().getNoteById(id);
        if (glmPictureDrawView.getSelectedNote() != null && (noteModel == glmPictureDrawView.getSelectedNote())) {
            deletedNoteId = glmPictureDrawView.getSelectedNote().getIdentifier();
            getPlan().removeNote(glmPictureDrawView.getSelectedNote());
            glmPictureDrawView.deselectNote();
            if ((openedNoteId != null) && deletedNoteId.equals(openedNoteId)) {
                isNoteDeletedSuccessfully = true;
            }
        }
    }

    /*function to delete an empty text note*/
    public void onDeleteEmptyNote(String id) {
        // Same identity check, but removes the note as an empty text note and refreshes the delete
        // icon.
        NoteModel noteModel = getPlan().getNoteById(id);
        if (glmPictureDrawView.getSelectedNote() != null && (noteModel == glmPictureDrawView.getSelectedNote())) {
            deletedNoteId = glmPictureDrawView.getSelectedNote().getIdentifier();
            getPlan().removeTextNote(glmPictureDrawView.getSelectedNote());
            glmPictureDrawView.deselectNote();
            if (menuDeleteButton != null) {
                menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());
            }
        }
    }

    /**
     * Interface for notification when Note has been selected
     */
    @Override
    public void onSelectedNoteChanged(NoteModel newNote, NoteModel oldNote) {
        // removes all actions in the note undo manager when we change to a different note
        if (oldNote != null) {
            // Switching to a different note clears the note undo history, so undo never reaches
            // another note's edits.
            if ((oldNote != newNote)) {
                if (currentPictureModel != null) {
                    currentPictureModel.getNoteUndoManager().removeAllActions();
                }
            }
        }

        // propagate the note undo manager to the note elements
        if (newNote != null && newNote.getNoteElements() != null && newNote.getNoteElements().get(0) != null) {
            if (currentPictureModel != null) {
                newNote.getNoteElements().get(0).setNoteElementUndoManager(currentPictureModel.getNoteUndoManager());
            }
        } else if (newNote != null) {
            if (currentPictureModel != null) {
                newNote.setTodoListener(this);
                newNote.setToDoUndoManager(currentPictureModel.getNoteUndoManager());
            }
        }

        if (noteIdToBeAttached != null) {
            NoteModel noteModelBeingAttached = null;
            if (currentProject != null && currentProject.getNote().size() > 0) {
                for (NoteModel noteModel : currentProject.getNote()) {
                    if (noteModel.getIdentifier().equals(noteIdToBeAttached)) {
                        noteModelBeingAttached = noteModel;
                    }
                }
            }
            if (currentProject != null && currentProject.getTodo().size() > 0) {
                for (NoteModel newNoteModel : currentProject.getTodo()) {
                    if (newNoteModel.getIdentifier().equals(noteIdToBeAttached)) {
                        noteModelBeingAttached = newNoteModel;
                    }
                }
            }
            if (noteModelBeingAttached != null) {
                if (noteModelBeingAttached.getNoteType() == NoteType.Text) {
                    if (noteModelBeingAttached != null && newNote != null) {
                        // Text notes: the new note's elements are reset and each source element is
                        // added, with images written into the new note's images folder; the name
                        // is copied, and it all forms one undo group.
                        newNote.resetNoteElements();
                        UndoManager newUndoManager = newNote.getUndoManager();
                        newUndoManager.beginUndoGrouping();
                        List<NoteElementModel> notesBeingAttached = noteModelBeingAttached.getNoteElements();
                        for (NoteElementModel noteElement : notesBeingAttached) {
                            if (noteElement != null && noteElement.hasImage()) {
                                noteElement.setImage(this, newNote.getImagesFolder(), noteElement.getImageFile().getPath());
                            }
                            newNote.addNoteElement(noteElement);
                        }
                        newNote.setName(noteModelBeingAttached.getName());
                        IProjectManager projectManager = ThermalApp.getProjectManager(this);
                        // The project note is then set to use the picture's undo manager.
                        currentProject.getNoteById(noteIdToBeAttached).setUndoManager(getPlan().getUndoManager());
                        newUndoManager.endUndoGrouping();
                        // The success is recorded for onBackPressed, which returns this id to the
                        // caller.
                        newGeneratedId = newNote.getIdentifier();
                        isNoteAttachedSuccessfully = true;

                    }
                } else {
                    if (noteModelBeingAttached != null && newNote != null) {
                        UndoManager newUndoManager = newNote.getUndoManager();
                        newUndoManager.beginUndoGrouping();
                        List<NoteTodoModel> todoModelsBeingAttached = noteModelBeingAttached.getTodos();
                        for (NoteTodoModel newToDoModel : todoModelsBeingAttached) {
                            newNote.addTodo(newToDoModel);
                        }
                        newNote.setName(noteModelBeingAttached.getName());
                        IProjectManager newProjectManager = ThermalApp.getProjectManager(this);
                        currentProject.getTodoById(noteIdToBeAttached).setToDoUndoManager(newNote.getUndoManager());
                        newUndoManager.endUndoGrouping();
                        newGeneratedId = newNote.getIdentifier();
                        isNoteAttachedSuccessfully = true;
                    }

                }
            }
        }

        // Text box notes open TextNoteDialogFragment with tag "noteDialog", only if none is
        // showing and the gate allows it, passing the note id and any existing text.
        if (newNote != null && newNote.getNoteType().equals(NoteType.TextBox)) {
            noteModelForTextBox = newNote;
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            Fragment dialogFragment = getFragmentManager().findFragmentByTag("noteDialog");
            popupLayerView.setSelectedNote(null);
            if (dialogFragment == null && showNoteDialog) {
                // Create and show the dialog
                Bundle arg = new Bundle();
                TextNoteDialogFragment newFragment = TextNoteDialogFragment.newInstance(this);
                arg.putString("mEmptyIdentifier", newNote.getIdentifier());
                arg.putString("ACTIVITY_NAME", "PICTURE_ACTIVITY");
                if (newNote.getNoteTextBoxElements() != null && !newNote.getNoteTextBoxElements().isEmpty() && newNote.getNoteTextBoxElements().get(0) != null) {
                    arg.putString("noteId", newNote.getIdentifier());
                    arg.putString("textBox", newNote.getNoteTextBoxElements().get(0).getText());
                }
                newFragment.setArguments(arg);
                newFragment.show(fragmentTransaction, "noteDialog");
                showNoteDialog = false;
            }
        } else if (popupLayerView != null) {
            // Other notes go to the popup layer after pending text is committed and the keyboard
            // closes.
            saveNoteTextWithoutSpace();
            closeSoftKeyboard();
            popupLayerView.hideNotePopups();
            popupLayerView.setSelectedNote(newNote);
        }

        // enable / disable delete button
        if (menuDeleteButton != null) {
            // Delete and undo/redo buttons follow the new selection.
            menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());
        }

        // enable / disable undo/redo buttons
        checkUndoRedoButtons();
    }

    /**
     * Public wrapper around onUndo.
     */
    public void undo() {
        onUndo();
    }

    /**
     * Public wrapper around onRedo.
     */
    public void redo() {
        onRedo();
    }

    public void onTexNoteDialogDismiss() {
        // Deselects the note once the text box dialog is dismissed.
        if (glmPictureDrawView.getSelectedNote() != null) {
            glmPictureDrawView.deselectNote();
        }
    }

    @Override
    public void setPlanActionMode(PlanActionMode newActionMode) {
        // Called from popuplayerview when setting a new state
        if (menuHandler != null) {
            // Ignored after a rotation so the restored tool stays active; the draw view's states
            // are rebuilt either way.
            if (!isOrientationChanged) {
                actionMode = newActionMode;
                menuHandler.setActionMode(actionMode, isOpen);
            }
        }
        glmPictureDrawView.createStates();
    }

    @Override
    public void setActionMode(PlanActionMode newActionMode) {
        // Updates only the menu, leaving actionMode unchanged, then rebuilds the draw view's
        // states.
        if (menuHandler != null) {
            menuHandler.setActionMode(newActionMode, isOpen);
        }
        glmPictureDrawView.createStates();
    }

    /**
     * Interface for notification when PlanElement Color has been changed
     */
    @Override
    public void onColorChanged(int color) {
        // Redraws so the new element colour shows.
        glmPictureDrawView.invalidate();
    }

    @Override
    public void onSelectedWallRectChanged(WallRectModel selectedRectangle) {
        // Rectangles and circle markers both go through onSelectedRectModelChanged.
        onSelectedRectModelChanged(selectedRectangle);
    }

    public void onCreateNote(String id, String edittextString) {
        // Needs a picture, non-blank text and noteModelForTextBox already set; a dialog id that
        // does not match that note does nothing.
        if (currentPictureModel != null && edittextString != null && edittextString.trim().length() > 0) {
            if ((noteModelForTextBox.getIdentifier().equals(id))) {
                // The text box element records into the picture undo manager, and the note is
                // saved as an empty note on the picture before the element is added.
                NoteTextBoxModel noteTextBoxModel = new NoteTextBoxModel(edittextString, currentPictureModel.getUndoManager());
                getPlan().saveEmptyNote(noteModelForTextBox);
                noteModelForTextBox.addNoteTextBoxElement(noteTextBoxModel);
                noteModelForTextBox.setModified(true);
            }
        }
        closeSoftKeyboard();
        glmPictureDrawView.invalidate();
        checkUndoRedoButtons();
    }

    @Override
    public void onSelectedCircleMarkerChanged(WallRectModel circleMarker) {
        onSelectedRectModelChanged(circleMarker);
    }

    @Override
    public void onSelectedHighlighterChanged(HighlighterModel selectedHighligther) {
        // Selecting a highlighter clears lines, rectangles, markers and angles, so only one shape
        // stays selected.
        if (selectedHighligther != null) {
            glmPictureDrawView.deselectWallLines();
            glmPictureDrawView.deselectWallRect();
            glmPictureDrawView.deselectCirlceMarker();
            glmPictureDrawView.deselectWallAngle();
        }
        if (thermalSlider != null) {
            thermalSlider.setVisibility(View.VISIBLE);
        }

        if (popupLayerView != null) {
            popupLayerView.setSelectedHighlighter(selectedHighligther);
            repositionShape(null, null, null, selectedHighligther);
        }

        // enable / disable delete button
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());
        }

        // enable / disable undo/redo buttons
        checkUndoRedoButtons();

    }

    private void onSelectedRectModelChanged(WallRectModel wallRectModel) {
        // Rectangles and circle markers share WallRectModel, and the circular flag decides which
        // of the two selections is cleared: selecting a circle marker clears the rectangle
        // selection and keeps the marker, a null model clears the marker selection.
        if (wallRectModel != null) {
            // deselect line + highlighter + angle
            glmPictureDrawView.deselectWallLines();
            glmPictureDrawView.deselectWallAngle();
            glmPictureDrawView.deselectHighlighters();
        }

        if (wallRectModel != null && wallRectModel.isCircular()) {
            glmPictureDrawView.deselectWallRect();
        } else {
            glmPictureDrawView.deselectCirlceMarker();
        }

        if (thermalSlider != null) {
            thermalSlider.setVisibility(View.VISIBLE);
        }

        if (popupLayerView != null) {
            popupLayerView.setSelectedWallRect(wallRectModel);
            repositionShape(null, wallRectModel, null, null);
            if (menuDeleteButton != null) {
                menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());
            }
        }

        // enable or disable undo/redo menu buttons
        checkUndoRedoButtons();
    }

    /**
     * Looks for a ThermalActivity as the app's current activity, enables its undo and redo buttons
     * and remembers it; when another activity is current, the remembered one is used.
     */
    private void checkUndoRedoButtons() {

        if (ThermalApp.getActivity() != null &&
                ThermalApp.getActivity() instanceof ThermalActivity) {
            ((ThermalActivity) ThermalApp.getActivity()).enableUndoButton();
            ((ThermalActivity) ThermalApp.getActivity()).enableRedoButton();
            thermalActivity = ThermalApp.getActivity();
        } else if (thermalActivity != null) {
            // Only a thermal picture's screen has these buttons; a non-thermal picture has none.
            ((ThermalActivity) thermalActivity).enableUndoButton();
            ((ThermalActivity) thermalActivity).enableRedoButton();
        }

    }

    @Override
    public void didReceiveGLMMeasurement(final DistanceMeasurement measureResult, boolean success) {
        // if we have some new measure selected object pass it to it
        if (measureResult != null) {
            // runOnUiThread runs at once on the UI thread or posts otherwise; the base class
            // receives the result right away, possibly before onMeasurement has run.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onMeasurement(measureResult);
                }
            });

            super.onMeasurementResult(measureResult);
        }
    }

    /**
     * Routes a device result by type to the selected shape, then repositions and saves. Types 1,
     * 7, 8, 9, 6 and 14 are applied as lengths, 2, 10 and 3 as rectangle values, 4 as an angle,
     * and 22 only produces a toast.
     */
    private void onMeasurement(DistanceMeasurement measureResult) {
        // if we have some new measure selected object pass it to it
        if (measureResult.getResultType() == 1 || measureResult.getResultType() == 7
                || measureResult.getResultType() == 8 || measureResult.getResultType() == 9
                || measureResult.getResultType() == 6 || measureResult.getResultType() == 14) {
            // Length values are multiplied by 1000, so 2.5 becomes 2500, and go to the selected
            // line, or to the angle side chosen by its touch state.
            float resultValue = measureResult.getResultValue() * 1000f;
            WallDrawAngleModel wallDrawAngleModel = glmPictureDrawView.getSelectedAngleModel();
            if (glmPictureDrawView.getSelectedWallLine() != null) {
                // The popup's line is cleared before the line is updated and set again afterwards,
                // together with the new value.
                popupLayerView.setSelectedWallLine(null);
                glmPictureDrawView.getSelectedWallLine().setMeasureLength1(resultValue, measureResult);
                glmPictureDrawView.getSelectedWallLine().setMeasurementType(measureResult.getResultType());
                popupLayerView.setSelectedWallLine(glmPictureDrawView.getSelectedWallLine());
                popupLayerView.setMeasureValue(resultValue);

                popupLayerView.invalidate();
            } else if (wallDrawAngleModel != null) {
                // set sides and angle
                popupLayerView.setSelectedWallAngle(null);
                // An angle whose touch state is neither of the two side states cannot take a
                // length and gets the invalid-assignment toast.
                if (glmPictureDrawView.getSelectedAngleModel().getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO) {
                    glmPictureDrawView.getSelectedAngleModel().setMeasureLength1(resultValue, measureResult);
                } else if (glmPictureDrawView.getSelectedAngleModel().getSideSelection() == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {
                    glmPictureDrawView.getSelectedAngleModel().setMeasureLength2(resultValue, measureResult);
                } else {
                    showMeasurementInvalidErrorToast(false);
                }
                popupLayerView.setSelectedWallAngle(glmPictureDrawView.getSelectedAngleModel());
            } else {
                showMeasurementInvalidErrorToast(false);
            }
        } else if (measureResult.getResultType() == 2 || measureResult.getResultType() == 10 || measureResult.getResultType() == 3) {
            // Types 2 and 10 keep the raw value, type 3 is multiplied by 1000; the result is
            // multiplied by 1000 twice more, so a raw 1.5 of type 2 becomes 1,500,000.
            float resultValue = (measureResult.getResultType() == 2 || measureResult.getResultType() == 10) ? measureResult
                    .getResultValue().floatValue()
                    : (measureResult.getResultValue() * 1000f);
            if (glmPictureDrawView.getSelectedWallRect() != null) {
                float area = resultValue * 1000f * 1000f;
                // A new result object carries the scaled value as an automatic (not manual)
                // measurement for the selected rectangle.
                DistanceMeasurement distanceMeasurement = new DistanceMeasurement();
                distanceMeasurement.setResultValue(area);
                distanceMeasurement.setResultType(measureResult.getResultType());
                distanceMeasurement.setResultManual(false);

                popupLayerView.setSelectedWallRect(null);
                glmPictureDrawView.getSelectedWallRect().setResultMeasurement(distanceMeasurement, measureResult, area, false);
                glmPictureDrawView.getSelectedWallRect().setMeasureLength1(area);
                glmPictureDrawView.getSelectedWallRect().setMeasurementType(measureResult.getResultType());
                glmPictureDrawView.getSelectedWallRect().setIsManualEntry(false);

                popupLayerView.setSelectedWallRect(glmPictureDrawView.getSelectedWallRect());
                popupLayerView.setMeasureValue(area);

            } else {
                showMeasurementInvalidErrorToast(false);
            }
        } else if (measureResult.getResultType() == 4) {
            // angle measurement, only valid for a selected angle point
            if (glmPictureDrawView.getSelectedAngleModel() != null) {
                // An angle value applies only when one of the three angle points is selected; a
                // side selection gets the invalid-assignment toast.
                if (glmPictureDrawView.getSelectedAngleModel().getSideSelection() != AngleTypeSelection.Point1
                        && glmPictureDrawView.getSelectedAngleModel().getSideSelection() != AngleTypeSelection.Point2
                        && glmPictureDrawView.getSelectedAngleModel().getSideSelection() != AngleTypeSelection.Point3) {
                    showMeasurementInvalidErrorToast(false);
                } else {
                    float angleValue = measureResult.getResultValue();
                    popupLayerView.setSelectedWallAngle(null);
                    glmPictureDrawView.getSelectedAngleModel().setMeasureAngle(angleValue, measureResult);
                    popupLayerView.setSelectedWallAngle(glmPictureDrawView.getSelectedAngleModel());
                    popupLayerView.setMeasureValue(angleValue);
                }
            } else {
                showMeasurementInvalidErrorToast(false);
            }
        } else if (measureResult.getResultType() == 22) {
            // Type 22 with an angle selected shows the inclination message.
            if (glmPictureDrawView.getSelectedAngleModel() != null) {
                showMeasurementInvalidErrorToast(true);
            }
        }

        // The selected shape is repositioned, then savePlan runs, which also clears the undo
        // stack.
        if ((glmPictureDrawView.getSelectedWallLine() != null) || (glmPictureDrawView.getSelectedAngleModel() != null) || (glmPictureDrawView.getSelectedWallRect() != null)) {

            repositionShape(glmPictureDrawView.getSelectedWallLine(), glmPictureDrawView.getSelectedWallRect(), glmPictureDrawView.getSelectedAngleModel(), glmPictureDrawView.getSelectedHighlighter());
        }
        // measuring done here
        savePlan();
        glmPictureDrawView.invalidate();

    }

    /**
     * Interface for notification when WallDrawAngleModel has been selected
     */
    @Override
    public void onSelectedWallAngelChanged(WallDrawAngleModel wallDrawAngleModel) {

        // Selecting an angle clears all other shape types before the popup shows it.
        if (wallDrawAngleModel != null) {
            glmPictureDrawView.deselectCirlceMarker();
            glmPictureDrawView.deselectWallLines();
            glmPictureDrawView.deselectWallRect();
            glmPictureDrawView.deselectHighlighters();
        }
        if (popupLayerView != null) {
            popupLayerView.setSelectedWallAngle(wallDrawAngleModel);
            repositionShape(null, null, wallDrawAngleModel, null);
            if (menuDeleteButton != null) {
                menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());
            }
        }
    }

    // dims the menus while the user touches the canvas
    @Override
    public void onUserTouchEnable(boolean isTouchEnable) {
        // While the canvas is touched, menus fade to alpha 0.1 and return to 1.0 on release.
        // Phones, and any device without a picture, use the phone view ids.
        if (!DeviceUtils.isTablet(this) || currentPictureModel == null) {
            findViewById(R.id.picture_bottomLLView).setAlpha(isTouchEnable ? 0.1f : 1.0f);
            findViewById(R.id.picture_LeftLLView).setAlpha(isTouchEnable ? 0.1f : 1.0f);
            findViewById(R.id.hintLayoutContainer).setAlpha(isTouchEnable ? 0.1f : 1.0f);
        } else {
            findViewById(R.id.frame_menu_left).setAlpha(isTouchEnable ? 0.1f : 1.0f);
            findViewById(R.id.frame_menu_bottom).setAlpha(isTouchEnable ? 0.1f : 1.0f);
            // On tablets a touch also closes an open details panel.
            if (detailsSlideIn.getVisibility() == View.VISIBLE && isTouchEnable) {
                toggleOverview(true);
            }
        }
    }

    @Override
    public void onStartNavigatorMove() {

    }

    @Override
    public void onWallSideSelected(WallSideSelection direction) {

    }

    @Override
    public void onViewSpaceTapRelease() {

    }

    @Override
    public void onMeasureLengthChanged(boolean isFlexibleMeasureStart) {

    }

    @Override
    public void didReceiveGISMeasurement(ThermoMeasurement measurement) {

    }

    @Override
    public void gtcZoomInOut(float zoomScale, float dx, float dy) {

    }

    @Override
    public void onDraftVisibilityChanged(float visibility) {

    }

    @Override
    public void onImportDraftImage(Uri uri, float zoomScale) {

    }

    // Dialog fragment

    /**
     * Initialization dialogue
     */
    private void initializePDFExportDialog() {
        // Tablet only: shows the export chooser under the class name tag, with this activity as
        // exporter and listener.
        if (DeviceUtils.isTablet(getApplicationContext())) {
            exportPDFChooserDialog = ExportDialogFragment.newInstance(this, getString(R.string.plan_export));
            exportPDFChooserDialog.setPdfExporter(this);
            exportPDFChooserDialog.setPdfListner(this);
            final String tag = ExportDialogFragment.class.getName();
            exportPDFChooserDialog.show(getFragmentManager(), tag);
            isPDFDialogOpen = true;
        }
    }

    private void setResultForIntent() {
        // The launch intent is reused as the result, carrying the new note id and this picture's
        // id.
        Intent intent = getIntent();
        intent.putExtra("EXTRA_KEY_NOTE_ID", newGeneratedId);
        intent.putExtra("EXTRA_KEY_ATTACHED_ID", currentPictureModel.getIdentifier());
        setResult(Activity.RESULT_OK, intent);
    }

    private void setResultForIntentDeleted() {
        // Result code 1 with the launch intent reports that the attached note was deleted.
        setResult(1, getIntent());
    }

    @Override
    public void exportPdf(ExportSettings exportSettings) {
        // Starts the PDF service for this picture; the result comes back through mReceiverPDF.
        progress = ProgressDialog.show(PictureActivity.this, "", this.getString(R.string.exporting_to_pdf), true);
        Configuration configuration = new Configuration();

        // When the app locale equals one of four export language strings, the default locale and
        // resources switch to the lang_en value and the default language key; the previous key is
        // kept in setLocale so handleShareFileCreated can restore it.
        if(appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_thai_export)) || appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_arabic_export)) ||
                appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_farsi_export)) || appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_ko))){
            Locale locale = new Locale(getResources().getString(R.string.lang_en)); // set some locale
            Locale.setDefault(locale);
            configuration.locale = locale;
            setLocale = appSettings.getLanguageKey();
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(configuration, null);
        }

        // Orientation is locked while the service runs; mReceiverPDF releases it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Thermal pictures use the thermal PDF service, all others the picture PDF service, both
        // given project id, plan id and language.
        Intent intent = new Intent(this, currentPictureModel.isThermalPicture() ? GTCThermalPdfExportService.class : GLMPicturePdfExportService.class);
        intent.putExtra("ProjectID", currentProject.getIdentifier());
        intent.putExtra("PlanId", planID);
        intent.putExtra("language", appSettings.getLocale().getLanguage());
        startService(intent);

    }

    @Override
    public boolean renderPdf(IPdfRenderer pdfRenderer, ExportSettings exportSettings) {
        return false;
    }

    @Override
    public void exportPdf(Activity activity, ExportSettings exportSettings, ArrayList<String> dateName, ArrayList<String> pdfPageNumber, ArrayList<String> totalPageCount,
                          ArrayList<String> colorPlanNumber, ArrayList<String> totalColorPlanCount, ArrayList<String> noteName, ArrayList<String> noteCategoryOptions,
                          Boolean isChecked, Boolean isChecked2, Boolean isElectric, ArrayList<String> allMMI, ArrayList<String> allIn, ArrayList<String> allStraight) {

    }

    @Override
    public void exportPdfMaterial(ExportSettings exportSettings) {

    }

    @Override
    public boolean renderPdfMaterial(IPdfRenderer pdfRenderer, ExportSettings exportSettings, ArrayList<String> mallWallStoryId, ArrayList<String> stroyName, ArrayList<String> floorNames, boolean withNotes) {
        return false;
    }

    @Override
    public boolean sendPdf(Activity activity, IPdfRenderer pdfRenderer) {
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Export settings changed for an export are restored whenever the screen stops.
        if (!DeviceUtils.isTablet(getApplicationContext())) {
            setPreviousExportSettings();
        } else {
            setPreviousExportSettingsForTablet();
        }

    }

    @Override
    public void onSettingsChanged(AppSettings appsettings) {

        // Unless a rotation is in progress or the note popover is visible, popups close and
        // selections clear.
        if (!isOrientationChanged && !popupLayerView.getNotePopover().isVisible()) {
            popupLayerView.hideAllPopups();
            glmPictureDrawView.deselectObjectModels();
        }
        // All picture thumbnails are cleared so they are redrawn with the new settings.
        if (currentProject != null && currentProject.hasPictures()) {
            for (int i = 0; i < currentProject.getPictures().size(); i++) {
                currentProject.getPictures().get(i).setThumbImage(null);
            }
        }
        ExportSettings exportSettings = this.getExportSettings();
        // Tablets snapshot the current export settings so setPreviousExportSettingsForTablet can
        // put them back.
        if (exportSettings != null && DeviceUtils.isTablet(this)) {
            notesCheckPrev = exportSettings.isExportNotes();
            todoCheckPrev = exportSettings.isExportTodos();
            anglesCheckPrev = exportSettings.isExportAngles();
            selfMeasuredCheck = exportSettings.isExportOnlySelfMeasured();
            unitPrev = exportSettings.getUnit();
            positionPrev = exportSettings.getDecimalPlaces();
        }
    }

    /**
     * Sets previous settings for unit decimalPos for tabs in exportDialog.
     */
    private void setPreviousExportSettingsForTablet() {
        ExportSettings exportSettings = this.getExportSettings();
        // Settings not changed in the dialog get the snapshot from onSettingsChanged written back
        // and stored; changed settings become the base class's previous values instead. The
        // changed flag is reset afterwards.
        if (exportSettings != null && (!exportSettings.isSettingsChanged())) {

            exportSettings.setExportNotes(notesCheckPrev);
            exportSettings.setExportTodos(todoCheckPrev);
            exportSettings.setExportAngles(anglesCheckPrev);
            exportSettings.setExportOnlySelfMeasured(selfMeasuredCheck);
            exportSettings.setDecimalPlaces(positionPrev);
            exportSettings.setUnit(unitPrev);
            exportSettings.store();
        } else if (exportSettings.isSettingsChanged()) {
            notesCheckPrevious = exportSettings.isExportNotes();
            todoCheckPrevious = exportSettings.isExportTodos();
            anglesCheckPrevious = exportSettings.isExportAngles();
            selfMeasuredCheckBox = exportSettings.isExportOnlySelfMeasured();
            unitPrevious = exportSettings.getUnit();
            positionPrevious = exportSettings.getDecimalPlaces();
        }
        exportSettings.setSettingsChanged(false);
    }

    /**
     * Click event for Procore Export Button From Menu
     */

    private void onExportPlanToProcore() {

        // Login and refresh-token states both go through the OAuth screen (request 300), which on
        // success leads to folder selection; an authenticated state opens folder selection
        // (request 301) directly; any other state does nothing.
        String stateValue = ProcoreOAuthUtil.getPrcoreAuthenticationState(this);

        if (stateValue.equals("procore_auth_login")) {
            startOAuth2ProcoreActivity();
        } else if (stateValue.equals("procore_auth_refresh_token")) {
            startOAuth2ProcoreActivity();
        } else if (stateValue.equals("procore_auth_authenticated")) {
            selectProcoreTargetFolder();
        }


    }

    /**
     * Start new activity for authentication
     */
    private void startOAuth2ProcoreActivity() {
        // The result returns to onActivityResult with request code 300.
        startActivityForResult(new Intent(this, OAuth2ProcoreActivity.class), 300);
    }

    private void selectProcoreTargetFolder() {
        // The chosen folder returns to onActivityResult with request code 301.
        startActivityForResult(new Intent(this, ProcoreTargetFolderActivity.class), 301);
    }

    void updateSystemUiVisibility() {

        // Only with a navigation bar: the layout extends under the system bars and the status bar
        // is hidden.
        if (hasNavBar()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onNoteAudioChanged() {
        // The popover's audio icon is refreshed, then the undo buttons through onNoteTextChanged.
        if(popupLayerView!=null) {
            if(popupLayerView.getNotePopover()!=null) {
                popupLayerView.getNotePopover().refreshAudioIcon();
            }
        }
        onNoteTextChanged();
    }

    public void saveNoteTextWithoutSpace() {
        if (popupLayerView != null && popupLayerView.getNotePopover() != null) {
            NoteElementModel noteElement = popupLayerView.getNotePopover().getNoteElement();
            // Commits popover text: non-empty undo text that does not end in a space becomes the
            // element text and the undo text is reset to " ". "Wall crack" is committed once;
            // after the reset the trailing space makes the next call do nothing.
            if (noteElement != null && noteElement.getNoteUndoText() != null && !noteElement.getNoteUndoText().endsWith(" ") && !noteElement.getNoteUndoText().isEmpty()) {
                popupLayerView.getNotePopover().getNoteElement().setElementText(noteElement.getNoteUndoText());
                noteElement.setNoteUndoText(" ");
                onNoteTextChanged();
            }
        }
    }

    @Override
    public void updateActionBar(boolean hide) {
        // Shows or hides the action bar when one exists.
        if (getActionBar() != null) {
            if (hide) {
                getActionBar().hide();
            } else {
                getActionBar().show();
            }
        }
    }

    @Override
    public void updatePopupOnLandscape(boolean updateOnLandscape) {
        // Phone landscape, non-thermal pictures: the popup layer sits right of the left menu and
        // below the hint bar, or fills its parent when the rules are cleared with 0.
        if (!DeviceUtils.isTablet(this) && DeviceUtils.isLandscape(this)) {
            if (currentPictureModel != null && !currentPictureModel.isThermalPicture()) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (!updateOnLandscape) {
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.picture_LeftLLView);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.picture_hintLayoutContainer);
                    popupLayerView.setLayoutParams(layoutParams);
                } else {
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
                    layoutParams.addRule(RelativeLayout.BELOW, 0);
                    popupLayerView.setLayoutParams(layoutParams);
                }
            }
        }
    }

    @Override
    public void updatePopupOnNoteSelected(boolean isNoteSelected) {
        // Phone portrait: with a note selected the popup layer sits below the hint bar with a
        // bottom margin; otherwise it fills its parent with no margin.
        if (!DeviceUtils.isTablet(this) && !DeviceUtils.isLandscape(this)) {
            if (currentPictureModel != null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (!isNoteSelected) {
                    layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pad_0dp);
                    popupLayerView.setLayoutParams(layoutParams);
                } else {
                    layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pad_50px);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.picture_hintLayoutContainer);
                    popupLayerView.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Starts the note activity for the passed NoteModel
     *
     * @param model the note to show
     */

    private void gotoNoteActivity(NoteModel model) {
        // Opens NoteActivity for the note with created flag true; request 444 clears both undo
        // histories on return.
        Intent intent = new Intent(ThermalApp.getActivity(), NoteActivity.class);
        intent.putExtras(new Bundle());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", model.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_ATTACHED_ID", model.getAttachedIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_CREATED", true);
        startActivityForResult(intent, 444);
    }

    private void gotoTodoActivity(NoteModel model) {
        Intent intent = new Intent(ThermalApp.getActivity(), ToDoActivity.class);
        intent.putExtras(new Bundle());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID", model.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_ATTACHED_ID", model.getAttachedIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_CREATED", false);
        startActivityForResult(intent, 444);
    }

    private void displaySelectedNoteBottomDrawer(final NoteModel selectedNote) {

        // Bottom sheet for an existing note offering edit, rename and delete; the note's first
        // element must exist. Dismissing the sheet deselects the note.
        View bottomSheet = LayoutInflater.from(this).inflate(R.layout.selected_note_bottomsheet, null);
        Button layoutLinkButton = (Button) bottomSheet.findViewById(R.id.btnEditLinkNote);

        TextView noteTextBottomSheet = (TextView) bottomSheet.findViewById(R.id.textNote);
        final TextView noteTitleBottomSheet = (TextView) bottomSheet.findViewById(R.id.textTitle);
        noteTitleBottomSheet.setText(selectedNote.getName());
        if (selectedNote.getNoteElements().get(0).getElementText() != null) {
            noteTextBottomSheet.setText(selectedNote.getNoteElements().get(0).getElementText());
        }
        ConstraintLayout renameTitle = (ConstraintLayout) bottomSheet.findViewById(R.id.renameConstraint);
        ConstraintLayout deleteButton = (ConstraintLayout) bottomSheet.findViewById(R.id.deleteConstraint);

        final BottomSheetDialog mBottomListDialog = new BottomSheetDialog(this);
        mBottomListDialog.setContentView(bottomSheet);
        mBottomListDialog.show();

        layoutLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNoteActivity(selectedNote);
                mBottomListDialog.dismiss();
            }
        });

        renameTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note is handed to the rename dialog through the static field and dialog
                // name.
                currentNoteModel = selectedNote;
                currentDialogName = "RenameNote";
                Bundle bundle = new Bundle();
                bundle.putString("renameModel", "Note Model");
                renameImagePopup(bundle);
                mBottomListDialog.dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the note through the project manager, then closes the sheet.
                noteDelete(selectedNote);
                if (mBottomListDialog != null) {
                    mBottomListDialog.dismiss();
                }
            }
        });

        mBottomListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (glmPictureDrawView.getSelectedNote() != null) {
                    glmPictureDrawView.deselectNote();
                }
            }
        });
    }


    /**
     * Show the bottomsheet to link note to entity
     *
     * @param selectedNote the note to link
     */
    private void showNoteLinkBottomDrawer(final NoteModel selectedNote) {

        // Bottom sheet offered after creating a note while linking. The link button marks the note
        // linked, deletes the unattached source note from the project and finishes.
        View bottomSheet = LayoutInflater.from(this).inflate(R.layout.link_note_bottomsheet, null);
        Button layoutLinkButton = (Button) bottomSheet.findViewById(R.id.btnEditLinkNote);

        TextView noteTextBottomSheet = (TextView) bottomSheet.findViewById(R.id.textNote);
        final TextView noteTitleBottomSheet = (TextView) bottomSheet.findViewById(R.id.textTitle);
        noteTitleBottomSheet.setText(selectedNote.getName());
        noteTextBottomSheet.setText(selectedNote.getNoteElements().get(0).getElementText());
        final BottomSheetDialog mBottomListDialog = new BottomSheetDialog(this);
        mBottomListDialog.setContentView(bottomSheet);
        mBottomListDialog.show();
        layoutLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedNote.linkNote = true;
                selectedNote.newlyCreated = false;
                ThermalApp.getProjectManager(PictureActivity.this).deleteUnattachedNote(currentProject, selectedNote);
                NotesListFragment.returnThermalActivity = true;
                NotesListFragment.setSnackBarTitle(selectedNote, currentProject);
                finish();
                mBottomListDialog.dismiss();
            }
        });

        mBottomListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The dismiss listener runs after linking as well: a linked note deletes the
                // project note named by noteIdToBeAttached; any other dismissal removes the
                // created note from the picture and finishes.
                if (selectedNote.linkNote) {
                    ThermalApp.getProjectManager(PictureActivity.this).deleteUnattachedNote(currentProject, currentProject.getNoteById(noteIdToBeAttached));
                } else {
                    glmPictureDrawView.plan.removeNote(selectedNote);
                    finish();
                }
            }
        });
    }


    @Override
    public void showNoteActivity(NoteModel selectedNote) {
        // Ignored while the note is being dragged. A newly created note is handled on the third
        // count: two calls do nothing, the third opens the editor or link sheet and resets the
        // count. An existing note shows its bottom sheet at once.
        if (!selectedNote.isDragging) {
            count++;

            if (openedFromNote) {
                state = "Link Note";
            } else {
                state = "Create Note";
            }
            if (selectedNote.newlyCreated && count == 3) {
                createAndLinkNote(state, selectedNote);
            } else if (!selectedNote.newlyCreated) {
                onSelectingNote(selectedNote);
            }
        }
    }

    @Override
    public void showTodoActivity(NoteModel selectedTodo) {
        if (!selectedTodo.isDragging) {
            count++;
            if (openedFromTodo) {
                state = "Link Note";
            } else {
                state = "Create Note";
            }
            if (selectedTodo.newlyCreated && count == 3) {
                createAndLinkTodo(state, selectedTodo);
            } else if (!selectedTodo.newlyCreated) {
                onSelectingTodo(selectedTodo);
            }
        }
    }

    /**
     * Starts the note activity for a new note or shows the bottomsheet to link the note to the entity
     *
     * @param selectedNote the selected note
     */
    private void createAndLinkNote(String state, NoteModel selectedNote) {
        // "Create Note" opens the note editor and clears the new flag; any other state shows the
        // link sheet. Both reset the count.
        if (state.equalsIgnoreCase("Create Note")) {
            count = 0;
            selectedNote.newlyCreated = false;
            gotoNoteActivity(selectedNote);
            if (glmPictureDrawView.getSelectedNote() != null) {
                glmPictureDrawView.deselectNote();
            }
        } else {
            count = 0;
            showNoteLinkBottomDrawer(selectedNote);
        }

    }

    /**
     * Starts the todo activity for a new todo or shows the bottomsheet to link the todo to the entity
     *
     * @param selectedTodo the selected todo
     */
    private void createAndLinkTodo(String state, NoteModel selectedTodo) {
        if (state.equalsIgnoreCase("Create Note")) {
            count = 0;
            selectedTodo.newlyCreated = false;
            gotoTodoActivity(selectedTodo);
            if (glmPictureDrawView.getSelectedNote() != null) {
                glmPictureDrawView.deselectNote();
            }
        } else {
            count = 0;
            DialogUtil.showTodoLinkBottomDrawer(selectedTodo, this, this);
        }
    }

    /**
     * Show bottomsheet on selecting Note
     *
     * @param selectedNote the selected note
     */
    private void onSelectingNote(final NoteModel selectedNote) {
        // The sheet appears only while the draw view still has a selected note; the count resets
        // either way.
        if (glmPictureDrawView.getSelectedNote() != null) {
            displaySelectedNoteBottomDrawer(selectedNote);
        }
        count = 0;
    }

    /**
     * Show bottomsheet on selecting Todo
     *
     * @param selectedTodo the selected todo
     */
    private void onSelectingTodo(final NoteModel selectedTodo) {
        if (glmPictureDrawView.getSelectedNote() != null) {
            DialogUtil.displaySelectedNoteBottomDrawer(selectedTodo, this, this);
        }
        count = 0;
    }

    /**
     * Shows the rename dialog
     *
     * @param arg arguments of the rename dialog
     */
    public void renameImagePopup(Bundle arg) {
        // Shows RenameItemFragment with tag "imageDialog"; the arguments name the kind of model
        // being renamed.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        RenameItemFragment newFragment = RenameItemFragment.newInstance(this, false);
        newFragment.setArguments(arg);
        newFragment.show(fragmentTransaction, "imageDialog");
    }

    @Override
    public void onTodoUpdate() {
        onNoteTextChanged();
    }

    /**
     * Returns the item set for renaming; noteRename returns the same field.
     */
    public static NoteModel onTodoRename() {
        return currentNoteModel;
    }

    public static NoteModel noteRename() {
        return currentNoteModel;
    }

    /**
     * Call when Note is deleted
     *
     * @param currentNoteModel the note to delete
     */
    public void noteDelete(NoteModel currentNoteModel) {
        IProjectManager iProjectManager = ThermalApp.getProjectManager(ThermalApp.getActivity());

        if (currentNoteModel.getAttachedIdentifier() != null && currentNoteModel.getAttachedIdentifier().equals("0")) {
            iProjectManager.deleteTodo(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), currentNoteModel);
            iProjectManager.saveProject(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()));
        } else {
            iProjectManager.deleteNote(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), currentNoteModel);
        }
    }

    @Override
    public void onDeleteCallBack() {
        // The bottom sheet's delete runs the same single-object removal as the delete icon.
        onDelete();
    }

    @Override
    public void linkTodoListener(NoteModel selectedTodo) {
        selectedTodo.linkNote = true;
        ToDoListFragment.returnThermalActivity = true;
        ToDoListFragment.setSnackBarTitle(selectedTodo, currentProject);
        todoLinkDismiss(selectedTodo);
        finish();
    }

    /**
     * Deletes the received todo if it was linked, otherwise removes the created note from the plan
     *
     * @param selectedTodo the todo being linked
     */
    @Override
    public void todoLinkDismiss(NoteModel selectedTodo) {
        if (selectedTodo.linkNote) {
            ThermalApp.getProjectManager(this).deleteTodo(currentProject, currentProject.getTodoById(noteIdToBeAttached));
        } else {
            glmPictureDrawView.plan.removeNote(selectedTodo);
            finish();
        }
    }

    @Override
    public void todoOnClickListener(NoteModel item, String action) {
        switch (action) {
            case "edit":
                gotoTodoActivity(item);
                break;
            case "rename":
                currentNoteModel = item;
                currentDialogName = "RenameTodo";
                Bundle bundle = new Bundle();
                bundle.putString("renameModel", "Todo Model");
                renameImagePopup(bundle);
                break;
            case "delete":
                noteDelete(item);
                break;
            case "dismiss":
                if (glmPictureDrawView.getSelectedNote() != null) {
                    glmPictureDrawView.deselectNote();
                }
                break;
            default:
        }
    }


    /**
     * Hides help menu and tool menu
     */
    public void disableToolVisibility() {
        menuHandler.disableToolBar();

    }

    /**
     * Shows help menu and tool menu
     */
    public void enableToolVisibility() {
        menuHandler.enableToolBar();

    }

    @Override
    public void disableUndoRedo() {
        // Same lookup as checkUndoRedoButtons: the current ThermalActivity if there is one,
        // otherwise the remembered one.
        if (ThermalApp.getActivity() instanceof ThermalActivity) {
            ((ThermalActivity) ThermalApp.getActivity()).disableUndoRedo();
        } else if (thermalActivity != null) {
            ((ThermalActivity) thermalActivity).disableUndoRedo();
        }
    }

    int getImageForHelpText(int menuId) {
        // Maps a menu or tool id to its info bar icon. The create and feedback menus share the
        // create icon, both rectangle ids share one icon, and any other id falls back to the
        // select icon.
        switch (menuId) {
            case R.id.menu_angle:
                return R.drawable.ic_angle_infobar;
            case R.id.menu_create:
            case R.id.menu_create_line:
                return R.drawable.ic_create;
            case R.id.menu_create_circle:
                return R.drawable.ic_circle;
            case R.id.menu_create_marker:
                return R.drawable.ic_marker;
            case R.id.menu_create_rectangle:
            case R.id.menu_rectangle:
                return R.drawable.ic_rectangle;
            case R.id.menu_emissivity:
                return R.drawable.ic_emissivity;
            case R.id.menu_feedback:
                return R.drawable.ic_create;
            case R.id.menu_feedback_note:
                return R.drawable.ic_notes_infobar;
            case R.id.menu_feedback_todo:
                return R.drawable.ic_checkmark_infobar;
            case R.id.menu_highlighter:
                return R.drawable.ic_highlighter;
            case R.id.menu_text:
                return R.drawable.ic_textlabel_infobar;
            default:
                return R.drawable.ic_select;
        }
    }
}
