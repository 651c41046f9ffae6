/*
 * Runs the plan editing screen. It looks up the plan named by the launching intent in the current
 * project and binds that plan to a drawing view, a grid view, a popup layer and a tool-menu
 * handler, then relays the delegate callbacks between them. Scroll, drag and navigator callbacks
 * from the drawing view are passed on to the grid, popup layer, scale ratio and draft image, so
 * all layers share one scale and offset. Bluetooth measurements are routed by result type to wall,
 * measure-line or angle values. Undo and redo use either the plan's undo manager or a separate
 * note undo manager, depending on whether the note popover is visible. The plan is saved on back,
 * on the user-leave hint and on a non-rotation destroy; export starts a PDF service whose
 * completion broadcast either shares the file or uploads it to a chosen target folder.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.impl.MTBluetoothDevice;
import com.bosch.ptmt.thermal.enums.DisplayMode;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.ObjectSubType;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.PlanObjectType;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.enums.WallDrawMode;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.CGSize;
import com.bosch.ptmt.thermal.model.MeasureLineModel;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTextBoxModel;
import com.bosch.ptmt.thermal.model.NoteTodoModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.PlanObjectModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallAngleModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.ThermoMeasurement;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.service.project.DetailedPlanPdfExportService;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.adapter.NoteAdapter;
import com.bosch.ptmt.thermal.ui.fragment.ExportDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.NavigationDrawerFragment;
import com.bosch.ptmt.thermal.ui.fragment.PlanDetailsFragment;
import com.bosch.ptmt.thermal.ui.fragment.ShowBracketsFragmentDialog;
import com.bosch.ptmt.thermal.ui.fragment.TextNoteDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.PlanDialogFragment;
import com.bosch.ptmt.thermal.ui.pdf.IPdfExporter;
import com.bosch.ptmt.thermal.ui.pdf.IPdfRenderer;
import com.bosch.ptmt.thermal.ui.view.DrawPlanViewDelegate;
import com.bosch.ptmt.thermal.ui.view.Motion;
import com.bosch.ptmt.thermal.ui.view.PlanDrawView;
import com.bosch.ptmt.thermal.ui.view.PlanGridView;
import com.bosch.ptmt.thermal.ui.view.PlanPopupLayerView;
import com.bosch.ptmt.thermal.ui.view.ScaleRatioView;
import com.bosch.ptmt.thermal.ui.view.SketchOrientationHandler;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.ExportUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.MenuModulHandler;
import com.bosch.ptmt.thermal.utils.OnMenuSelectedListener;
import com.bosch.ptmt.thermal.utils.Procore.AlertDialogueUtil;
import com.bosch.ptmt.thermal.utils.Procore.ProcoreApiUtil;
import com.bosch.ptmt.thermal.utils.Procore.ProcoreOAuthUtil;
import com.bosch.ptmt.thermal.utils.Screen;
import com.bosch.ptmt.thermal.utils.UndoManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanActivity extends AbstractBaseActivity implements IBTDeviceManager.OnBTDeviceListener,
        PlanPopupLayerView.PlanPopupLayerDelegate, UndoManager.UndoManagerDidCloseUndoGroupNotification,
        PlanModel.ShowBracketsNotificationListener, OnMenuSelectedListener, View.OnClickListener, DrawPlanViewDelegate,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        IPdfExporter,
        ImageLoadingListener,
        ExportDialogFragment.onPDFDismissListner,
        AppSettings.OnSettingsChangedListener,
        NoteAdapter.OnTextChangedListener, NoteAdapter.OnAudioChangedListener, NoteModel.OnTodoChangedListener {
    public static final String KEY_PROJECT_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID";
    public static final String KEY_PLAN_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID";
    public static final String KEY_PLAN_CREATED = "com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_CREATED";
    public static final String NOTE_ACTIVITY = "com.bosch.ptmt.thermal.ui.activity.NOTE_ACTIVITY";
    public static final String TODO_ACTIVITY = "com.bosch.ptmt.thermal.ui.activity.TODO_ACTIVITY";
    public static final String KEY_NOTE_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID";
    /**
     * Length in milliseconds of the details panel slide animation and of the matching rotation of
     * the navigation arrow in onShowOverview.
     */
    private static final int MENU_ANIMATION_DURATION = 450;
    /**
     * Path of the last PDF handed to the share or upload code. uploadFileToProcore sets it and
     * onActivityResult (request 10) reads it; because it is static, every instance of this
     * activity shares it.
     */
    private static String filePath;
    private static String newGeneratedId;
    /**
     * Cleared once a text box dialog has been opened from onSelectedNoteChanged, so later
     * selections do not stack a second dialog. Because the field is public and static, code
     * outside this instance can also reset it.
     */
    public static boolean showNoteDialog = true;
    /**
     * activeIcon, activeTool, selectedToolId, tool and the toolbar-open flag are filled from the
     * menu handler in onSaveInstanceState and read back in onCreate to restore the highlighted
     * tool after recreation.
     */
    private int activeIcon;
    private int activeTool;
    private AlertDialog alertConvert;
    private Bundle bundle;
    private int selectedToolId;
    private int tool;
    private PlanActionMode actionMode;
    private MeasureMode measureMode;
    private MenuModulHandler menuHandler;
    private View menuNavigator;
    private View menuDraft;
    private View menuLeft;
    private View menuBottom;
    private Menu overFlowContextMenu;
    private PlanDetailsFragment planDetailsFragment;
    private PlanModel plan;
    private PlanDrawView planDrawView;
    private PlanGridView planGridView;
    private PlanPopupLayerView popupLayerView;
    private ProgressDialog progress;
    private ScaleRatioView scaleRatio;
    private ScaleGestureDetector scaleDetector;
    private int mTouchSlop;
    private DrawerLayout mDrawerLayout;
    private View detailsSlideIn;
    private ImageView draftView;
    private boolean isDraftActivated;
    private boolean scaleStarted;
    /**
     * Translation of the drawing view, negated, captured in onStartNavigatorMove.
     * onDoNavigatorMove adds each navigator drag to this offset rather than to the live
     * translation, so drag deltas do not accumulate.
     */
    private CGPoint moveStartOffset;
    private String noteIdToBeAttached;
    private ProjectModel currentProject;
    /**
     * Touch reference points for dragging the draft image. mInitialMotion is the ACTION_DOWN
     * point; mMotion is the last point whose movement exceeded the touch slop.
     */
    private Motion mInitialMotion;
    private Motion mMotion;
    private TextView toolsHelpText;
    private ImageView toolsHelpIcon;
    private RelativeLayout toolsHelpLayout;
    private TextView mTotalSurfaceLabel;
    private ImageView menuGridButton;
    private boolean mIsIndividualPlan;
    private ShowBracketsFragmentDialog dialog;
    private boolean isToolbarOpen = false;
    /**
     * True after onSaveInstanceState has run, and restored from the saved state. While set,
     * re-centring on focus, the initial tool selection, setPlanActionMode and the save in
     * onDestroy are skipped. onRestart clears it.
     */
    private boolean isOrientationChanged = false;

    private ExportDialogFragment exportPDFChooserDialog;
    private boolean firstFocus;
    private boolean isOpen = false;
    private boolean convertDialogOpen = false;
    private boolean isPDFDialogOpen = false;
    private boolean isFirstTime = false;
    private boolean isNoteAttachedSuccessfully = false;

    /**
     * Taken from KEY_PLAN_CREATED. While it is set, each focus gain centres a fixed sheet area.
     * The delayed runnable in onWindowFocusChanged clears it, and on tablets that runnable first
     * opens the details panel in edit mode.
     */
    private boolean planCreatedFlag;
    private String openedNoteId;
    private boolean openedFromNote;
    private boolean openedFromTodo;
    private String planID;
    private String setLocale = null;
    private boolean isNoteDeletedSuccessfully = false;
    private boolean noteChanged;
    private String deletedNoteId;
    /**
     * Snapshot of the export options taken in onSettingsChanged on tablets.
     * setPreviousExportSettingsForTablet writes it back after an export unless the settings were
     * marked as changed.
     */
    private boolean notesCheckPrev = true;
    private boolean todoCheckPrev = true;
    private boolean anglesCheckPrev = true;
    private boolean selfMeasuredCheck = true;
    private Unit unitPrev;
    private int positionPrev;
    private ExportSettings exportSettings;
    /**
     * Measurement value shown in the brackets dialog. It is saved as "MEAS_VALUE" so the dialog
     * can be rebuilt with the same value after recreation; -1 means no dialog has run yet.
     */
    private float measuredValidatedValue = -1;
    private boolean isShowBracketDialogOpen = false;
    /**
     * Set by onMeasureLengthChanged after a plan-wide rescale. The next repositionShape call with
     * nothing selected consumes it, instead of restoring the zoom and offset saved before the
     * rescale.
     */
    private boolean isPlanResized = false;
    /**
     * Text box note chosen in onSelectedNoteChanged. onCreateNote adds text only to this note, and
     * only when the dialog reports the same identifier.
     */
    private NoteModel noteModelForTextBox;
    /**
     * Marks a plan that came from a quick-sketch conversion ("exportToPlan" extra). savePlan then
     * marks the plan modified, and back navigation starts RetrieveCustomerData with the
     * exportToPlan extra.
     */
    private boolean exportFlag;
    /***
     * Procore Integration variables
     */
    private JSONObject targetFolder = new JSONObject();
    /**
     * Decides what happens when the PDF-created broadcast arrives: upload when true, share when
     * false. The click handlers set it right after starting the export; on tablets the export
     * dialog runs later, and the phone path opens a separate activity.
     */
    private boolean uploadToProcore = false;
    /**
     * Receives the PDF service's completion broadcast. It is registered in onResume and
     * unregistered in onPause, so a PDF finished while the activity is paused is not handled here.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // exportPdf may have locked the orientation while the PDF was rendered; any broadcast
            // delivered here unlocks it again before the result is handled.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (intent != null) {
                    // uploadToProcore was set by the menu action that started this export, which
                    // decides between uploading and sharing.
                    if (uploadToProcore) {
                        // Get file from Intent and upload to procore
                        uploadFileToProcore(intent);
                    } else {
                        // Share pdf
                        ExportUtils.handleImageToPdfShare(intent, filePath, currentProject, PlanActivity.this, appSettings);
                    }
                    // Once the file has been handed on, the export settings are reverted through
                    // the phone or tablet variant.
                    if (!DeviceUtils.isTablet(getApplicationContext())) {
                        setPreviousExportSettings();
                    } else {
                        setPreviousExportSettingsForTablet();
                    }
                }
            } else if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        }
    };
    /**
     * Receives the upload result and shows it in an alert. The progress dialog started in
     * uploadFileToProcore is dismissed first and the orientation is unlocked.
     */
    private final BroadcastReceiver mReceiverProcoreExport = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            if ("PROCORE_UPLOAD_RESULT".equals(intent.getAction())) {
                if (intent != null) {
                    String resultString = intent.getStringExtra("PROCORE_UPLOAD_RESULT");
                    String resultMsg = intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");
                    String title = getResources().getString(R.string.document_titled);
                    // The message is the title string, the plan name with spaces turned into
                    // underscores, then the result text. For example, "Ground Floor" gives
                    // "Ground_Floor", the same name uploadFileToProcore uses for the file.
                    AlertDialogueUtil.displayAlertDialogue(PlanActivity.this, resultString, title + plan.getName().replace(' ', '_') + resultMsg);
                }
            }

        }
    };

    /**
     * Set by the brackets dialog so the open state saved in onSaveInstanceState ("SHOW_VALUE")
     * matches what is on screen.
     */
    public void setShowBracketDialogOpen(boolean showBracketDialogOpen) {
        this.isShowBracketDialogOpen = showBracketDialogOpen;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    /**
     * A failed or cancelled load of the draft image clears the popup layer's draft preview, so it
     * does not keep a stale bitmap.
     */
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        popupLayerView.setDraftImage(null);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        popupLayerView.setDraftImage(null);
    }

    @Override
    public void onBackPressed() {

        // On a phone in landscape, back first closes any selected, measure, angle or measure-line
        // popover that is visible in full-screen mode, and the screen stays open.
        if (!DeviceUtils.isTablet(this) && DeviceUtils.isLandscape(this) && (popupLayerView != null && ((popupLayerView.getSelectedPopover() != null && popupLayerView.getSelectedPopover().isVisible() && popupLayerView.getSelectedPopover().isFullScreenMode) ||
                (popupLayerView.getMeasurePopover() != null && popupLayerView.getMeasurePopover().isVisible() && popupLayerView.getMeasurePopover().isFullScreenMode) ||
                (popupLayerView.getAnglePopover() != null && popupLayerView.getAnglePopover().isVisible() && popupLayerView.getAnglePopover().isFullScreenMode) ||
                (popupLayerView.getMeasureLinePopover() != null && popupLayerView.getMeasureLinePopover().isVisible() && popupLayerView.getMeasureLinePopover().isFullScreenMode)))) {
            popupLayerView.onCloseClicked();
            return;
        }

        if (popupLayerView != null) {
            closeSoftKeyboard();
        }
        // On tablets, back only slides the open details panel away. Otherwise, for a plan
        // converted from a quick sketch, RetrieveCustomerData is started with CLEAR_TOP before the
        // normal back handling continues.
        if (DeviceUtils.isTablet(this)) {
            if (detailsSlideIn.getVisibility() == View.VISIBLE) {
                toggleOverview(true);
                return;
            } else {
                if (exportFlag) {
                    Intent intent = new Intent(this, RetrieveCustomerData.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("exportToPlan", true);
                    startActivity(intent);
                }
            }
        }
        // The current zoom and translations become the "old" values; repositionShape restores
        // these when a selection is cleared, so the next open starts from the view the user left.
        if (plan != null) {
            planDrawView.deselectWall();

            plan.resetFlags();
            plan.setZoomScaleOld(plan.getZoomScale());
            planDrawView.setTranslationDxOld(planDrawView.getTranslationDx());
            planDrawView.setTranslationDyOld(planDrawView.getTranslationDy());
            planDrawView.setTranslationScaleOld(planDrawView.getTranslationScale());
            planDrawView.setConstScreenScaleOld(planDrawView.getConstantScreenScale());
        }
        if (plan != null) {
            // When DeviceUtils reports a rotated floor plan, 90 degrees are subtracted from the
            // screen rotation before it is stored as the preview angle; for example, 90 is stored
            // as 0.
            if (DeviceUtils.getDeviceRotationAngle(this, plan.isFromFloorPlan())) {
                plan.setPreviewRotationAngle(DeviceUtils.getScreenRotationAngle(this) - 90);
            } else {
                plan.setPreviewRotationAngle(DeviceUtils.getScreenRotationAngle(this));
            }
        }

        // Pending note text is committed before saving so it reaches the stored plan.
        saveNoteTextWithoutSpace();
        if (!DeviceUtils.isTablet(this)) {
            onPrepareOptionsMenu(overFlowContextMenu);
        }

        // The plan is saved, then both undo stacks are emptied so a reopened plan starts with no
        // history from this session.
        savePlan();
        plan.getUndoManager().removeAllActions();
        plan.getNoteUndoManager().removeAllActions();
        if (exportFlag && !DeviceUtils.isTablet(this)) {
            Intent intent = new Intent(this, RetrieveCustomerData.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("exportToPlan", true);
            startActivity(intent);
        }
        if (isNoteAttachedSuccessfully && plan.getNoteById(newGeneratedId) != null) {
            setResultForIntent();
            finish();
        }
        if (isNoteAttachedSuccessfully && plan.getNoteById(newGeneratedId) == null && currentProject.getNoteById(openedNoteId) == null && currentProject.getTodoById(openedNoteId) == null) {
            setResultForIntentDeleted();
            finish();
        }

        // The export title is reset to match the plan type before leaving (phones only; see
        // saveTitleText).
        saveTitleText();

        closeSoftKeyboard();
        if ((exportFlag)) {
            exportFlag = false;
        }
        // Open popovers are closed before the activity is popped so their edits end first.
        if (popupLayerView != null) {
            popupLayerView.onCloseClicked();
        }

        closeSoftKeyboard();
        super.onBackPressed();
    }

    /**
     * On phones, the stored export title is set to the quick-sketch or plan string according to
     * the plan type. Tablets leave the title untouched.
     */
    private void saveTitleText() {
        if (!DeviceUtils.isTablet(getApplicationContext())) {
            ExportSettings exportSettings = getExportSettings();
            if (exportSettings != null && plan != null) {
                exportSettings.setTitleName(getResources().getString(plan.isQuickSketch() ? R.string.quick_sketch : R.string.plans));
                exportSettings.store();
            }
        }
    }

    /**
     * Handles the tablet toolbar buttons and the buttons of the details fragment. Most actions
     * first close the details panel so it does not cover the plan.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Saving in the details panel takes the edited plan name into the title and refreshes
            // the navigator preview.
            case R.id.btn_save:
                setNavTitle(plan.getName());
                onShowOverview(false, true);
                popupLayerView.invalidateNavigatorPopup();
                break;
            // This button opens the quick-sketch-to-plan conversion dialog.
            case R.id.btn_retake_photo:
                onShowOverview(false, true);
                createAlertDialog();
                break;
            case R.id.menu_delete:
                onShowOverview(false, true);
                onDelete(view);
                break;
            case R.id.menu_grid:
                onToggleGrid(view);
                break;
            case R.id.menu_navigator:
                onNavigatorPopup();
                break;
            case R.id.menu_redo:
                onRedo();
                break;
            // The plan is saved before the draft (layer) popup opens.
            case R.id.menu_slide:
                savePlan();
                onDraftPopup();
                break;
            case R.id.menu_undo:
                onUndo();
                break;
            default:
                break;
        }
    }

    /**
     * Phone action bar buttons. Delete, undo and redo share the handlers used by the tablet
     * toolbar; the base class still sees every click.
     */
    @Override
    protected void actionBarClick(View v) {
        switch (v.getId()) {
            case R.id.menu_delete:
                onShowOverview(false, true);
                onDelete(v);
                break;
            case R.id.menu_redo:
                onRedo();
                break;
            case R.id.menu_undo:
                onUndo();
                break;
        }
        super.actionBarClick(v);
    }

    /**
     * Called when the plan's undo manager closes an undo group (registered in onResume) and from
     * setPlan. Undo and redo buttons follow the note undo manager while the note popover is
     * visible and the plan undo manager otherwise; export stays enabled only when the plan has
     * walls.
     */
    @Override
    public void didChangeUndoStack() {
        if (plan != null) {
            final UndoManager undoManager = plan.getUndoManager();
            final UndoManager noteUndoManager = plan.getNoteUndoManager();
            menuUndoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canUndo() : undoManager.canUndo());
            menuRedoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canRedo() : undoManager.canRedo());
            menuDeleteButton.setEnabled(planDrawView.canDelete());
            // The redraw is posted through runOnUiThread, so it runs on the UI thread whichever
            // thread delivered the notification.
            runOnUiThread(new Runnable() {
                public void run() {
                    planDrawView.invalidate();
                }
            });
            enableExportButton(plan.hasWalls());
        }
        popupLayerView.invalidateNavigatorPopup();
        popupLayerView.calculateTotalSurface();
    }

    /**
     * Keeps the grid, popups, scale ratio and draft image aligned with the drawing view while it
     * scrolls or zooms. The scale passed in is used as the translation scale in place of the
     * drawing view's own value.
     */
    @Override
    public void doScrolling(float scale) {
        float screenScale = planDrawView.getScreenScale();
        float translationScale = scale;
        float offsetX = planDrawView.getTranslationDx();
        float offsetY = planDrawView.getTranslationDy();

        planGridView.setScale(screenScale, translationScale, offsetX, offsetY);
        popupLayerView.setTranslation(screenScale, translationScale, offsetX, offsetY);
        scaleRatio.setScale(translationScale, screenScale);
        setDraftViewTranslation(screenScale, translationScale, offsetX, offsetY);
    }

    /**
     * Same propagation as doScrolling, applied once more when the gesture ends so every layer
     * settles on the final scale and offset.
     */
    @Override
    public void endScrolling(float scale) {
        float screenScale = planDrawView.getScreenScale();
        float translationScale = scale;
        float offsetX = planDrawView.getTranslationDx();
        float offsetY = planDrawView.getTranslationDy();

        planGridView.setScale(screenScale, translationScale, offsetX, offsetY);
        popupLayerView.setTranslation(screenScale, translationScale, offsetX, offsetY);
        scaleRatio.setScale(translationScale, screenScale);
        setDraftViewTranslation(screenScale, translationScale, offsetX, offsetY);
    }

    /**
     * Turns a navigator drag into a plan offset. The drag is multiplied by translationScale /
     * screenScale and added to the start offset, then negated for the drawing view. Example: start
     * (100, 50), drag (20, 10), scales 2 and 4 give dragScale 0.5, offset (110, 55) and a
     * translation of (-110, -55).
     */
    @Override
    public void onDoNavigatorMove(CGSize size) {
        float translationScale = planDrawView.getTranslationScale();
        float screenScale = planDrawView.getScreenScale();
        float dragScale = planDrawView.getTranslationScale() / planDrawView.getScreenScale();

        float offsetX = (float) (moveStartOffset.x + size.getWidth() * dragScale);
        float offsetY = (float) (moveStartOffset.y + size.getHeight() * dragScale);

        planGridView.setScale(screenScale, translationScale, offsetX, offsetY);
        planDrawView.setTranslation(translationScale, -offsetX, -offsetY);
        doScrolling(translationScale);
    }

    /**
     * While the draft image is active, the create, measure and note tools are disabled, the
     * drawing view gets action mode None and stops intercepting touches, so the layout's touch
     * listener can move and scale the draft. On deactivation the stored actionMode comes back.
     */
    @Override
    public void onDraftActivationChanged(boolean value) {
        menuHandler.setCreateButtonEnabled(!value);
        menuHandler.setMeasureButtonEnabled(!value);
        menuHandler.setNoteButtonEnabled(!value);
        if (value) {
            planDrawView.setActionMode(PlanActionMode.None);
        } else {
            planDrawView.setActionMode(actionMode);
        }
        planDrawView.setInterceptTouchDisabled(value);
        isDraftActivated = value;
    }

    /**
     * Ignores the argument and reads the plan's draft visibility. Positive values fade the draft
     * and negative values fade the plan. Example: 0.5 gives draft alpha (1-0.5)*0.8 = 0.4 and plan
     * alpha 1; -0.25 gives draft alpha 0.8 and plan alpha 0.75.
     */
    @Override
    public void onDraftVisibilityChanged(float visibility) {
        float draftAlpha = (1f - Math.max(plan.getDraftVisibility(), 0f)) * 0.8f;
        float planAlpha = (1f - Math.max(-plan.getDraftVisibility(), 0f));

        setDraftViewAlpha(draftAlpha);
        planDrawView.setAlpha(planAlpha);
    }

    /**
     * Dragging ends any note or plan-object selection, and the navigator preview and measure-line
     * popover are redrawn for the new view.
     */
    @Override
    public void onDragEnded() {
        planDrawView.deselectNote();
        planDrawView.deselectPlanObject();
        if (popupLayerView != null) {
            popupLayerView.invalidateNavigatorPopup();
            popupLayerView.invalidateMeasureLinePopover();
            popupLayerView.hideNotePopups();
        }
    }

    /**
     * Same alignment as doScrolling, using the drawing view's own translation scale. Note popups
     * are hidden because they would not follow the moving plan.
     */
    @Override
    public void onDragging() {
        float screenScale = planDrawView.getScreenScale();
        float translationScale = planDrawView.getTranslationScale();
        float offsetX = planDrawView.getTranslationDx();
        float offsetY = planDrawView.getTranslationDy();

        planGridView.setScale(screenScale, translationScale, offsetX, offsetY);
        popupLayerView.setTranslation(screenScale, translationScale, offsetX, offsetY);
        if (popupLayerView != null) {
            popupLayerView.hideNotePopups();
        }
        scaleRatio.setScale(translationScale, screenScale);
        setDraftViewTranslation(screenScale, translationScale, offsetX, offsetY);

        planDrawView.invalidate();
    }

    /**
     * A drag start hides every popup and closes the tool menus so nothing covers the plan while it
     * moves.
     */
    @Override
    public void onDragStarted() {
        if (popupLayerView != null) {
            popupLayerView.hideNotePopups();
            popupLayerView.hideAllPopups();
        }
        menuHandler.closeAllMenus();
    }

    @Override
    public void onEndNavigatorMove(CGSize size) {
        onDoNavigatorMove(size);
    }

    /**
     * Places a newly imported draft image centred in the visible area at draft scale 1. Example:
     * view 1000x800, zoom 2, draft 300x200 (scaled 600x400), content offset (0,0): draftX = (0 +
     * 200) / 2 = 100 and draftY = (0 + 200) / 2 = 100. Both are then multiplied by the dynamic
     * screen scale.
     */
    @Override
    public void onImportDraftImage(Uri imageUri, float visibility) {
        plan.setDraftVisibility(visibility);
        plan.setDraftScale(1);

        float viewWidth = planDrawView.getWidth();
        float viewHeight = planDrawView.getHeight();

        float scale = plan.getZoomScale();
        CGSize size = plan.getDraftImageSize();
        float draftWidth = (float) size.getWidth() * scale;
        float draftHeight = (float) size.getHeight() * scale;

        CGPoint offset = plan.getContentOffset();
        float draftX = (offset.x + (viewWidth - draftWidth) / 2) / scale;
        float draftY = (offset.y + (viewHeight - draftHeight) / 2) / scale;

        float dynamicScaleFactor = getDynamicScreenScale();

        plan.setDraftPosition(draftX * dynamicScaleFactor, draftY * dynamicScaleFactor);
        // A null URI removes the draft: the view is hidden and its image cleared. The computed
        // position and visibility are still stored.
        if (imageUri != null) {
            draftView.setVisibility(View.VISIBLE);
            plan.displayDraftImage(draftView, this);

            onDraftVisibilityChanged(visibility);
            setDraftViewTranslation(planDrawView);
        } else {
            draftView.setVisibility(View.GONE);
            draftView.setImageResource(0);
        }
        plan.setModified(true);
    }

    /**
     * After a plan-wide rescale from a measured length, the view is centred on the plan bounds and
     * then, if a wall is selected, on that wall. A draft image is realigned through onDragging.
     */
    @Override
    public void onMeasureLengthChanged(boolean value) {
        isPlanResized = value;
        if (value) {
            RectF rect = plan.getBounds();
            CGPoint offset1 = new CGPoint(rect.centerX(), rect.centerY());
            translatePlanToCenter(offset1);
            if (planDrawView.getSelectedWall() != null) {
                offset1 = planDrawView.getSelectedWall().getCenterPoint();
                translatePlanToCenter(offset1);
            }
            if (plan.hasDraftImage()) {
                onDragging();
            }
        }
        planDrawView.invalidate();
    }

    /**
     * Pans the drawing view so a plan point lands in the middle of the display at the plan's
     * rescale factor. Portrait example: display 1080x1920, factor 1, point mapped to (300, 500)
     * gives offsets (540-300, 960-500) = (240, 460). In landscape the display width is used for
     * the Y offset and the height for the X offset.
     */
    private void translatePlanToCenter(CGPoint offset) {
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        float zoomScale = (float) plan.getRescaleFactor();
        Point outSize = new Point();
        float offsetX;
        float offsetY;
        display.getSize(outSize);
        // The scale is applied with the current offsets before the point is mapped through the
        // screen matrix; the offsets are replaced right after.
        planDrawView.setTranslation(zoomScale, planDrawView.getTranslationDx(), planDrawView.getTranslationDy());
        float[] pts = {offset.x, offset.y};
        planDrawView.getScreenMatrix().mapPoints(pts);

        if (!DeviceUtils.isLandscape(this)) {
            offsetX = outSize.x / 2.0f - pts[0] * zoomScale;
            offsetY = outSize.y / 2.0f - pts[1] * zoomScale;
            planDrawView.setTranslation(zoomScale, offsetX, offsetY);
        } else {
            offsetY = outSize.x / 2.0f - pts[1] * zoomScale;
            offsetX = outSize.y / 2.0f - pts[0] * zoomScale;
            planDrawView.setTranslation(zoomScale, offsetX, offsetY);
        }

        setDraftViewTranslation(zoomScale, zoomScale, offsetX, offsetY);
    }

    /**
     * On quick sketches, a distance result whose value equals 1 is passed to the quick-sketch
     * measurement path on the UI thread. The base class gets every result.
     */
    @Override
    public void onMeasurementResult(final DistanceMeasurement measurement) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (measurement.getResultValue() == 1 && plan.isQuickSketch()) {
                    onMeasurement(measurement.getResultValue(), measurement);
                }
            }
        });
        super.onMeasurementResult(measurement);
    }

    @Override
    public void didReceiveGISMeasurement(ThermoMeasurement thermoMeasurement) {
    }

    @Override
    public void didReceiveGLMMeasurement(final DistanceMeasurement measurement, boolean flag) {

        // Routing by result type: types 1, 6, 7, 8, 9 and 14 go to the length path, type 4 goes to
        // the angle path, and any other type only shows a toast asking to switch the device's
        // mode. A null measurement is ignored. Handling is posted to the UI thread because the
        // views are changed.
        if ((measurement != null) && (measurement.getResultType() != 1) && (measurement.getResultType() != 7) && (measurement.getResultType() != 8) && (measurement.getResultType() != 9) && (measurement.getResultType() != 6) && (measurement.getResultType() != 4) && (measurement.getResultType() != 14)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PlanActivity.this, getResources().getString(R.string.please_switch_to_distance_measure_mode_on_your_glm), Toast.LENGTH_SHORT).show();
                }
            });
        } else if ((measurement != null) && ((measurement.getResultType() == 1) || (measurement.getResultType() == 7) || (measurement.getResultType() == 8) || (measurement.getResultType() == 9) || (measurement.getResultType() == 6) || (measurement.getResultType() == 14))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Quick sketches store the length on the wall or measure line itself; other
                    // plans pass the value to the popover together with its result type.
                    if (plan != null && plan.isQuickSketch()) {
                        onMeasurement(measurement.getResultValue(), measurement);
                    } else {
                        onMeasurement((float) measurement.getResultValue(), measurement.getResultType());
                    }
                }
            });
            super.onMeasurementResult(measurement);
        } else if (measurement != null && measurement.getResultType() == 4) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAngleMeasurement(measurement.getResultValue(), measurement.getResultType());
                }
            });
            super.onMeasurementResult(measurement);
        }
    }

    /**
     * Applies a tool chosen from the menu. Any pending note attachment is cancelled, the hint bar
     * is updated, the details panel is closed, and the action, measure, wall-draw and note modes
     * are derived from the menu id. Selections the new mode cannot use are cleared, and the view
     * is repositioned for whatever is still selected.
     */
    @Override
    public void onMenuSelected(final int menuId) {
        if (noteIdToBeAttached != null) {
            noteIdToBeAttached = null;
        }
        // Id 0 leaves the help text and icon unchanged.
        if (menuId != 0) {
            toolsHelpText.setText(returnCorrespondingHelpText(menuId));
            toolsHelpIcon.setImageResource(getImageForHelpText(menuId));
        }
        onShowOverview(false, true);

        if (planDrawView != null) {
            planDrawView.deselectNote();

            actionMode = menuHandler.getActionModeForId(menuId);
            popupLayerView.setActionMode(actionMode);
            planDrawView.setActionMode(actionMode);
            planDrawView.setPolygonLastPoint(null);

            // Quick sketches measure only point to point, whatever measure item was picked.
            measureMode = (plan.isQuickSketch()) ? MeasureMode.Point2Point : menuHandler.getMeasureModeForId(menuId);
            planDrawView.setMeasureMode(measureMode);
            popupLayerView.setMeasureMode(measureMode);

            WallDrawMode drawMode = menuHandler.getWallDrawModeForId(menuId);
            NoteType noteType = menuHandler.getNoteTypeForId(menuId);
            planDrawView.setWallDrawMode(drawMode);
            planDrawView.setNoteType(noteType);

            planDrawView.setDisplayMode(DisplayMode.Drawing);
            if (actionMode == PlanActionMode.Measure) {
                if (measureMode == MeasureMode.Angle) {
                    planDrawView.deselectWall();
                    planDrawView.deselectMeasureLine();
                    planDrawView.deselectBreakthrough();
                } else if (measureMode == MeasureMode.Point2Point) {
                    planDrawView.deselectWall();
                    planDrawView.deselectWallAngle();
                    planDrawView.deselectBreakthrough();
                } else if (measureMode == MeasureMode.Area) {
                    planDrawView.deselectWall();
                    planDrawView.deselectWallAngle();
                    planDrawView.deselectBreakthrough();
                    planDrawView.deselectMeasureLine();
                    // Area measuring with detected rooms and any wall that shows bracketed values
                    // opens the logical-conflict dialog.
                    if (checkIfWallBracketPresent()) {
                        showLogicalConfigurationNotification();
                    }
                }
            } else if (actionMode == PlanActionMode.Select) {
                planDrawView.deselectNote();
                planDrawView.deselectMeasureLine();
                planDrawView.deselectBreakthrough();
            }
            if (menuDeleteButton != null) {
                menuDeleteButton.setEnabled(planDrawView.canDelete());
            }

            WallModel selectedWall = planDrawView.getSelectedWall();
            WallAngleModel selectedAngle = planDrawView.getSelectedWallAngle();
            MeasureLineModel selectedMeasure = planDrawView.getSelectedMeasureLine();
            PlanObjectModel selectedPlanObject = planDrawView.getSelectedPlanObject();
            // A selected angle alone does not set isShowPopover, but it is still passed so
            // repositionShape can centre on it.
            boolean isShowPopover = (selectedWall != null || selectedMeasure != null || selectedPlanObject != null);
            repositionShape(selectedWall, selectedMeasure, selectedAngle, selectedPlanObject, isShowPopover);
        }
    }

    /**
     * Asks before turning a quick sketch into a plan. convertDialogOpen is saved as
     * "GPS_ALERT_OPEN" while the dialog shows, so onCreate rebuilds it after rotation. Confirming
     * runs exportQuickSketch.
     */
    private void createAlertDialog() {
        convertDialogOpen = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(PlanActivity.this);
        builder.setMessage(getResources().getString(R.string.sure_you_want_to_convert));
        builder.setTitle(R.string.convert_quick_sketch);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.convert_to_plan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exportQuickSketch();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                convertDialogOpen = false;
                dialog.cancel();
            }
        });
        alertConvert = builder.create();
        alertConvert.show();
    }

    /**
     * A new measure-line selection is forwarded to the popup layer, the view is recentred on the
     * line, and the delete button follows canDelete.
     */
    @Override
    public void onSelectedMeasureLineChanged(MeasureLineModel measureLine) {
        if (popupLayerView != null) {
            popupLayerView.setSelectedMeasureLine(measureLine);
            repositionShape(null, measureLine, null, null, true);
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(planDrawView.canDelete());
        }
    }

    @Override
    public void onSelectedNoteChanged(NoteModel selectedNote, NoteModel prevNote) {
        // Moving to a different note drops the note undo history, so undo cannot act on the
        // previous note.
        if (((prevNote != null) && (selectedNote != prevNote)) && (plan != null)) {
            plan.getNoteUndoManager().removeAllActions();
        }
        if ((selectedNote != null) && (selectedNote.getNoteElements() != null) && (selectedNote.getNoteElements().get(0) != null) && (plan != null)) {

            selectedNote.getNoteElements().get(0).setNoteElementUndoManager(plan.getNoteUndoManager());
        } else if (((selectedNote != null) && (plan != null))) {
            selectedNote.setTodoListener(this);
            selectedNote.setToDoUndoManager(plan.getNoteUndoManager());
        }
        if (noteIdToBeAttached != null) {
            NoteModel currentNote = null;
            if (currentProject != null && currentProject.getNote().size() > 0) {
                for (NoteModel note : currentProject.getNote()) {
                    if (note.getIdentifier().equals(noteIdToBeAttached)) {
                        currentNote = note;
                    }
                }
            }
            if (currentProject != null && currentProject.getTodo().size() > 0) {
                for (NoteModel todoNote : currentProject.getTodo()) {
                    if (todoNote.getIdentifier().equals(noteIdToBeAttached)) {
                        currentNote = todoNote;
                    }
                }
            }

            if (currentNote != null) {
                if (currentNote.getNoteType() == NoteType.Text) {
                    selectedNote.resetNoteElements();
                    selectedNote.getUndoManager().beginUndoGrouping();
                    for (NoteElementModel noteEle : currentNote.getNoteElements()) {
                        if (noteEle != null && noteEle.hasImage()) {
                            noteEle.setImage(this, selectedNote.getImagesFolder(), noteEle.getImageFile().getPath());
                        }
                        selectedNote.addNoteElement(noteEle);
                    }
                    selectedNote.setName(currentNote.getName());
                    IProjectManager projectMgr = ThermalApp.getProjectManager(this);
                    currentProject.getNoteById(noteIdToBeAttached).setUndoManager(selectedNote.getUndoManager());
                    projectMgr.deleteUnattachedNote(currentProject, currentProject.getNoteById(noteIdToBeAttached));
                    selectedNote.getUndoManager().endUndoGrouping();
                    newGeneratedId = selectedNote.getIdentifier();
                    isNoteAttachedSuccessfully = true;
                } else {
                    selectedNote.getUndoManager().beginUndoGrouping();
                    for (NoteTodoModel todoItem : currentNote.getTodos()) {
                        selectedNote.addTodo(todoItem);
                    }
                    selectedNote.setName(currentNote.getName());
                    IProjectManager projectMgr = ThermalApp.getProjectManager(this);
                    currentProject.getTodoById(noteIdToBeAttached).setToDoUndoManager(selectedNote.getUndoManager());
                    projectMgr.deleteTodo(currentProject, currentProject.getTodoById(noteIdToBeAttached));
                    selectedNote.getUndoManager().endUndoGrouping();
                    newGeneratedId = selectedNote.getIdentifier();
                    isNoteAttachedSuccessfully = true;
                }

            }
        }
        // Text box notes are edited in a dialog tagged "noteDialog", not in the popover. The
        // dialog opens only when none is showing and showNoteDialog is still true. "noteId" and
        // the current text are passed only when the note already has a text box element.
        if ((selectedNote!= null) && (selectedNote.getNoteType().equals(NoteType.TextBox))) {
            noteModelForTextBox=selectedNote;
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            TextNoteDialogFragment textNoteDialogFragment;
            Fragment prev = getFragmentManager().findFragmentByTag("noteDialog");
            popupLayerView.setSelectedNote(null);
            if (prev == null && showNoteDialog) {
                Bundle b = new Bundle();
                textNoteDialogFragment = TextNoteDialogFragment.newInstance(this);
                b.putString("mEmptyIdentifier", selectedNote.getIdentifier());
                b.putString("ACTIVITY_NAME", "PLAN_ACTIVITY");
                if (selectedNote.getNoteTextBoxElements() != null && !selectedNote.getNoteTextBoxElements().isEmpty() && selectedNote.getNoteTextBoxElements().get(0) != null) {
                    b.putString("noteId", selectedNote.getIdentifier());
                    b.putString("textBox", selectedNote.getNoteTextBoxElements().get(0).getText());
                }
                textNoteDialogFragment.setArguments(b);
                textNoteDialogFragment.show(ft, "noteDialog");
                showNoteDialog = false;
            }
        } else {
            if (popupLayerView != null) {
                saveNoteTextWithoutSpace();
                closeSoftKeyboard();
                popupLayerView.hideNotePopups();
                popupLayerView.setSelectedNote(selectedNote);
            }
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(planDrawView.canDelete());
        }
    }

    /**
     * Called by the text box dialog. Blank or whitespace-only text leaves the note unchanged;
     * otherwise only the first text box element gets the new text.
     */
    public void onEditNote(String identifier, String text) {

        if ((text != null) && (text.trim().length() > 0)) {
            NoteModel note = plan.getNoteById(identifier);
            if (note != null && note.getNoteTextBoxElements() != null && !note.getNoteTextBoxElements().isEmpty() && note.getNoteTextBoxElements().get(0) != null) {
                note.getNoteTextBoxElements().get(0).setText(text);
            }
        }

        closeSoftKeyboard();
        planDrawView.invalidate();
    }

    /**
     * Removes the note only if it is the current selection. If it was the note this screen was
     * opened for, isNoteDeletedSuccessfully is set.
     */
    public void onDeleteNote(String identifier) {
        NoteModel note = plan.getNoteById(identifier);

        if (planDrawView.getSelectedNote() != null && note == planDrawView.getSelectedNote()) {
            deletedNoteId = planDrawView.getSelectedNote().getIdentifier();
            plan.removeNote(planDrawView.getSelectedNote());
            planDrawView.deselectNote();
            if (openedNoteId != null && deletedNoteId.equals(openedNoteId)) {
                isNoteDeletedSuccessfully = true;
            }
        }
    }

    /**
     * Removes a text box note that ended up empty, but only when it is the selected note; the
     * delete button is refreshed afterwards.
     */
    public void onDeleteEmptyNote(String identifier) {
        NoteModel note = plan.getNoteById(identifier);

        if (planDrawView.getSelectedNote() != null) {
            if (note == planDrawView.getSelectedNote()) {
                deletedNoteId = planDrawView.getSelectedNote().getIdentifier();
                plan.removeTextNote(planDrawView.getSelectedNote());
                planDrawView.deselectNote();
                if (menuDeleteButton != null) {
                    menuDeleteButton.setEnabled(planDrawView.canDelete());
                }
            }
        }
    }
    /**
     * Stores the text of a new text box note. The text must be non-blank and the identifier must
     * match the note saved in onSelectedNoteChanged. The empty note is first saved into the plan,
     * then the text element, which uses the plan's main undo manager, is added.
     */
    public void onCreateNote(String identifier, String text) {
        if ((text != null) && (text.trim().length() > 0) && noteModelForTextBox.getIdentifier().equals(identifier)) {
            NoteTextBoxModel noteTextBoxModel = new NoteTextBoxModel(text, plan.getUndoManager());
            plan.saveEmptyNote(noteModelForTextBox);
            noteModelForTextBox.addNoteTextBoxElement(noteTextBoxModel);
            noteModelForTextBox.setModified(true);
        }

        closeSoftKeyboard();

        planDrawView.invalidate();
    }

    /**
     * A new wall-angle selection is forwarded to the popup layer and the view is centred on the
     * corner.
     */
    @Override
    public void onSelectedWallAngleChanged(WallAngleModel wallAngle) {
        if (popupLayerView != null) {

            popupLayerView.setSelectedWallAngle(wallAngle);
            repositionShape(null, null, wallAngle, null, true);
        }
    }

    /**
     * A new wall selection is forwarded to the popup layer, the view is centred on the wall, and
     * the delete button follows canDelete.
     */
    @Override
    public void onSelectedWallChanged(WallModel selectedWall, WallModel prevSelectedWall) {
        if (popupLayerView != null) {
            popupLayerView.setSelectedWall(selectedWall);
            repositionShape(selectedWall, null, null, null, true);
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(planDrawView.canDelete());
        }
    }

    /**
     * On phones in portrait, zooms and pans so the selected shape sits centred above a visible
     * popover, after storing the current view as the "old" state. When nothing is selected, that
     * stored view is restored. After either case a draft image is realigned and the plan redrawn.
     */
    private void repositionShape(WallModel selectedWall,
                                 MeasureLineModel selectedMeasureLine,
                                 WallAngleModel selectedwallAngle,
                                 PlanObjectModel selectedPlanObject,
                                 boolean isShowPopover) {
        float offsetX;
        float offsetY;
        float newScale = plan.getZoomScale();
        if (isShowPopover && !DeviceUtils.isLandscape(this) && !DeviceUtils.isTablet(this)) {
            if (popupLayerView != null && ((popupLayerView.getSelectedPopover() != null && popupLayerView.getSelectedPopover().isVisible()) || (popupLayerView.getMeasureLinePopover() != null && popupLayerView.getMeasureLinePopover().isVisible()) || (popupLayerView.getPlanObjectPopover() != null && popupLayerView.getPlanObjectPopover().isVisible()) || (popupLayerView.getMeasurePopover() != null && popupLayerView.getMeasurePopover().isVisible()) || (popupLayerView.getAnglePopover() != null && popupLayerView.getAnglePopover().isVisible()))) {
                CGPoint positionOfWall = null;
                CGPoint positionOfWall1 = null;
                double dist = 0;
                plan.setZoomScaleOld(plan.getZoomScale());
                planDrawView.setTranslationDxOld(planDrawView.getTranslationDx());
                planDrawView.setTranslationDyOld(planDrawView.getTranslationDy());
                planDrawView.setConstScreenScaleOld(planDrawView.getConstantScreenScale());
                planDrawView.setTranslationScaleOld(planDrawView.getTranslationScale());
                // The bottom limit for panning is set to 1.5 times the popover height, so the plan
                // can be moved above the popover.
                planDrawView.setMaxHeightOffset((float) (popupLayerView.getSelectedPopover().getViewHeight() * 1.5));
                Display display = this.getWindowManager().getDefaultDisplay();
                Point outSize = new Point();
                display.getSize(outSize);

                // availHeight is half the screen height left after the action bar and popover.
                // Example: 1920 - 112 - 600 gives 1208, halved to 604 px.
                float availHeight = (outSize.y - getResources().getDimension(R.dimen.action_bar_height) - ((popupLayerView.getSelectedPopover() == null) ? 0 : popupLayerView.getSelectedPopover().getViewHeight())) / 2;
                float availWidth;
                CGPoint midpoint = null;
                // The midpoint and length come from the first of wall, measure line, plan object
                // or angle that is set. An angle uses its corner and a fixed length of 10, and
                // plan objects use their height.
                if ((selectedWall != null) && (selectedWall.isSelected())) {
                    positionOfWall = selectedWall.getStartPoint().getPosition();
                    positionOfWall1 = selectedWall.getEndPoint().getPosition();
                    midpoint = Screen.getLineMidpoint(positionOfWall, positionOfWall1);
                    dist = selectedWall.getWallSideLength(WallSideSelection.Second);
                } else if (selectedMeasureLine != null) {
                    positionOfWall = selectedMeasureLine.getStartPoint();
                    positionOfWall1 = selectedMeasureLine.getEndPoint();
                    midpoint = Screen.getLineMidpoint(positionOfWall, positionOfWall1);
                    dist = selectedMeasureLine.getLineLength();
                } else if (selectedPlanObject != null) {
                    midpoint = selectedPlanObject.getPosition();
                    dist = selectedPlanObject.getSize().getHeight();
                } else if (selectedwallAngle != null) {
                    midpoint = selectedwallAngle.getCorner();
                    dist = 10;
                }

                // The line angle is folded into 0..90 degrees, e.g. -130 becomes 130, then 180 -
                // 130 = 50.
                double angleBetweenPoints = Screen.getAngleBetweenPoints(positionOfWall1, positionOfWall, true);
                if (angleBetweenPoints < 0) {
                    angleBetweenPoints = -angleBetweenPoints;
                }
                if (angleBetweenPoints > 90) {
                    angleBetweenPoints = 180 - angleBetweenPoints;
                }
                availWidth = outSize.x;
                // The view is rescaled when a plan object is selected, when zoom is above 1.2,
                // when the line is steeper than 40 degrees, or when the scaled length exceeds the
                // screen width plus 200. The new scale is availHeight / (dist / 10) and is not
                // allowed below 0.25. Example: dist 10000 and availHeight 604 give 0.604; dist
                // 40000 would give 0.151, which becomes 0.25.
                if (selectedPlanObject != null || (plan.getZoomScale() > 1.2) || (angleBetweenPoints > 40) || (plan.getZoomScale() * dist / 10) > availWidth + 200) {
                    if (availHeight < (plan.getZoomScale() * dist / 10)) {
                        newScale = (float) (availHeight / (dist / 10));
                        if (newScale < 0.25) {
                            newScale = 0.25f;
                        }
                    }
                    planDrawView.setTranslation(newScale, planDrawView.getTranslationDx(), planDrawView.getTranslationDy());
                }

                if (midpoint != null) {
                    float[] pts = {midpoint.x, midpoint.y};
                    planDrawView.getScreenMatrix().mapPoints(pts);
                    offsetX = outSize.x / 2.0f - pts[0] * newScale;
                    // The midpoint is centred horizontally and placed in the middle of the screen
                    // height left above the popover.
                    offsetY = (outSize.y - ((popupLayerView.getSelectedPopover() == null) ? 0 : popupLayerView.getSelectedPopover().getViewHeight())) / 2 - pts[1] * newScale;
                    planDrawView.setTranslation(newScale, offsetX, offsetY);
                    setDraftViewTranslation(newScale, newScale, offsetX, offsetY);
                }
            } else if (selectedWall == null && selectedMeasureLine == null && selectedwallAngle == null && selectedPlanObject == null) {
                if (!isPlanResized) {
                    float oldScale = plan.getZoomScaleOld();
                    planDrawView.setMaxHeightOffset(0);
                    planDrawView.setConstScreenScale(planDrawView.getConstantScreenScaleOld());
                    planDrawView.setTranslationScale(planDrawView.getTranslationScaleOld());
                    planDrawView.setTranslation(oldScale, planDrawView.getTranslationDxOld(), planDrawView.getTranslationDyOld());
                    setDraftViewTranslation(oldScale, oldScale, planDrawView.getTranslationDxOld(), planDrawView.getTranslationDyOld());
                } else {
                    isPlanResized = false;
                }
            }
        }

        if (plan.hasDraftImage()) {
            onDragging();
        }
        planDrawView.invalidate();
    }

    /**
     * Repositioning for a plan object is posted 50 ms later instead of running right away, so it
     * runs after the popup layer has taken the new selection; repositionShape only moves the view
     * while a popover reports visible.
     */
    @Override
    public void onSelectedPlanObjectChanged(final PlanObjectModel planObject, PlanObjectModel prevPlanObject) {
        if (popupLayerView != null) {
            closeSoftKeyboard();
            popupLayerView.setSelectedPlanObject(planObject);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    repositionShape(null, null, null, planObject, true);
                }
            }, 50);
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(planDrawView.canDelete());
        }
    }

    /**
     * Generic object selection only closes the keyboard and refreshes the delete button; no
     * popover is repositioned.
     */
    @Override
    public void onSelectedObjectChanged(ObjectModel object) {
        if (popupLayerView != null) {
            closeSoftKeyboard();
        }
        if (menuDeleteButton != null) {
            menuDeleteButton.setEnabled(planDrawView.canDelete());
        }
    }

    /**
     * Called by the plan when a measurement had to be shown in brackets. Every view and popover is
     * redrawn. Unless the session says not to, the brackets dialog opens, and its value and open
     * state are kept for onSaveInstanceState. The selected popover is shown again 100 ms later.
     */
    @Override
    public void onShowBracketsNotification(float measuredValidatedValue) {
        planDrawView.invalidate();
        planDrawView.invalidate();
        planDrawView.onInvalidate();
        if (popupLayerView != null) {
            popupLayerView.getSelectedPopover().invalidate();
            popupLayerView.getSelectedPopover().hidePopup();
            popupLayerView.invalidateMeasureLinePopover();
            popupLayerView.invalidateNavigatorPopup();
            popupLayerView.invalidateSelectedPopover();
            popupLayerView.invalidate();
        }
        // When the user chose not to see the brackets dialog again, only the redraws above happen.
        if (Session.getSession().getDontShowBracketDialog(this)) {
        } else {
            dialog = ShowBracketsFragmentDialog.newInstance(this, plan, true);
            getAppSettings().getFormattedUnitValue(measuredValidatedValue, true, true, null);
            dialog.setInfoText(getString(R.string.measurement_shown_in_brackets));
            dialog.setQuickSketch(plan != null && plan.isQuickSketch());
            dialog.show(this.getFragmentManager(), ShowBracketsFragmentDialog.class.getName());
            this.measuredValidatedValue = measuredValidatedValue;
            isShowBracketDialogOpen = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    popupLayerView.getSelectedPopover().showPopup();
                }

            }, 100);
        }
    }

    /**
     * Opens the brackets dialog with the area-conflict text. The third argument is false here,
     * where the measurement notice passes true.
     */
    private void showLogicalConfigurationNotification() {
        dialog = ShowBracketsFragmentDialog.newInstance(this, plan, false);
        dialog.setInfoText(getString(R.string.logical_conflict_area_calculation));
        dialog.setQuickSketch(false);
        dialog.show(this.getFragmentManager(), ShowBracketsFragmentDialog.class.getName());
    }

    /**
     * Shows the lock-state toast sequence defined in unlockToast.
     */
    @Override
    public void onShowUnlockNotification() {
        new unlockToast(this).show();
    }

    @Override
    public void onStartNavigatorMove() {
        // Stores the negated translation as the navigator drag origin used by onDoNavigatorMove.
        moveStartOffset.set(-planDrawView.getTranslationDx(), -planDrawView.getTranslationDy());
    }

    /**
     * Opens the wall view for the chosen side of the selected wall. The plan is saved and its undo
     * history cleared first, because the other activity loads the plan from the project. Without a
     * project, plan or selected wall, nothing happens.
     */
    @Override
    public void onWallSideSelected(WallSideSelection wallSide) {
        WallModel wall = planDrawView.getSelectedWall();

        if ((currentProject != null) && (plan != null) && (wall != null)) {
            savePlan();
            plan.getUndoManager().removeAllActions();

            Intent wallViewActivity = new Intent(this, WallViewActivity.class);
            wallViewActivity.putExtra("com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_PROJECT_ID", currentProject.getIdentifier());
            wallViewActivity.putExtra("com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_PLAN_ID", plan.getIdentifier());
            wallViewActivity.putExtra("com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_WALL_ID", wall.getIdentifier());
            wallViewActivity.putExtra("com.bosch.ptmt.thermal.ui.activity.WallViewActivity.KEY_WALL_SIDE", wallSide.getValue());
            startActivity(wallViewActivity);
        }
    }

    @Override
    public void exportPdfMaterial(ExportSettings exportSettings) {

    }

    /**
     * While a note is selected, undo and redo buttons follow the note undo manager. noteChanged
     * records whether it has any history, and savePlan uses that flag to mark the plan modified.
     */
    @Override
    public void onNoteTextChanged() {
        if ((plan != null) && (menuUndoButton != null) && (menuRedoButton != null)) {
            if (planDrawView.getSelectedNote() != null) {
                UndoManager undoManager = plan.getNoteUndoManager();
                menuUndoButton.setEnabled(undoManager.canUndo());
                menuRedoButton.setEnabled(undoManager.canRedo());
                noteChanged = (undoManager.canUndo() || undoManager.canRedo());

            }
        }
    }

    /**
     * The popup layer passes the undo manager that fits the note popover's state; the buttons are
     * enabled to match it.
     */
    @Override
    public void onNotePopupShowOrHide(UndoManager undoManager) {
        if (menuUndoButton != null && menuRedoButton != null) {
            menuUndoButton.setEnabled(undoManager.canUndo());
            menuRedoButton.setEnabled(undoManager.canRedo());
        }
    }

    @Override
    public void hideMenuMeasureLine() {
        planDrawView.deselectMeasureLine();
    }

    @Override
    public void hideAngle() {
        planDrawView.deselectWallAngle();
    }

    /**
     * The action bar is hidden while the soft keyboard is open and shown again when it closes; the
     * change is posted to the UI thread.
     */
    @Override
    public void updateActionBar(final boolean isKeyboardOpen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getActionBar()!=null) {
                    if (isKeyboardOpen) {
                        getActionBar().hide();
                    } else {
                        getActionBar().show();
                    }
                }
            }
        });
    }

    /**
     * On phones in landscape, a popup layer whose popover is not visible is kept to the right of
     * the left toolbar and below the hint bar. A visible popover gets the full screen, because
     * rule anchor 0 clears both constraints.
     */
    @Override
    public void updatePopupOnLandscape(boolean isVisible) {
        if (!DeviceUtils.isTablet(PlanActivity.this) && DeviceUtils.isLandscape(this)) {
            if (!isVisible) {
                RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                l.addRule(RelativeLayout.RIGHT_OF, (plan != null && plan.isQuickSketch()) ? R.id.qs_LeftLLView : R.id.LeftLLView);
                l.addRule(RelativeLayout.BELOW, R.id.plan_hintLayoutContainer);
                popupLayerView.setLayoutParams(l);
            } else {
                RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                l.addRule(RelativeLayout.RIGHT_OF, 0);
                l.addRule(RelativeLayout.BELOW, 0);
                popupLayerView.setLayoutParams(l);
            }
        }
    }

    /**
     * On phones in portrait, a visible note popover gets a bottom margin and sits below the hint
     * bar; otherwise the margin is removed.
     */
    @Override
    public void updatePopupOnNoteSelected(boolean isVisible) {
        if (!DeviceUtils.isTablet(PlanActivity.this) && !DeviceUtils.isLandscape(this)) {
            RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (!isVisible) {
                l.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pad_0dp);
                popupLayerView.setLayoutParams(l);
            } else {
                l.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pad_50px);
                l.addRule(RelativeLayout.BELOW, R.id.plan_hintLayoutContainer);
                popupLayerView.setLayoutParams(l);
            }
        }
    }

    @Override
    public void onCloseClicked() {
        onBackPressed();
    }

    /**
     * On the first focus gain, onDragging aligns every layer with the drawing view once the views
     * have their size.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (firstFocus && hasFocus) {
            firstFocus = false;
            onDragging();
        }
        updateSystemUiVisibility();
        // A newly created plan is centred on a fixed sheet area of 57720 x 40800 mm. If that
        // converts to 5772 x 4080 px and the view is 1080 x 1700, the translation is (-2346,
        // -1190), and the content offset stores the positive values.
        if (planCreatedFlag && !isOrientationChanged) {
            float mmWidth = planDrawView.millimeterToPixel(57720);
            float mmHeight = planDrawView.millimeterToPixel(40800);
            float vdW = planDrawView.getWidth();
            float vdH = planDrawView.getHeight();

            float newTransDx = (mmWidth - vdW) / -2;
            float newTransDy = (mmHeight - vdH) / -2;

            planDrawView.setTranslation(1, newTransDx, newTransDy);
            plan.getContentOffset().set(-newTransDx, -newTransDy);
        }

        if (hasFocus && actionMode == PlanActionMode.None) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (DeviceUtils.isTablet(PlanActivity.this)) {

                        if (planCreatedFlag) {
                            planDetailsFragment.setEditForFirstTime(planCreatedFlag);
                            planCreatedFlag = false;
                            if (!isOrientationChanged) {
                                onShowOverview(true, true);
                                planDetailsFragment.onEdit();
                            }

                        }
                    } else {
                        if (planCreatedFlag) {
                            planCreatedFlag = false;
                        }
                    }

                    if (!isOrientationChanged) {
                        if (openedFromNote) {
                            menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_note);
                            actionMode = menuHandler.getActionModeForId(R.id.menu_feedback_note);
                            menuHandler.setActionMode(actionMode, false);
                            setPlanActionMode(actionMode);
                        } else if (openedFromTodo) {
                            menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_todo);
                            actionMode = menuHandler.getActionModeForId(R.id.menu_feedback_todo);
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

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Same as setActionMode, except that it does nothing after a rotation, so a restored tool is
     * not overwritten.
     */
    @Override
    public void setPlanActionMode(PlanActionMode actionMode) {
        if (menuHandler != null && !isOrientationChanged) {
            menuHandler.setActionMode(actionMode, isOpen);
        }
    }

    @Override
    public void setActionMode(PlanActionMode actionMode) {
        if (menuHandler != null) {
            menuHandler.setActionMode(actionMode, isOpen);
        }
    }

    /**
     * The total surface label is shown only while the area measure mode is active.
     */
    private void checkMeasuremode() {
        if (actionMode == PlanActionMode.Measure && measureMode == MeasureMode.Area) {
            mTotalSurfaceLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A move counts only when it goes farther than the system touch slop; with a slop of 24 px, a
     * 10 px move is ignored.
     */
    private boolean isSwipeMotion(Motion motion) {
        return (Math.abs(motion.distance) > mTouchSlop);
    }

    /**
     * Deletes a single selected item, checked in this order: wall, note, plan object, measure
     * line, breakthrough. For walls, plan objects and measure lines, the stored measurement
     * references in the current project are removed as well. The export button then follows
     * whether walls remain.
     */
    private void onDelete(View v) {
        if (planDrawView.getSelectedWall() != null) {
            plan.removeWall(planDrawView.getSelectedWall());
            if (measurementMgr != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), planDrawView.getSelectedWall().getIdentifier(), false);
            }
            planDrawView.deselectWall();
        } else if (planDrawView.getSelectedNote() != null) {
            deletedNoteId = planDrawView.getSelectedNote().getIdentifier();
            plan.removeNote(planDrawView.getSelectedNote());
            planDrawView.deselectNote();
            // Deleting the note this screen was opened for sets the flag that the result logic in
            // onBackPressed reads.
            if (openedNoteId != null && deletedNoteId.equals(openedNoteId)) {
                isNoteDeletedSuccessfully = true;
            }
        } else if (planDrawView.getSelectedPlanObject() != null) {
            plan.removePlanObject(planDrawView.getSelectedPlanObject());
            if (measurementMgr != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), planDrawView.getSelectedPlanObject().getIdentifier(), false);
            }
            planDrawView.deselectPlanObject();
        } else if (planDrawView.getSelectedMeasureLine() != null) {
            plan.removeMeasureLine(planDrawView.getSelectedMeasureLine());
            if (measurementMgr != null) {
                measurementMgr.deleteObjectReference(currentProject.getIdentifier(), planDrawView.getSelectedMeasureLine().getIdentifier(), false);
            }
            planDrawView.deselectMeasureLine();
        } else if (planDrawView.selectedBreakThrough != null) {
            plan.getWallById(planDrawView.selectedBreakThrough.getWallIdentifier()).removeObject(planDrawView.selectedBreakThrough);
            planDrawView.deselectBreakthrough();
        }

        if (plan != null) {
            enableExportButton(plan.hasWalls());
        }
    }

    private void onDraftPopup() {
        showDraftPopupAnimated();
    }

    /**
     * Moves the draft by a touch delta turned into draft units: divided by the translation scale
     * and multiplied by the dynamic screen scale. Example: 30 px, scale 2 and factor 1.5 give
     * 22.5. Drag motions are ignored while the draft is not active.
     */
    private void onDragMotion(Motion motion) {
        if (isDraftActivated) {
            float scaleFactor = planDrawView.getTranslationScale();
            CGPoint offset = plan.getDraftPosition();
            float draftX = offset.x + (float) (motion.distanceX / (double) scaleFactor) * getDynamicScreenScale();
            float draftY = offset.y + (float) (motion.distanceY / (double) scaleFactor) * getDynamicScreenScale();
            plan.setDraftPosition(draftX, draftY);
            setDraftViewTranslation(planDrawView);
        }
    }

    private void onNavigatorPopup() {
        onDragging();
        showNavigatorPopupAnimated();
    }

    /**
     * Reopens the note popover for a note restored from saved state; onDragging first aligns the
     * popup layer with the plan.
     */
    private void onNotePopop(String noteId) {
        onDragging();
        planDrawView.selectNote(plan.getNoteById(noteId));
        popupLayerView.setSelectedNote(plan.getNoteById(noteId));
        popupLayerView.showPopoverAtCenterPoint(false, true);
        onNotePopupShowOrHide(plan.getNoteById(noteId).getUndoManager());
    }

    private void onPlanObjectPopup(String planObjectId) {
        onDragging();
        planDrawView.selectPlanObject(plan.getPlanObjectById(planObjectId), false);
        popupLayerView.setSelectedPlanObject(plan.getPlanObjectById(planObjectId));
        popupLayerView.showPopoverAtCenterPoint(false, true);
    }

    /**
     * Redo goes to the note undo manager whenever it can redo; otherwise it goes to the plan undo
     * manager. A plan redo clears every selection and the polygon anchor first, and afterwards
     * recomputes wall corners, the total surface and the export state.
     */
    private void onRedo() {
        final UndoManager undoManager = plan.getUndoManager();
        final UndoManager noteUndoManager = plan.getNoteUndoManager();
        if (noteUndoManager != null && noteUndoManager.canRedo() && (plan != null)) {
            noteUndoManager.redo();
            popupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();
            if (popupLayerView.getNotePopover().getSelectedNote() != null && popupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                popupLayerView.getNotePopover().refreshToDoPopOver();
            }
        } else if (undoManager.canRedo() && (plan != null)) {
            planDrawView.setPolygonLastPoint(null);
            planDrawView.deselectWall();
            planDrawView.deselectNote();
            planDrawView.deselectWallAngle();
            planDrawView.deselectMeasureLine();
            planDrawView.deselectPlanObject();

            undoManager.redo();
            plan.invalidateAllWallCorners();
            if (planDetailsFragment != null && plan != null && plan.isQuickSketch()){
                planDetailsFragment.enableConvertButton();
            }
            planDrawView.invalidate();

            popupLayerView.invalidateNavigatorPopup();
            popupLayerView.calculateTotalSurface();
            enableExportButton(plan.hasWalls());
        }

        // Buttons follow the note manager while the note popover is visible and the plan manager
        // otherwise, as in didChangeUndoStack.
        menuUndoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canUndo() : undoManager.canUndo());
        menuRedoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canRedo() : undoManager.canRedo());
        menuDeleteButton.setEnabled(planDrawView.canDelete());
    }

    /**
     * Pinch-scales the active draft around the gesture focus. The scale is kept between 0.25 and
     * 16, and the focus point stays in place: newPos = focus + (oldPos - focus) * oldScale /
     * newScale. Example: focus 100, position 40, scale 1 to 2 gives 70. At scale 16 a further
     * pinch out changes nothing, so nothing is stored.
     */
    private boolean onScaleMotion(ScaleGestureDetector detector) {
        if (isDraftActivated && detector.isInProgress()) {
            float oldScale = plan.getDraftScale();
            CGPoint offset = plan.getDraftPosition();
            float oldX = offset.x;
            float oldY = offset.y;
            float newScale = oldScale * detector.getScaleFactor();
            newScale = Math.max(ScaleListener.MIN_ZOOM_SCALE, Math.min(newScale, 16.0f));
            float powerFactor = oldScale * planDrawView.getTranslationScale();
            float gestureFocusX = (planDrawView.getTranslationDx() - detector.getFocusX()) / powerFactor + oldX;
            float gestureFocusY = (planDrawView.getTranslationDy() - detector.getFocusY()) / powerFactor + oldY;
            float newX = gestureFocusX + (oldX - gestureFocusX) * oldScale / newScale;
            float newY = gestureFocusY + (oldY - gestureFocusY) * oldScale / newScale;
            if (oldScale != newScale) // update only if the clamped scale changed
            {
                plan.setDraftPosition(newX, newY);
                plan.setDraftScale(newScale);
                setDraftViewTranslation(planDrawView);
            }
            return true;
        }
        return false;
    }

    /**
     * Action bar handler. Back pops the screen and finishes it, the menu item closes the details
     * panel, the share items start the export and set the upload flag, the drawer icon toggles the
     * drawer, and the arrow toggles the details panel.
     */
    @Override
    public void onActionBarItemClick(View view) {
        switch (view.getId()) {
            case R.id.text_nav_back:
                onBackPressed();
                finish();
                break;
            case R.id.text_nav_menu:
                onShowOverview(false, false);
                break;
            case R.id.btn_nav_share:
                onExportPlan();
                uploadToProcore = false;
                break;
            case R.id.btn_nav_share_procore:
                onExportPlanToProcore();
                uploadToProcore = true;
                break;
            case R.id.icon_nav_menu:
                if (mDrawerLayout == null) {
                    break;
                }
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            case R.id.icon_nav_arrow:
                toggleOverview(true);
                break;
        }
        super.onActionBarItemClick(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Full-screen mode and the overlay action bar are requested before super.onCreate and
        // setContentView, because window features must be requested before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        // The project comes from the application's selected project id; the plan is the entry
        // whose id matches KEY_PLAN_ID, and if ids repeat the last match wins.
        currentProject = getCurrentProject();
        bundle = getIntent().getExtras();
        planID = bundle.getString(KEY_PLAN_ID);
        openedNoteId = bundle.getString(KEY_NOTE_ID);
        openedFromNote = bundle.getBoolean(NOTE_ACTIVITY);
        openedFromTodo = bundle.getBoolean(TODO_ACTIVITY);
        if (currentProject != null) {
            for (int i = 0; i < currentProject.getPlans().size(); i++) {
                if (currentProject.getPlans().get(i).getIdentifier().equals(planID)) {
                    plan = currentProject.getPlans().get(i);
                }
            }
        }
        // The shared orientation flag for sketches depends on whether the plan came from a floor
        // plan; quick sketches always set it false.
        if (plan != null) {
            SketchOrientationHandler.fromFloorPlan = DeviceUtils.getDeviceRotationAngle(this, plan.isFromFloorPlan());
        }
        if (plan != null && plan.isQuickSketch()) {
            SketchOrientationHandler.fromFloorPlan = false;
        }

        View rootView = View.inflate(this, R.layout.activity_plan, null);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        setContentView(rootView);
        // firstFocus makes onWindowFocusChanged align the layers once the views are measured.
        firstFocus = true;
        moveStartOffset = new CGPoint();
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        toolsHelpLayout = (RelativeLayout) findViewById(R.id.plan_hintLayoutContainer);
        toolsHelpText = (TextView) findViewById(R.id.txtHelpName);
        toolsHelpIcon = (ImageView) findViewById(R.id.imgHintIcon);
        if (plan != null && !plan.isQuickSketch()) {
            toolsHelpText.setText(getResources().getString(R.string.help_plan_select));
        }

        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        scaleRatio = (ScaleRatioView) rootView.findViewById(R.id.scale_ratio_view);
        popupLayerView = (PlanPopupLayerView) rootView.findViewById(R.id.plan_popup_layer);
        if (!DeviceUtils.isTablet(this) && DeviceUtils.isLandscape(this)) {
            RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            l.addRule(RelativeLayout.RIGHT_OF, (plan != null && plan.isQuickSketch()) ? R.id.qs_LeftLLView : R.id.LeftLLView);
            l.addRule(RelativeLayout.BELOW, R.id.plan_hintLayoutContainer);
            popupLayerView.setLayoutParams(l);
        }
        popupLayerView.setPlanPopupLayerDelegate(this);
        setOnSoftKeyboardListener(popupLayerView);
        planGridView = (PlanGridView) rootView.findViewById(R.id.plan_grid_view);
        planDrawView = (PlanDrawView) rootView.findViewById(R.id.plan_draw_view);
        planDrawView.addDrawPlanViewDelegate(this);
        draftView = (ImageView) rootView.findViewById(R.id.plan_draft_view);
        // Handles moving and scaling of the draft image
        rootView.findViewById(R.id.layout_rotate_views).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (event.getPointerCount() > 1) {
                    scaleDetector.onTouchEvent(event);
                    scaleStarted = true;
                } else if (action == MotionEvent.ACTION_DOWN) {
                    mInitialMotion = new Motion(event);
                    mMotion = mInitialMotion;
                    scaleStarted = false;
                    return true;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (scaleStarted) {
                        return false;
                    }
                    if (event != null && mMotion != null) {
                        Motion motion = mMotion.delta(event);
                        if (!isSwipeMotion(motion)) {
                            return true;
                        }
                        mMotion = motion;
                        onDragMotion(motion);
                    }
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    if (scaleStarted) {
                        return false;
                    }
                    if (event != null && mInitialMotion != null) {
                        Motion motion = mInitialMotion.delta(event);
                        isSwipeMotion(motion);
                        return true;
                    }
                }
                return false;
            }
        });

        menuBottom = findViewById(R.id.frame_menu_bottom);
        mTotalSurfaceLabel = (TextView) findViewById(R.id.label_total_surface);
        actionMode = PlanActionMode.None;
        menuHandler = new MenuModulHandler(rootView, this);
        menuLeft = rootView.findViewById(R.id.frame_menu_left);
        // Phones pass landscape or portrait to the menu handler; tablets pass orientation value 3.
        if (!DeviceUtils.isTablet(this)) {
            menuHandler.setOrientation(DeviceUtils.isLandscape(getApplicationContext())
                    ? ConstantsUtils.ORIENTATION_LANDSCAPE
                    : ConstantsUtils.ORIENTATION_PORTRAIT, plan.isQuickSketch());
            if (DeviceUtils.isLandscape(getApplicationContext())) {
                FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // On phones in landscape, the total surface label is offset by 250 px from the
                // left and 90 px from the top so it clears the left toolbar.
                surfaceParams.setMargins(250, 90, 0, 0);
                mTotalSurfaceLabel.setLayoutParams(surfaceParams);
            }
        } else {
            menuHandler.setOrientation(3, plan.isQuickSketch());
        }
        menuHandler.setDisplayWidth(metrics.widthPixels);
        menuHandler.setOnToolSelectedListener(this);

        // On tablets, this activity wires the undo, redo, delete, grid, navigator and draft
        // buttons. It also hosts the details fragment. Grid and draft buttons are hidden for quick
        // sketches.
        if (DeviceUtils.isTablet(this)) {
            menuUndoButton = (ImageView) findViewById(R.id.menu_undo);
            menuUndoButton.setOnClickListener(this);
            menuRedoButton = (ImageView) findViewById(R.id.menu_redo);
            menuRedoButton.setOnClickListener(this);
            menuDeleteButton = (ImageView) findViewById(R.id.menu_delete);
            menuDeleteButton.setEnabled(false);
            menuDeleteButton.setOnClickListener(this);
            findViewById(R.id.menu_slide).setOnClickListener(this);
            findViewById(R.id.menu_calculator).setOnClickListener(this);
            findViewById(R.id.menu_calculator).setVisibility(View.GONE);
            detailsSlideIn = findViewById(R.id.plan_details_slide_in);
            menuGridButton = (ImageView) findViewById(R.id.menu_grid);
            menuGridButton.setOnClickListener(this);
            if (plan != null && !plan.isQuickSketch()) {
                menuGridButton.setVisibility(View.VISIBLE);
            } else {
                menuGridButton.setVisibility(View.GONE);
                findViewById(R.id.menu_slide).setVisibility(View.GONE);
            }
            menuNavigator = findViewById(R.id.menu_navigator);
            menuNavigator.setOnClickListener(this);

            planDetailsFragment = PlanDetailsFragment.newInstance();
            planDetailsFragment.setOnClickListener(this);
            getFragmentManager().beginTransaction().replace(R.id.plan_details_frame, planDetailsFragment).commit();
            planDetailsFragment.setArguments(bundle);
            if (plan != null) {
                planDetailsFragment.setCurrentPlan(currentProject, plan);
                enableExportButton(plan.hasWalls());
            }
            // unwrapProperties calls setPlan, which needs the menu handler and views set up above.
            unwrapProperties();
            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            if (plan != null) {
                setNavTitle(plan.getName());
            }
        } else {
            setupActionBar(true, ConstantsUtils.PLAN_HEADER);
            unwrapProperties();
            if (plan != null) {
                setNavTitle(plan.getName());
            }
            boolean isLandscape = DeviceUtils.isLandscape(getApplicationContext());
            // The scale bar on phones is 45 px high, with margins in dp that depend on
            // orientation.
            RelativeLayout.LayoutParams scaleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 45);
            scaleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            scaleParams.setMargins(isLandscape ? Screen.dpToPx(72) : 0, 0, 0, Screen.dpToPx(isLandscape ? 18 : 75));
            scaleRatio.setLayoutParams(scaleParams);
            scaleRatio.setScale(planDrawView.getTranslationScale(), planDrawView.getScreenScale());
        }

        // Every wall and wall object is deselected, so the plan does not open with a stale
        // selection.
        if (plan != null) {
            for (WallModel wall : plan.getAllWalls()) {
                wall.setSelected(false);
                for (ObjectModel object : wall.getAllObjects()) {
                    object.isSelected = false;
                }
            }
        }

        // Restores state saved in onSaveInstanceState: flags, tool state, open dialogs and popups.
        if (savedInstanceState != null) {
            exportFlag = savedInstanceState.getBoolean("QUICK_SKETCH_TO_PLAN_EXPORT");
            isOrientationChanged = savedInstanceState.getBoolean("ORIENTATION_CHANGE");
            noteChanged = savedInstanceState.getBoolean("KEY_NOTE_MODIFIED");
            selectedToolId = savedInstanceState.getInt("SELECTED_ID");
            activeIcon = savedInstanceState.getInt("ACTIVE_ICON");
            activeTool = savedInstanceState.getInt("ACTIVE_TOOL");
            tool = savedInstanceState.getInt("TOOL");
            isToolbarOpen = savedInstanceState.getBoolean("TOOLBAR_OPEN");
            // "GPS_ALERT_OPEN" is the key under which onSaveInstanceState stores the open convert
            // dialog.
            convertDialogOpen = savedInstanceState.getBoolean("GPS_ALERT_OPEN");
            noteChanged = savedInstanceState.getBoolean("KEY_NOTE_MODIFIED");
            if (convertDialogOpen) {
                createAlertDialog();
            }
            measuredValidatedValue = savedInstanceState.getFloat("MEAS_VALUE", 0.0f);
            isShowBracketDialogOpen = savedInstanceState.getBoolean("SHOW_VALUE");
            // The brackets dialog is reopened unless the plan has turned that message off.
            if (isShowBracketDialogOpen && !plan.isDontShowBracketsMessage()) {
                onShowBracketsNotification(measuredValidatedValue);
            }
            // With no active tool saved, the action mode comes from the saved mode value;
            // otherwise from the tool id, and the icon and tool are highlighted. The icon is
            // looked up in the left menu on tablets and in the handler's child view on phones.
            if (activeTool == 0) {
                actionMode = menuHandler.getActionModeForSavedId(tool);
            } else {
                actionMode = menuHandler.getActionModeForId(activeTool);
                ImageView activeToolView = DeviceUtils.isTablet(this)
                        ? (ImageView) menuLeft.findViewById(activeIcon)
                        : (ImageView) menuHandler.getChild().findViewById(activeIcon);
                menuHandler.setToolBarOpen(isToolbarOpen);
                menuHandler.setActiveTool(activeToolView, activeTool);
                menuHandler.setHighlightedTool(activeIcon, activeTool);
            }
            menuHandler.setMenuIconHighlighted(activeIcon);
            menuHandler.setActionMode(actionMode, isToolbarOpen);
            popupLayerView.setActionMode(actionMode);

            if (savedInstanceState.getBoolean("DRAFT_POP_UP_OPEN")) {
                isDraftActivated = savedInstanceState.getBoolean("IS_DRAFT_ACTIVATED");
                onDraftPopup();
            }
            if (savedInstanceState.getBoolean("NAVIGATOR_POP_UP_OPEN")) {
                onNavigatorPopup();
            }
            // The note popover is reopened 10 ms later, not inline.
            final String noteId = savedInstanceState.getString("NOTE_POP_UP_OPEN");
            if (noteId != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onNotePopop(noteId);
                    }
                }, 10);
            }
            if (DeviceUtils.isTablet(this) && savedInstanceState.getBoolean("DETAILS_FRAGMENT_IS_OPEN")) {
                boolean detailsMode = savedInstanceState.getBoolean("DETAILS_FRAGMENT");
                onShowOverview(true, true);
                planDetailsFragment.setDetailsMode(detailsMode);
                String planName = savedInstanceState.getString("PLAN_NAME");
                planDetailsFragment.setEditPlanName(planName, true);
            }
            if (savedInstanceState.getBoolean("PDF_ALERT_OPEN")) {
                initializePDFExportDialog();
            }
        }
        // KEY_NOTE_ID is read for attaching only if no earlier instance finished the attachment,
        // so a rotation cannot attach the same note twice.
        if (savedInstanceState != null) {
            isNoteAttachedSuccessfully = savedInstanceState.getBoolean("KEY_NOTE_ATTACHED_SUCCESS");
        }
        if (!isNoteAttachedSuccessfully) {
            noteIdToBeAttached = bundle.getString(KEY_NOTE_ID, null);
        }
        if (noteIdToBeAttached != null) {
            NoteModel noteToAttach = null;
            if (currentProject != null && currentProject.getNote().size() > 0) {
                for (NoteModel note : currentProject.getNote()) {
                    if (note.getIdentifier().equals(noteIdToBeAttached)) {
                        noteToAttach = note;
                    }
                }
            }
            if (currentProject != null && currentProject.getTodo().size() > 0) {
                for (NoteModel todoNote : currentProject.getTodo()) {
                    if (todoNote.getIdentifier().equals(noteIdToBeAttached)) {
                        noteToAttach = todoNote;
                    }
                }
            }
            if (noteToAttach != null) {
                actionMode = PlanActionMode.Note;
                menuHandler.setMenuIconHighlighted(R.id.menu_feedback);
                menuHandler.setNoteType(noteToAttach.getNoteType());
                noteIdToBeAttached = bundle.getString(KEY_NOTE_ID, null);
            }
        }
        planDrawView.createStates();
    }

    /**
     * Shows or hides the tablet details panel, optionally with a vertical slide. Asking for the
     * state it already has does nothing. Hiding cancels editing in the fragment and, for a quick
     * sketch with no tool chosen, selects Draw; showing closes the tool menus.
     */
    private void onShowOverview(final boolean show, boolean animated) {
        if (DeviceUtils.isTablet(PlanActivity.this)) {
            if (show == (detailsSlideIn.getVisibility() == View.VISIBLE))
                return;
            if (planDetailsFragment != null && plan != null && plan.isQuickSketch()) {
                planDetailsFragment.enableConvertButton();
            }
            if (!show) {
                planDetailsFragment.cancel();
                if (actionMode == PlanActionMode.None) {
                    if (plan != null && plan.isQuickSketch()) {
                        menuHandler.setActionMode(PlanActionMode.Draw, true);
                    }
                }
            } else {
                menuHandler.closeAllMenus();
            }
            if (animated) {
                final View v = detailsSlideIn;
                int height = v.getMeasuredHeight();
                // The slide runs between -height and 0, so the panel enters from above and leaves
                // upward. Visibility is set at animation start when showing and at animation end
                // when hiding.
                TranslateAnimation animation = new TranslateAnimation(0, 0, show ? -height : 0, show ? 0 : -height);
                animation.setDuration(MENU_ANIMATION_DURATION);
                animation.setFillAfter(false);
                animation.setFillEnabled(false);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (show) {
                            toolsHelpText.setVisibility(View.GONE);
                            toolsHelpIcon.setVisibility(View.GONE);
                            v.setVisibility(View.VISIBLE);
                            mTotalSurfaceLabel.setVisibility(View.GONE);

                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!show) {
                            toolsHelpText.setVisibility(View.VISIBLE);
                            toolsHelpIcon.setVisibility(View.VISIBLE);
                            v.setVisibility(View.GONE);
                            planDetailsFragment.setEditText(R.id.plan_name_edit_text, plan.getName());
                            mTotalSurfaceLabel.setVisibility(View.GONE);
                            checkMeasuremode();
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                v.startAnimation(animation);
            } else {
                if (show)
                    detailsSlideIn.setVisibility(View.VISIBLE);
                else {
                    detailsSlideIn.setVisibility(View.GONE);
                    planDetailsFragment.setEditText(R.id.plan_name_edit_text, plan.getName());
                }
            }
            getIconNavArrow().animate().setDuration(MENU_ANIMATION_DURATION).rotation(show ? 180 : 0);
        }

    }

    /**
     * Toggles grid visibility stored on the plan. On phones the overflow item title switches
     * between show and hide; its first space is replaced by the icon through the ImageSpan on
     * index 0..1.
     */
    private void onToggleGrid(View v) {
        if ((plan != null) && (planDrawView != null)) {
            boolean show = !plan.isGridVisible();
            if (!DeviceUtils.isTablet(this)) {
                MenuItem gridItem = overFlowContextMenu.findItem(R.id.action_menu_grid);
                ImageSpan icon = new ImageSpan(this, R.drawable.ic_menu_grid_default);
                String title = "      " + getResources().getString(show ? R.string.hide_grid : R.string.show_grid);
                SpannableString sb = new SpannableString(title);
                sb.setSpan(icon, 0, 1, 0);
                gridItem.setTitle(sb);
            }

            plan.setGridVisible(show);
            showViewAnimated(planGridView, show);
            planGridView.invalidate();
            if (menuGridButton != null) {
                menuGridButton.setActivated(show);
            }
        }
    }

    /**
     * Undo goes to the note undo manager whenever it can undo, after pending note text has been
     * committed; otherwise it goes to the plan undo manager with the same deselection and refresh
     * steps as onRedo.
     */
    private void onUndo() {
        final UndoManager undoManager = plan.getUndoManager();
        final UndoManager noteUndoManager = plan.getNoteUndoManager();
        if (noteUndoManager != null && noteUndoManager.canUndo() && (plan != null)) {
            saveNoteTextWithoutSpace();
            noteUndoManager.undo();
            popupLayerView.getNotePopover().getNoteAdapter().notifyDataSetChanged();
            if (popupLayerView.getNotePopover().getSelectedNote() != null && popupLayerView.getNotePopover().getSelectedNote().getNoteType() == NoteType.Todos) {
                popupLayerView.getNotePopover().refreshToDoPopOver();
            }
        } else if (undoManager.canUndo() && (plan != null)) {
            planDrawView.setPolygonLastPoint(null);
            planDrawView.deselectWall();
            planDrawView.deselectNote();
            planDrawView.deselectWallAngle();
            planDrawView.deselectMeasureLine();
            planDrawView.deselectPlanObject();

            undoManager.undo();

            plan.invalidateAllWallCorners();
            if (planDetailsFragment != null && plan != null && plan.isQuickSketch()){
                planDetailsFragment.enableConvertButton();
            }
            planDrawView.invalidate();

            popupLayerView.invalidateNavigatorPopup();
            popupLayerView.calculateTotalSurface();
            enableExportButton(plan.hasWalls());
        }

        menuUndoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canUndo() : undoManager.canUndo());
        menuRedoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canRedo() : undoManager.canRedo());
        menuDeleteButton.setEnabled(planDrawView.canDelete());
    }

    /**
     * Marks the plan modified when there is undo or redo history, note text changed, or the plan
     * comes from a quick-sketch conversion. It then saves through the project manager and clears
     * the undo stack; callers that also call removeAllActions clear the whole manager.
     */
    private void savePlan() {
        if ((currentProject != null) && (plan != null)) {
            IProjectManager projectMgr = ThermalApp.getProjectManager(this);
            if (plan.getUndoManager().canUndo() || plan.getUndoManager().canRedo() || noteChanged)
                plan.setModified(true);
            else if (exportFlag)
                plan.setModified(true);
            if (planDetailsFragment != null && plan.isQuickSketch()) {
                planDetailsFragment.enableConvertButton();
            }
            enableExportButton(plan.hasWalls());
            projectMgr.savePlan(currentProject, plan);
            plan.clearUndoStack();
        }
    }

    /**
     * Turns a 0..1 alpha into the 0..255 image alpha, e.g. 0.4 becomes 102.
     */
    private void setDraftViewAlpha(float alpha) {
        int alphaValue = Math.round(alpha * 255f);
        draftView.setImageAlpha(alphaValue);
    }

    /**
     * Places the draft view from the plan's draft position and scale. Pivot = position /
     * screenScale / draftScale. The view is shifted by offset + pivot, scaled around -pivot by
     * draftScale * translationScale. Example: position (300,150), screenScale 3, draftScale 2,
     * offset (-100,-40), translationScale 1.5 give pivot (50,25), translation (-50,-15) and scale
     * 3.
     */
    private void setDraftViewTranslation(float screenScale, float translationScale, float offsetX, float offsetY) {
        CGPoint offset = plan.getDraftPosition();
        float pivotX = offset.x / screenScale / plan.getDraftScale();
        float pivotY = offset.y / screenScale / plan.getDraftScale();
        float scale = plan.getDraftScale() * translationScale;
        draftView.setTranslationX(offsetX + pivotX);
        draftView.setTranslationY(offsetY + pivotY);
        draftView.setPivotX(-pivotX);
        draftView.setPivotY(-pivotY);
        draftView.setScaleX(scale);
        draftView.setScaleY(scale);
    }

    /**
     * Shortcut that takes the scale and offsets from the drawing view.
     */
    private void setDraftViewTranslation(PlanDrawView drawView) {
        float offsetX = planDrawView.getTranslationDx();
        float offsetY = planDrawView.getTranslationDy();
        setDraftViewTranslation(drawView.getScreenScale(), drawView.getTranslationScale(), offsetX, offsetY);
    }

    /**
     * Binds a plan to the views. A plan with no stored screen scale gets the dynamic screen scale;
     * otherwise its own. Action modes are passed on, the grid is hidden for quick sketches, and a
     * draft image is shown and aligned. The total surface and undo-button state are then
     * refreshed.
     */
    private void setPlan(PlanModel plan) {
        if ((planDrawView != null) && (plan != null)) {
            // The orientation is stored in a shared static string for code that reads it outside
            // this activity.
            if (DeviceUtils.isLandscape(this)) {

                ConstantsUtils.CURRENT_ORIENTATION = "LANDSCAPE";
            } else

            {
                ConstantsUtils.CURRENT_ORIENTATION = "PORTRAIT";
            }

            this.plan = plan;

            plan.setShowBracketsNotificationListener(this);
            planDrawView.setPlan(plan);

            if (plan.getScreenScale() == 0) {
                float scale = getDynamicScreenScale();
                planDrawView.setScreenScale(scale, 4);
            } else {
                planDrawView.setScreenScale(plan.getScreenScale());
            }

            popupLayerView.setPlan(plan);
            planDrawView.setDisplayMode(DisplayMode.Drawing);
            popupLayerView.setActionMode(actionMode);
            planDrawView.setActionMode(actionMode);
            // After a rotation the restored menu state stays; otherwise the handler gets the
            // current action mode with the toolbar open.
            if (!isOrientationChanged) {
                menuHandler.setActionMode(actionMode, true);
            }

            if (DeviceUtils.isTablet(this) && planDetailsFragment != null) {

                planDetailsFragment.setCurrentPlan(currentProject, this.plan);
            }

            if (plan.isQuickSketch()) {
                plan.setGridVisible(false);
            }
            planGridView.setVisibility(plan.isGridVisible() ? View.VISIBLE : View.GONE);

            if (this.plan.hasDraftImage()) {
                this.plan.displayDraftImage(draftView, this);
                onDraftVisibilityChanged(this.plan.getDraftVisibility());
                setDraftViewTranslation(planDrawView.getScreenScale(), plan.getZoomScale(), -plan.getContentOffset().x, -plan.getContentOffset().y);
            }
            List<PlanModel> filteredList = new ArrayList<>();
            for (PlanModel planItem : currentProject.getPlans()) {
                if (planItem != plan) {
                    filteredList.add(planItem);
                }
            }
            Collections.sort(filteredList);
            popupLayerView.calculateTotalSurface();
            didChangeUndoStack();
        }
    }

    /**
     * Opens the draft popup unless it is already visible. Tablets pass the portrait constant;
     * phones pass their current orientation.
     */
    private void showDraftPopupAnimated() {
        if (popupLayerView.isDraftPopupVisible()) {
            return;
        }

        int orientation = ConstantsUtils.ORIENTATION_PORTRAIT;
        menuHandler.closeAllMenus();

        if (!DeviceUtils.isTablet(PlanActivity.this)) {
            orientation = DeviceUtils.isLandscape(
                    getApplicationContext())
                    ? ConstantsUtils.ORIENTATION_LANDSCAPE
                    : ConstantsUtils.ORIENTATION_PORTRAIT;
        }
        popupLayerView.showDraftPopup(true, orientation, isDraftActivated);
    }

    /**
     * Shows or hides the menus, navigator, draft button and scale bar together; used when the soft
     * keyboard opens or closes.
     */
    private void showMenus(boolean show) {
        showViewAnimated(menuLeft, show);
        showViewAnimated(menuBottom, show);
        showViewAnimated(menuNavigator, show);
        showViewAnimated(menuDraft, show);
        showViewAnimated(scaleRatio, show);
    }

    /**
     * Opens the navigator popup unless it is already visible, closing the tool menus first.
     */
    private void showNavigatorPopupAnimated() {
        if (popupLayerView.isNavigatorPopupVisible()) {
            return;
        }
        menuHandler.closeAllMenus();
        popupLayerView.showNavigatorPopup(true);
    }

    private void toggleOverview(boolean animated) {
        onShowOverview(detailsSlideIn.getVisibility() != View.VISIBLE, animated);
    }

    /**
     * Reads the plan id and the created and export flags from the intent, then binds the plan.
     * exportFlag stays true if the saved state already set it.
     */
    private void unwrapProperties() {
        Intent intent = getIntent();
        String planId = intent.getStringExtra(KEY_PLAN_ID);
        planCreatedFlag = intent.getBooleanExtra(KEY_PLAN_CREATED, false);
        if (!exportFlag) {
            exportFlag = intent.getBooleanExtra("exportToPlan", false);
        }
        if (currentProject != null) {
            PlanModel plan = currentProject.getPlanById(planId);
            setPlan(plan);
        }
    }

    /**
     * Phones only: the overflow menu is inflated for quick sketches or plans and kept in
     * overFlowContextMenu, so onToggleGrid can rename the grid item later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ((plan != null) && (!DeviceUtils.isTablet(PlanActivity.this))) {
            if (plan.isQuickSketch()) {
                quickSketchCreateOptionsMenu(menu);
            } else {
                planCreateOptionsMenu(menu);
            }
            overFlowContextMenu = menu;
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fills the quick-sketch menu by item index: 0 data, 1 settings, 2 convert-to-plan, 3 export.
     * Each title gets leading spaces and the first is replaced by an icon. Convert shows only when
     * the project's detailed-plan option is set. Convert and export are enabled with full alpha
     * 255 and white text only when the plan has walls; otherwise alpha 130 and dimmed text.
     */
    private void quickSketchCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_quick_sketch, menu);

        MenuItem qsItem = menu.getItem(0);
        qsItem.setTitle(getResources().getString(R.string.quick_sketch_data));
        ImageSpan qsIcon = new ImageSpan(this, R.drawable.ic_menu_more_edit);
        String qsItemTitle = "      " + qsItem.getTitle();
        SpannableString Qs = new SpannableString(qsItemTitle);
        Qs.setSpan(qsIcon, 0, 1, 0);
        qsItem.setTitle(Qs);

        MenuItem settingsItem = menu.getItem(1);
        ImageSpan icon_settings = new ImageSpan(this, R.drawable.ic_popover_settings);
        String settingsItemTitle = "      " + settingsItem.getTitle();
        SpannableString set = new SpannableString(settingsItemTitle);
        set.setSpan(icon_settings, 0, 1, 0);
        settingsItem.setTitle(set);

        if (!currentProject.isCheckboxDetailedPlan()) {
            menu.getItem(2).setVisible(false);
        }
        if (currentProject.isCheckboxDetailedPlan()) {
            MenuItem convertItem = menu.getItem(2);
            convertItem.setVisible(true);
            ImageSpan convertIcon = new ImageSpan(this, R.drawable.ic_menu_more_converttoplan);
            String convertItemTitle = "      " + convertItem.getTitle();
            SpannableString Conv = new SpannableString(convertItemTitle);
            Conv.setSpan(convertIcon, 0, 1, 0);
            if (this.plan != null && this.plan.hasWalls()) {
                convertItem.setEnabled(true);
                convertIcon.getDrawable().setAlpha(255);
                Conv.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white)), 0, Conv.length(), 0);
                convertItem.setTitle(Conv);
            } else {
                convertItem.setEnabled(false);
                convertIcon.getDrawable().setAlpha(130);
                Conv.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.bg_menu_text_alpha)), 0, Conv.length(), 0);
                convertItem.setTitle(Conv);
            }
        }

        MenuItem exportItem = menu.getItem(3);
        ImageSpan exportIcon = new ImageSpan(this, R.drawable.ic_menu_more_export);
        String exportItemTitle = "      " + exportItem.getTitle();
        SpannableString exp = new SpannableString(exportItemTitle);
        exp.setSpan(exportIcon, 0, 1, 0);
        if (this.plan != null && this.plan.hasWalls()) {
            exportItem.setEnabled(true);
            exportIcon.getDrawable().setAlpha(255);
            exp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white)), 0, exp.length(), 0);
            exportItem.setTitle(exp);
        } else {
            exportItem.setEnabled(false);
            exportIcon.getDrawable().setAlpha(130);
            exp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.bg_menu_text_alpha)), 0, exp.length(), 0);
            exportItem.setTitle(exp);
        }
    }

    /**
     * Fills the plan menu by index: 0 layers, 1 grid (title by current grid state), 2 edit, 3
     * settings, 4 share, 5 upload. Share is enabled and bright only when the plan has walls. The
     * upload item gets its title but is hidden and disabled in both branches.
     */
    private void planCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_plan, menu);

        MenuItem layerItem = menu.getItem(0);
        ImageSpan layerIcon = new ImageSpan(this, R.drawable.ic_menu_more_layersettings);
        String layItemTitle = "      " + layerItem.getTitle();
        SpannableString layer = new SpannableString(layItemTitle);
        layer.setSpan(layerIcon, 0, 1, 0);
        layerItem.setTitle(layer);

        MenuItem gridItem = menu.getItem(1);
        ImageSpan icon_Grid = new ImageSpan(this, R.drawable.ic_menu_grid_default);
        String gridItemTitle = "      " + ((plan.isGridVisible()) ?getResources().getString(R.string.hide_grid):getResources().getString(R.string.show_grid));
        SpannableString grid = new SpannableString(gridItemTitle);
        grid.setSpan(icon_Grid, 0, 1, 0);
        gridItem.setTitle(grid);

        MenuItem exportItem = menu.getItem(2);
        ImageSpan icon_export = new ImageSpan(this, R.drawable.ic_menu_more_edit);
        String exportItemTitle = "      " + exportItem.getTitle();
        SpannableString exp = new SpannableString(exportItemTitle);
        exp.setSpan(icon_export, 0, 1, 0);
        exportItem.setTitle(exp);

        MenuItem settingsItem = menu.getItem(3);
        ImageSpan icon_settings = new ImageSpan(this, R.drawable.ic_popover_settings);
        String settingsItemTitle = "      " + settingsItem.getTitle();
        SpannableString set = new SpannableString(settingsItemTitle);
        set.setSpan(icon_settings, 0, 1, 0);
        settingsItem.setTitle(set);

        MenuItem shareItem = menu.getItem(4);
        ImageSpan share_Icon = new ImageSpan(PlanActivity.this, R.drawable.ic_nav_share);
        String shareItemTitle = "      " + shareItem.getTitle();
        SpannableString share = new SpannableString(shareItemTitle);
        share.setSpan(share_Icon, 0, 1, 0);

        MenuItem procoreItem = menu.getItem(5);
        procoreItem.setVisible(true);
        ImageSpan procore_Icon = new ImageSpan(PlanActivity.this, R.drawable.ic_menu_procore_export);
        String procoreItemTitle = "     " + procoreItem.getTitle();
        SpannableString procore = new SpannableString(procoreItemTitle);
        procore.setSpan(procore_Icon, 0, 1, 0);
        procoreItem.setVisible(false);

        if (this.plan != null && this.plan.hasWalls()) {
            shareItem.setEnabled(true);
            share_Icon.getDrawable().setAlpha(255);
            share.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white)), 0, share.length(), 0);
            shareItem.setTitle(share);

            procoreItem.setEnabled(true);
            procore_Icon.getDrawable().setAlpha(255);
            procore.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white)), 0, procore.length(), 0);
            procoreItem.setTitle(procore);
            procoreItem.setVisible(false);

            procoreItem.setEnabled(false);
        } else {
            shareItem.setEnabled(false);
            share_Icon.getDrawable().setAlpha(130);
            share.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.bg_menu_text_alpha)), 0, share.length(), 0);
            shareItem.setTitle(share);

            procoreItem.setEnabled(false);
            procore_Icon.getDrawable().setAlpha(130);
            procore.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.bg_menu_text_alpha)), 0, procore.length(), 0);
            procoreItem.setTitle(procore);
            procoreItem.setVisible(false);

            procoreItem.setEnabled(false);
        }
    }

    /**
     * Phones only. A null plan or a normal plan uses the plan variant, whose true result is
     * returned directly; quick sketches update their items and fall through to the base class.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!DeviceUtils.isTablet(PlanActivity.this)) {
            if (plan == null || !plan.isQuickSketch()) {
                return planPrepareOptionsMenu(menu);
            } else {
                quickSketchPrepareOptionsMenu(menu);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Updates convert (index 2) and export (index 3) to match whether the quick sketch has walls,
     * using the same alpha and colour rules as at creation.
     */
    private void quickSketchPrepareOptionsMenu(Menu menu) {
        if (currentProject.isCheckboxDetailedPlan()) {
            MenuItem convert = menu.getItem(2);
            convert.setVisible(true);
            ImageSpan convertIcon = new ImageSpan(PlanActivity.this, R.drawable.ic_menu_more_converttoplan);
            SpannableString convertItemTitle = new SpannableString(convert.getTitle());
            convertItemTitle.setSpan(convertIcon, 0, 1, 0);
            if (plan.hasWalls()) {
                convert.setEnabled(true);
                convertIcon.getDrawable().setAlpha(255);
                convertItemTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white)), 0, convertItemTitle.length(), 0);
                convert.setTitle(convertItemTitle);
            } else {
                convert.setEnabled(false);
                convertIcon.getDrawable().setAlpha(130);
                convertItemTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.bg_menu_text_alpha)), 0, convertItemTitle.length(), 0);
                convert.setTitle(convertItemTitle);
            }
        }

        MenuItem export = menu.getItem(3);
        export.setVisible(true);
        ImageSpan export_Icon = new ImageSpan(PlanActivity.this, R.drawable.ic_menu_more_export);
        SpannableString exportItemTitle = new SpannableString(export.getTitle());
        exportItemTitle.setSpan(export_Icon, 0, 1, 0);

        if (this.plan != null && this.plan.hasWalls()) {
            export.setEnabled(true);
            export_Icon.getDrawable().setAlpha(255);
            exportItemTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white)), 0, exportItemTitle.length(), 0);
            export.setTitle(exportItemTitle);
        } else {
            export.setEnabled(false);
            export_Icon.getDrawable().setAlpha(130);
            exportItemTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.bg_menu_text_alpha)), 0, exportItemTitle.length(), 0);
            export.setTitle(exportItemTitle);
        }
    }

    /**
     * Updates share (index 4) to match whether the plan has walls and keeps the upload item (index
     * 5) hidden; stores the menu for later grid title changes.
     */
    private boolean planPrepareOptionsMenu(Menu menu) {
        MenuItem shareItem = menu.getItem(4);
        ImageSpan share_icon = new ImageSpan(PlanActivity.this, R.drawable.ic_nav_share);
        SpannableString sharItemTitle = new SpannableString(shareItem.getTitle());
        sharItemTitle.setSpan(share_icon, 0, 1, 0);

        MenuItem procoreItem = menu.getItem(5);
        ImageSpan procore_icon = new ImageSpan(PlanActivity.this, R.drawable.ic_menu_procore_export);
        SpannableString procoreItemTitle = new SpannableString(procoreItem.getTitle());
        procoreItemTitle.setSpan(procore_icon, 0, 1, 0);
        procoreItem.setVisible(false);

        if (this.plan != null && this.plan.hasWalls()) {
            shareItem.setEnabled(true);
            share_icon.getDrawable().setAlpha(255);
            sharItemTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white)), 0, sharItemTitle.length(), 0);
            shareItem.setTitle(sharItemTitle);
            procoreItem.setVisible(false);
        } else {
            shareItem.setEnabled(false);
            share_icon.getDrawable().setAlpha(130);
            sharItemTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.bg_menu_text_alpha)), 0, sharItemTitle.length(), 0);
            shareItem.setTitle(sharItemTitle);
            procoreItem.setEnabled(false);
            procore_icon.getDrawable().setAlpha(130);
            procoreItemTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.bg_menu_text_alpha)), 0, procoreItemTitle.length(), 0);
            procoreItem.setTitle(procoreItemTitle);
            procoreItem.setVisible(false);
        }
        overFlowContextMenu = menu;
        return true;
    }

    /**
     * Overflow actions. Both export actions start a PDF export for sharing and the upload action
     * starts the authentication and folder flow; each sets uploadToProcore, which the PDF
     * broadcast reads.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_rename_plan) {
            editPlan();
            return true;
        } else if (id == R.id.action_menu_grid) {
            onToggleGrid(null);
            return true;
        } else if (id == R.id.plan_layer_settings) {
            onDraftPopup();
            return true;
        } else if (id == R.id.action_settings) {
            startNextActivity(SettingsActivity.class);
            return true;
        } else if (id == R.id.action_export) {
            onExportPlan();
            uploadToProcore = false;
            return true;
        } else if (id == R.id.action_plan_export) {
            // Quick Sketch Export to plan request
            createAlertDialog();
            uploadToProcore = false;
            return true;
        } else if (id == R.id.action_plan_pdf_export) {
            // Plan Export request
            onExportPlan();
            uploadToProcore = false;
            return true;
        } else if (id == R.id.action_export_to_procore) {
            // Plan Export request to Procore
            onExportPlanToProcore();
            uploadToProcore = true;
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the upload flow from the stored authentication state: "procore_auth_login" and
     * "procore_auth_refresh_token" both open the login activity (request 300), and
     * "procore_auth_authenticated" goes straight to folder selection (request 301). Any other
     * state does nothing.
     */
    private void onExportPlanToProcore() {
        // Check OAuth2 authentication status
        String procoreAuthenticationState = ProcoreOAuthUtil.getPrcoreAuthenticationState(this);

        if (procoreAuthenticationState.equals("procore_auth_login")) {
            // Need to log in to Procore before continuing
            startOAuth2ProcoreActivity();
        } else if (procoreAuthenticationState.equals("procore_auth_refresh_token")) {
            // Need to refresh token to continue
            startOAuth2ProcoreActivity();
        } else if (procoreAuthenticationState.equals("procore_auth_authenticated")) {
            // User is already authenticated to continue with targetFolder selection
            selectProcoreTargetFolder();
        }
    }

    private void startOAuth2ProcoreActivity() {
        startActivityForResult(new Intent(this, OAuth2ProcoreActivity.class), 300);
    }

    /**
     * Opens the folder chooser; its result is handled in onActivityResult under request 301.
     */
    private void selectProcoreTargetFolder() {
        DeviceUtils.isTablet(getApplicationContext());
        startActivityForResult(new Intent(this, ProcoreTargetFolderActivity.class), 301);
    }

    /**
     * Turns the quick sketch into a plan in place. The flag is cleared, the plan is added to the
     * project's plans, each wall gets a first wall side and the default thickness, and each wall
     * object becomes a 900 x 1900 door at x = wall length - left reference and y 950. Example:
     * wall 4000 with reference 1000 gives x 3000. The project is saved and this activity is
     * relaunched in a cleared task with "exportToPlan".
     */
    private void exportQuickSketch() {
        if (plan != null) {
            plan.setQuickSketch(false);
            currentProject.addQuickSketchAsPlan(plan);
            for (WallModel wall : plan.getAllWalls()) {
                wall.setWallSideModel(new WallSideModel(plan, wall, WallSideSelection.First));
                wall.setThickness(appSettings.getWallThickness());
                for (ObjectModel object : wall.getAllObjects()) {
                    object.setObjectType(ObjectType.Door);
                    object.setObjectSubType(ObjectSubType.RightUp);
                    object.setPosition((float) (wall.getWallLength() - object.getLeftReferenceToWall()), (float) 950);
                    object.setSize(900, 1900);
                }
            }
            plan.setModified(true);
            Intent fromQuicksketch = new Intent(this, PlanActivity.class);
            fromQuicksketch.putExtras(bundle);
            fromQuicksketch.putExtra(KEY_PLAN_ID, plan.getIdentifier());
            fromQuicksketch.putExtra(KEY_PLAN_CREATED, false);
            fromQuicksketch.putExtra("exportToPlan", true);
            fromQuicksketch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            IProjectManager projectMgr = ThermalApp.getProjectManager(this);
            projectMgr.saveProject(currentProject);
            startActivity(fromQuicksketch);
            if (plan != null) {
                plan.clearUndoStack();
                planDrawView.deselectWall();
                plan.resetFlags();
            }
            plan.getUndoManager().removeAllActions();
            finish();
        }
    }

    /**
     * Opens the plan dialog (tag "planDialog") to rename the plan or edit its details.
     */
    private void editPlan() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        PlanDialogFragment dialog = PlanDialogFragment.newInstance(this, false);
        dialog.setCurrentPlan(currentProject, plan);
        dialog.show(ft, "planDialog");

    }

    /**
     * Starts an export only when the plan has walls and a project is loaded. Tablets open the
     * export dialog and record it as open for restoring; phones set up and start ExportActivity.
     * The preview angle is set from the current screen rotation first.
     */
    private void onExportPlan() {

        if (!plan.hasWalls())
            return;

        if (currentProject == null)
            return;

        if (plan != null) {
            plan.setPreviewRotationAngle(DeviceUtils.getScreenRotationAngle(this));
        }

        boolean isTablet = DeviceUtils.isTablet(getApplicationContext());
        if (isTablet) {
            exportPDFChooserDialog = ExportDialogFragment.newInstance(this, getString(plan.isQuickSketch() ? R.string.quick_sketch_export : R.string.plan_export));

            exportPDFChooserDialog.setPdfExporter(this);
            exportPDFChooserDialog.setPdfListner(this);
            String tag = ExportDialogFragment.class.getName();
            exportPDFChooserDialog.show(getFragmentManager(), tag);
            isPDFDialogOpen = true;
        } else {
            ExportActivity exportActivity = new ExportActivity();
            ExportActivity.initialize(this, getString(plan.isQuickSketch() ? R.string.quick_sketch_export : R.string.plan_export));
            startNextActivity(exportActivity.getClass());
        }
        closeSoftKeyboard();
    }

    /**
     * Angle values are used only when a stairs plan object or a wall angle is selected; negatives
     * are moved into 0..360, e.g. -30 becomes 330.
     */
    private void onAngleMeasurement(float value, int resultType) {
        if ((planDrawView.getSelectedPlanObject() != null) && (planDrawView.getSelectedPlanObject()
                .getPlanObjectType() == PlanObjectType.Stairs) || (planDrawView.getSelectedWallAngle() != null)) {
            if (value < 0) {
                value += 360;
            }

            popupLayerView.setMeasureValue(value, resultType);
        }
    }

    /**
     * Length path for normal plans. The value is turned from metres into millimetres (2.345
     * becomes 2345). With a wall or measure line selected in Draw mode, the tool switches to line
     * measuring and the value is passed with the true flag before returning; otherwise it is
     * passed as is. A selected stairs object also gets the value.
     */
    private void onMeasurement(float value, int type) {
        value = value * 1000; //[mm]
        if (planDrawView.getSelectedWall() != null || planDrawView.getSelectedMeasureLine() != null) {
            if (actionMode == PlanActionMode.Draw) {
                actionMode = PlanActionMode.Measure;
                popupLayerView.setActionMode(actionMode);
                planDrawView.setActionMode(actionMode);
                measureMode = MeasureMode.Line;
                planDrawView.setMeasureMode(measureMode);
                popupLayerView.setMeasureMode(measureMode);
                menuHandler.setMeasureMode(measureMode);
                popupLayerView.setMeasureValue(value, true, type);
                return;
            } else {
                popupLayerView.setMeasureValue(value, type);
            }
        }
        if (planDrawView.getSelectedPlanObject() != null && planDrawView.getSelectedPlanObject().getPlanObjectType() == PlanObjectType.Stairs) {
            popupLayerView.setMeasureValue(value, type);
        }
    }

    /**
     * Length path for quick sketches. The first measured length on a plan without one triggers the
     * re-centring in onMeasureLengthChanged. Popup selection is cleared around setMeasureLength,
     * then set again so the popover rebuilds from the new length.
     */
    private void onMeasurement(float value, DistanceMeasurement measurement) {
        value = value * 1000; //[mm]

        if (!plan.hasWallMeasureLength()) {
            onMeasureLengthChanged(true);
        }

        if (planDrawView.getSelectedWall() != null) {
            popupLayerView.setSelectedWall(null);
            plan.setMeasureLength(value, planDrawView.getSelectedWall(), false, measurement, PlanActivity.this);
            popupLayerView.setMeasureValue(value, measurement.getResultType());
            popupLayerView.setSelectedWall(planDrawView.getSelectedWall());
            if (popupLayerView != null) {
                if (popupLayerView.getSelectedPopover() != null) {
                    popupLayerView.getSelectedPopover()
                            .showView(popupLayerView.getSelectedPopover().items[popupLayerView.getSelectedPopover()
                                    .getSelectedItemPosition()]);
                }
            }
        } else if (planDrawView.getSelectedMeasureLine() != null) {
            popupLayerView.setSelectedMeasureLine(null);
            planDrawView.getSelectedMeasureLine().setMeasureLength(value, measurement);
            popupLayerView.setMeasureValue(value, measurement.getResultType());
            popupLayerView.setSelectedMeasureLine(planDrawView.getSelectedMeasureLine());
        }

        popupLayerView.invalidate();
        planDrawView.onInvalidate();
    }

    /**
     * The menus are hidden while the soft keyboard is open; when it closes, onDragging realigns
     * the layers.
     */
    @Override
    protected void onSofKeyboardChanged(boolean open) {
        showMenus(!open);
        super.onSofKeyboardChanged(open);
        if (!open) {
            onDragging();
        }
    }

    /**
     * Unregisters the receivers registered in onResume, dismisses the progress dialog, stops
     * listening for settings changes and stores the export title.
     */
    @Override
    protected void onPause() {
        if (progress != null) {
            progress.dismiss();
        }
        unregisterReceiver(mReceiverPDF);
        unregisterReceiver(mReceiverProcoreExport);
        if (appSettings != null)
            appSettings.removeOnSettingsChangedListener(this);
        saveTitleText();
        super.onPause();
    }

    /**
     * Saves the plan when the user leaves with the home key, where onBackPressed does not run.
     */
    @Override
    protected void onUserLeaveHint() {
        savePlan();
        super.onUserLeaveHint();
    }

    /**
     * A destroy for rotation keeps the undo history and does not save; otherwise the plan is saved
     * and both undo stacks are emptied. The undo-group listener is removed in either case.
     */
    @Override
    protected void onDestroy() {
        if (plan != null) {
            if (!isOrientationChanged) {
                savePlan();
                plan.getUndoManager().removeAllActions();
                plan.getNoteUndoManager().removeAllActions();
            }
            plan.getUndoManager().removeDidCloseUndoGroupNotification(this);
        }
        super.onDestroy();
    }

    /**
     * Registers the export receivers, refreshes undo, redo, delete and export buttons, and
     * registers for undo-group notifications. Every popover is closed with its editing ended, and
     * the selected measure line is deselected.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (plan != null) {
            plan.setPreviewRotationAngle(DeviceUtils.getScreenRotationAngle(this));

            Map<Object, Object> mapPlanValues = new HashMap<Object, Object>(4);
            mapPlanValues.put("NAME", plan.getName());
            mapPlanValues.put("LAST_MODIFIED_DATE", plan.getModifiedDate());
            int wallObjectsCount = 0;
            for (WallModel wallModel : plan.getAllWalls()) {
                wallObjectsCount = wallObjectsCount + wallModel.getAllWallObjects().size();
            }
            mapPlanValues.put("NUMBER_OF_OBJECTS", plan.getAllWalls().size() + plan.getAllPlanObjects().size() + (plan.isQuickSketch() ? wallObjectsCount : 0));
            mapPlanValues.put("NUMBER_OF_NOTES", plan.getAllNotes().size());
        }
        registerReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        registerReceiver(mReceiverProcoreExport, new IntentFilter("PROCORE_UPLOAD_RESULT"));

        updateSystemUiVisibility();
        if (currentProject != null) {
            setTitle(currentProject.getName());
        }

        if (plan != null) {
            final UndoManager undoManager = plan.getUndoManager();
            final UndoManager noteUndoManager = plan.getNoteUndoManager();
            menuUndoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canUndo() : undoManager.canUndo());
            menuRedoButton.setEnabled(popupLayerView.getNotePopover().isVisible() ? noteUndoManager.canRedo() : undoManager.canRedo());
            menuDeleteButton.setEnabled(planDrawView.canDelete());
            undoManager.registerDidCloseUndoGroupNotification(this);
            if (planDetailsFragment != null && plan.isQuickSketch()){
                planDetailsFragment.enableConvertButton();
            }
            planDrawView.invalidate();
            enableExportButton(plan.hasWalls());
        }
        if (popupLayerView != null) {
            if (popupLayerView.isNotePopupVisible()) {
                popupLayerView.getNotePopover().refreshNoteAdapter();
            }
            if (popupLayerView.getSelectedPopover() != null) {
                popupLayerView
                        .getSelectedPopover().items[popupLayerView.getSelectedPopover().getSelectedItemPosition()].endEditing();
                popupLayerView
                        .getSelectedPopover().showView(popupLayerView.getSelectedPopover().items[popupLayerView.getSelectedPopover().getSelectedItemPosition()]);
                popupLayerView.getSelectedPopover().hidePopup();
            }
            if (popupLayerView.getMeasurePopover() != null) {
                if (popupLayerView.getMeasurePopover() != null) {
                    if (popupLayerView.getMeasurePopover().getMenuItemView() != null) {
                        popupLayerView.getMeasurePopover().getMenuItemView().endEditing();
                    }
                }
                popupLayerView.getMeasurePopover().hidePopup();
            }

            if (popupLayerView.getMeasureLinePopover() != null) {
                popupLayerView.getMeasureLinePopover().hidePopup();
                planDrawView.deselectMeasureLine();
            }

            if (popupLayerView.getPlanObjectPopover() != null && popupLayerView.getSelectedPlanObject() != null) {
                if (!DeviceUtils.isTablet(getApplicationContext()) && DeviceUtils.isLandscape(getApplicationContext())) {
                    popupLayerView.getPlanObjectPopover().hidePopup();
                    popupLayerView.getPlanObjectPopover().items[popupLayerView.getPlanObjectPopover().getSelectedItemPosition()].endEditing();
                }
            }


            if (popupLayerView.getAnglePopover() != null) {
                popupLayerView.getAnglePopover().hidePopup();
            }
        }

        updateActionBar(false);
        if (appSettings != null)
            appSettings.addOnSettingsChangedListener(this);
    }

    /**
     * Device connection changes are rebroadcast so that other components can react.
     */
    @Override
    public void onDeviceConnected(MTBluetoothDevice mtDevice) {
        super.onDeviceConnected(mtDevice);
        sendBroadcast(new Intent("BT_DEVICE_CONNECTED"));
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        sendBroadcast(new Intent("DEVICE_DISCONNECTED"));
    }

    /**
     * Saves tool state, open popups and dialogs and the relevant flags. "ORIENTATION_CHANGE" is
     * always stored as true and isOrientationChanged is set. A selected wall still in the plan is
     * deselected before the activity goes away.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
        outState.putBoolean("ORIENTATION_CHANGE", true);

        outState.putBoolean("DRAFT_POP_UP_OPEN", popupLayerView.isDraftPopupVisible());
        outState.putBoolean("NAVIGATOR_POP_UP_OPEN", popupLayerView.isNavigatorPopupVisible());
        outState.putFloat("MEAS_VALUE", measuredValidatedValue);
        outState.putBoolean("SHOW_VALUE", isShowBracketDialogOpen);
        if (planDrawView.getSelectedNote() != null) {
            outState.putString("NOTE_POP_UP_OPEN", planDrawView.getSelectedNote().getIdentifier());
        }
        outState.putBoolean("IS_DRAFT_ACTIVATED", isDraftActivated);
        isOrientationChanged = true;

        outState.putInt("SELECTED_MENU_ITEM_POSITION", popupLayerView.getMenuItemPosition());

        if (DeviceUtils.isTablet(PlanActivity.this)) {

            outState.putBoolean("DETAILS_FRAGMENT_IS_OPEN", detailsSlideIn.getVisibility() == View.VISIBLE ? true : false);
            outState.putBoolean("DETAILS_FRAGMENT", planDetailsFragment.getDetailsMode());
            outState.putString("PLAN_NAME", planDetailsFragment.getPlanName());
        }

        if (planDrawView.getSelectedWall() != null && plan.getWallById(planDrawView.getSelectedWall().getIdentifier()) != null) {
            planDrawView.deselectWall();
        }
        // The convert dialog flag is written only while the dialog is showing; a missing key reads
        // as false in onCreate.
        if (alertConvert != null && alertConvert.isShowing()) {
            outState.putBoolean("GPS_ALERT_OPEN", convertDialogOpen);
        }

        outState.putBoolean("PDF_ALERT_OPEN", isPDFDialogOpen);
        if (exportPDFChooserDialog != null && exportPDFChooserDialog.isVisible()) {
            exportPDFChooserDialog.store();
        }

        outState.putBoolean("KEY_NOTE_ATTACHED_SUCCESS", isNoteAttachedSuccessfully);
        outState.putBoolean("QUICK_SKETCH_TO_PLAN_EXPORT", exportFlag);
        outState.putBoolean("KEY_NOTE_MODIFIED", noteChanged);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * A restart from the stopped state is not a rotation, so the rotation flag is cleared.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        isOrientationChanged = false;
    }

    /**
     * On tablets, every settings change refreshes the snapshot of export options that
     * setPreviousExportSettingsForTablet writes back later.
     */
    @Override
    public void onSettingsChanged(AppSettings settings) {
        ExportSettings exportSettings = getExportSettings();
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
     * After an export, unchanged settings are reset from the snapshot and stored. Changed settings
     * become the new snapshot. The changed mark is cleared in both cases.
     */
    private void setPreviousExportSettingsForTablet() {
        ExportSettings exportSettings = getExportSettings();
        if ((exportSettings != null) && (!exportSettings.isSettingsChanged())) {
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

    /**
     * Loads the export settings from the settings manager on first use and reuses them afterwards.
     */
    private ExportSettings getExportSettings() {
        if (exportSettings == null) {
            exportSettings = ThermalApp.getSettingsManager(this).getExportSettings();
        }
        return exportSettings;
    }

    /**
     * Looks up the project for the application's selected project id and stores it in
     * currentProject.
     */
    private ProjectModel getCurrentProject() {
        IProjectManager projectManager = ThermalApp.getProjectManager(ThermalApp.getActivity());
        currentProject = projectManager.getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * While touch is disabled, the hint bar, scale bar and menus fade to 0.1 alpha, and the draft
     * and navigator buttons to 0. On tablets an open details panel is also closed.
     */
    @Override
    public void onUserTouchEnable(boolean value) {
        findViewById(R.id.scale_ratio_view).setAlpha((value) ? 0.1f : 1f);
        toolsHelpLayout.setAlpha((value) ? 0.1f : 1f);
        if (DeviceUtils.isTablet(this)) {
            findViewById(R.id.frame_menu_left).setAlpha(value ? 0.1f : 1f);
            findViewById(R.id.frame_menu_bottom).setAlpha(value ? 0.1f : 1f);
            findViewById(R.id.plan_navigator_popup).setAlpha((value) ? 0.1f : 1f);
            findViewById(R.id.plan_draft_popup).setAlpha((value) ? 0.1f : 1f);
            findViewById(R.id.menu_slide).setAlpha((value) ? 0f : 1f);
            findViewById(R.id.menu_navigator).setAlpha((value) ? 0f : 1f);
            if (detailsSlideIn.getVisibility() == View.VISIBLE) {
                if (value) {
                    toggleOverview(true);
                }
            }
        } else {
            findViewById(R.id.plan_draft_popup).setAlpha((value) ? 0.1f : 1f);
            findViewById(R.id.bootomLLView).setAlpha((value) ? 0.1f : 1f);
            findViewById(R.id.LeftLLView).setAlpha((value) ? 0.1f : 1f);
        }
    }

    /**
     * True only when the plan has detected rooms and at least one wall shows a bracketed value on
     * either side.
     */
    private boolean checkIfWallBracketPresent() {
        if (plan.getAllDetectedRooms().size() > 0) {
            for (WallModel detectedRoomsWall : plan.getAllWalls()) {
                if (detectedRoomsWall.isShowBrackets1() || detectedRoomsWall.isShowBrackets2()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onColorChanged(int color) {
    }

    @Override
    public void exportPdf(Activity activity,
                          ExportSettings exportSettings,
                          ArrayList<String> allplans,
                          ArrayList<String> listname,
                          ArrayList<String> allnotes,
                          ArrayList<String> listToDo,
                          ArrayList<String> list, ArrayList<String> listuserEnable,
                          ArrayList<String> listAngles,
                          Boolean isMeasureSystem,
                          Boolean isDetailedNotePlan,
                          Boolean isLongAuditType, ArrayList<String> listPlannedDetailedNote, ArrayList<String> listPlannedDetailedNoteType, ArrayList<String> listPlannedDetailedNoteNumber) {

    }

    /**
     * Starts the PDF service for this plan and shows a progress dialog until the completion
     * broadcast arrives. Tablets on API 18 or later lock the orientation; older versions pin the
     * current landscape or portrait. For four locales the process locale is switched to English
     * and the language key is changed, after the old key is kept in setLocale.
     */
    @Override
    public void exportPdf(ExportSettings exportSettings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (DeviceUtils.isTablet(PlanActivity.this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        Configuration config = new Configuration();

        String thai = getResources().getString(R.string.lang_thai_export);
        if (appSettings.getLocale().toString().equals(thai) || appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_arabic_export)) || appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_farsi_export)) || appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_ko))) {
            // PDF always in English.
            Locale l = new Locale(getResources().getString(R.string.lang_en));
            Locale.setDefault(l);
            config.locale = l;
            setLocale = appSettings.getLanguageKey();
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(config, null);
        }
        Intent pdfService = new Intent(this, DetailedPlanPdfExportService.class);
        pdfService.putExtra("ProjectID", currentProject.getIdentifier());
        pdfService.putExtra("PlanId", planID);
        pdfService.putExtra("QuickSketchFlag", false);
        pdfService.putExtra("language", appSettings.getLocale().getLanguage());
        startService(pdfService);
        if (!isDestroyed()) {
            progress = ProgressDialog.show(PlanActivity.this, "", getString(R.string.exporting_to_pdf), true);
        }
    }

    /**
     * Uploads the finished PDF to the chosen folder. The name is the plan name with underscores
     * when the intent carries a PLAN_ID; otherwise it is the project name plus "_Plan", e.g. "Site
     * A" becomes "Site_A_Plan". A missing path shows an error toast; an existing path with no file
     * on disk uploads nothing. The sticky broadcast is then removed.
     */
    public void uploadFileToProcore(Intent intent) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        if (intent != null) {
            String planId = intent.getStringExtra("PLAN_ID");
            filePath = intent.getStringExtra("PDF_FILE_PATH");

            try {
                if (filePath != null) {
                    if (new File(filePath).exists()) {
                        String fileName;
                        if (planId != null) {
                            fileName = plan.getName().replace(' ', '_');
                        } else {
                            // New file name is: projectName_Plan
                            fileName = currentProject.getName().replace(' ', '_') + "_Plan";
                        }
                        progress = ProgressDialog.show(PlanActivity.this, "", getString(R.string.upload_procore), true);
                        ProcoreApiUtil.uploadFile(this, new File(filePath), fileName, targetFolder);
                        uploadToProcore = false;
                    }
                } else {
                    Toast.makeText(this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                }
                removeStickyBroadcast(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            }
        }
    }

    /**
     * Handles results of the mail chooser (10), login (300) and folder chooser (301). A successful
     * login opens the folder chooser. A chosen folder is stored in targetFolder and the export
     * starts; since uploadToProcore is set, the PDF broadcast leads to the upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 10 returning RESULT_CANCELED mails the last PDF, named after the
        // project or, for a single plan, after the plan.
        if (requestCode == 10 && resultCode == Activity.RESULT_CANCELED) {
            if (PlanActivity.filePath != null) {
                if (!mIsIndividualPlan) {
                    exportPdfViaMail(PlanActivity.filePath, currentProject.getName());
                } else {
                    exportPdfViaMail(PlanActivity.filePath, plan.getName());
                    mIsIndividualPlan = false;
                }
            } else {
                Toast.makeText(this, getString(R.string.pdf_create_error) + "ActivityResult", Toast.LENGTH_SHORT).show();
            }
        }
        // Procore integration
        if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                Log.d("PlanActivity", "Returned from OAuth2ProcoreActivity - Activity.RESULT_OK");
                selectProcoreTargetFolder();
            }

            if (resultCode == RESULT_CANCELED) {
                Log.d("PlanActivity", "Returned from OAuth2ProcoreActivity - Activity.RESULT_CANCELED");
            }
        }

        if (requestCode == 301) {
            if (resultCode == RESULT_OK) {
                Log.d("PlanActivity", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_OK");

                try {
                    targetFolder.put("companyId", intent.getStringExtra("companyId"));
                    targetFolder.put("companyName", intent.getStringExtra("companyName"));
                    targetFolder.put("projectId", intent.getStringExtra("projectId"));
                    targetFolder.put("projectName", intent.getStringExtra("projectName"));
                    targetFolder.put("folderId", intent.getStringExtra("folderId"));
                    targetFolder.put("folderName", intent.getStringExtra("folderName"));

                    onExportPlan();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("AbstractBaseActivity", "onActivityResult: ", e);
                }
            }

            if (resultCode == RESULT_CANCELED) {
                Log.d("PlanActivity", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_CANCELED");
            }
        }
    }

    /**
     * Renders this plan as one PDF page at the dynamic screen scale. An OutOfMemoryError is logged
     * and the result is false.
     */
    @Override
    public boolean renderPdf(IPdfRenderer pdfRenderer, ExportSettings exportSettings) {
        boolean isSuccess = false;
        try {
            float scale = getDynamicScreenScale();
            isSuccess = pdfRenderer.addPlanPage(plan, exportSettings, scale);
            pdfRenderer.close();
        } catch (java.lang.OutOfMemoryError e) {
            Log.e("AbstractBaseActivity", "OutOfMemoryError ", e);
        }
        return isSuccess;
    }

    @Override
    public boolean renderPdfMaterial(IPdfRenderer pdfRenderer,
                                     ExportSettings exportSettings,
                                     ArrayList<String> allplans,
                                     ArrayList<String> listname,
                                     ArrayList<String> allnotes,
                                     boolean value) {
        return false;
    }

    /**
     * Offers the PDF through an ACTION_SEND chooser with the project name as subject. It returns
     * true when the chooser opens and also when no app can handle it, after a toast; false is
     * returned only when the activity cannot be found.
     */
    @Override
    public boolean sendPdf(Activity parent, IPdfRenderer pdfRenderer) {
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            Uri fileURI = FileUtils.getFileURI(pdfRenderer.getPdfFile());
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, currentProject.getName());
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileURI);
            emailIntent.setType("application/pdf");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (emailIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                parent.startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_header)));
                return true;
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
                return true;
            }

        } catch (ActivityNotFoundException e) {
            Log.e("AbstractBaseActivity", "ActivityNotFoundException ", e);
            return false;
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

    }

    /**
     * Sends pinch gestures from the draft touch listener to onScaleMotion; MIN_ZOOM_SCALE is the
     * lower limit used there.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        final static float MIN_ZOOM_SCALE = 0.25f;
        final static float MAX_ZOOM_SCALE = 16.0f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return onScaleMotion(detector);
        }
    }

    /**
     * Shows a lock-state toast sequence driven by a Handler. Tracing state: "closed" for 500 ms,
     * pause of 300 ms, "closed" again, pause, then "open", and after its 500 ms the toast is
     * cancelled and the sequence stops because state has reached 3.
     */
    private class unlockToast implements Runnable {
        private final View layout;
        private final TextView text;
        private final Activity activity;
        private Handler handler;
        private Toast toast;
        int state = 0;

        unlockToast(Activity activity) {
            this.activity = activity;
            this.layout = View.inflate(PlanActivity.this, R.layout.toast_lock, null);
            this.text = (TextView) layout.findViewById(R.id.toast_lock_text);
        }

        public void run() {
            if (toast != null) {
                toast.cancel();
                toast = null;
                if (state < 3)
                    handler.postDelayed(this, 300);
            } else {
                showToast(state < 2);
                handler.postDelayed(this, 500);
                state++;
            }
        }

        void show() {
            state = 0;
            handler = new Handler();
            handler.post(this);
        }

        private void showToast(boolean isClose) {
            toast = new Toast(activity);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            text.setText(isClose ? R.string.lock_closed : R.string.lock_open);
            text.setTextColor(isClose ? ContextCompat.getColor(PlanActivity.this,R.color.text_error) : ContextCompat.getColor(PlanActivity.this,R.color.boschBlueColor));
            toast.show();
        }
    }

    /**
     * Reopens the tablet export dialog after recreation when it was open at save time.
     */
    private void initializePDFExportDialog() {
        boolean isTablet = DeviceUtils.isTablet(getApplicationContext());
        if (isTablet) {
            exportPDFChooserDialog = ExportDialogFragment.newInstance(this, getString(R.string.plan_export));

            exportPDFChooserDialog.setPdfExporter(this);
            exportPDFChooserDialog.setPdfListner(this);
            String tag = ExportDialogFragment.class.getName();
            exportPDFChooserDialog.show(getFragmentManager(), tag);
            isPDFDialogOpen = true;
        }
    }

    /**
     * The export dialog reports its open state so onSaveInstanceState can store it.
     */
    @Override
    public void onDialogDismiss(boolean isPDFOpen) {
        isPDFDialogOpen = isPDFOpen;
    }

    /**
     * Returns the new plan note's id and this plan's id with RESULT_OK on the launching intent.
     */
    private void setResultForIntent() {
        Intent i = getIntent();
        i.putExtra("EXTRA_KEY_NOTE_ID", newGeneratedId);
        i.putExtra("EXTRA_KEY_ATTACHED_ID", plan.getIdentifier());
        setResult(Activity.RESULT_OK, i);
    }

    /**
     * Result code 1 tells the caller that the attached note is gone.
     */
    private void setResultForIntentDeleted() {
        Intent i = getIntent();
        setResult(1, i);
    }

    private void setResultForNoteIntent() {
        Intent i = getIntent();
        i.putExtra("EXTRA_KEY_NOTE_ID", openedNoteId);
        i.putExtra("EXTRA_KEY_ATTACHED_ID", plan.getIdentifier());
        setResult(Activity.RESULT_OK, i);
    }

    /**
     * Export settings are reverted on stop as well, with the phone or tablet variant.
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
     * On devices with a navigation bar, the layout is kept full screen with the status bar hidden;
     * called on resume and on focus changes.
     */
    private void updateSystemUiVisibility() {
        if (hasNavBar()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Called when the text box dialog closes; it ends the note selection so the same note can open
     * the dialog again.
     */
    public void onTexNoteDialogDismiss() {
        if (planDrawView.getSelectedNote() != null) {
            planDrawView.deselectNote();
        }
    }

    /**
     * A changed audio note refreshes the popover's audio icon and then the undo state, like a text
     * change.
     */
    @Override
    public void onNoteAudioChanged() {
        if ((popupLayerView != null) && popupLayerView.getNotePopover() != null) {
            popupLayerView.getNotePopover().refreshAudioIcon();
        }
        onNoteTextChanged();
    }

    /**
     * Copies the pending undo text of the note element into the element when it is non-empty and
     * does not end in a space. The undo text is then set to a single space, so a second call skips
     * it. Example: "Hello" is committed and becomes " ".
     */
    private void saveNoteTextWithoutSpace() {

        if ((popupLayerView != null) && popupLayerView.getNotePopover() != null) {
            NoteElementModel model = popupLayerView.getNotePopover().getNoteElement();

            if (model !=null && model.getNoteUndoText()!=null && !model.getNoteUndoText().endsWith(" ") && !model.getNoteUndoText().isEmpty()) {
                popupLayerView.getNotePopover().getNoteElement().setElementText(model.getNoteUndoText());
                model.setNoteUndoText(" ");
                onNoteTextChanged();
            }
        }
    }

    @Override
    public void onTodoUpdate() {
        onNoteTextChanged();
    }

    /**
     * Help text for the hint bar by tool id. Quick sketches have their own set and fall back to
     * the sketch select hint; plans fall back to the plan select hint.
     */
    private String returnCorrespondingHelpText(int id) {
        if (plan != null && plan.isQuickSketch()) {
            switch (id) {
                case R.id.menu_select:
                    return getResources().getString(R.string.hint_sketch_select);
                case R.id.menu_create_line:
                case R.id.menu_create:
                    return getResources().getString(R.string.quick_sketch_selection_tool_info);
                case R.id.menu_create_rectangle:
                    return getResources().getString(R.string.draw_rooms);
                case R.id.menu_measure:
                    return getResources().getString(R.string.hint_sketch_measure);
                case R.id.menu_text:
                    return getResources().getString(R.string.help_add_textlabel);
                case R.id.menu_feedback_note:
                    return getResources().getString(R.string.help_add_note);
                case R.id.menu_feedback_todo:
                    return getResources().getString(R.string.help_add_todo);
                case R.id.menu_breakthrough:
                    return getResources().getString(R.string.hint_sketch_breakthrough);
                default:
                    return getResources().getString(R.string.hint_sketch_select);
            }
        } else {
            switch (id) {
                case R.id.menu_select:
                    return getResources().getString(R.string.help_plan_select);
                case R.id.menu_create_line:
                    return getResources().getString(R.string.draw_single_walls);
                case R.id.menu_create_rectangle:
                    return getResources().getString(R.string.draw_rooms);
                case R.id.menu_measure_angle:
                    return getResources().getString(R.string.select_draw_angle);
                case R.id.menu_measure_single:
                    return getResources().getString(R.string.help_plan_select);
                case R.id.menu_measure_point_to_point:
                    return getResources().getString(R.string.hint_sketch_measure);
                case R.id.menu_measure_area:
                    return getResources().getString(R.string.total_surface);
                case R.id.menu_create_polygon:
                    return getResources().getString(R.string.draw_continuous_wall);
                case R.id.menu_create_stairs:
                    return getResources().getString(R.string.help_add_staircase);
                case R.id.menu_text:
                    return getResources().getString(R.string.help_add_textlabel);
                case R.id.menu_feedback_note:
                    return getResources().getString(R.string.help_add_note);
                case R.id.menu_feedback_todo:
                    return getResources().getString(R.string.help_add_todo);
                default:
                    return getResources().getString(R.string.help_plan_select);
            }
        }

    }

    /**
     * Hint bar icon by tool id, the same for quick sketches and plans; unknown ids get the select
     * icon.
     */
    private int getImageForHelpText(int id) {
        switch (id) {
            case R.id.menu_select:
                return R.drawable.ic_select;
            case R.id.menu_create_line:
                return R.drawable.ic_create;
            case R.id.menu_create_rectangle:
                return R.drawable.ic_rect_help;
            case R.id.menu_measure_angle:
                return R.drawable.ic_angle_infobar;
            case R.id.menu_measure_single:
                return R.drawable.ic_measure_help;
            case R.id.menu_measure_point_to_point:
                return R.drawable.ic_measure_help;
            case R.id.menu_measure_area:
                return R.drawable.ic_measure_area;
            case R.id.menu_create_polygon:
                return R.drawable.ic_multiline_infobar;
            case R.id.menu_create_stairs:
                return R.drawable.ic_create_stairs;
            case R.id.menu_text:
                return R.drawable.ic_textlabel_infobar;
            case R.id.menu_feedback_note:
                return R.drawable.ic_notes_infobar;
            case R.id.menu_feedback_todo:
                return R.drawable.ic_checkmark_infobar;
            case R.id.menu_measure:
                return R.drawable.ic_measure;
            case R.id.menu_create:
                return R.drawable.ic_create;
            case R.id.menu_feedback:
                return R.drawable.ic_notes_infobar;
            case R.id.menu_breakthrough:
                return R.drawable.ic_breakthrough;
            default:
                return R.drawable.ic_select;
        }
    }
}
