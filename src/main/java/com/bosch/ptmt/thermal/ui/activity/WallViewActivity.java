package com.bosch.ptmt.thermal.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.impl.MTBluetoothDevice;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.TextureType;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.enums.WallActionMode;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTextBoxModel;
import com.bosch.ptmt.thermal.model.NoteTodoModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.service.project.WallPdfExportService;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.adapter.NoteAdapter;
import com.bosch.ptmt.thermal.ui.fragment.ExportDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.TextNoteDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.WallDetailsFragment;
import com.bosch.ptmt.thermal.ui.gesturehandling.IWallHandler;
import com.bosch.ptmt.thermal.ui.pdf.IPdfExporter;
import com.bosch.ptmt.thermal.ui.pdf.IPdfRenderer;
import com.bosch.ptmt.thermal.ui.popover.MenuCeilingHeightView;
import com.bosch.ptmt.thermal.ui.popover.MenuDimensionView;
import com.bosch.ptmt.thermal.ui.popover.MenuWallHeightView;
import com.bosch.ptmt.thermal.ui.view.WallDrawView;
import com.bosch.ptmt.thermal.ui.view.WallPopupLayerView;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.OnMenuSelectedListener;
import com.bosch.ptmt.thermal.utils.Procore.AlertDialogueUtil;
import com.bosch.ptmt.thermal.utils.Procore.ProcoreApiUtil;
import com.bosch.ptmt.thermal.utils.Procore.ProcoreOAuthUtil;
import com.bosch.ptmt.thermal.utils.UndoManager;
import com.bosch.ptmt.thermal.utils.WallMenuModulHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A activity for screen(s) where wall is viewed.
 */
public class WallViewActivity extends AbstractBaseActivity implements
        IBTDeviceManager.OnBTDeviceListener,
        OnMenuSelectedListener,
        View.OnClickListener,
        WallDrawView.WallDrawViewDelegate,
        UndoManager.UndoManagerUndoStackChangedNotification,
        ExportDialogFragment.onPDFDismissListner,
        IPdfExporter,
        AppSettings.OnSettingsChangedListener,
        MenuWallHeightView.AlertMessagesHandler,
        MenuCeilingHeightView.AlertMessagesHandler,
        WallPopupLayerView.WallPopupLayerDelegate, NoteAdapter.OnTextChangedListener, NoteAdapter.OnAudioChangedListener, NoteModel.OnTodoChangedListener,
        MenuDimensionView.AlertMessageWarningHandler {
    public static final String TODO_ACTIVITY = "com.bosch.ptmt.thermal.ui.activity.WallViewActivity.TODO_ACTIVITY";
    public static final String NOTE_ACTIVITY = "com.bosch.ptmt.thermal.ui.activity.WallViewActivity.NOTE_ACTIVITY";
    /**
     * Duration in milliseconds shared by the overview slide animation and the nav arrow rotation
     * in onShowOverview.
     */
    private static final int MENU_ANIMATION_DURATION = 450;

    /**
     * key for project id extra
     */
    public static final String KEY_PROJECT_ID = "com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_PROJECT_ID";

    /**
     * key for plan id extra
     */
    public static final String KEY_PLAN_ID = "com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_PLAN_ID";

    /**
     * key for wall id extra
     */
    public static final String KEY_WALL_ID = "com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_WALL_ID";

    /**
     * key for selected wall side extra
     */
    public static final String KEY_WALL_SIDE = "com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_WALL_SIDE";

    /**
     * key for plan created
     */
    public static final String KEY_PLAN_CREATED = "com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_PLAN_CREATED";
    /**
     * key for wall created
     */
    public static final String KEY_WALL_CREATED = "com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_WALL_CREATED";
    /**
     * key for preselected note
     */
    public static final String KEY_NOTE_ID = "com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_NOTE_ID";

    /**
     * Measurement passed into changeWallHeight. It is kept so that a height dialog rebuilt in
     * onCreate after rotation can pass the same measurement to the height setters.
     */
    private DistanceMeasurement distanceMeasurement;

    /**
     * Owns the tool menus. It maps menu ids to action, note and object types and remembers the
     * highlighted icon and tool, which onSaveInstanceState stores and onCreate restores.
     */
    private WallMenuModulHandler menuHandler;

    /**
     * Current tool mode, mirrored into wallDrawView. It stays None until the delayed first-focus
     * handler or a menu selection picks a mode, and onShowOverview switches None to Select when
     * the overview closes.
     */
    private WallActionMode actionMode;
    private ObjectType objectType;
    private NoteType noteType;
    private TextureType textureType;

    /**
     * Null when the wall belongs directly to the project instead of to a plan. Several branches
     * (titles, nav arrow, menu, PDF plan id) choose their behaviour from this.
     */
    private PlanModel plan;
    private ProjectModel project;
    private WallModel wall;
    private WallSideModel wallSideModel;
    private WallSideSelection wallSideSelection;
    /**
     * Static, so it is shared by every instance. onSelectedNoteChanged sets it to false after
     * showing the text-box dialog, and this class never sets it back to true itself.
     */
    public static boolean showNoteDialog = true;

    private WallDrawView wallDrawView;

    private View menuLeft;
    private View detailsSlideIn;
    private View menuBottom;

    private WallDetailsFragment wallDetailsFragment;

    private WallPopupLayerView popupLayerView;
    /**
     * True for a wall that has just been created. On tablets, the first focus opens the details
     * fragment in edit mode once and then clears the flag. The flag is saved across rotation as
     * IS_NEW_WALL_CREATED.
     */
    private boolean wallCreatedFlag;

    private AlertDialog alertDialog;

    private DrawerLayout mDrawerLayout;

    private ProjectModel currentProject;
    private String noteIdToBeAttached;
    private String openedNoteId;
    private String deletedNoteId;
    private boolean openedFromNote;
    private boolean openedFromTodo;
    private int selectedToolId;
    private int activeIcon;
    private int activeTool;
    private TextView toolsHelpText;
    private ImageView toolsHelpIcon;
    private NoteModel preselectedNote;
    private ProgressDialog progress;
    /**
     * Set once an unattached note has been merged into a wall note. It is saved across rotation,
     * suppresses re-reading the note id in onCreate, and makes back return the new note id as the
     * result.
     */
    private boolean isNoteAttachedSuccessfully = false;
    private boolean isNoteDeletedSuccessfully = false;
    private boolean isPDFDialogOpen = false;
    private ExportDialogFragment exportPDFChooserDialog;
    private ExportSettings exportSettings;
    /**
     * Holds the language key that was active before exportPdf switched the app to the default
     * language for the export.
     */
    private String setLocale = null;
    private File mImageFile;

    /**
     * Snapshot of the tablet export options, taken in onSettingsChanged.
     * setPreviousExportSettingsForTablet writes it back when no change was flagged, so options
     * changed only for one export do not stick.
     */
    private int positionPrev;
    private boolean notesCheckPrev = true;
    private boolean todoCheckPrev = true;
    private boolean anglesCheckPrev = true;
    private Unit unitPrev;
    private boolean selfMeasuredCheck = true;
    /**
     * Static so the value survives the activity being recreated. It holds the identifier of the
     * wall note that received an attached note and is returned as EXTRA_KEY_NOTE_ID.
     */
    private static String newGeneratedId;
    /**
     * Path of the last created PDF, taken from the export broadcast. It is reused when a share
     * activity started with request code 10 returns cancelled.
     */
    private static String filePath;
    /**
     * True until the first window focus. That focus replays onDragging so the popup layer picks up
     * the draw view's initial scale and translation.
     */
    private boolean firstFocus;
    /**
     * Flags for alert dialogs that are open. Each is set when its dialog is shown and cleared by
     * its button. onSaveInstanceState stores them and onCreate reopens the matching dialog after
     * rotation.
     */
    private boolean showWarningAlert;
    private boolean modifiedWallHeightPopUp;
    private boolean suspendedHeightPopUp;
    private boolean totalWallHeightPopUp;
    private double wallHeightValue = 0.0;
    private boolean modifiedWallLengthPopUp;
    private int tool;
    private boolean isToolbarOpen = false;
    /**
     * Set in onSaveInstanceState and restored from the bundle. When true, the first-focus handler
     * does not reset the tool, and onDestroy skips saving and clearing the undo stacks because the
     * activity is only being recreated.
     */
    private boolean isOrientationChanged = false;
    /**
     * True while the note undo manager has anything to undo or redo. saveWall and savePlan use it
     * to mark the model modified even when the geometry undo stack is empty.
     */
    private boolean noteChanged;
    /**
     * Generated file name for the new wall texture. It is created in addProjectPicture, passed to
     * the crop activity, and written to the wall side when result code 100 arrives.
     */
    private String wallImage;
    private Uri mOutputuri;
    private String wallID;
    private String fileName;
    private boolean mIsIndividualWall = false;
    private NoteModel noteModelForTextBox;

    /**
     * Destination chosen in ProcoreTargetFolderActivity: company, project and folder ids and
     * names. It is filled from the result extras and passed to ProcoreApiUtil.uploadFile.
     */
    private JSONObject targetFolder = new JSONObject();

    /**
     * Chooses what the PDF-created receiver does: upload the file when true, otherwise restore the
     * previous export settings. The export entry points set it after starting the export.
     */
    private boolean uploadToProcore = false;

    /**
     * Handles the PROJECT_PDF_CREATED broadcast sent when the export service finishes. Any other
     * action reaching it counts as a failure and shows the error toast.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Undoes the orientation lock that exportPdf applied while the PDF was being built.
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            boolean createPdfError = false;
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (intent != null) {
                    // The upload path shows its own progress dialog and sends the file. The plain
                    // export path puts the export settings back to their values from before this
                    // export.
                    if (uploadToProcore) {
                        uploadFileToProcore(intent);
                    } else {
                        if (!DeviceUtils.isTablet(getApplicationContext())) {
                            setPreviousExportSettings();
                        } else {
                            setPreviousExportSettingsForTablet();
                        }
                    }
                }
            } else {
                createPdfError = true;
            }
            if (createPdfError) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(WallViewActivity.this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Handles the upload result broadcast. It turns the status and message extras into an alert
     * that names the wall.
     */
    private final BroadcastReceiver mReceiverProcoreExport = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            boolean createPdfError = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if ("PROCORE_UPLOAD_RESULT".equals(intent.getAction())) {
                if (intent != null) {
                    String uploadStatus = intent.getStringExtra("PROCORE_UPLOAD_RESULT");
                    String uploadStatusMessage = intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");
                    // Spaces in the wall name become underscores, matching the name used for the
                    // upload. For example, "North Wall" is shown as "North_Wall" followed by the
                    // status message.
                    AlertDialogueUtil.displayAlertDialogue(WallViewActivity.this, uploadStatus, getString(R.string.document_titled) + wall.getName().replace(' ', '_') + uploadStatusMessage);
                }
            } else {
                createPdfError = true;
            }
            if (createPdfError) {
                Toast.makeText(WallViewActivity.this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Keeps the popup layer aligned with the drawing while it zooms or pans. It copies the draw
     * view's current scale and translation; the scale argument passed in is not used.
     */
    @Override
    public void doScrolling(float scale) {
        final float scaleFactor = wallDrawView.getScaleFactor();
        final float translationX = (float)wallDrawView.getTranslation().getWidth();
        final float translationY = (float)wallDrawView.getTranslation().getHeight();

        popupLayerView.setTranslation(scaleFactor, translationX, translationY);
    }

    /**
     * Click handler for the save button of the details fragment and for the tablet toolbar
     * buttons. Save refreshes the nav title from the wall name and closes the overview.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                setNavTitle(wall.getName());
                onShowOverview(false, true);
                break;
            case R.id.menu_delete:
                onDelete();
                break;
            case R.id.menu_redo:
                onRedo();
                break;
            case R.id.menu_undo:
                onUndo();
                break;
        }
    }

    /**
     * Back is handled in stages. A full-screen popover on a phone in landscape is closed first. On
     * a tablet, an open overview is closed next. Only after that are the note text, wall and plan
     * saved, the undo stacks cleared and the result set.
     */
    @Override
    public void onBackPressed() {

        if (!DeviceUtils.isTablet(this) && DeviceUtils.isLandscape(this)) {
            if (popupLayerView != null && (
                    (popupLayerView.ceilingPopover != null
                            && popupLayerView.ceilingPopover.isVisible()
                            && popupLayerView.ceilingPopover.isFullScreenMode())
                            || (popupLayerView.objectPopover != null
                            && popupLayerView.objectPopover.isVisible()
                            && popupLayerView.objectPopover.isFullScreenMode())
                            || (popupLayerView.wallPopover != null
                            && popupLayerView.wallPopover.isVisible()
                            && popupLayerView.wallPopover.isFullScreenMode()))) {
                popupLayerView.onCloseClicked();
                return;
            }
        }

        if (DeviceUtils.isTablet(this) && detailsSlideIn.getVisibility() == View.VISIBLE) {
            toggleOverview(true);
            return;
        }

        // Order matters here. Pending note text is committed first, and saveWall and savePlan read
        // canUndo/canRedo to set the modified flag. Clearing the undo stacks before saving would
        // leave unsaved changes looking unmodified.
        saveNoteTextWithoutSpace();
        saveWall();
        savePlan();
        if (getUndoManager() != null) {
            getUndoManager().removeAllActions();
        }
        if (wall != null && wall.getNoteUndoManager() != null) {
            wall.getNoteUndoManager().removeAllActions();
        }
        // The attached note still exists on the wall, so its id and the wall id are returned as
        // RESULT_OK before finishing.
        if (isNoteAttachedSuccessfully && wall.getNoteById(newGeneratedId) != null) {
            setResultForIntent();
            finish();
        }
        // The note was attached and later removed from the wall, and the original note is gone
        // from both project lists. The caller gets result code 1 in that case.
        if (isNoteAttachedSuccessfully && wall.getNoteById(newGeneratedId) == null
                && currentProject.getNoteById(openedNoteId) == null) {

            if (currentProject.getTodoById(openedNoteId) == null) {
                setResultForIntentDeleted();
                finish();
            }

        }

        saveTitleText();
        closeSoftKeyboard();

        if (popupLayerView != null) {
            popupLayerView.onCloseClicked();
        }

        super.onBackPressed();
    }

    /**
     * On phones, the export title is reset to the generic wall string each time the screen is
     * left, so a title edited for one export is not kept.
     */
    private void saveTitleText() {
        if (!DeviceUtils.isTablet(getApplicationContext())) {
            ExportSettings exportSettings = getExportSettings();
            if (exportSettings != null) {
                exportSettings.setTitleName(getResources().getString(R.string.wall));
                exportSettings.store();
            }
        }
    }

    /**
     * Shows the opposite side by saving, clearing undo, and restarting this activity with the
     * other side in KEY_WALL_SIDE. For example, a stored side First becomes Second in the model
     * and in the extra.
     */
    private void flipCurrentWall() {
        saveWall();
        wall.getUndoManager().removeAllActions();
        Intent intent = new Intent(this, WallViewActivity.class);
        WallSideSelection wallSideSelection = null;
        if (wall.getWallSideModel() != null && wall.getWallSideModel().getWallSide() != null) {
            if (wall.getWallSideModel().getWallSide().equals(WallSideSelection.First)) {
                wallSideSelection = WallSideSelection.Second;
                wall.getWallSideModel().setWallSide(WallSideSelection.Second);
            } else {
                wallSideSelection = WallSideSelection.First;
                wall.getWallSideModel().setWallSide(WallSideSelection.First);
            }
        } else {
            // The wall has no side model yet, so the side this activity was opened with is flipped
            // instead.
            wallSideSelection = this.wallSideSelection.equals(WallSideSelection.First) ? WallSideSelection.Second : WallSideSelection.First;
        }
        intent.putExtra(KEY_WALL_SIDE, wallSideSelection.getValue());
        intent.putExtra(KEY_PROJECT_ID, project.getIdentifier());
        intent.putExtra(KEY_WALL_ID, wall.getIdentifier());
        if (plan != null) {
            intent.putExtra(KEY_PLAN_ID, plan.getIdentifier());
        }
        // Finishing before starting the new instance, together with CLEAR_TOP, leaves a single
        // wall screen on the stack. The custom transition animates the flip.
        finish();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
    }

    /**
     * Toolbar delete closes the tablet overview first, so the details panel does not stay over a
     * selection that is removed.
     */
    @Override
    protected void actionBarClick(View button) {
        switch (button.getId()) {
            case R.id.menu_delete:
                onShowOverview(false, true);
                onDelete();
                break;
            case R.id.menu_redo:
                onRedo();
                break;
            case R.id.menu_undo:
                onUndo();
                break;
            default:
                break;
        }
        super.actionBarClick(button);
    }

    /**
     * Note popups are hidden whenever a drag ends, because their anchor may have moved.
     */
    @Override
    public void onDragEnded() {
        if (popupLayerView != null) {
            popupLayerView.hideNotePopups();
        }

    }

    /**
     * Called repeatedly during a drag, and once on first focus. It syncs the popup layer to the
     * new pan/zoom and hides note popups that would now be out of place.
     */
    @Override
    public void onDragging() {
        final float scaleFactor = wallDrawView.getScaleFactor();
        final float translationX = (float)wallDrawView.getTranslation().getWidth();
        final float translationY = (float)wallDrawView.getTranslation().getHeight();
        popupLayerView.setTranslation(scaleFactor, translationX, translationY);
        if (popupLayerView != null) {
            popupLayerView.hideNotePopups();
        }
    }

    /**
     * A new drag hides the note and object popovers and closes every tool menu, so nothing floats
     * over the moving canvas.
     */
    @Override
    public void onDragStarted() {
        if (popupLayerView != null) {
            popupLayerView.hideNotePopups();
            popupLayerView.hideObjectPopover();
        }
        menuHandler.closeAllMenus();
    }

    /**
     * Blank or whitespace-only text is ignored. Otherwise only the first text-box element of the
     * note is overwritten. The keyboard is closed and the wall redrawn in both cases.
     */
    public void onEditNote(String identifier, String text) {
        if (null != text && text.trim().length() > 0) {
            NoteModel noteModel = wall.getNoteById(identifier);
            if (noteModel != null && noteModel.getNoteTextBoxElements() != null && !noteModel.getNoteTextBoxElements().isEmpty()) {
                if (noteModel.getNoteTextBoxElements().get(0) != null) {
                    noteModel.getNoteTextBoxElements().get(0).setText(text);
                }
            }
        }
        closeSoftKeyboard();
        wallDrawView.invalidate();
    }

    /**
     * Deletes only when the id resolves to the note currently selected in the draw view. Removing
     * the note that the screen was opened for marks isNoteDeletedSuccessfully.
     */
    public void onDeleteNote(String identifier) {
        NoteModel noteModel = wall.getNoteById(identifier);
        if ((wallDrawView.getSelectedNote() != null) && (noteModel == wallDrawView.getSelectedNote())) {
            deletedNoteId = wallDrawView.getSelectedNote().getIdentifier();
            wall.removeNote(wallDrawView.getSelectedNote());
            wallDrawView.deselectNote();

            if (openedNoteId != null) {
                if (deletedNoteId.equals(openedNoteId)) {
                    isNoteDeletedSuccessfully = true;
                }
            }
        }
    }

    /**
     * Same selection check as onDeleteNote, but it uses removeTextNote for a text box whose dialog
     * produced no text, and then refreshes the delete button.
     */
    public void onDeleteEmptyNote(String identifier) {
        NoteModel noteModel = wall.getNoteById(identifier);
        if ((wallDrawView.getSelectedNote() != null) && (noteModel == wallDrawView.getSelectedNote())) {
            deletedNoteId = wallDrawView.getSelectedNote().getIdentifier();
            wall.removeTextNote(wallDrawView.getSelectedNote());
            wallDrawView.deselectNote();
            if (menuDeleteButton != null) {
                menuDeleteButton.setEnabled(wallDrawView.canDelete());
            }
        }
    }

    public void onTexNoteDialogDismiss() {

        if (wallDrawView.getSelectedNote() != null) {
            wallDrawView.deselectNote();
        }
    }

    /**
     * Adds text only to the pending text-box note whose id matches and only when the text is not
     * blank. saveEmptyNote runs before the element is added, and the note is marked modified so it
     * gets saved.
     */
    public void onCreateNote(String identifier, String text) {
        if ((wall != null) && (null != text) && (text.trim().length() > 0)) {
            if (noteModelForTextBox.getIdentifier().equals(identifier)) {
                NoteTextBoxModel noteTextBoxModel = new NoteTextBoxModel(text, wall.getUndoManager());
                wall.saveEmptyNote(noteModelForTextBox);
                noteModelForTextBox.addNoteTextBoxElement(noteTextBoxModel);
                noteModelForTextBox.setModified(true);
            }
        }

        closeSoftKeyboard();

        wallDrawView.invalidate();
    }

    /**
     * Bluetooth results arrive off the UI thread, so the popup update is posted to the UI thread.
     * Only result type 1 is applied here.
     */
    @Override
    public void onMeasurementResult(final DistanceMeasurement distanceMeasurement) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (distanceMeasurement.getResultType() == 1) {
                    onMeasurement(distanceMeasurement.getResultValue());
                }
            }
        });
    }

    /**
     * Switching tools drops any pending note attachment, updates the help text and icon, closes
     * the overview, and pushes the new action, note, object and texture types into the draw view.
     */
    @Override
    public void onMenuSelected(int id) {
        if (noteIdToBeAttached != null) {
            noteIdToBeAttached = null;
        }

        toolsHelpText.setText(returnCorrespondingHelpText(id));
        toolsHelpIcon.setImageResource(getImageForHelpText(id));
        onShowOverview(false, true);
        actionMode = menuHandler.getWallActionModeForId(id);
        wallDrawView.setActionMode(actionMode);
        noteType = menuHandler.getNoteTypeForId(id);
        wallDrawView.setNoteType(noteType);
        objectType = menuHandler.getObjectTypeForId(id);
        wallDrawView.setObjectType(objectType);
        wallDrawView.setTextureType(textureType);

        if (actionMode != WallActionMode.Notes && wallDrawView.getSelectedNote() != null) {
            wallDrawView.setSelectedNote(wallDrawView.getSelectedNote());
        }

        // Every mode except Select clears the object and note selection and the texture type, so
        // the new tool starts from a clean state.
        if (actionMode != WallActionMode.Select) {
            wallDrawView.setSelectedObject(null);
            wallDrawView.setSelectedNote(null);
            wallDrawView.setTextureType(null);
        }

        menuDeleteButton.setEnabled(wallDrawView.canDelete());
        wallDrawView.createStates();
    }

    /**
     * Help text for the hint bar. Ids without their own text, including the other tool ids, fall
     * back to the general wall help string.
     */
    private String returnCorrespondingHelpText(int id) {
        String helpText = "";

        switch (id) {
            case R.id.menu_feedback_note:
                helpText = getResources().getString(R.string.tap_on_the_wall_to_add_note);
                break;

            case R.id.menu_feedback_todo:
                helpText = getResources().getString(R.string.tap_on_the_wall_to_add_todo);
                break;

            case R.id.menu_select:
                helpText = getResources().getString(R.string.selection_tool_info);
                break;

            case R.id.menu_text:
                helpText = getResources().getString(R.string.tap_on_the_wall_to_add_textlabel);
                break;

            default:
                helpText = getResources().getString(R.string.help_wall_select);
                break;
        }

        return helpText;
    }

    /**
     * Runs on every note selection change. It attaches the note undo manager to the newly selected
     * note, may merge a pending unattached note into it, opens the text-box dialog for text boxes,
     * or shows the note popup otherwise.
     */
    @Override
    public void onSelectedNoteChanged(NoteModel note, NoteModel previousNote) {
        // Note undo history belongs to one note only. It is cleared when the selection moves to a
        // different note, so undo cannot reach into a note that is no longer shown.
        if ((previousNote != null) && (note != previousNote) && (this.wall != null)) {
            this.wall.getNoteUndoManager().removeAllActions();
        }

        if ((note != null) && (note.getNoteElements() != null) && (note.getNoteElements().get(0) != null)) {
            note.getNoteElements().get(0).setNoteElementUndoManager(wall.getNoteUndoManager());
        } else if ((note != null) && (this.wall != null)) {
            note.setTodoListener(this);
            note.setToDoUndoManager(wall.getNoteUndoManager());
        }

        if ((noteIdToBeAttached != null) && (note != null)) {
            NoteModel unattachedNote = null;
            if (currentProject != null && currentProject.getNote().size() > 0) {
                for (NoteModel unattachedNot : currentProject.getNote()) {
                    if (unattachedNot.getIdentifier().equals(noteIdToBeAttached)) {
                        unattachedNote = unattachedNot;
                    }
                }
            }

            if (currentProject != null && currentProject.getTodo().size() > 0) {
                for (NoteModel unattachedtodo : currentProject.getTodo()) {
                    if (unattachedtodo.getIdentifier().equals(noteIdToBeAttached)) {
                        unattachedNote = unattachedtodo;
                    }
                }
            }

            if (unattachedNote != null) {
                // Text notes are merged by replacing the wall note's elements with the unattached
                // note's elements. Image elements are re-pointed into the wall note's image
                // folder, and the project-level note is deleted, all inside one undo group.
                if (unattachedNote.getNoteType() == NoteType.Text) {
                    if (unattachedNote != null) {
                        note.resetNoteElements();
                        note.getUndoManager().beginUndoGrouping();
                        for (NoteElementModel noteElement : unattachedNote.getNoteElements()) {
                            if ((noteElement != null) && (noteElement.hasImage())) {
                                noteElement.setImage(this, note.getImagesFolder(),
                                        noteElement.getImageFile().getPath());
                            }
                            note.addNoteElement(noteElement);
                        }
                        note.setName(unattachedNote.getName());

                        IProjectManager projectManager = ThermalApp.getProjectManager(this);
                        currentProject.getNoteById(noteIdToBeAttached).setUndoManager(note.getUndoManager());
                        projectManager.deleteUnattachedNote(currentProject,
                                currentProject.getNoteById(noteIdToBeAttached));
                        note.getUndoManager().endUndoGrouping();
                        newGeneratedId = note.getIdentifier();
                        isNoteAttachedSuccessfully = true;
                    }
                } else {
                    note.getUndoManager().beginUndoGrouping();

                    if (unattachedNote != null) {
                        for (NoteTodoModel noteTodo : unattachedNote.getTodos()) {
                            note.addTodo(noteTodo);

                        }
                        note.setName(unattachedNote.getName());
                        IProjectManager projectManager = ThermalApp.getProjectManager(this);
                        currentProject.getTodoById(noteIdToBeAttached).setToDoUndoManager(note.getUndoManager());
                        projectManager.deleteTodo(currentProject, currentProject.getTodoById(noteIdToBeAttached));
                        note.getUndoManager().endUndoGrouping();
                        newGeneratedId = note.getIdentifier();
                        isNoteAttachedSuccessfully = true;
                    }
                }
            }
        }

        // Text boxes are edited in a dialog instead of a popup. The dialog is shown only if none
        // with the noteDialog tag exists and showNoteDialog still allows it. Existing text is
        // passed in for editing.
        if (note != null && note.getNoteType().equals(NoteType.TextBox)) {
            noteModelForTextBox = note;
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("noteDialog");

            popupLayerView.setSelectedNote(null);

            if(prev == null) {
                if(showNoteDialog) {
                    Bundle arguments = new Bundle();
                    final TextNoteDialogFragment textNoteDialogFragment = TextNoteDialogFragment.newInstance(this);
                    arguments.putString("mEmptyIdentifier", note.getIdentifier());
                    arguments.putString("ACTIVITY_NAME", "WALLVIEW_ACTIVITY");
                    if (note.getNoteTextBoxElements() != null && !note.getNoteTextBoxElements().isEmpty()) {
                        if (note.getNoteTextBoxElements().get(0) != null) {
                            arguments.putString("noteId", note.getIdentifier());
                            arguments.putString("textBox", note.getNoteTextBoxElements().get(0).getText());
                        }
                    }
                    textNoteDialogFragment.setArguments(arguments);
                    textNoteDialogFragment.show(ft, "noteDialog");
                    showNoteDialog = false;

                }
            }

        } else if (popupLayerView != null) {
            saveNoteTextWithoutSpace();
            closeSoftKeyboard();
            popupLayerView.hideNotePopups();
            popupLayerView.setSelectedNote(wallDrawView.getSelectedNote());
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(wallDrawView.canDelete());
        }
    }

    /**
     * Delete is enabled exactly when an object is selected, and the popup layer follows the draw
     * view's selection.
     */
    @Override
    public void onSelectedObjectChanged(ObjectModel oldObject, ObjectModel object) {
        menuDeleteButton.setEnabled(wallDrawView.getSelectedObject() != null);
        popupLayerView.setSelectedObject(wallDrawView.getSelectedObject());
    }

    @Override
    public void onDragObject() {
        popupLayerView.setSelectedObject(null);
        popupLayerView.setSelectedNote(null);
        popupLayerView.hideObjectPopover();
    }

    @Override
    public void onShowWallHeightPopover(boolean wallBottom, boolean wallHeight, float measureHeight,
            float wallLength) {
        popupLayerView.showWallHeightPopup(wallBottom, wallHeight, measureHeight, wallLength);
    }

    @Override
    public void onShowCeilingHeightPopover(boolean isCeiling, float height, boolean heightLine) {
        popupLayerView.showCeilingHeightPopup(isCeiling, height, heightLine);
    }

    /**
     * Mirrors the note undo manager onto the undo/redo buttons while a note is selected, and
     * records whether the note has any history so that saving marks the model modified.
     */
    @Override
    public void onNoteTextChanged() {

        if (wall != null && menuUndoButton != null && menuRedoButton != null && wallDrawView.getSelectedNote() != null) {
            UndoManager noteUndoManager = wall.getNoteUndoManager();
            menuUndoButton.setEnabled(noteUndoManager.canUndo());
            menuRedoButton.setEnabled(noteUndoManager.canRedo());
            noteChanged = noteUndoManager.canUndo() || noteUndoManager.canRedo();
        }
    }

    @Override
    public void onNotePopupShowOrHide(UndoManager undoManager) {
        if (menuUndoButton != null && menuRedoButton != null) {
            menuUndoButton.setEnabled(undoManager.canUndo());
            menuRedoButton.setEnabled(undoManager.canRedo());
        }
    }

    /**
     * After first focus, the popup layer is synced once. If no tool is active, the default tool is
     * chosen 100 ms later, after the window has settled.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (firstFocus && hasFocus) {
            firstFocus = false;
            onDragging();
        }

        updateSystemUiVisibility();

        if (hasFocus && actionMode == WallActionMode.None) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (DeviceUtils.isTablet(WallViewActivity.this)) {
                        // A new wall on a tablet opens the details panel in edit mode, unless the
                        // activity was only recreated.
                        if (wallCreatedFlag == true) {
                            wallDetailsFragment.setEditForFirstTime(wallCreatedFlag);
                            wallCreatedFlag = false;
                            if (!isOrientationChanged) {
                                onShowOverview(true, true);
                                wallDetailsFragment.onEdit();
                            }
                        } else if (!isOrientationChanged) {
                            if (openedFromNote) {
                                menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_note);
                                menuHandler.setWallActionMode(WallActionMode.Notes, true);
                            } else if (openedFromTodo) {
                                menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_todo);
                                menuHandler.setWallActionMode(WallActionMode.Notes, true);
                            } else {
                                menuHandler.setWallActionMode(WallActionMode.Object, true);
                            }
                        }
                    } else {
                        if (wallCreatedFlag == true) {
                            wallCreatedFlag = false;
                        }
                        if (!isOrientationChanged) {
                            if (openedFromNote) {
                                menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_note);
                                menuHandler.setWallActionMode(WallActionMode.Notes, true);
                            } else if (openedFromTodo) {
                                menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_todo);
                                menuHandler.setWallActionMode(WallActionMode.Notes, true);
                            } else {
                                menuHandler.setWallActionMode(WallActionMode.Object, true);
                            }
                        }
                    }
                }
            }, 100);
        }

    }

    @Override
    public void getPicture(IWallHandler handler) {
        addProjectPicture(handler);
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    /**
     * The draw view changes mode through the menu handler, so the menu highlight stays consistent;
     * then the draw view's state machine is rebuilt.
     */
    @Override
    public void setWallActionMode(WallActionMode wallActionMode) {
        if (menuHandler != null) {
            menuHandler.setWallActionMode(wallActionMode, true);
            wallDrawView.createStates();
        }
    }

    /**
     * The camera always writes to a fixed wallPictures/picture.jpeg, while wallImage gets a new
     * unique name for the final texture. Whether the current side already has a texture decides
     * the chooser title and whether a remove or a cancel entry is offered.
     */
    private void addProjectPicture(IWallHandler handler) {

        File folder = FileUtils.getDirectory("projects",
                getApplicationContext());

        File mediaFolder = new File(folder, "wallPictures");

        if (!mediaFolder.exists()) {
            mediaFolder.mkdir();
        }

        // Create a unique file name for the photo.
        wallImage = JsonUtils.createIdentifier() + ".jpeg";
        String name = "picture.jpeg";
        fileName = "picture.jpeg";
        mImageFile = new File(mediaFolder, name);

        mOutputuri = FileUtils.getFileURI(mImageFile);
        String pictureName = "";

        if (wallSideModel.getWallSide() == WallSideSelection.First) {
            pictureName = wall.getWallTextureImageName1();
        } else {
            pictureName = wall.getWallTextureImageName2();
        }

        Bitmap wallPhoto = BitmapFactory.decodeFile(mediaFolder.getPath() + "/" + pictureName);
        try {
            if (wallPhoto == null) {
                openImportImageIntent(R.string.add_wall_texture, wallPhoto);
            } else {
                openImportImageIntent(R.string.change_wall_texture_title, wallPhoto);
            }
        } catch (OutOfMemoryError e) {
            Log.e("AddProjectPicture", " OutOfMemoryError ", e);
        }
    }

    /**
     * Builds a chooser with the gallery picker as its main intent. Extra entries are the
     * remove/cancel helper activity and one camera intent per installed camera app, each writing
     * to mOutputuri. The result comes back with request code 101.
     */
    private void openImportImageIntent(int intentTitle, Bitmap wallPhoto) {
        List<Intent> yourIntentsList = new ArrayList<Intent>();

        // Camera apps that can take the picture.
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(captureIntent, 0);

        if (wallPhoto != null) {
            yourIntentsList.add(new Intent(WallViewActivity.this, RemoveProjectPhotoActivity.class));

        } else {
            yourIntentsList.add(new Intent(WallViewActivity.this, CancelProjectPhotoActivity.class));

        }

        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputuri);

            yourIntentsList.add(intent);
        }

        // Add option to pick from gallery.
        Intent photoPickerIntent;
        // Before KitKat the generic content picker is used; from KitKat on, the MediaStore image
        // picker is used. Both are limited to JPEG.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.setType("image/jpeg");
        } else {
            photoPickerIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/jpeg");
        }

        Intent chooserIntent = Intent.createChooser(photoPickerIntent, getString(intentTitle));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, yourIntentsList.toArray(new Parcelable[0]));
        startActivityForResult(chooserIntent, 101);
    }

    /**
     * The wall side's undo stack changed: the toolbar buttons are refreshed from it, the plan (if
     * any) is flagged modified, and the draw view redraws.
     */
    @Override
    public void undoStackChangedNotification() {
        UndoManager undoManager = getUndoManager();

        if (menuUndoButton != null) {
            menuUndoButton.setEnabled(undoManager.canUndo());
        }

        if (menuRedoButton != null) {
            menuRedoButton.setEnabled(undoManager.canRedo());
        }

        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(wallDrawView.canDelete());
        }

        if (wallSideModel.getPlan() != null) {
            wallSideModel.getPlan().setModified(true);
            wallDrawView.undoStackChanged();
        }

        wallDrawView.invalidate();
    }

    /**
     * Geometry undo lives on the wall side model. This returns null before a side model exists,
     * and callers that dereference it need a side model first.
     */
    private UndoManager getUndoManager() {
        return wallSideModel != null ? wallSideModel.getUndoManager() : null;
    }

    /**
     * Installs the side model, creating one for side First when null is passed. It resets all tool
     * types to None and wires the model into the draw view and the popup layer; the popup layer is
     * told whether a plan is present.
     */
    private void initWithWallSideModel(WallSideModel wallSideModel) {
        if (null != wallSideModel) {
            this.wallSideModel = wallSideModel;
        } else {
            this.wallSideModel = new WallSideModel(wall, WallSideSelection.First);
        }

        if (this.plan != null) {
            setTitle(plan.getName());
        } else {
            setTitle(wall.getName());
        }

        actionMode = WallActionMode.None;
        objectType = ObjectType.None;
        noteType = NoteType.None;

        if (null != wallDrawView) {
            // The slope data is taken from the wall before the side model reaches the draw view,
            // so the first draw uses the wall's slope.
            wallSideModel.setSlopeModel(wallSideModel.getWall().getWallSlopeInfoModel());
            wallDrawView.setWallSideModel(wallSideModel);
            wallDrawView.setActionMode(actionMode);
            wallDrawView.addWallDrawViewDelegate(this);
            menuDeleteButton.setEnabled(wallDrawView.canDelete());
            menuUndoButton.setEnabled(getUndoManager().canUndo());
            menuRedoButton.setEnabled(getUndoManager().canRedo());
        }

        if (null != popupLayerView) {
            popupLayerView.setWallSideModel(wallSideModel, this.plan != null);
        }
    }

    /**
     * On delete object click.
     */
    private void onDelete() {

        // Objects take precedence over notes. Deleting an object also drops its measurement
        // references in the current project. Deleting the note this screen was opened for marks it
        // as deleted for the back result.
        if (wallDrawView.getSelectedObject() != null) {
            wallSideModel.getWall().removeObject(wallDrawView.getSelectedObject());

            if (measurementMgr != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), wallDrawView.getSelectedObject().getIdentifier(), false);
            }

            wallDrawView.setSelectedObject(null);
        } else if (wallDrawView.getSelectedNote() != null) {
            deletedNoteId = wallDrawView.getSelectedNote().getIdentifier();
            wallSideModel.getWall().removeNote(wallDrawView.getSelectedNote());
            wallDrawView.setSelectedNote(null);

            if (openedNoteId != null) {
                if (deletedNoteId.equals(openedNoteId)) {
                    isNoteDeletedSuccessfully = true;
                }
            }
        }
    }

    /**
     * On measurement complete
     */
    private void onMeasurement(float value) {
        // Scales the raw measurement by 1000 before it reaches the popup, so a result of 2.5
        // arrives as 2500.
        popupLayerView.setMeasureValue(value * 1000);
    }

    /**
     * On redo click
     */
    private void onRedo() {
        // Note history is redone first while it has something to redo. Otherwise the wall side's
        // history is redone after clearing the selection, so no popup keeps pointing at a changed
        // object.
        UndoManager undoManager = getUndoManager();
        UndoManager noteUndoManager = wall.getNoteUndoManager();

        if ((noteUndoManager != null) && noteUndoManager.canRedo()) {
            noteUndoManager.redo();
            popupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();
            if (popupLayerView.getNotePopover().getSelectedNote() != null) {
                if (popupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                    popupLayerView.getNotePopover().refreshToDoPopOver();
                }
            }
        } else {
            if (undoManager.canRedo()) {
                wallDrawView.setSelectedObject(null);
                wallDrawView.setSelectedNote(null);
                wallDrawView.setTextureType(null);
                undoManager.redo();
                wallDrawView.invalidate();
            }
        }
        // Note positions are recalculated for the current measure height with registration off, so
        // the recalculation does not add entries to the undo stack. Button state then follows
        // whichever manager the visible popover uses.
        undoManager.disableUndoRegistration();
        wallSideModel.getWall().calculatePreviousPositions(
                wallSideModel.getMeasureHeight(),
                false);
        undoManager.enableUndoRegistration();
        menuUndoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canUndo()
                : undoManager.canUndo());
        menuRedoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canRedo()
                : undoManager.canRedo());
        menuDeleteButton.setEnabled(wallDrawView.canDelete());

    }

    /**
     * On undo click
     */
    private void onUndo() {
        // Mirrors onRedo. Pending note text is committed before the note undo, so the last typed
        // word is part of the history that is being undone.
        UndoManager undoManager = getUndoManager();
        UndoManager noteUndoManager = wall.getNoteUndoManager();

        if ((noteUndoManager != null) && noteUndoManager.canUndo()) {
            saveNoteTextWithoutSpace();
            noteUndoManager.undo();
            popupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();

            if (popupLayerView.getNotePopover().getSelectedNote() != null) {
                if (popupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                    popupLayerView.getNotePopover().refreshToDoPopOver();
                }
            }
        } else {
            if (undoManager.canUndo()) {
                wallDrawView.setSelectedObject(null);
                wallDrawView.setSelectedNote(null);
                wallDrawView.setTextureType(null);
                undoManager.undo();
                wallDrawView.invalidate();
            }
        }

        undoManager.disableUndoRegistration();
        wallSideModel.getWall().calculatePreviousPositions(
                wallSideModel.getMeasureHeight(),
                false);
        undoManager.enableUndoRegistration();
        menuUndoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canUndo()
                : undoManager.canUndo());
        menuRedoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canRedo()
                : undoManager.canRedo());
        menuDeleteButton.setEnabled(wallDrawView.canDelete());
    }

    /**
     * Save plan to disk
     */
    private void savePlan() {
        // Saves the plan only when both project and plan exist. Geometry history or note changes
        // mark it modified first, and its undo stack is cleared after the write.
        if ((null != project) && (null != plan)) {
            IProjectManager projectManager = ThermalApp.getProjectManager(this);
            if (plan.getUndoManager().canUndo() || plan.getUndoManager().canRedo() || noteChanged) {
                plan.setModified(true);
            }

            projectManager.savePlan(project, plan);
            plan.clearUndoStack();
        }
    }

    /**
     * Save wall to disk
     */
    private void saveWall() {
        // Needs project, wall and side model. The slope's original points are updated from the
        // current side with undo registration paused, so saving itself never adds an undo step.
        if ((null != project) && (null != wall) && (null != wallSideModel)) {
            IProjectManager projectManager = ThermalApp.getProjectManager(this);
            if (getUndoManager().canUndo() || getUndoManager().canRedo() || noteChanged) {
                wall.setModified(true);
            }

            getUndoManager().disableUndoRegistration();
            wallSideModel.getSlopeModel().updateOriginalSlopePointsBasedOnWallSide();
            getUndoManager().enableUndoRegistration();
            projectManager.saveWall(project, wall);

        }
    }

    /**
     * Hides the left and bottom menus while the soft keyboard is open, and shows them again when
     * it closes.
     */
    private void showMenus(boolean visible) {
        showViewAnimated(menuLeft, visible);
        showViewAnimated(menuBottom, visible);
    }

    /**
     * Resolves project, plan, wall and side model from the intent extras. On recreation, the
     * new-wall flag comes from the saved bundle, so the first-edit behaviour does not repeat after
     * rotation.
     */
    private void unwrapProperties(Bundle savedInstanceState) {
        Intent intent = getIntent();

        String projectIdentifier = intent.getStringExtra(KEY_PROJECT_ID);
        String planIdentifier = intent.getStringExtra(KEY_PLAN_ID);
        String wallIdentifier = intent.getStringExtra(KEY_WALL_ID);
        if (savedInstanceState != null) {
            wallCreatedFlag = savedInstanceState.getBoolean("IS_NEW_WALL_CREATED", false);
        } else {
            wallCreatedFlag = intent.getBooleanExtra(KEY_WALL_CREATED, false);
        }
        wallSideSelection = WallSideSelection.fromValue(intent.getIntExtra(KEY_WALL_SIDE, WallSideSelection.First.getValue()));

        project = ThermalApp.getProjectManager(this).getProjectById(projectIdentifier, getDynamicScreenScale());

        if (project != null) {
            plan = project.getPlanById(planIdentifier);

            if (plan != null) {
                wall = plan.getWallById(wallIdentifier);

                if (wall != null) {
                    // A plan wall always gets a fresh side model tied to the plan, and that model
                    // is installed on the wall.
                    wallSideModel = WallSideModel.createWithPlan(plan, wall, wallSideSelection);
                    wall.setWallSideModel(wallSideModel);
                }
            } else {
                wall = project.getWallById(wallIdentifier);

                if (wall != null) {
                    // A standalone wall that already has a side model and is not new reuses that
                    // model. Its offsets are copied back onto itself, and it is switched to the
                    // requested side.
                    if (wall.getWallSideModel() != null && !wallCreatedFlag) {
                        wallSideModel = wall.getWallSideModel();
                        wallSideModel.setWallSideLengthWithoutUndo(wall.getWallSideModel().getWallSideLength());
                        wallSideModel.setWallSideLeftOffset(wall.getWallSideModel().getWallSideLeftOffset());
                        wallSideModel.setWallSideLeftOffset2(wall.getWallSideModel().getWallSideLeftOffset2());
                        wallSideModel.setWallSideRightOffset(wall.getWallSideModel().getWallSideRightOffset());
                        wallSideModel.setWallSideRightOffset2(wall.getWallSideModel().getWallSideRightOffset2());
                        wall.getWallSideModel().setWallSide(wallSideSelection);
                        wallSideModel.setWallSide(wall.getWallSideModel().getWallSide());
                        wallSideModel.setSlopeModel(wall.getWallSideModel().getSlopeModel());
                        wall.getWallSlopeInfoModel().setUndoManager(wall.getUndoManager());
                    } else {
                        // New or model-less standalone walls get a fresh side model. It is
                        // installed with undo registration off, so creating it cannot be undone.
                        wallSideModel = WallSideModel.createWithoutPlan(wall, wallSideSelection);
                        wall.getUndoManager().disableUndoRegistration();
                        wall.setWallSideModel(wallSideModel);
                        wall.getUndoManager().enableUndoRegistration();
                    }
                }
            }
        }
    }

    /**
     * Dispatches on request code: 101 is the image chooser, 10 a returned share, 300 OAuth login,
     * 301 folder choice. Other codes check the static flags of the helper activities. Result codes
     * 131 and 100 are handled after the switch, whatever the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == 101) && (resultCode == RESULT_OK) && (getCurrentProject() != null)) {
            // A result with no data, or with no data URI, counts as a camera capture. An
            // ACTION_IMAGE_CAPTURE or "inline-data" action also counts. Anything else is treated
            // as a gallery pick.
            boolean isCamera = true;
            if (data != null) {
                String action = data.getAction();
                if (action == null) {
                    isCamera = data.getData() == null;
                } else {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (!isCamera) {
                        isCamera = action.equals("inline-data");
                    }
                }
            }

            if (isCamera) {
                // The file field can be null if the activity was recreated while the camera app
                // was open. In that case the fixed capture path is rebuilt.
                if (mImageFile == null) {

                    File folder = FileUtils.getDirectory("projects",
                            getApplicationContext());

                    File mediaFolder = new File(folder, "wallPictures");
                    if (!mediaFolder.exists()) {
                        mediaFolder.mkdir();
                    }

                    String name = "picture.jpeg";
                    mImageFile = new File(mediaFolder, name);
                }

                if (mImageFile != null) {
                    importPictureImage(mImageFile.toString());
                }
            } else {
                // pick from gallery
                mImageFile = FileUtils.chooseImageFromGallery(this, data, "picture.jpeg");

                if (mImageFile != null) {
                    importPictureImage(mImageFile.toString());
                }
            }

            if (mImageFile == null) {
                Toast.makeText(this, getResources().getString(R.string.import_picture_problem), Toast.LENGTH_SHORT).show();
            }
        } else if ((requestCode == 10) && (resultCode == RESULT_CANCELED)) {
            // Sharing pdf via another application
            if (filePath != null) {
                // A single-wall share mails the PDF under the plan name and resets the flag.
                // Otherwise the project name is used.
                if (mIsIndividualWall) {
                    exportPdfViaMail(filePath, plan.getName());
                    mIsIndividualWall = false;
                } else {
                    exportPdfViaMail(filePath, currentProject.getName());
                }
            } else {
                Toast.makeText(this, getString(R.string.pdf_create_error) + "ActivityResult", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                Log.d("WallViewActivity", "Returned from OAuth2ProcoreActivity - Activity.RESULT_OK");

                // After a successful login, export continues straight to choosing the upload
                // folder.
                selectProcoreTargetFolder();
            }
            if (resultCode == RESULT_CANCELED) {
                Log.d("WallViewActivity", "Returned from OAuth2ProcoreActivity - Activity.RESULT_CANCELED");

            }

        } else if (requestCode == 301) {
            if (resultCode == RESULT_OK) {
                Log.d("WallViewActivity", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_OK");
                // Stores the chosen destination and restarts the export. The PDF-created receiver
                // then uploads the file, because uploadToProcore is already true by then.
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
            if (resultCode == RESULT_CANCELED) {
                Log.d("WallViewActivity", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_CANCELED");
            }
        } else {
            // The remove and cancel entries in the chooser are helper activities that set static
            // flags. The flags are read and reset here so each choice is acted on once.
            if (RemoveProjectPhotoActivity.sRemoveImage) {
                // Remove image
                RemoveProjectPhotoActivity.sRemoveImage = false;
                removeProjectPicture();
            } else if (CancelProjectPhotoActivity.mCancelImage) {
                // Cancel choose image
                CancelProjectPhotoActivity.mCancelImage = false;
            }
        }

        if (resultCode == 131) {
            this.finish();
            if (DeviceUtils.isTablet(this)) {
                onBackPressed();
            }
        }

        // Registration is switched on only around the texture-name change, so the change goes onto
        // the undo stack, and switched off again afterwards. The side currently shown decides
        // which texture slot gets wallImage.
        if (resultCode == 100) {
            getUndoManager().enableUndoRegistration();

            if (wall.getWallSideModel().getWallSide() == WallSideSelection.First) {
                wall.setWallTextureImageNameForSide1(wallImage);
            } else {
                wall.setWallTextureImageNameForSide2(wallImage);
            }

            getUndoManager().disableUndoRegistration();
        }
    }

    /**
     * Copies the chosen photo into wallPictures/picture.jpeg, upright, and opens CropActivity on
     * it with request code 1. It returns quietly if the source is missing, cannot be decoded, or
     * the copy was not written.
     */
    private void importPictureImage(String photo) {
        File file = new File(photo);

        if (!file.exists()) {
            return;
        }

        File folder = FileUtils.getDirectory("projects",
                getApplicationContext());
        File tempDirectory = new File(folder, "wallPictures");

        if (!tempDirectory.exists()) {
            tempDirectory.mkdir();
        }

        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), o);

        Point destinationSize = new Point();
        DeviceUtils.getDisplaySize(this, destinationSize);

        float size = destinationSize.x > destinationSize.y ? destinationSize.y : destinationSize.x;

        try {
            Bitmap bitmap = readBitmap(file);
            if (bitmap == null) {
                return;
            }
            int rotationAngle = 0;

            // Turns the EXIF orientation into a rotation angle. Unreadable EXIF leaves the angle
            // at 0, so the image is kept as decoded.
            try {
                File imgFile = new File(file.getAbsolutePath());
                ExifInterface exif = new ExifInterface(
                        imgFile.getAbsolutePath());
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationAngle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationAngle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationAngle = 270;
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        rotationAngle = 0;
                }

            } catch (Exception ex) {
            }

            // For example, a photo tagged ORIENTATION_ROTATE_90 is rotated by 90 degrees here, so
            // the saved copy is already upright.
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                    true);

            if (rotatedBitmap != null) {
                // The rotated image overwrites the same fixed file name that the camera writes to.
                File imageFile = new File(tempDirectory, "picture.jpeg");
                saveBitmap(rotatedBitmap, imageFile);

                if (!imageFile.exists()) {
                    return;
                }

                // open crop activity
                Intent intent = new Intent(WallViewActivity.this, CropActivity.class);
                intent.putExtra("texturePath", imageFile.toString());
                intent.putExtra("picture.jpeg", wallImage);
                startActivityForResult(intent, 1);
            }
        } catch (OutOfMemoryError e) {
            // import is skipped on failure
        } catch (Exception e) {
            // import is skipped on failure
        }

    }

    /**
     * Decodes the photo with inSampleSize 3 to reduce memory use, then copies it into a fresh
     * bitmap. It returns null when the file cannot be decoded.
     */
    private Bitmap readBitmap(File file) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), o);
        o.inSampleSize = 3;
        o.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), o);

        if (bitmap == null) {
            return null;
        }

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return bitmap;
    }

    /**
     * Writes JPEG at quality 70. Every failure is swallowed, so callers must check that the file
     * exists afterwards. The stream is closed in all cases.
     */
    private void saveBitmap(Bitmap bitmap, File imageFile) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            final int JPEG_QUALITY = 70;
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);

        } catch (FileNotFoundException ex) {

        } catch (OutOfMemoryError e) {

        } catch (Exception e) {

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Deletes the current side's texture image files, clears the pending picture state, and
     * records the cleared texture name on the undo stack.
     */
    private void removeProjectPicture() {
        try {
            File folder = FileUtils.getDirectory("projects",
                    getApplicationContext());
            File mediaFolder = new File(folder, "wallPictures");

            // If the current texture name is null, the File constructor throws
            // NullPointerException. That is caught below, so nothing is deleted and the texture
            // names stay as they are.
            String existingImage = wall.getWallSideModel().getWallSide() == WallSideSelection.First
                    ? wall.getWallTextureImageName1() : wall.getWallTextureImageName2();
            File imageFile = new File(mediaFolder, existingImage);

            // delete jpeg image
            BitmapUtils.deleteImageFiles(imageFile);

            mImageFile = null;
            wallImage = null;

            getUndoManager().enableUndoRegistration();

            if (wall.getWallSideModel().getWallSide() == WallSideSelection.First) {
                wall.setWallTextureImageNameForSide1(null);
            } else {
                wall.setWallTextureImageNameForSide2(null);
            }

            getUndoManager().disableUndoRegistration();
        } catch (NullPointerException e) {
            Log.e("RemoveProjectPicture", "NullPointerException ", e);
        }
    }

    /**
     * Share and the upload share both save the wall and plan first, so the export service reads
     * the latest data. The upload flag is set after the call, before any broadcast from the
     * service is handled.
     */
    @Override
    public void onActionBarItemClick(View view) {
        switch (view.getId()) {
            case R.id.btn_nav_share:
                saveWall();
                savePlan();
                onExportPlan();
                uploadToProcore = false;
                break;
            case R.id.btn_nav_share_procore:
                saveWall();
                savePlan();
                onExportPlanToProcore();
                uploadToProcore = true;
                break;
            case R.id.icon_nav_arrow:
                toggleOverview(true);
                break;
            case R.id.icon_nav_menu:
                if (mDrawerLayout == null) {
                    break;
                }
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                break;
            // The wall's name and modified state are saved before the regular back handling runs.
            case R.id.text_nav_back:
                storeDetails(wall);
                onBackPressed();
                finish();
                break;
            case R.id.text_nav_menu:
                onShowOverview(false, false);
                break;
        }
        super.onActionBarItemClick(view);
    }

    /**
     * Saves only walls with a non-empty name, and marks the wall modified only when there is
     * geometry history.
     */
    private void storeDetails(WallModel currentWall) {
        if (wall != null) {
            if (!wall.getName().isEmpty()) {
                currentWall.setName(wall.getName());

                if (getUndoManager().canUndo() || getUndoManager().canRedo()) {
                    currentWall.setModified(true);
                }

                ThermalApp.getProjectManager(this).saveWall(project, currentWall);
            }

        }
    }

    /**
     * Opens the overview when it is hidden and closes it when it is shown.
     */
    private void toggleOverview(boolean animation) {
        final boolean isVisible = detailsSlideIn.getVisibility() != View.VISIBLE;
        onShowOverview(isVisible, animation);
    }

    /**
     * Tablet only. Requests that match the current visibility are ignored. Closing cancels edits
     * in the details fragment and turns Select on if no tool was active. Opening closes the tool
     * menus.
     */
    private void onShowOverview(final boolean show, boolean animation) {
        if (DeviceUtils.isTablet(this)) {
            final View view = detailsSlideIn;

            if (show == (view.getVisibility() == View.VISIBLE)) {
                return;
            }

            if (show == false) {
                wallDetailsFragment.cancel();

                if (actionMode == WallActionMode.None) {
                    menuHandler.setWallActionMode(WallActionMode.Select, true);
                }
            } else {
                menuHandler.closeAllMenus();
            }

            if (animation) {
                int height = view.getMeasuredHeight();

                // The panel slides vertically by its own measured height. With a height of 400,
                // showing animates from -400 to 0 and hiding from 0 to -400. Visibility and the
                // hint bar change at the start or the end of the animation.
                TranslateAnimation animenu = new TranslateAnimation(
                        0, 0, show ? -height : 0,
                        show ? 0 : -height);
                animenu.setDuration(MENU_ANIMATION_DURATION);
                animenu.setFillAfter(false);
                animenu.setFillEnabled(false);
                animenu.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        if (!show) {
                            view.setVisibility(View.GONE);
                            toolsHelpText.setVisibility(View.VISIBLE);
                            toolsHelpIcon.setVisibility(View.VISIBLE);

                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                        if (show) {
                            view.setVisibility(View.VISIBLE);
                            toolsHelpText.setVisibility(View.INVISIBLE);
                            toolsHelpIcon.setVisibility(View.INVISIBLE);

                        }
                    }
                });

                view.startAnimation(animenu);
            } else {
                view.setVisibility(show == true ? View.VISIBLE : View.GONE);
            }

            // The nav arrow turns to 180 degrees while the overview is open and back to 0 when it
            // closes.
            getIconNavArrow().animate()
                    .setDuration(MENU_ANIMATION_DURATION)
                    .rotation(show == true ? 180 : 0);
        }
    }

    /**
     * The custom overflow menu is used only on phones for a standalone wall. Each item's title is
     * prefixed with six spaces, and an icon span replaces the first space so the icon sits in
     * front of the text.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (DeviceUtils.isTablet(this) || plan != null) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.menu_wall, menu);

        // add icon to option items
        MenuItem menuItem = menu.getItem(0);
        ImageSpan imageSpan = new ImageSpan(this, R.drawable.ic_menu_more_edit);
        String title = menuItem.getTitle() + "";
        SpannableString sb = new SpannableString("      " + title);
        sb.setSpan(imageSpan, 0, 1, 0);
        menuItem.setTitle(sb);

        menuItem = menu.getItem(1);
        imageSpan = new ImageSpan(this, R.drawable.ic_popover_settings);
        title = menuItem.getTitle() + "";
        sb = new SpannableString("      " + title);
        sb.setSpan(imageSpan, 0, 1, 0);
        menuItem.setTitle(sb);

        menuItem = menu.getItem(2);
        imageSpan = new ImageSpan(this, R.drawable.ic_nav_share);
        title = menuItem.getTitle() + "";
        sb = new SpannableString("      " + title);
        sb.setSpan(imageSpan, 0, 1, 0);
        menuItem.setTitle(sb);

        // The fourth item gets its icon like the others but ends up hidden, so only the first
        // share entry appears.
        menuItem = menu.getItem(3);
        menuItem.setVisible(true);
        imageSpan = new ImageSpan(this, R.drawable.ic_menu_procore_export);
        title = menuItem.getTitle() + "";
        sb = new SpannableString("      " + title);
        sb.setSpan(imageSpan, 0, 1, 0);
        menuItem.setTitle(sb);

        // hide current menu item and keep only one Share
        menuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_rename_wall) {
            editWall();
            return true;
        } else if (id == R.id.action_settings) {
            startNextActivity(SettingsActivity.class);
            return true;
        } else if (id == R.id.action_export) {
            saveWall();
            savePlan();
            onExportPlan();
            uploadToProcore = false;
            return true;
        } else if (id == R.id.action_export_to_procore) {
            saveWall();
            savePlan();
            onExportPlanToProcore();
            uploadToProcore = true;
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Logged-out and expired-token states both go through the OAuth activity, and an authenticated
     * state goes straight to folder choice. Any other state value does nothing.
     */
    private void onExportPlanToProcore() {
        String authenticationState = ProcoreOAuthUtil.getPrcoreAuthenticationState(this);
        if (authenticationState.equals("procore_auth_login")) {
            startOAuth2ProcoreActivity();
        } else if (authenticationState.equals("procore_auth_refresh_token")) {
            startOAuth2ProcoreActivity();
        } else if (authenticationState.equals("procore_auth_authenticated")) {
            selectProcoreTargetFolder();
        }
    }

    private void startOAuth2ProcoreActivity() {
        startActivityForResult(new Intent(this, OAuth2ProcoreActivity.class), 300);
    }

    private void selectProcoreTargetFolder() {
        DeviceUtils.isTablet(getApplicationContext());
        startActivityForResult(new Intent(this, ProcoreTargetFolderActivity.class), 301);
    }

    /**
     * Needs a current project. Tablets show the export dialog in wall mode with this activity as
     * exporter and dismiss listener; phones open the export activity instead.
     */
    private void onExportPlan() {
        if (currentProject == null) {
            return;
        }
        if (DeviceUtils.isTablet(getApplicationContext())) {
            (exportPDFChooserDialog = ExportDialogFragment.newInstance(this, getString(R.string.plan_export))).setPdfExporter(this);
            exportPDFChooserDialog.setPdfListner(this);
            exportPDFChooserDialog.setWallExport(true);
            String tag = ExportDialogFragment.class.getName();
            exportPDFChooserDialog.show(getFragmentManager(), tag);
            isPDFDialogOpen = true;
        } else {
            ExportActivity exportActivity = new ExportActivity();
            exportActivity.initialize(this, getString(R.string.plan_export));
            startNextWallActivity(exportActivity.getClass(), true);
        }
        closeSoftKeyboard();
    }

    /**
     * Reopens the tablet export dialog after rotation. It is the same as onExportPlan except that
     * wall export mode is not set.
     */
    private void initializePDFExportDialog() {
        if (DeviceUtils.isTablet(getApplicationContext())) {
            (exportPDFChooserDialog = ExportDialogFragment.newInstance(this, getString(R.string.plan_export))).setPdfExporter(this);
            exportPDFChooserDialog.setPdfListner(this);
            String tag = ExportDialogFragment.class.getName();
            exportPDFChooserDialog.show(getFragmentManager(), tag);
            isPDFDialogOpen = true;
        }

    }

    /**
     * The export dialog reports whether it is still open, so the state can be saved and the dialog
     * rebuilt after rotation.
     */
    @Override
    public void onDialogDismiss(boolean isPDFDialogOpen) {
        this.isPDFDialogOpen = isPDFDialogOpen;
    }

    private void editWall() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
    }

    /**
     * Setup order matters. Extras and the wall are read first, the views are inflated and wired,
     * then the models are resolved and installed. Note positions are computed next, saved UI state
     * is restored, and finally a pending note attachment preselects the Notes tool.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent reflectionIntent = getIntent();

        // The extras bundle is dereferenced directly, so the activity expects to be started with
        // extras.
        Bundle extras = reflectionIntent.getExtras();
        openedNoteId = extras.getString(KEY_NOTE_ID);
        openedFromNote = extras.getBoolean(NOTE_ACTIVITY);
        openedFromTodo = extras.getBoolean(TODO_ACTIVITY);
        currentProject = getCurrentProject();

        String wallIdentifier = extras.getString(KEY_WALL_ID);
        wallID = wallIdentifier;
        String planIdentifier = extras.getString(KEY_PLAN_ID);
        boolean wallCreation = extras.getBoolean(KEY_WALL_CREATED, false);

        firstFocus = true;

        PlanModel planById = null;
        if (currentProject != null) {
            if (planIdentifier != null) {
                planById = currentProject.getPlanById(planIdentifier);

                if (planById != null) {
                    wall = planById.getWallById(wallIdentifier);
                }
            } else {
                // The standalone wall is found by scanning the project's walls. If ids repeat, the
                // last match wins.
                for (int i = 0; i < currentProject.getWalls().size(); i++) {
                    if (currentProject.getWalls().get(i).getIdentifier().equals(wallIdentifier)) {
                        wall = currentProject.getWalls().get(i);
                    }
                }
            }
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        View rootView = View.inflate(this, R.layout.activity_wall_view, null);
        setContentView(rootView);
        menuLeft = rootView.findViewById(R.id.frame_menu_left);
        menuBottom = rootView.findViewById(R.id.frame_menu_bottom);
        detailsSlideIn = rootView.findViewById(R.id.plan_details_slide_in);
        wallDrawView = (WallDrawView) rootView.findViewById(R.id.wall_draw_view);
        popupLayerView = (WallPopupLayerView) rootView.findViewById(R.id.wall_popup_layer);
        menuHandler = new WallMenuModulHandler(rootView, this);
        toolsHelpText = (TextView) this.findViewById(R.id.txtHelpName);
        toolsHelpIcon = (ImageView) this.findViewById(R.id.imgHintIcon);

        popupLayerView.setWallPopupLayerDelegate(this);

        // On a phone in landscape, the popup layer fills the whole parent.
        if (!DeviceUtils.isTablet(this) && DeviceUtils.isLandscape(this)) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            popupLayerView.setLayoutParams(params);
        }

        setOnSoftKeyboardListener(popupLayerView);

        // Phones pick the menu layout from the current orientation. Tablets use layout 3 and hide
        // the calculator and grid entries.
        if (!DeviceUtils.isTablet(this)) {
            // The first call inflates the phone menu bar (override false).
            menuHandler
                    .setOrientation(DeviceUtils.isLandscape(getApplicationContext()) ? ConstantsUtils.ORIENTATION_LANDSCAPE
                            : ConstantsUtils.ORIENTATION_PORTRAIT, false);
        } else {
            menuHandler
                    .setOrientation(3, true);
            menuBottom.findViewById(R.id.menu_calculator).setVisibility(View.GONE);
            menuBottom.findViewById(R.id.menu_grid).setVisibility(View.GONE);
        }

        menuHandler.setDisplayWidth(displaymetrics.widthPixels);
        menuHandler.setOnToolSelectedListener(this);

        // The tablet toolbar buttons start disabled, and initWithWallSideModel enables them later
        // from the undo state. The details fragment exists only for walls that are not in a plan.
        if (DeviceUtils.isTablet(this)) {
            menuUndoButton = (ImageView) findViewById(R.id.menu_undo);
            menuUndoButton.setOnClickListener(this);
            menuUndoButton.setEnabled(false);
            menuRedoButton = (ImageView) findViewById(R.id.menu_redo);
            menuRedoButton.setOnClickListener(this);
            menuRedoButton.setEnabled(false);
            menuDeleteButton = (ImageView) findViewById(R.id.menu_delete);
            menuDeleteButton.setEnabled(false);
            menuDeleteButton.setOnClickListener(this);

            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);

            unwrapProperties(savedInstanceState);

            if (planById == null) {
                wallDetailsFragment = WallDetailsFragment.newInstance();
                wallDetailsFragment.setOnClickListener(this);
                wallDetailsFragment.setArguments(extras);
                wallDetailsFragment.setCurrentWall(currentProject, wall);
            }

            if (wallSideModel != null) {
                if (wall != null) {
                    wallSideModel.setWall(wall);
                }
                initWithWallSideModel(wallSideModel);
            }

            if (plan != null) {
                setNavTitle(plan.getName());
            } else {
                if (wall != null) {
                    setNavTitle(wall.getName());
                }
            }

            // The overview arrow is shown for standalone walls and for newly created walls only.
            if (planById == null || wallCreation) {
                findViewById(R.id.icon_nav_arrow).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.icon_nav_arrow).setVisibility(View.GONE);
            }
        } else {
            setupActionBar(true, ConstantsUtils.PLAN_HEADER);

            unwrapProperties(savedInstanceState);

            if (wallSideModel != null) {
                if (wall != null) {
                    wallSideModel.setWall(wall);
                }
                initWithWallSideModel(wallSideModel);
            }

            if (plan != null) {
                setNavTitle(plan.getName());
            } else {
                if (wall != null) {
                    setNavTitle(wall.getName());
                }
            }

        }

        if (DeviceUtils.isTablet(this)) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            popupLayerView.setLayoutParams(params);
        }

        // Note positions are computed against the measure height before the first draw. For plan
        // walls, notes are also refitted to the wall length with undo registration off.
        if (wallSideModel != null) {

            if (wall != null) {
                wall.calculateNotePositions(wallSideModel.getMeasureHeight());
                wallSideModel.getWall().calculatePreviousPositions(
                        wallSideModel.getMeasureHeight(),
                        true);

                if (wallSideModel.getPlan() instanceof PlanModel) {
                    getUndoManager().disableUndoRegistration();
                    wall.getWallSideModel().refreshNotePositionsForLength();
                    getUndoManager().enableUndoRegistration();
                }
            }
        }

        // Restores the state written in onSaveInstanceState: tool and toolbar highlight, an open
        // note popup, the details panel, the export dialog, and any open alert dialog.
        if (savedInstanceState != null) {
            isOrientationChanged = savedInstanceState.getBoolean("ORIENTATION_CHANGE");
            String identifier = savedInstanceState.getString("NOTE_POP_UP_OPEN");
            noteChanged = savedInstanceState.getBoolean("KEY_NOTE_MODIFIED");
            if (identifier != null) {
                onNotePopop(identifier);
            }

            selectedToolId = savedInstanceState.getInt("SELECTED_ID");
            activeIcon = savedInstanceState.getInt("ACTIVE_ICON");
            activeTool = savedInstanceState.getInt("ACTIVE_TOOL");
            tool = savedInstanceState.getInt("TOOL");
            isToolbarOpen = savedInstanceState.getBoolean("TOOLBAR_OPEN");
            wallImage = savedInstanceState.getString("WALL_IMAGE_PATH");

            // The saved tool value is mapped back to an action mode, and the icon view is found in
            // the phone menu child or the tablet left menu.
            actionMode = menuHandler.getWallActionModeForSavedId(tool);
            ImageView imageView;
            if (!DeviceUtils.isTablet(this)) {
                imageView = (ImageView) menuHandler.getChild().findViewById(activeIcon);
            } else {
                imageView = (ImageView) menuLeft.findViewById(activeIcon);
            }

            menuHandler.setToolBarOpen(isToolbarOpen);
            menuHandler.setHighlightedTool(activeIcon, activeTool);
            menuHandler.setActiveTool(imageView, activeTool);
            menuHandler.setMenuIconHighlighted(activeIcon);
            menuHandler.setWallActionMode(actionMode, isToolbarOpen);

            if (DeviceUtils.isTablet(this)) {
                if (savedInstanceState.getBoolean("DETAILS_FRAGMENT_IS_OPEN")) {
                    boolean mode = savedInstanceState.getBoolean("DETAILS_FRAGMENT");
                    onShowOverview(true, true);
                    wallDetailsFragment.setDetailsMode(mode);
                    String fragmentPlanName = savedInstanceState.getString("PLAN_NAME");
                    wallDetailsFragment.setEditPlanName(fragmentPlanName, true);
                }
            }

            if (savedInstanceState.getBoolean("PDF_ALERT_OPEN")) {
                initializePDFExportDialog();
            }

            boolean wallPopoverShowing = savedInstanceState.getBoolean("WALL_POPUP_OPEN");
            boolean suspensionPopupShowing = savedInstanceState.getBoolean("SUSPENSION_POPUP_OPEN");
            boolean isCeiling = savedInstanceState.getBoolean("SUSPENSION_IS_CEILING");
            boolean isBottom = savedInstanceState.getBoolean("WALL_IS_FLOOR");
            boolean isHeight = savedInstanceState.getBoolean("WALL_IS_HEIGHT");
            modifiedWallHeightPopUp = savedInstanceState.getBoolean("MODIFIED_WALL_HEIGHT_POP_UP");
            suspendedHeightPopUp = savedInstanceState.getBoolean("SUSPENDED_WALL_HEIGHT_POP_UP");
            totalWallHeightPopUp = savedInstanceState.getBoolean("TOTAL_WALL_HEIGHT_POP_UP");
            modifiedWallLengthPopUp = savedInstanceState.getBoolean("MODIFIED_WALL_LENGTH_POP_UP");
            showWarningAlert = savedInstanceState.getBoolean("SHOW_WARNING_ALERT");
            wallHeightValue = savedInstanceState.getDouble("MODIFIED_WALL_HEIGHT");

            // A pending warning is reopened on its own. Otherwise each height or length dialog
            // that was open is reopened.
            if (showWarningAlert) {
                showWallHeightWarning();
            } else {
                if (modifiedWallHeightPopUp) {
                    changeWallHeight(wallHeightValue, distanceMeasurement);
                }

                if (totalWallHeightPopUp) {
                    showHideAlertMsgForHeight();
                }

                if (modifiedWallLengthPopUp) {
                    showHideAlertMsgForLength();
                }

                if (suspendedHeightPopUp) {
                    showHideAlertForSuspendedHeight();
                }
            }

        }

        if (savedInstanceState != null) {
            this.isNoteAttachedSuccessfully = savedInstanceState.getBoolean("KEY_NOTE_ATTACHED_SUCCESS");
        }

        // The attach request is read from the intent only while no attachment has completed, so
        // rotation after a merge does not start it again.
        if (!this.isNoteAttachedSuccessfully) {
            this.noteIdToBeAttached = reflectionIntent.getStringExtra(KEY_NOTE_ID);
        }

        if (noteIdToBeAttached != null) {
            NoteModel unattachedNote = null;

            if (currentProject != null && currentProject.getNote().size() > 0) {
                for (NoteModel unattachedNot : currentProject.getNote()) {
                    if (unattachedNot.getIdentifier().equals(noteIdToBeAttached)) {
                        unattachedNote = unattachedNot;
                    }
                }
            }

            if (currentProject != null && currentProject.getTodo().size() > 0) {
                for (NoteModel unattachedtodo : currentProject.getTodo()) {
                    if (unattachedtodo.getIdentifier().equals(noteIdToBeAttached)) {
                        unattachedNote = unattachedtodo;
                    }
                }
            }

            if (unattachedNote != null) {
                actionMode = WallActionMode.Notes;
                menuHandler.setMenuIconHighlighted(R.id.menu_feedback);
                menuHandler.setNoteType(unattachedNote.getNoteType());
                noteIdToBeAttached = reflectionIntent.getStringExtra(KEY_NOTE_ID);
            }
        }

        wallDrawView.createStates();
    }

    /**
     * opens notepopup for selected note
     * @param identifier note identifier
     */
    private void onNotePopop(String identifier) {
        // Syncs the popup layer to the current pan/zoom, then selects the note in both the draw
        // view and the popup layer.
        onDragging();
        wallDrawView.setSelectedNote(wall.getNoteById(identifier));
        popupLayerView.setSelectedNote(wall.getNoteById(identifier));
    }


    /**
     * Hands the wall side's undo manager to the next instance across a configuration change.
     */
    @Override
    public UndoManager onRetainCustomNonConfigurationInstance() {
        return getUndoManager();
    }

    /**
     * Records tool, popup, dialog and note state under the keys that onCreate reads, and also
     * saves the wall to disk, since the activity may not come back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        selectedToolId = menuHandler.getHighlightedMenu();

        activeIcon = menuHandler.getHighlightedMenu();
        activeTool = menuHandler.getHighlightedTool(activeIcon);
        tool = menuHandler.getIntValueForWallActionMode(menuHandler.getWallActionMode());
        isToolbarOpen = menuHandler.getToolBarOpen();

        saveNoteTextWithoutSpace();

        // Always written as true. A restored instance therefore knows it was recreated and skips
        // the first-focus tool reset.
        outState.putBoolean("ORIENTATION_CHANGE", true);
        outState.putInt("SELECTED_ID", selectedToolId);
        outState.putInt("ACTIVE_ICON", activeIcon);
        outState.putInt("ACTIVE_TOOL", activeTool);
        outState.putInt("TOOL", tool);
        outState.putBoolean("TOOLBAR_OPEN", isToolbarOpen);
        outState.putBoolean("WALL_POPUP_OPEN", popupLayerView.isWallPopoverVisible());
        outState.putBoolean("SUSPENSION_POPUP_OPEN", popupLayerView.isSuspensionPopupVisible());
        outState.putBoolean("SUSPENSION_IS_CEILING", popupLayerView.isCeiling());
        outState.putBoolean("WALL_IS_FLOOR", popupLayerView.isBottom());
        outState.putBoolean("WALL_IS_HEIGHT", popupLayerView.isHeight());
        outState.putBoolean("MODIFIED_WALL_HEIGHT_POP_UP", modifiedWallHeightPopUp);
        outState.putBoolean("SUSPENDED_WALL_HEIGHT_POP_UP", suspendedHeightPopUp);
        outState.putBoolean("TOTAL_WALL_HEIGHT_POP_UP", totalWallHeightPopUp);
        outState.putBoolean("MODIFIED_WALL_LENGTH_POP_UP", modifiedWallLengthPopUp);
        outState.putDouble("MODIFIED_WALL_HEIGHT", wallHeightValue);
        outState.putBoolean("IS_NEW_WALL_CREATED", wallCreatedFlag);
        outState.putString("WALL_IMAGE_PATH", wallImage);
        outState.putBoolean("SHOW_WARNING_ALERT", showWarningAlert);

        if(wallDrawView.getSelectedNote() != null) {
            outState.putString("NOTE_POP_UP_OPEN", wallDrawView.getSelectedNote().getIdentifier());
        }

        // Marks this instance as recreated, so the following onDestroy keeps the undo stacks and
        // skips the extra save.
        isOrientationChanged = true;

        if (DeviceUtils.isTablet(this)) {
            outState.putBoolean("DETAILS_FRAGMENT_IS_OPEN",
                    detailsSlideIn.getVisibility() == View.VISIBLE);

            if (wallDetailsFragment != null) {
                outState.putBoolean("DETAILS_FRAGMENT", wallDetailsFragment.getDetailsMode());
                outState.putString("PLAN_NAME", wallDetailsFragment.getPlanName());
            }
        }

        saveWall();

        outState.putBoolean("PDF_ALERT_OPEN", isPDFDialogOpen);

        if (exportPDFChooserDialog != null && exportPDFChooserDialog.isVisible()) {
            exportPDFChooserDialog.store();
        }

        outState.putBoolean("KEY_NOTE_ATTACHED_SUCCESS", isNoteAttachedSuccessfully);
        outState.putBoolean("KEY_NOTE_MODIFIED", noteChanged);
    }

    /**
     * Re-reads the selected project from the app's project manager on every call and caches it in
     * currentProject.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity())
                .getProjectById(ThermalApp.getSelectedprojID());

        return currentProject;
    }

    /**
     * Saves with undo registration paused, so any model updates during the save do not add undo
     * steps when the user leaves the app.
     */
    @Override
    public void onUserLeaveHint() {
        getUndoManager().disableUndoRegistration();
        saveWall();
        savePlan();
        getUndoManager().enableUndoRegistration();
        super.onUserLeaveHint();
    }

    /**
     * A real exit saves and clears both undo histories. Every destroy unregisters the undo
     * listener and cancels an open alert dialog, so no dialog is left attached to a dead window.
     */
    @Override
    protected void onDestroy() {
        if (!isOrientationChanged) {
            saveWall();
            savePlan();
            if (getUndoManager() != null) {
                getUndoManager().removeAllActions();
            }
            if (wall != null && wall.getNoteUndoManager() != null) {
                wall.getNoteUndoManager().removeAllActions();
            }
        }
        if (wall != null) {
            wall.getUndoManager().removeUndoStackChangedNotification(this);
        }

        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The broadcast receivers and the settings listener are registered here and released in
     * onPause. Resume also redraws, reapplies any preselected note, closes the popovers, and
     * re-registers for undo notifications.
     */
    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        registerReceiver(mReceiverProcoreExport, new IntentFilter("PROCORE_UPLOAD_RESULT"));

        updateSystemUiVisibility();

        if (preselectedNote != null) {
            wallDrawView.setSelectedNote(preselectedNote);
            popupLayerView.setSelectedNote(plan.getNoteById(preselectedNote.getIdentifier()));
            preselectedNote = null;
        }

        if (wall != null) {
            wallDrawView.invalidate();
        }

        if ((popupLayerView != null)
                && popupLayerView.isNotePopupVisible()) {
            popupLayerView.getNotePopover().refreshNoteAdapter();
        }

        updateActionBar(false);

        // Every popover is closed and its edit field ended on resume, so no half-finished input
        // survives a return to the screen.
        if (popupLayerView != null) {
            popupLayerView.onCloseClicked();

            if (popupLayerView.objectPopover != null) {
                popupLayerView.objectPopover.hidePopup();
                popupLayerView.objectPopover.items[popupLayerView.objectPopover.getSelectedItemPosition()]
                        .endEditing();
            }

            if (popupLayerView.ceilingPopover != null) {
                popupLayerView.ceilingPopover.hidePopup();

                popupLayerView.ceilingPopover.getMenuItemView().endEditing();
            }

            if (popupLayerView.wallPopover != null) {

                popupLayerView.wallPopover.hidePopup();
                popupLayerView.wallPopover.getMenuItemView().endEditing();
            }
        }

        if (wall != null) {
            Map<String, Object> properties = new HashMap<>(4);
            properties.put("NAME", wall.getName());
            properties.put("LAST_MODIFIED_DATE", wall.getModifiedDate());
            properties.put("NUMBER_OF_OBJECTS", wall.getAllObjects().size());
            properties.put("NUMBER_OF_NOTES", wall.getAllNotes().size());

            // Toolbar state follows the note manager while the note popover is visible, and the
            // wall side's manager otherwise.
            UndoManager undoManager = getUndoManager();
            UndoManager noteUndoManager = wall.getNoteUndoManager();
            menuUndoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canUndo() : undoManager
                    .canUndo());
            menuRedoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canRedo() : undoManager
                    .canRedo());
            wall.getUndoManager().registerUndoStackChangedNotification(this);

        }

        /** registers listeners for settings changed event **/
        if (appSettings != null) {
            appSettings.addOnSettingsChangedListener(this);
        }
    }

    /**
     * Uploads the PDF named in the broadcast. A plan export uses the wall name, and any other
     * export uses the project name plus "_Wall". Spaces become underscores, so project "Site A"
     * uploads as "Site_A_Wall".
     */
    public void uploadFileToProcore(Intent intent) {

        progress = ProgressDialog.show(this, "", getString(R.string.upload_procore), true);

        if (intent != null) {
            filePath = intent.getStringExtra("PDF_FILE_PATH");
            String planIdentifier = intent.getStringExtra("PLAN_ID");
            try {
                if (filePath != null) {
                    File createdPdf = new File(filePath);
                    if (createdPdf.exists()) {
                        String uploadFileName = "";
                        if (planIdentifier != null) {
                            uploadFileName = wall.getName().replace(' ', '_');
                        } else {
                            uploadFileName = currentProject.getName().replace(' ', '_') + "_Wall";
                        }
                        ProcoreApiUtil.uploadFile(this, createdPdf, uploadFileName, targetFolder);
                        uploadToProcore = false;
                    }
                } else {
                    Toast.makeText(this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                }
                // The broadcast is removed after it is handled, so it is not delivered again on
                // the next registration.
                removeStickyBroadcast(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            }
        }
    }

    /**
     * Connection changes are passed on as broadcasts, so other listeners in the app can react.
     */
    @Override
    public void onDeviceConnected(MTBluetoothDevice connectedDevice) {
        super.onDeviceConnected(connectedDevice);
        Intent intent = new Intent("BT_DEVICE_CONNECTED");
        sendBroadcast(intent);

    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        Intent intent = new Intent("DEVICE_DISCONNECTED");
        sendBroadcast(intent);
    }

    @Override
    protected void onSofKeyboardChanged(boolean isOpen) {
        showMenus(!isOpen);
        super.onSofKeyboardChanged(isOpen);
    }

    public void UserLeaveHint() {
        saveWall();
        super.onUserLeaveHint();
    }

    /**
     * Returns the wall note that received the attached note, together with the wall id, as
     * RESULT_OK.
     */
    private void setResultForIntent() {
        Intent mIntent = getIntent();
        mIntent.putExtra("EXTRA_KEY_NOTE_ID", newGeneratedId);
        mIntent.putExtra("EXTRA_KEY_ATTACHED_ID", wall.getIdentifier());
        setResult(RESULT_OK, mIntent);

    }

    /**
     * Result code 1 tells the caller that the attached note no longer exists.
     */
    private void setResultForIntentDeleted() {
        Intent mIntent = getIntent();
        setResult(1, mIntent);
    }

    private void setResultForNoteIntent() {
        Intent mIntent = getIntent();
        mIntent.putExtra("EXTRA_KEY_NOTE_ID", openedNoteId);
        mIntent.putExtra("EXTRA_KEY_ATTACHED_ID", wall.getIdentifier());
        setResult(RESULT_OK, mIntent);
    }

    /**
     * Accepts only result types 1, 6, 7, 8, 9 and 14. These are posted to the popup and passed to
     * the base handler; any other type only shows a toast asking to switch the device mode.
     */
    @Override
    public void didReceiveGLMMeasurement(final DistanceMeasurement distanceMeasurement,
            boolean distanceInPixels) {
        if (distanceMeasurement != null) {
            if (distanceMeasurement.getResultType() != 1 && distanceMeasurement.getResultType() != 7
                    && distanceMeasurement.getResultType() != 8 && distanceMeasurement.getResultType() != 9
                    && distanceMeasurement.getResultType() != 6 && distanceMeasurement.getResultType() != 14) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(WallViewActivity.this, getResources().getString(R.string.please_switch_to_distance_measure_mode_on_your_glm), Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (distanceMeasurement != null
                    && (distanceMeasurement.getResultType() == 1 || distanceMeasurement.getResultType() == 7
                    || distanceMeasurement.getResultType() == 8 || distanceMeasurement.getResultType() == 9
                    || distanceMeasurement.getResultType() == 6 || distanceMeasurement.getResultType() == 14)) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onMeasurement(distanceMeasurement.getResultValue());
                    }
                });
                super.onMeasurementResult(distanceMeasurement);
            }
        }
    }

    /**
     * Starts the wall PDF export. For Thai, Arabic, Farsi and Korean, the locale and language key
     * are first switched to the default. The orientation is locked until a receiver unlocks it,
     * and the project, wall and plan ids go to the service.
     */
    @Override
    public void exportPdf(ExportSettings settings) {
        progress = ProgressDialog.show(this, "", getString(R.string.exporting_to_pdf), true);

        // Switch to the default locale for thai, arabic, farsi and korean.
        Configuration configuration = new Configuration();
        if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_thai_export))
                || appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_arabic_export))
                || appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_farsi_export))
                || appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_ko))) {
            Locale defaultLocale = new Locale(getResources().getString(R.string.lang_en));
            Locale.setDefault(defaultLocale);
            configuration.locale = defaultLocale;
            setLocale = appSettings.getLanguageKey();
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(configuration, null);
        }

        // From JELLY_BEAN_MR2 on, the current orientation is locked directly. Older versions lock
        // to sensor landscape or sensor portrait, whichever matches the current configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Intent startPdfServiceIntent = new Intent(this, WallPdfExportService.class);
        startPdfServiceIntent.putExtra("ProjectID", currentProject.getIdentifier());
        startPdfServiceIntent.putExtra("WallId", wallID);
        // A wall of a plan is found through its plan, so the service gets the plan too.
        startPdfServiceIntent.putExtra("PlanId", plan != null ? plan.getIdentifier() : null);
        startPdfServiceIntent.putExtra("language", appSettings.getLocale().getLanguage());
        startService(startPdfServiceIntent);

    }

    /**
     * Saves before the receivers and the settings listener are released, and dismisses the
     * progress dialog so it is not left attached to a window that is pausing.
     */
    @Override
    protected void onPause() {
        saveWall();
        savePlan();
        if (progress != null) {
            progress.dismiss();
        }
        unregisterReceiver(mReceiverPDF);
        unregisterReceiver(mReceiverProcoreExport);

        /** unregister settings changed event **/
        if (appSettings != null) {
            appSettings.removeOnSettingsChangedListener(this);
        }

        saveTitleText();

        super.onPause();
    }

    /**
     * Puts the export settings back to their values from before this screen changed them, using
     * the tablet or the phone variant.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (!DeviceUtils.isTablet(getApplicationContext())) {
            setPreviousExportSettings();
        } else {
            setPreviousExportSettingsForTablet();
        }
    }

    /**
     * On tablets, every settings change refreshes the snapshot that
     * setPreviousExportSettingsForTablet restores from.
     */
    @Override
    public void onSettingsChanged(AppSettings settings) {

        ExportSettings exportSettings = getExportSettings();

        if (null != exportSettings && DeviceUtils.isTablet(this)) {
            notesCheckPrev = exportSettings.isExportNotes();
            todoCheckPrev = exportSettings.isExportTodos();
            anglesCheckPrev = exportSettings.isExportAngles();
            selfMeasuredCheck = exportSettings.isExportOnlySelfMeasured();
            unitPrev = exportSettings.getUnit();
            positionPrev = exportSettings.getDecimalPlaces();
        }
    }

    /**
     * When no change was flagged, the snapshot is written back into the export settings. When a
     * change was flagged, the snapshot takes the new values instead. The flag is cleared in both
     * cases.
     */
    private void setPreviousExportSettingsForTablet() {
        ExportSettings exportSettings = getExportSettings();
        if (exportSettings != null && exportSettings.isSettingsChanged() == false) {
            exportSettings.setExportNotes(notesCheckPrev);
            exportSettings.setExportTodos(todoCheckPrev);
            exportSettings.setExportAngles(anglesCheckPrev);
            exportSettings.setExportOnlySelfMeasured(selfMeasuredCheck);
            exportSettings.setDecimalPlaces(positionPrev);
            exportSettings.setUnit(unitPrev);
            exportSettings.store();
        } else if (exportSettings.isSettingsChanged()) {
            notesCheckPrev = exportSettings.isExportNotes();
            todoCheckPrev = exportSettings.isExportTodos();
            anglesCheckPrev = exportSettings.isExportAngles();
            selfMeasuredCheck = exportSettings.isExportOnlySelfMeasured();
            unitPrev = exportSettings.getUnit();
            positionPrev = exportSettings.getDecimalPlaces();
        }
        exportSettings.setSettingsChanged(false);
    }

    @Override
    public boolean sendPdf(Activity activity, IPdfRenderer renderer) {

        return false;
    }

    @Override
    public boolean renderPdf(IPdfRenderer renderer, ExportSettings settings) {

        return false;
    }

    @Override
    public void exportPdf(Activity activity, ExportSettings exportSettings,
            ArrayList<String> filesPaths, ArrayList<String> filesPaths1,
            ArrayList<String> filesPaths2, ArrayList<String> filesPaths3,
            ArrayList<String> filesPaths4, ArrayList<String> filesPaths5,
            ArrayList<String> filesPaths6, Boolean incReport, Boolean defaultTemplate,
            Boolean customTemplate, ArrayList<String> arrayList1,
            ArrayList<String> arrayList2, ArrayList<String> arrayList4) {

    }

    @Override
    public void exportPdfMaterial(ExportSettings exportSettings) {

    }

    @Override
    public boolean renderPdfMaterial(IPdfRenderer renderer, ExportSettings settings,
            ArrayList<String> filesPaths, ArrayList<String> filesPaths1, ArrayList<String> filesPaths2, boolean loadObjCanvas) {

        return false;
    }

    @Override
    public void connectivityStatusChanged(int status) {
    }

    /**
     * Hides the status bar and lets the layout use the full screen, but only on devices with a
     * navigation bar.
     */
    private void updateSystemUiVisibility() {
        if (hasNavBar()) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Export settings are fetched once from the settings manager and cached for the rest of the
     * activity's life.
     */
    private ExportSettings getExportSettings() {
        if (exportSettings == null) {
            exportSettings = ThermalApp.getSettingsManager(this).getExportSettings();
        }

        return exportSettings;
    }

    /**
     * The requested height is stored first, so the yes/no dialog can be rebuilt with it after
     * rotation.
     */
    @Override
    public void showHideAlertMsg(double wallHeight, DistanceMeasurement distanceMeasurement) {
        this.wallHeightValue = wallHeight;
        changeWallHeight(wallHeight,distanceMeasurement);
    }

    /**
     * The flag stays true while the dialog is open, so rotation reopens it. OK clears it. The
     * dialog replaces alertDialog, which onDestroy cancels.
     */
    @Override
    public void showHideAlertMsgForHeight() {
        totalWallHeightPopUp = true;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(getResources().getString(R.string.wall_height));

        // set dialog message
        alertDialogBuilder.setMessage(getResources().getString(R.string.wall_height_alert_msg))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        totalWallHeightPopUp = false;
                    }
                });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        // show it
        if(alertDialog != null) {
            if(!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }

    @Override
    public void showHideAlertMsgForLength() {
        modifiedWallLengthPopUp = true;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(getResources().getString(R.string.wall_length));

        // set dialog message
        alertDialogBuilder.setMessage(getResources().getString(R.string.wall_length_invalid))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        modifiedWallLengthPopUp = false;
                    }
                });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        // show it
        if(alertDialog != null) {
            if(!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Asks whether the new height applies to both sides. Yes sets both measure heights in one undo
     * group; No sets only the side shown. Either answer clears the flag that restores the dialog.
     */
    private void changeWallHeight(final double height, final DistanceMeasurement distanceMeasurement) {
        modifiedWallHeightPopUp = true;
        this.distanceMeasurement = distanceMeasurement;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(getResources().getString(R.string.wall_height));

        // set dialog message
        alertDialogBuilder.setMessage(getResources()
                .getString(R.string.wall_height_edit_msg)).setCancelable(
                false).setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        changeWallHeightForBothSides(height, distanceMeasurement);
                        modifiedWallHeightPopUp = false;
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        changeWallHeightForOneSide(height, distanceMeasurement);
                        modifiedWallHeightPopUp = false;
                    }
                });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

      // show it
        if(alertDialog != null) {
            if(!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Clamps the height to the range 0 to 6000 before use, so -20 becomes 0 and 7200 becomes 6000.
     * Grouping lets a single undo revert both sides together.
     */
    private void changeWallHeightForBothSides(double height, DistanceMeasurement distanceMeasurement) {

        if (height < 0.0) {
            height = 0.0;
        }

        if (height > 6000.0) {
            height = 6000.0;
        }

        if(wallSideModel != null) {
            wallSideModel.getUndoManager().beginUndoGrouping();
            wallSideModel.getWall().setMeasureHeight1(height,distanceMeasurement);
            wallSideModel.getWall().setMeasureHeight2(height,distanceMeasurement);
            wallSideModel.getUndoManager().endUndoGrouping();
        }
    }

    /**
     * Applies the same clamp as the both-sides variant, then sets only the height of the side
     * currently shown.
     */
    private void changeWallHeightForOneSide(double height, DistanceMeasurement distanceMeasurement) {
        if (height < 0.0) {
            height = 0.0;
        }

        if (height > 6000.0) {
            height = 6000.0;
        }

        if(wallSideModel != null) {
            if(wallSideModel.getWallSide() == WallSideSelection.First) {
                wallSideModel.getWall().setMeasureHeight1(height,distanceMeasurement);
            } else {
                wallSideModel.getWall().setMeasureHeight2(height,distanceMeasurement);
            }
        }
    }


    @Override
    public void showHideAlertForSuspendedHeight() {
        suspendedHeightPopUp = true;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(getResources().getString(R.string.ceiling_alert));

        // set dialog message
        alertDialogBuilder.setMessage(getResources().getString(R.string.ceiling_alert_msg))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        suspendedHeightPopUp = false;
                    }
                });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        // show it
        if(alertDialog != null) {
            if(!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Used by the object-size checks. The flag keeps the warning across rotation, and in onCreate
     * it takes precedence over the other dialogs.
     */
    @Override
    public void showWallHeightWarning() {
        showWarningAlert = true;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(getResources().getString(R.string.warning_title));

        // set dialog message
        alertDialogBuilder.setMessage(getResources().getString(R.string.wall_height_warning))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        showWarningAlert = false;
                    }
                });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        // show it
        if(alertDialog != null) {
            if(!alertDialog.isShowing()) {
                alertDialog.show();
            }

        }

    }

    /**
     * An audio change refreshes the popover's audio icon and then updates the undo buttons like a
     * text change does.
     */
    @Override
    public void onNoteAudioChanged() {
        if ((this.popupLayerView != null) && this.popupLayerView.getNotePopover() != null) {
            this.popupLayerView.getNotePopover().refreshAudioIcon();
        }
        onNoteTextChanged();
    }

    /**
     * Commits the note's pending undo text when it is not empty and does not end with a space. The
     * pending text is then set to " ", so the same text is not committed twice. For example,
     * "Crack" is committed and the pending text becomes " ".
     */
    private void saveNoteTextWithoutSpace() {

        if ((popupLayerView != null) && (popupLayerView.getNotePopover() != null)) {

            NoteElementModel element = popupLayerView.getNotePopover().getNoteElement();
            if ((element != null) && (element.getNoteUndoText() != null) && (element.getNoteUndoText().endsWith(" ") == false)
                    && (element.getNoteUndoText().isEmpty() == false)) {
                popupLayerView.getNotePopover().getNoteElement().setElementText(element.getNoteUndoText());
                element.setNoteUndoText(" ");
                onNoteTextChanged();
            }

        }
    }

    @Override
    public void onTodoUpdate() {
        onNoteTextChanged();
    }

    /**
     * For height checks, every object on the wall is compared with the given size. Otherwise the
     * one object size is compared with the wall height (strips) or the side length, and the
     * warning shows only if requested and the wall size is positive.
     */
    @Override
    public boolean checkForObjectsSizeWithRespectWall(WallSideModel wallSideModel, ObjectModel objectModel, double objectSize, boolean isStrip, boolean isHeight, boolean showingWarning) {

        if(isHeight) {

            boolean result = checkForAllObjectsInWall(wallSideModel, objectSize, isStrip);

            if(result) {
                showWallHeightWarning();
            }
            return result;
        } else {
            double wallSize = 0.0;
            if (isStrip) {
                wallSize = wallSideModel.getMeasureHeight();
            } else {
                wallSize = wallSideModel.getWallSideLength();
            }

            boolean result = checkForObjectSizeWithValues(objectSize, wallSize);

            if( result && showingWarning && wallSize > 0.0) {
                showWallHeightWarning();
            }

            return result;
        }
    }

    /**
     * Stops at the first object larger than the limit. With widthOnly true, each object's height
     * is compared; otherwise its width is.
     */
    private boolean checkForAllObjectsInWall(WallSideModel wallSideModel, double outerSize, boolean widthOnly) {

        boolean result = false;
        for (ObjectModel object : wall.getAllObjects()) {
            double objectSize = widthOnly ? object.getSize().getHeight() : object.getSize().getWidth();
            if(checkForObjectSizeWithValues(objectSize, outerSize)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Strictly greater means too large, so an object of 1200 on a line of 1200 passes, and 1201
     * fails.
     */
    @Override
    public boolean checkForObjectSizeWithValues(double objectSize, double lineSize) {
        boolean isValid = false;
        if(objectSize > lineSize) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Checks every object's height against the new dimension and shows the warning if any object
     * exceeds it.
     */
    @Override
    public boolean checkForObjectDimensionWithInWall(final WallSideModel wallSideModel, final double objectDimension) {
        boolean result = checkForAllObjectsInWall(wallSideModel, objectDimension, true);
        if(result) {
            showWallHeightWarning();
        }
        return result;

    }

    @Override
    public void updateActionBar(boolean hideActionBar) {

        if (getActionBar() != null) {
            if (hideActionBar) {
                getActionBar().hide();
            } else {
                getActionBar().show();
            }

        }
    }


    /**
     * Phone landscape only. Both cases fill the parent, and the note case also adds RIGHT_OF and
     * BELOW rules with anchor id 0.
     */
    @Override
    public void updatePopupOnLandscape(boolean isNotePopover) {

        if (!DeviceUtils.isTablet(this) && DeviceUtils.isLandscape(this)) {
            RelativeLayout.LayoutParams params = null;

            if(!isNotePopover) {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                popupLayerView.setLayoutParams(params);
            } else {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.RIGHT_OF, 0);
                params.addRule(RelativeLayout.BELOW, 0);
                popupLayerView.setLayoutParams(params);
            }
        }
    }

    /**
     * Phone portrait only. A selected note adds a bottom margin of pad_50px to the popup layer,
     * and deselection sets it back to pad_0dp.
     */
    @Override
    public void updatePopupOnNoteSelected(boolean isSelected) {

        if (!DeviceUtils.isTablet(this) && !DeviceUtils.isLandscape(this)) {
            RelativeLayout.LayoutParams params = null;

            if(!isSelected) {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pad_0dp);
                popupLayerView.setLayoutParams(params);
            } else {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pad_50px);
                 popupLayerView.setLayoutParams(params);
            }
        }
    }

    private int getImageForHelpText(int id) {
        int imageId = R.drawable.ic_select;

        switch (id) {
            case R.id.menu_feedback_note:
                imageId = R.drawable.ic_notes_infobar;
                break;

            case R.id.menu_feedback_todo:
                imageId = R.drawable.ic_checkmark_infobar;
                break;

            case R.id.menu_text:
                imageId = R.drawable.ic_textlabel_infobar;
                break;
        }

        return imageId;
    }
}
