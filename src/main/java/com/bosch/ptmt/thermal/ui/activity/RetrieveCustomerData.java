/*
 * Shows one project's details. It adds ProjectDetailsFragment to the frameLayoutCustomerDetails
 * container, swaps list and multi-export fragments into it, and decides what back does from the
 * fragment shown there. Drawer, list and screen callbacks set flags that choose the phone menu
 * items and the share action; on tablets a position index enables the share buttons. The
 * measurement list exports two ways: PDF by starting a service and waiting in mReceiverPDF, XLS by
 * filling XLSDataHolder, starting a service and mailing the file once its broadcast arrives. Both
 * exports lock screen rotation until the result comes back, and listeners added in onResume are
 * removed in onPause.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.impl.GLMDeviceController;
import com.bosch.ptmt.thermal.measurement.IMeasurementManager;
import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;
import com.bosch.ptmt.thermal.measurementunit.AngleUnit;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.MeasurementValueCheck;
import com.bosch.ptmt.thermal.service.project.GTCThermalPdfExportService;
import com.bosch.ptmt.thermal.service.project.MeasurementListPdfExportService;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.fragment.CustomerSelection;
import com.bosch.ptmt.thermal.ui.fragment.MultiThermalExportFragment;
import com.bosch.ptmt.thermal.ui.fragment.MultiplePictureExportFragment;
import com.bosch.ptmt.thermal.ui.fragment.MultipleThermoExportFragment;
import com.bosch.ptmt.thermal.ui.fragment.NavigationDrawerFragment;
import com.bosch.ptmt.thermal.ui.fragment.NotesListFragment;
import com.bosch.ptmt.thermal.ui.fragment.PictureListFragment;
import com.bosch.ptmt.thermal.ui.fragment.ProjectDetailsFragment;
import com.bosch.ptmt.thermal.ui.fragment.RemoteMeasurementListFragment;
import com.bosch.ptmt.thermal.ui.fragment.ThermalImageListFragment;
import com.bosch.ptmt.thermal.ui.fragment.ThermoListFragment;
import com.bosch.ptmt.thermal.ui.fragment.ToDoListFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.DownloadDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.RenameItemFragment;
import com.bosch.ptmt.thermal.ui.pdf.IPdfExporter;
import com.bosch.ptmt.thermal.ui.pdf.IPdfRenderer;
import com.bosch.ptmt.thermal.ui.xls.MeasurementXLSExportService;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.DialogUtil;
import com.bosch.ptmt.thermal.utils.ExportUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.OnMeasurementsChangedListener;
import com.bosch.ptmt.thermal.utils.Procore.ProcoreOAuthUtil;
import com.bosch.ptmt.thermal.utils.UnitsConverter;
import com.bosch.ptmt.thermal.utils.XLSDataHolder;
import com.tealium.library.Tealium;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class having fragment transactions of a navigation drawer elements and holds the UI components to display the content
 * accoring to the selection
 */
public class RetrieveCustomerData extends AbstractBaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,CustomerSelection.OnFragmentInteractionListener,
        DownloadDialogFragment.DownloadDialogListener,
        AppSettings.OnSettingsChangedListener, OnMeasurementsChangedListener, RemoteMeasurementListFragment.OnMeasurementListUpdateListener,
         PictureListFragment.OnPictureListUpdateListener, ThermoListFragment.OnThermoListUpdateListener,ThermalImageListFragment.OnThermalImageUpdateListener,IPdfExporter{
    /**
     * Language key saved by exportToPDF and exportPdf just before they set the default language
     * key. It is handed to ExportUtils.handleShareFileCreated when the PDF result arrives.
     */
    private String setLocale;
    /**
     * Bundle key under which position survives recreation. onCreate reads it back only on tablets.
     */
    private static final String KEY_POSITION = "POSITION";
    /**
     * Index of the list chosen through onFragmentInteraction. enableDisableShareIcon maps it to a
     * content check, onCreate compares it with 11 to pick WIFI_HEADER on phones, and
     * onSaveInstanceState stores it.
     */
    private int position;
    private boolean export;
    /**
     * Taken from the exportToPlan extra only while still false, then overwritten by the saved
     * value on recreation. When true, the text_nav_back action returns to MainActivity and passes
     * exportToPlan on.
     */
    private boolean exportFlag;
    /**
     * Filled by getExportSettings on first use. renderXLSMeasurementList reads it both through
     * that getter and directly as this.exportSettings, and the two are the same object.
     */
    private ExportSettings exportSettings;

    /**
     * Working copy of the manager's measurements, refreshed before each export.
     * renderXLSMeasurementList sorts this list in place and writes default component names into
     * its measurement objects.
     */
    private List<DistanceMeasurement> measurementList = new ArrayList<DistanceMeasurement>();
    /**
     * Project whose details are shown. getCurrentProject reloads it from the project manager by
     * the selected id on every call, so the field always holds the last value fetched.
     */
    private ProjectModel currentProject;
    private ImageView shareProject;
    private ImageView toolbarBack;
    /**
     * True when the manager holds at least one measurement. onMeasurementsChanged and
     * onMeasurementUpdate keep it current, and it enables the phone export item and the tablet
     * share button for position 10.
     */
    private boolean measurementExist = false;
    /**
     * Set for drawer position 9. Both menu methods test it before the multi-export flags, so it
     * wins even while the thermo flag is still set from an earlier selection.
     */
    private boolean measurementheaderExist = false;
    /**
     * This flag and the two below are set by onNavigationDrawerItemSelected so that at most one of
     * the three is true at a time. onPrepareOptionsMenu relies on that to pick one content check
     * for the export item.
     */
    private boolean multiplePictureExportHeader = false;
    private boolean multipleThermoExportHeader = false;
    private boolean multipleThermalExportHeader = false;
    private boolean isPDFDialogOpen = false;
    MultiplePictureExportFragment dialog = null;
    private AppSettings appSettings;
    private ImageView shareIcon;
    private IMeasurementManager measurementMgr;
    private TextView txtProjectNameHeader;
    /**
     * Progress dialog shared by both PDF exports. mReceiverPDF dismisses it when the service
     * reports back.
     */
    private ProgressDialog progressDialog;
    /**
     * Export chooser built by onExportMeasurementList. Its two click handlers dismiss it after
     * starting the chosen export.
     */
    private AlertDialog alertDialog;
    private ProgressDialog progress;
    /**
     * Waits for the XLS export service's result and mails the file once it is written. Set while
     * an export runs; it unregisters itself on the result, or is released in onDestroy.
     */
    private BroadcastReceiver mReceiverXLS;
    /**
     * Plan sent to the thermal PDF service. onExportPlan sets it before exportPdf(ExportSettings)
     * reads its identifier. It is static, so every instance of this activity shares one value.
     */
    public static PictureModel thermalModel;
    /**
     * File mailed when request code 10 comes back cancelled, and also passed to
     * handleShareFileCreated. When it is null, onActivityResult mails nothing.
     */
    private static String filePath;
    /**
     * Marker of which rename dialog was last opened, set by the three rename popups. It is static,
     * so it holds one value for all instances.
     */
    public static String currentDialogName = "";

    /**
     * Receives the result of the PDF export service and closes the progress dialog
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the flag that makes onBackPressed ignore the back key while a PDF is being
            // built.
            DialogUtil.isPDFProcessEnabled = false;
            // Releases the rotation lock set by exportToPDF or exportPdf. Tablets follow the
            // sensor again, while phones return to the portrait lock that onCreate applies.
            setRequestedOrientation(DeviceUtils.isTablet(getApplicationContext()) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only a measurement-list single export carries this extra. It triggers sharing of
                // the written file and a restore of the export settings that were in use before
                // the export.
                if (intent != null && intent.getBooleanExtra("MEASUREMENT_LIST_SINGLE_EXPORT", false)) {
                    ExportUtils.handleShareFileCreated(intent, filePath, currentProject, getApplicationContext(), setLocale, appSettings);
                    if (!DeviceUtils.isTablet(getApplicationContext())) {
                        // setPreviousExportSettings is inherited; tablets use the variant defined
                        // in this class, which also stores the restored values.
                        setPreviousExportSettings();
                    } else {
                        setPreviousExportSettingsForTablet();
                    }
                }
            } else if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Loads the export settings from the settings manager on the first call and returns the cached
     * object afterwards, so every caller in this activity shares one instance.
     */
    private ExportSettings getExportSettings() {
        if (exportSettings == null) {
            exportSettings = ThermalApp.getSettingsManager(this).getExportSettings();
        }
        return exportSettings;
    }

    /**
     * Looks the project up again on each call and overwrites currentProject. onPrepareOptionsMenu
     * and enableDisableShareIcon call it repeatedly to see the latest project content.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Builds the overflow menu on phones only; tablets go to the superclass. Items are found by
     * position: 0 is settings, 1 is export and 2 is share. If neither the measurement flag nor a
     * multi-export flag is set, nothing is inflated but true is still returned, so the menu stays
     * empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!DeviceUtils.isTablet(this)) {
            /*to create the titles to the menu specifying the icon*/
            if (measurementheaderExist) {
                getMenuInflater().inflate(R.menu.menu_measurement_list, menu);
                MenuItem settings = menu.getItem(0);
                ImageSpan imageSpan = new ImageSpan(this, R.drawable.ic_popover_settings);
                // Six leading spaces leave room for the icon. The ImageSpan covering characters 0
                // to 1 replaces the first space with the drawable, and the other five separate the
                // icon from the text.
                String settingsText = "      " + settings.getTitle();
                SpannableString settingstitle = new SpannableString(settingsText);
                settingstitle.setSpan(imageSpan, 0, 1, 0);
                settings.setTitle(settingstitle);
                MenuItem export = menu.getItem(1);
                ImageSpan imageSpanPdf = new ImageSpan(this, R.drawable.ic_menu_more_export);
                String pdf = "      " + export.getTitle();
                SpannableString exporttitle = new SpannableString(pdf);
                exporttitle.setSpan(imageSpanPdf, 0, 1, 0);
                export.setEnabled(true);
                // Alpha 255 is fully opaque. The branch below sets it again and uses 130 to dim
                // the icon when there is nothing to export.
                imageSpanPdf.getDrawable().setAlpha(255);
                exporttitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, exporttitle.length(), 0);
                export.setTitle(exporttitle);
                // Export stays visible either way but is enabled only with at least one
                // measurement. Without any, the icon is dimmed and the text takes the
                // bg_menu_text_alpha colour. Example: a project with zero measurements shows a
                // greyed export entry that cannot be tapped.
                if (measurementExist) {
                    export.setVisible(true);
                    export.setEnabled(true);
                    imageSpanPdf.getDrawable().setAlpha(255);
                    exporttitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, exporttitle.length(), 0);
                    export.setTitle(exporttitle);
                } else {
                    export.setVisible(true);
                    export.setEnabled(false);
                    imageSpanPdf.getDrawable().setAlpha(130);
                    exporttitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0, exporttitle.length(), 0);
                    export.setTitle(exporttitle);
                }
            } else if (multiplePictureExportHeader || multipleThermoExportHeader || multipleThermalExportHeader) {
                // Multi-export screens use the same menu resource, but the export title comes from
                // the export string instead of the item's own title.
                getMenuInflater().inflate(R.menu.menu_measurement_list, menu);
                MenuItem settings = menu.getItem(0);
                ImageSpan imageSpan = new ImageSpan(this, R.drawable.ic_popover_settings);
                String settingsText = "      " + settings.getTitle();
                SpannableString settingstitle = new SpannableString(settingsText);
                settingstitle.setSpan(imageSpan, 0, 1, 0);
                settings.setTitle(settingstitle);
                MenuItem export = menu.getItem(1);
                ImageSpan imageSpanPdf = new ImageSpan(this, R.drawable.ic_menu_more_export);
                String pdf = "      " + getString(R.string.export);
                SpannableString exporttitle = new SpannableString(pdf);
                exporttitle.setSpan(imageSpanPdf, 0, 1, 0);
                export.setEnabled(true);
                imageSpanPdf.getDrawable().setAlpha(255);
                exporttitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, exporttitle.length(), 0);
                export.setTitle(exporttitle);
                // The share item gets its icon and title here but ends hidden and disabled.
                // onPrepareOptionsMenu decides it again before each display.
                MenuItem share = menu.getItem(2);
                share.setVisible(true);
                ImageSpan imageSpanShare = new ImageSpan(this, R.drawable.ic_menu_procore_export);
                String shareText = "      " + getString(R.string.export);
                SpannableString sharetitle = new SpannableString(shareText);
                sharetitle.setSpan(imageSpanShare, 0, 1, 0);
                share.setEnabled(true);
                imageSpanShare.getDrawable().setAlpha(255);
                sharetitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, sharetitle.length(), 0);
                share.setTitle(sharetitle);
                share.setVisible(false);
                share.setEnabled(false);
            }
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The thermal list fragment must be attached under TAG_THERMAL_FRAGMENT. Otherwise the lookup
     * returns null and the call throws a NullPointerException.
     */
    public void refrehThermalImages() {
        ((ThermalImageListFragment) getFragmentManager().findFragmentByTag(ConstantsUtils.TAG_THERMAL_FRAGMENT)).refreshList();
    }

    /**
     * Same precondition as refrehThermalImages, here for the notes fragment under
     * TAG_NOTE_GRAGMENT.
     */
    public void refreshNotes() {
        ((NotesListFragment) getFragmentManager().findFragmentByTag(ConstantsUtils.TAG_NOTE_GRAGMENT)).refreshNotes();
    }

    public void refreshTodo() {
        ((ToDoListFragment) getFragmentManager().findFragmentByTag(ConstantsUtils.TAG_TODOS_FRAGMENT)).refreshTodo();
    }

    /**
     * Pairs with onResume, which registers the PDF receiver and the settings listener each time
     * the activity comes to the front. Unregistering here keeps results and settings changes from
     * reaching a paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        closeSoftKeyboard();
        unregisterReceiver(mReceiverPDF);
        if (null != appSettings) {
            appSettings.removeOnSettingsChangedListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // When the stored export title equals the thermal_image string, the activity is restarted
        // instead of built. In that pass the layout, views and listeners below are not set up.
        if (getExportSettings().getTitleName().equals(getResources().getString(R.string.thermal_image))) {
            restartActivity(this);
        } else {
            setContentView(R.layout.activity_retrieve_customer_data);
            // Loaded before any view is filled, because the header text below reads the project
            // name.
            currentProject = getCurrentProject();
            txtProjectNameHeader = (TextView) findViewById(R.id.text_project_name_header);
            shareIcon = (ImageView) findViewById(R.id.share_icon);
            toolbarBack = (ImageView) findViewById(R.id.toolbar_back);
            // This activity is the click listener for both toolbar buttons, and onClick dispatches
            // by view id.
            toolbarBack.setOnClickListener(this);
            shareProject = (ImageView) findViewById(R.id.share_project_customer);
            shareProject.setOnClickListener(this);

            Map<String, Object> map = new HashMap(4);
            map.put("NAME", currentProject.getName());
            map.put("LAST_MODIFIED_DATE", currentProject.getModifiedDate());
            map.put("NUMBER_OF_OBJECTS", 0);
            map.put("NUMBER_OF_NOTES", 0);
            txtProjectNameHeader.setText(currentProject.getName());
            // The details fragment is added without a back-stack entry, under the tag
            // ProjDetailsFragment that onClick uses to find it. With an empty back stack,
            // checkFragmentState finishes the activity instead of popping.
            ProjectDetailsFragment fragment = new ProjectDetailsFragment();
            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction().setCustomAnimations(R.animator.left_right, 0);
            transaction.add(R.id.frameLayoutCustomerDetails, fragment, "ProjDetailsFragment");
            transaction.commit();
            Intent intent = getIntent();
            // The exportToPlan extra is read twice: export takes it as it is, and exportFlag takes
            // it only if not already true.
            if (intent != null) {
                export = intent.getBooleanExtra("exportToPlan", false);
                if (exportFlag == false) {
                    exportFlag = intent.getBooleanExtra("exportToPlan", false);
                }
            }
            appSettings = ThermalApp.getSettingsManager(this).getAppSettings();
            // Phones are held in portrait. Tablets keep the default and are locked only while an
            // export runs.
            if (!DeviceUtils.isTablet(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (position == 11) {
                    setupActionBar(true, ConstantsUtils.WIFI_HEADER);
                } else {
                    setupActionBar(true, ConstantsUtils.DETAILS_LIST_HEADER);
                }
            }

            measurementMgr = ThermalApp.getMeasurementManager(this);
            /**
             * Getting measurments
             */
            if (measurementMgr != null) {
                measurementList = measurementMgr.getMeasurements();
            }

            // False for a null or empty list, true otherwise.
            measurementExist = (measurementList == null || measurementList.isEmpty() || measurementList.size() <= 0) ? false : true;
            // Registered here and again in every onResume; onDestroy is where it is removed.
            measurementMgr.registerChangedNotification(this);
            // Tablets restore the chosen position and refresh their share buttons from it, since
            // the buttons depend on that index.
            if (DeviceUtils.isTablet(this) && savedInstanceState != null) {
                position = savedInstanceState.getInt(KEY_POSITION);
                enableDisableShareIcon();
            }

            /*retrieving values from onSaveInstanceState*/
            if (savedInstanceState != null) {
                // If the export dialog was open when state was saved, it is built again, because
                // the dialog window does not survive recreation of the activity.
                isAlertDialogOpen = savedInstanceState.getBoolean("isAlertDialogOpen", false);
                exportFlag = savedInstanceState.getBoolean("QUICK_SKETCH_TO_PLAN_EXPORT");
                /*reopen the export dialog if it was open*/
                if (isAlertDialogOpen) {
                    onExportMeasurementList();
                }

            }
        }
    }

    /**
     * Keeps the plan in the static thermalModel, which exportPdf reads, then starts the thermal
     * PDF export with the cached export settings.
     */
    public void onExportPlan(PictureModel thermalModel) {
        this.thermalModel = thermalModel;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        exportPdf(exportSettings);
    }
     /**
      * Shows the back arrow and clears isSelected on every thermal picture of the current project.
      * Non-thermal pictures keep their flag.
      */
     public void changeNavtoBack(){
            toolbarBack.setVisibility(View.VISIBLE);
            toolbarBack.setBackground(getResources().getDrawable( R.drawable.back_black ));
            for (int i = 0; i < currentProject.getPictures().size(); i++) {
                if (currentProject.getPictures().get(i).isThermalPicture()) {
                    currentProject.getPictures().get(i).isSelected = false;
                }
            }
     }
    /**
     * Hides the share button while keeping its layout space, and gives the back button a close
     * icon. changeNavtoBack restores the back icon.
     */
    public void changeNavtoClose(){
        shareProject.setVisibility(View.INVISIBLE);
        toolbarBack.setBackground(getResources().getDrawable(R.drawable.ic_close));
    }
    public void renameImagePopup() {
        currentDialogName = "RenameImage";
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        RenameItemFragment dialog = RenameItemFragment.
                newInstance(this, false);
        Bundle bundle = new Bundle();
        bundle.putString("renameModel","Image Model");
        dialog.setArguments(bundle);
        dialog.show(transaction, "imageDialog");
    }
/**
 * Note variant of renameImagePopup. It still uses the imageDialog tag.
 */
public void renameNotePopup() {
    currentDialogName = "RenameNote";
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    RenameItemFragment dialog = RenameItemFragment.
            newInstance(this, false);
    Bundle bundle = new Bundle();
    bundle.putString("renameModel","Note Model");
    dialog.setArguments(bundle);
    dialog.show(transaction, "imageDialog");
}
    public void renameTodoPopup() {
        currentDialogName = "RenameTodo";
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        RenameItemFragment dialog = RenameItemFragment.
                newInstance(this, false);
        Bundle bundle = new Bundle();
        bundle.putString("renameModel","Todo Model");
        dialog.setArguments(bundle);
        dialog.show(transaction, "imageDialog");
    }

    /**
     * Opens NoteAttachActivity with the three note ids as extras. onActivityResult has no branch
     * for request code 2000, so that result only reaches its final log line.
     */
    public void attachNotes(String attachedNoteId, String noteIdToBeAttached, String noteId) {
        Intent intent = new Intent(getApplicationContext(), NoteAttachActivity.class);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ATTACHED_ID", attachedNoteId);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID_TO_BE_ATTACHED", noteIdToBeAttached);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", noteId);
        startActivityForResult(intent, 2000);
    }

    public void attachTodo(String attachedTodoId, String todoIdToBeAttached, String todoId) {
        Intent intent = new Intent(getApplicationContext(), ToDoAttachActivity.class);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ATTACHED_ID", attachedTodoId);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID_TO_BE_ATTACHED", todoIdToBeAttached);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID", todoId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 2000);
    }

    /**
     * Keeps the settings used outside an export apart from those chosen for it. If the user did
     * not change settings, the remembered previous values are written back and stored. If the user
     * did, the current values become the new remembered ones. Either way the changed flag is
     * cleared, so the next export starts from the unchanged state.
     */
    private void setPreviousExportSettingsForTablet() {
        ExportSettings exportSettings = getExportSettings();
        if (null != exportSettings && exportSettings.isSettingsChanged() == false) {
            exportSettings.setExportNotes(notesCheckPrevious);
            exportSettings.setExportTodos(todoCheckPrevious);
            exportSettings.setExportAngles(anglesCheckPrevious);
            exportSettings.setExportOnlySelfMeasured(selfMeasuredCheckBox);
            exportSettings.setDecimalPlaces(positionPrevious);
            exportSettings.setUnit(unitPrevious);
            exportSettings.store();
        } else if(exportSettings.isSettingsChanged() == true) {
            notesCheckPrevious = exportSettings.isExportNotes();
            todoCheckPrevious = exportSettings.isExportTodos();
            anglesCheckPrevious = exportSettings.isExportAngles();
            selfMeasuredCheckBox = exportSettings.isExportOnlySelfMeasured();
            unitPrevious = exportSettings.getUnit();
            positionPrevious = exportSettings.getDecimalPlaces();
        }
        exportSettings.setSettingsChanged(false);
    }

    public void onImageClick(PictureModel model, String todoId) {
        Intent intent = new Intent(getApplicationContext(), ThermalActivity.class);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", model.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", todoId);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.NOTE_ACTIVITY", false);
        intent.putExtra("todo", true);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
        startActivityForResult(intent, 2000);
    }

    public void onImageNoteClick(PictureModel model, String noteId) {
        Intent intent = new Intent(getApplicationContext(), ThermalActivity.class);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", model.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID", noteId);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.NOTE_ACTIVITY", false);
        intent.putExtra("notes", true);
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
        startActivityForResult(intent, 2000);
    }


    /**
     * Dispatches on request code. Code 10 mails filePath when it comes back cancelled, 300 follows
     * the OAuth login and 301 the target folder choice. Any other code, including 2000, is only
     * logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == Activity.RESULT_CANCELED) {
            if (filePath != null) {
                // An individual-plan export uses the measurement_list string as mail subject and
                // clears the flag, so the next export uses the project name.
                if (mIsIndividualPlan) {
                    exportPdfViaMail(filePath, getResources().getString(R.string.measurement_list));
                    mIsIndividualPlan = false;
                } else {
                    exportPdfViaMail(filePath, currentProject.getName());
                }
            }
        } else if (requestCode == 300) {
            //Result of Procore OAuth2 authentication activity
            if (resultCode == Activity.RESULT_OK) {
                Log.d("RetrieveCustomerData", "Returned from OAuth2ProcoreActivity - Activity.RESULT_OK");
                selectProcoreTargetFolder();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("RetrieveCustomerData", "Returned from OAuth2ProcoreActivity - Activity.RESULT_CANCELED");
            }
        } else if (requestCode == 301) {
            //Result of Procore Target Folder selection activity
            if (resultCode == Activity.RESULT_OK) {
                Log.d("RetrieveCustomerData", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_OK");
                try {
                    // The chosen company, project and folder come back as six string extras and
                    // are packed into one JSON string. A missing extra is null, which
                    // JSONObject.put treats as removing that key, so the key is left out. A
                    // JSONException is only printed.
                    JSONObject folderJobj = new JSONObject();
                    folderJobj.put("companyId", data.getStringExtra("companyId"));
                    folderJobj.put("companyName", data.getStringExtra("companyName"));
                    folderJobj.put("projectId", data.getStringExtra("projectId"));
                    folderJobj.put("projectName", data.getStringExtra("projectName"));
                    folderJobj.put("folderId", data.getStringExtra("folderId"));
                    folderJobj.put("folderName", data.getStringExtra("folderName"));

                    callMultipleActivityExportToProcore(folderJobj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("RetrieveCustomerData", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_CANCELED");
            }
        }else {
            Log.e("RetrieveCustomerData ", "ActivityResultNotFound");
        }
    }



    /**
     * Export to procore function calls from multiple Activity
     * @param folderJobj target folder as JSON object string
     */
    private void callMultipleActivityExportToProcore(final String folderJobj){
        // A measurement list cannot be uploaded this way, so only a toast is shown. Thermal and
        // picture screens open MultiplePictureExportActivity with isThermal set to match and the
        // folder JSON attached. A thermo-only screen falls through every branch and does nothing.
        if (measurementheaderExist) {
            Toast.makeText(getApplicationContext(), "Export to Procore functionality not available", Toast.LENGTH_SHORT).show();
            return;
        } else if (multipleThermalExportHeader){
            Intent intent = new Intent(this, MultiplePictureExportActivity.class);
            intent.putExtra("isThermal", true);
            intent.putExtra("isUploadToProcore", true);
            intent.putExtra("targetFolder", folderJobj);            //folder list json object string
            startActivity(intent);
        } else if (multiplePictureExportHeader) {
            Intent intent = new Intent(this, MultiplePictureExportActivity.class);
            intent.putExtra("isThermal", false);
            intent.putExtra("isUploadToProcore", true);
            intent.putExtra("targetFolder", folderJobj);            //folder list json object string
            startActivity(intent);
        }
    }

    /**
     * Releases what outlives onPause: the measurement change listener and, if an XLS export is
     * still waiting for its result, that receiver.
     */
    @Override
    protected void onDestroy() {
        if (measurementMgr != null) {
            measurementMgr.unregisterChangedNotification(this);
        }
        if (mReceiverXLS != null) {
            unregisterReceiver(mReceiverXLS);
        }
        super.onDestroy();
    }

    /**
     * Saves the three values that onCreate restores. isAlertDialogOpen is a Boolean and is unboxed
     * here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_POSITION, position);
        outState.putBoolean("isAlertDialogOpen", isAlertDialogOpen);
        outState.putBoolean("QUICK_SKETCH_TO_PLAN_EXPORT", exportFlag);
    }

    /**
     * Each time the activity comes to the front it re-registers the measurement and settings
     * listeners and the PDF receiver, logs a Project view with an empty map to the Tealium
     * instance named main, and refreshes the tablet share buttons.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (measurementMgr != null) {
            measurementMgr.registerChangedNotification(this);
        }
        if (null != appSettings) {
            appSettings.addOnSettingsChangedListener(this);
        }
        Map map = new HashMap(1);
        Tealium.getInstance("main").trackView("Project", map);
        registerReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        enableDisableShareIcon();
    }

    /**
     * Settings opens SettingsActivity and export opens the PDF/XLS chooser. Both return true to
     * consume the event; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startNextActivity(SettingsActivity.class);
            return true;
        }
        if (id == R.id.action_export) {
            onExportMeasurementList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a dialog with PDF and XLS choices from alertdialog_material_list_export.
     * isAlertDialogOpen tracks whether it is shown, so onSaveInstanceState can ask onCreate to
     * rebuild it. The dismiss listener clears the flag on any close, including back or a touch
     * outside.
     */
    private void onExportMeasurementList() {
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isAlertDialogOpen = false;
            }
        });
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.alertdialog_material_list_export, null);
        alertDialog.setView(alertLayout);
        alertDialog.show();
        isAlertDialogOpen = true;
        LinearLayout mLayoutExport_PDF = (LinearLayout) alertLayout.findViewById(R.id.lyt_export_pdf);
        LinearLayout mLayoutExport_XLS = (LinearLayout) alertLayout.findViewById(R.id.lyt_export_xls);
        // Without a current project the two choices get no click handlers.
        if (currentProject == null) {
            return;
        }
        mLayoutExport_PDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExportMeasurementsToPDF();
                // Cleared before dismiss; the dismiss listener would also clear it.
                isAlertDialogOpen = false;
                alertDialog.dismiss();
                closeSoftKeyboard();
            }
        });
        mLayoutExport_XLS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExportProjectMeasurementsToXLS();
                isAlertDialogOpen = false;
                alertDialog.dismiss();
                closeSoftKeyboard();
            }
        });
    }

    /**
     * Refreshes measurementList from the manager before the PDF export starts.
     */
    private void onExportMeasurementsToPDF() {
        if (measurementMgr != null) {
            measurementList = measurementMgr
                    .getMeasurements();
        }
        exportToPDF();
    }

    public void checkFragmentState() {
        Activity activity = ThermalApp.getActivity();
        Fragment fragment = activity.getFragmentManager().findFragmentById(
                R.id.frameLayoutCustomerDetails);
        if (fragment instanceof NotesListFragment || fragment instanceof ToDoListFragment || fragment instanceof ThermalImageListFragment) {
            changeAppBarTitle();
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            } else {
                // super.onBackPressed runs the superclass method, not this class's override, which
                // would call checkFragmentState again.
                super.onBackPressed();
            }
        } else if(!(fragment instanceof MultiThermalExportFragment)&&fragment!=null){
            Intent intent = new Intent(ThermalApp.getActivity(),
                    MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else{
            shareProject.setVisibility(View.VISIBLE);
            changeNavtoBack();
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            } else {
                super.onBackPressed();
            }
        }



    }

    /**
     * Back restores the project header before checkFragmentState picks the target. Share acts on
     * whichever of two known fragments is visible.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
              changeAppBarTitle();
              checkFragmentState();
                break;
            case R.id.share_project_customer:
                // The thermal list is found by the tag ThermalI and the details fragment by
                // ProjDetailsFragment. The thermal list is checked first, and an invisible
                // fragment is ignored.
                ThermalImageListFragment thermal = (ThermalImageListFragment)getFragmentManager().findFragmentByTag("ThermalI");
                ProjectDetailsFragment currentFragment = (ProjectDetailsFragment) getFragmentManager().findFragmentByTag("ProjDetailsFragment");
                // Set before either branch runs, so DialogUtil marks a multi export even when
                // neither fragment is visible.
                DialogUtil.isMultiExport = true;
                if (thermal != null && thermal.isVisible()) {
                    callMultipleExport(true,false);
                } else if (currentFragment != null && currentFragment.isVisible()) {
                    ProjectDetailsFragment fragment = (ProjectDetailsFragment) getFragmentManager().findFragmentByTag("ProjDetailsFragment");
                    fragment.onExportChooser(false);
                }
                break;

        }
    }

    /**
     * Starts the measurement-list PDF service and leaves the result to mReceiverPDF. If the app
     * locale matches lang_thai_export, lang_arabic_export, lang_farsi_export or lang_ko, it first
     * switches the default locale and resource configuration to lang_en, remembers the language
     * key in setLocale and sets the default language key. The locale passed to the service is read
     * only after that switch.
     */
    private void exportToPDF() {
        progressDialog = ProgressDialog.show(this, "", getString(
                R.string.exporting_to_pdf), true);
        Configuration config = new Configuration();
        if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_thai_export)) || appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_arabic_export)) || appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_farsi_export))|| appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_ko))) {
            Locale locale = new Locale(getResources().getString(R.string.lang_en));
            Locale.setDefault(locale);
            config.locale = locale;
            setLocale = appSettings.getLanguageKey();
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(config, null);
        }
        // API 18 and up can lock the current orientation directly. Older versions pin the sensor
        // variant of whichever orientation is current. Without the lock, a rotation would recreate
        // the activity while the service still runs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        Locale locale = DeviceUtils.getLocal(getApplicationContext());
        Intent mIntent = new Intent(this, MeasurementListPdfExportService.class);
        mIntent.putExtra("ProjectID", currentProject.getIdentifier());
        mIntent.putExtra("language", locale.toString());
        startService(mIntent);
    }

    /**
     * Runs before each display of the menu and sets icons and enabled states again, so a change to
     * measurementExist or to project content shows the next time the menu opens. In the
     * measurement branch, the titles are built from the current title, which already carries the
     * spaces added in onCreateOptionsMenu. Whatever branch runs, item 2 ends hidden and disabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(!DeviceUtils.isTablet(this)) {
            /*to create the titles to the menu specifying the icon*/
            if (measurementheaderExist) {
                MenuItem settings = menu.getItem(0);
                ImageSpan imageSpan = new ImageSpan(this, R.drawable.ic_popover_settings);
                SpannableString settingstitle = new SpannableString(settings.getTitle());
                settingstitle.setSpan(imageSpan, 0, 1, 0);
                settings.setTitle(settingstitle);
                MenuItem export = menu.getItem(1);
                ImageSpan imageSpanPdf = new ImageSpan(this, R.drawable.ic_menu_more_export);
                SpannableString exporttitle = new SpannableString(export.getTitle());
                exporttitle.setSpan(imageSpanPdf, 0, 1, 0);
                export.setEnabled(true);
                imageSpanPdf.getDrawable().setAlpha(255);
                exporttitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, exporttitle.length(), 0);
                export.setTitle(exporttitle);
                if (measurementExist) {
                    export.setVisible(true);
                    export.setEnabled(true);
                    imageSpanPdf.getDrawable().setAlpha(255);
                    exporttitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, exporttitle.length(), 0);
                    export.setTitle(exporttitle);
                } else {
                    export.setVisible(true);
                    export.setEnabled(false);
                    imageSpanPdf.getDrawable().setAlpha(130);
                    exporttitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0, exporttitle.length(), 0);
                    export.setTitle(exporttitle);
                }

                MenuItem share = menu.getItem(2);
                new ImageSpan(this, R.drawable.ic_menu_procore_export);
                share.setVisible(false);
                share.setEnabled(false);
            } else if (multiplePictureExportHeader || multipleThermoExportHeader || multipleThermalExportHeader) {
                MenuItem settings = menu.getItem(0);
                ImageSpan imageSpan = new ImageSpan(this, R.drawable.ic_popover_settings);
                SpannableString settingstitle = new SpannableString(settings.getTitle());
                settingstitle.setSpan(imageSpan, 0, 1, 0);
                settings.setTitle(settingstitle);
                MenuItem export = menu.getItem(1);
                ImageSpan imageSpanPdf = new ImageSpan(this, R.drawable.ic_menu_more_export);
                String pdf = "      " + getString(R.string.export);
                SpannableString exporttitle = new SpannableString(pdf);
                exporttitle.setSpan(imageSpanPdf, 0, 1, 0);
                export.setEnabled(true);
                imageSpanPdf.getDrawable().setAlpha(255);
                exporttitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, exporttitle.length(), 0);
                export.setTitle(exporttitle);
                // Each content check runs only when its flag is the only one set: pictures, thermo
                // measurements or the thermal list. Example: on the pictures screen of a project
                // without pictures, export stays visible but dimmed and disabled.
                if (multiplePictureExportHeader && !multipleThermoExportHeader && (!multipleThermalExportHeader)) {
                    if (getCurrentProject() != null && getCurrentProject().hasPictures()) {
                        export.setVisible(true);
                        export.setEnabled(true);
                        imageSpanPdf.getDrawable().setAlpha(255);
                    } else {
                        export.setVisible(true);
                        export.setEnabled(false);
                        imageSpanPdf.getDrawable().setAlpha(130);
                        exporttitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0, exporttitle.length(), 0);
                        export.setTitle(exporttitle);
                    }
                }
                if (multipleThermoExportHeader && !multiplePictureExportHeader && (!multipleThermalExportHeader)) {
                    if (getCurrentProject().hasThermoMeasuring()) {
                        export.setVisible(true);
                        export.setEnabled(true);
                        imageSpanPdf.getDrawable().setAlpha(255);
                    } else {
                        export.setVisible(true);
                        export.setEnabled(false);
                        imageSpanPdf.getDrawable().setAlpha(130);
                        exporttitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0, exporttitle.length(), 0);
                        export.setTitle(exporttitle);
                    }
                }
                if (!multiplePictureExportHeader && !multipleThermoExportHeader && multipleThermalExportHeader) {
                    if (getCurrentProject().hasThermalList()) {
                        export.setVisible(true);
                        export.setEnabled(true);
                        imageSpanPdf.getDrawable().setAlpha(255);
                    } else {
                        export.setVisible(true);
                        export.setEnabled(false);
                        imageSpanPdf.getDrawable().setAlpha(130);
                        exporttitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0, exporttitle.length(), 0);
                        export.setTitle(exporttitle);
                    }
                }

                MenuItem share = menu.getItem(2);
                share.setVisible(true);
                ImageSpan imageSpanShare = new ImageSpan(this, R.drawable.ic_menu_procore_export);
                String shareText = "      " + getString(R.string.export_to_procore);
                SpannableString sharetitle = new SpannableString(shareText);
                sharetitle.setSpan(imageSpanShare, 0, 1, 0);
                share.setEnabled(true);
                imageSpanShare.getDrawable().setAlpha(255);
                sharetitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, sharetitle.length(), 0);
                share.setTitle(sharetitle);
                share.setVisible(false);
                share.setEnabled(false);

                if (multiplePictureExportHeader && !multipleThermoExportHeader && (!multipleThermalExportHeader)) {
                    if (getCurrentProject().hasPictures()) {
                        share.setVisible(true);
                        share.setEnabled(true);
                        imageSpanShare.getDrawable().setAlpha(255);
                        share.setVisible(false);
                        share.setEnabled(false);
                    } else {
                        share.setVisible(true);
                        share.setEnabled(false);
                        imageSpanShare.getDrawable().setAlpha(130);
                        sharetitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bg_menu_text_alpha)), 0, sharetitle.length(), 0);
                        share.setTitle(sharetitle);
                        share.setVisible(false);
                        share.setEnabled(false);
                    }
                }
            }
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Same refresh as the PDF path, followed by the XLS export.
     */
    private void onExportProjectMeasurementsToXLS() {
        if (measurementMgr != null) {
            measurementList = measurementMgr
                    .getMeasurements();
        }
        exportToXLS();
    }

    /**
     * Setting Up Toolbar
     */
    public void setUpActionBar() {
        // Sets the navigation title to the name of the selected project, fetched fresh from the
        // project manager.
        setNavTitle(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()).getName());
    }

    private void callMultipleThermoExport() {
        MultipleThermoExportFragment fragment1;
        // Shows the thermo export dialog fragment, tagged with its class name.
        fragment1 = MultipleThermoExportFragment.newInstance(this);
        fragment1.show(getFragmentManager(), MultipleThermoExportFragment.class.getName());
    }

    @Override
    public void onActionBarItemClick(View view) {
        super.onActionBarItemClick(view);
        switch (view.getId()) {
            case R.id.btn_nav_share:
                // The share button acts on the screen flag last set by the list callbacks, checked
                // in the order pictures, thermo, measurement list, thermal images. With no flag
                // set it does nothing.
                if (pictureExportScreen) {
                    callMultipleExport(false,false);
                } else if (thermoExportScreen) {
                    callMultipleThermoExport();
                } else if (measurementlistflag) {
                    onExportMeasurementList();
                } else if (thermalImageExportScreen) {
                    callMultipleExport(true,false);
                }
                break;
            // Starts the login or the folder choice, depending on the stored authentication state.
            case R.id.btn_nav_share_procore:
                onExportPlanToProcore();
                break;
            case R.id.toolbar_back:
                finish();
            case R.id.text_nav_back:
                // Only an activity opened with exportToPlan returns to MainActivity here, passing
                // that extra on again.
                if (exportFlag) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("exportToPlan", true);
                    startActivity(intent);
                }
                break;
        }

    }

    /**
     * Replaces the container content with MultiThermalExportFragment under
     * TAG_MULTI_THERMAL_EXPORT_FRAGMENT.
     */
    private void callMultipleExport(Boolean val, Boolean procore) {
        MultiThermalExportFragment fragment = new MultiThermalExportFragment();
        // The four animations are enter, exit, pop-enter and pop-exit, so the fragment slides up
        // on entry and slides out when popped.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction().setCustomAnimations(
                R.animator.slide_in_up,
                0,
                0,
                R.animator.slide_out_up);
        // The back-stack entry lets checkFragmentState pop back to the previous fragment instead
        // of finishing.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.frameLayoutCustomerDetails, fragment, ConstantsUtils.TAG_MULTI_THERMAL_EXPORT_FRAGMENT);
        fragmentTransaction.commit();
    }

    /**
     * Called with the list chosen in CustomerSelection. It stores the index for
     * enableDisableShareIcon and state saving.
     */
    @Override
    public void onFragmentInteraction(int position) {
        closeSoftKeyboard();
        this.position = position;
        enableDisableShareIcon();

    }

    /**
     * Half alpha together with the disabled state shows a share button that cannot be used. Both
     * inherited toolbar buttons are skipped when null.
     */
    private void enableShare(boolean enable) {
        if (null != btnNavShare) {
            btnNavShare.setAlpha(enable ? 1f : 0.5f);
            btnNavShare.setEnabled(enable);
        }
        if (null != btnNavShareProcore) {
            btnNavShareProcore.setAlpha(enable ? 1f : 0.5f);
            btnNavShareProcore.setEnabled(enable);
        }
    }


    /**
     * Positions 7, 8, 9 and 11 select the thermo, pictures, measurement list and thermal image
     * screens and set the title; any other value clears all four flags. The picture, thermal and
     * measurement flags are cleared first, so at most one multi-export flag stays true. Position 9
     * leaves the thermo flag as it was, and the menus test measurementheaderExist first.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        closeSoftKeyboard();
        measurementheaderExist = false;
        multiplePictureExportHeader = false;
        multipleThermalExportHeader = false;
            if (position == 7) {
                multipleThermoExportHeader = true;
                multiplePictureExportHeader = false;
                setTitle(getResources().getString(R.string.thermo_measuring));
            } else if (position == 8) {
                multiplePictureExportHeader = true;
                multipleThermoExportHeader = false;
                setTitle(getResources().getString(R.string.pictures));
            } else if (position == 9) {
                measurementheaderExist = true;
                setTitle(getResources().getString(R.string.measurement_list));
            } else if (position == 11) {
                multipleThermalExportHeader = true;
                multipleThermoExportHeader = false;
                measurementheaderExist = false;
                multiplePictureExportHeader = false;
                setTitle(getResources().getString(R.string.thermal_image));
            }else {
                measurementheaderExist = false;
                multiplePictureExportHeader = false;
                multipleThermoExportHeader = false;
                multipleThermalExportHeader = false;
            }
    }

    /**
     * this method enables or disables the share icon on tablets based on the selected list
     */
    private void enableDisableShareIcon() {
        // Each position maps to one content check: 10 to measurementExist, 8 to thermo
        // measurements, 9 to pictures, 12 to the thermal list. Other values disable sharing.
        // Example: position 9 on a project without pictures greys both share buttons.
        if (DeviceUtils.isTablet(this)) {
            if (position == 10) {
                enableShare(measurementExist);
            } else if (position == 8) {
                enableShare(getCurrentProject().hasThermoMeasuring());
            } else if (position == 9) {
                enableShare(getCurrentProject().hasPictures());
            } else if (position == 12 && getCurrentProject() != null) {
                enableShare(getCurrentProject().hasThermalList());
            } else {
                enableShare(false);
            }
        }
    }

    /**
     * Callback method from {@link DownloadDialogFragment}.
     * Called when download dialog gets closed
     */
    @Override
    public void onDialogAbortClick(DownloadDialogFragment dialog) {
        // Closing the download dialog frees rotation and, if the Bluetooth manager has a device
        // controller, cancels its history sync.
        dialog.dismiss();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        IBTDeviceManager btDeviceMgr = ThermalApp.getBTDeviceManager(this);
        if (btDeviceMgr != null) {
            GLMDeviceController controller = btDeviceMgr
                    .getGLMDeviceController();
            if (controller != null) {
                controller.cancelHistorySync();
            }
        }
    }

    /**
     * Shows a progress dialog and locks rotation, then builds the sheet on a worker thread. On the
     * UI thread it dismisses the dialog, releases the lock and waits for the service's result; the
     * file is mailed only once the service reports it written. The dialog is a final local so the
     * posted Runnable can reach it; it is separate from the progress field.
     */
    private void exportToXLS() {
        final ProgressDialog progress = ProgressDialog.show(this, "", getString(
                R.string.exporting_to_xls), true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The rows are built on this worker thread, which reads and sorts measurementList.
                // The outcome is posted back with runOnUiThread, because dialogs, orientation and
                // receivers must be handled on the UI thread.
                final boolean success = renderXLSMeasurementList(measurementList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        setRequestedOrientation(DeviceUtils.isTablet(getApplicationContext()) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        if (success) {
                            // The service reports by a sticky broadcast, so a result sent before
                            // this registration still arrives.
                            IntentFilter filter = new IntentFilter("PROJECT_CSV_CREATED");
                            filter.addAction("PROJECT_CSV_ERROR");
                            mReceiverXLS = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // Unregisters itself on first delivery, so one export gives
                                    // one mail or toast. Clearing the field keeps onDestroy from
                                    // unregistering it a second time, which would throw.
                                    unregisterReceiver(this);
                                    mReceiverXLS = null;
                                    if ("PROJECT_CSV_CREATED".equals(intent.getAction())) {
                                        // sendXLS returns false only when no app accepts the send
                                        // intent.
                                        if (sendXLS() != true) {
                                            Toast.makeText(RetrieveCustomerData.this, getString(R.string.failed_to_send_xls), Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(RetrieveCustomerData.this, getString(R.string.failed_to_create_xls), Toast.LENGTH_LONG).show();
                                    }
                                }
                            };
                            registerReceiver(mReceiverXLS, filter);
                        } else {
                            Toast.makeText(RetrieveCustomerData.this, getString(R.string.failed_to_create_xls), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        workerThread.start();
    }

    /**
     * Rebuilds the file path from the storage base, the project name and the measurement_list
     * string, then offers the file through ACTION_SEND typed message/rfc822, the MIME type of mail
     * messages, with the project name as subject. NEW_TASK is set on the intent. An
     * ActivityNotFoundException turns into a false result.
     */
    private boolean sendXLS() {
        try {
            final File basePath = FileUtils.isExternalStorageAccessible() ? getExternalFilesDir(null) : getFilesDir();
            // Example: with project name Hall and a measurement_list string of Measurements, the
            // file is base/export/Hall_Measurements.xls.
            final String filename = basePath.getPath() + File.separatorChar + "export" + File.separatorChar + currentProject.getName() + "_" + getResources().getString(R.string.measurement_list) + ".xls";

            Uri imageUri = FileUtils.getFileURI(new File(filename));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, currentProject.getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.setType("message/rfc822");
            startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException ex) {
            Log.e("MaterialCalculatorFragment ", "ActivityNotFoundException ", ex);
            return false;
        }
    }

    /**
     * Flattens the measurements into parallel column lists, hands them to the XLS export service
     * and starts it. It is called from the worker thread in exportToXLS. The sheet is written
     * later by the service, which reports its result by broadcast.
     */
    private boolean renderXLSMeasurementList(List<DistanceMeasurement> measurementList) {
        boolean measurementXLSRendered = false;
        final Resources resources = getResources();
        ArrayList<String> resulttype = null;
        ArrayList<String> resultValue = null;
        ArrayList<String> resultUnit = null;
        ArrayList<String> resultDate = null;
        ArrayList<String> resultTime = null;
        ArrayList<MeasurementValueCheck> resultName = null;
        resulttype = new ArrayList<String>();
        resultValue = new ArrayList<String>();
        resultUnit = new ArrayList<String>();
        resultDate = new ArrayList<String>();
        resultTime = new ArrayList<String>();
        resultName = new ArrayList<MeasurementValueCheck>();
        // Set before any row is built, so the method returns true in every case, and an empty list
        // still starts the service with empty column lists.
        measurementXLSRendered = true;
        String formattedTime = "";
        String formattedResultValue = "";
        MeasurementValueCheck mCheckValueHavingName;
        ExportSettings exportSettings = getExportSettings();
        // Unless the user changed the export settings, the export uses the app's current unit.
        if (exportSettings != null && !exportSettings.isSettingsModified()) {
            exportSettings.setUnit(appSettings.getUnit());
        }
        // A null or empty list skips the row building. Otherwise the list is sorted in place with
        // comparator 2 of DistanceMeasurement, so measurementList stays in that order after the
        // export.
        if (null != measurementList && !measurementList.isEmpty() && measurementList.size() > 0) {
                /*sort the measurement list*/
            Collections.sort(measurementList, DistanceMeasurement.getComparator(2));
            for (int i = 0; i < measurementList.size(); i++) {
                // Each value is scaled by 1000 before formatting. The area branch below uses 1000
                // squared and the volume branch 1000 cubed, one factor per dimension.
                String resFormatData = appSettings.getFormattedUnitValue(measurementList.get(i).getResultValue()
                        * 1000.0F, true, true, exportSettings);
                String resulValue1Unit = appSettings.getFormattedUnitValue(measurementList.get(i).getValue1()
                        * 1000.0F, true, true, exportSettings);
                String resulValue2Unit = appSettings.getFormattedUnitValue(measurementList.get(i).getValue2()
                        * 1000.0F, true, true, exportSettings);
                String resulValue3Unit = appSettings.getFormattedUnitValue(measurementList.get(i).getValue3()
                        * 1000.0F, true, true, exportSettings);
                // Empty component names are replaced by the a, b and c strings in the measurement
                // objects themselves, so the change stays on them after the export.
                if (measurementList.get(i).getName1().equals("")) {
                    measurementList.get(i).setName1(resources.getString(R.string.a));
                }
                if (measurementList.get(i).getName2().equals("")) {
                    measurementList.get(i).setName2(resources.getString(R.string.b));
                }
                if (measurementList.get(i).getName3().equals("")) {
                    measurementList.get(i).setName3(resources.getString(R.string.c));
                }
                // Types 2 and 10 are areas, reformatted with the area scale. For the unit whose
                // short name is unit_taiwanese_foot, that name is swapped for a fixed character;
                // otherwise a superscript two is appended. The unit is read from
                // this.exportSettings, the same cached object as the local.
                if (measurementList.get(i).getResultType() == 2 || measurementList.get(i).getResultType() == 10) {
                    formattedResultValue = appSettings.getFormattedUnitAreaVolume(
                            (float) measurementList.get(i).getResultValue() * 1000.0F * 1000.0F,
                            true, true, measurementList.get(i).getResultType(), exportSettings.getUnit(), exportSettings.getDecimalPlaces());

                    if (this.exportSettings.getUnit().getShortName(null).equals((resources.getString(R.string.unit_taiwanese_foot)))) {
                        resFormatData = formattedResultValue.replace(resources.getString(R.string.unit_taiwanese_foot), "\u576a");
                    } else {
                        resFormatData = formattedResultValue + "\u00b2";
                    }

                } else if (measurementList.get(i).getResultType() == 3) {
                    // Type 3 is a volume, scaled by 1000 cubed. For the unit_taiwanese_foot unit
                    // it uses the dedicated formatter and appends unit_m with a superscript three.
                    formattedResultValue = appSettings.getFormattedUnitAreaVolume(
                            (float) measurementList.get(i).getResultValue() * 1000.0F * 1000.0F * 1000.0F,
                            true, true, measurementList.get(i).getResultType(), exportSettings.getUnit(), exportSettings.getDecimalPlaces());
                    if (this.exportSettings.getUnit().getShortName(null).equals((resources.getString(R.string.unit_taiwanese_foot)))) {
                        resFormatData = appSettings.getFormattedUnitThaiwaneseAreaAndVolume((float) measurementList.get(i).getResultValue() * 1000.0F * 1000.0F * 1000.0F,
                                false, true, exportSettings) + " " + resources.getString(R.string.unit_m) + "\u00b3";
                    } else {
                        resFormatData = formattedResultValue + "\u00b3";
                    }
                } else if (measurementList.get(i).getResultType() == 4) {
                    // Angles sit in one place per type: the result for 4, value 2 for 7 and 8, and
                    // value 3 for 9. formatAngle writes them in degrees with one decimal, e.g.
                    // 30.04 becomes 30.0, a space and the degree sign, so the split below treats
                    // the degree sign as the unit.
                    resFormatData = formatAngle(AngleUnit.Degree, (float) measurementList.get(i).getResultValue());
                } else if (measurementList.get(i).getResultType() == 7) {
                    resulValue2Unit = formatAngle(AngleUnit.Degree, (float) measurementList.get(i).getValue2());
                } else if (measurementList.get(i).getResultType() == 8) {
                    resulValue2Unit = formatAngle(AngleUnit.Degree, (float) measurementList.get(i).getValue2());
                } else if (measurementList.get(i).getResultType() == 9) {
                    resulValue3Unit = formatAngle(AngleUnit.Degree, (float) measurementList.get(i).getValue3());
                }

                // Each formatted string is split on single spaces. The first token counts as the
                // number and the second, if present, as its unit. Example: a value formatted as
                // 12.50 m gives 12.50 and m. The third string is split only when present.
                String splitString[] = resFormatData.split(" ");
                String splitString1[] = resulValue1Unit.split(" ");
                String splitString2[] = resulValue2Unit.split(" ");
                String splitString3[] = null;
                if (resulValue3Unit != null) {
                    splitString3 = resulValue3Unit.split(" ");
                }
                // Simple case: result, value 1 and value 2 all have a second token that does not
                // start with a digit, so each second token is a unit. The result's unit is always
                // added, followed by two component units for types 2, 6, 7 and 8, or three for
                // types 3, 9, 10 and 14.
                if ((splitString.length > 1 && splitString1.length > 1 && splitString2.length > 1)
                        && !(splitString[1].charAt(0) >= '0' && splitString[1].charAt(0) <= '9')
                        && !(splitString1[1].charAt(0) >= '0' && splitString1[1].charAt(0) <= '9'
                )
                        && !(splitString2[1].charAt(0) >= '0' && splitString2[1].charAt(0) <= '9')) {
                    resultUnit.add(splitString[1]);
                    if ((measurementList.get(i).getResultType() == 2)
                            || measurementList.get(i).getResultType() == 7
                            || measurementList.get(i).getResultType() == 8
                            || measurementList.get(i).getResultType() == 6) {
                        resultUnit.add(splitString1[1]);
                        resultUnit.add(splitString2[1]);
                    } else if (measurementList.get(i).getResultType() == 10
                            || measurementList.get(i).getResultType() == 3
                            || measurementList.get(i).getResultType() == 9
                            || measurementList.get(i).getResultType() == 14) {
                        resultUnit.add(splitString1[1]);
                        resultUnit.add(splitString2[1]);
                        resultUnit.add(splitString3[1]);
                    }
                } else {
                    // Otherwise a second token starting with a digit is part of the number.
                    // Example: 4 1/2 splits into 4 and 1/2 and is joined back as 41/2, without the
                    // space. Each type then adds unit cells for its components, mostly empty.
                    if (measurementList.get(i).getResultType() == 2) {
                        // Drops the last character of the result's unit token, e.g. ft with a
                        // superscript two becomes ft. String.replace removes every occurrence of
                        // that character, not only the last one.
                        if (splitString.length > 1) {
                            String charTobeRemove = splitString[1].substring(splitString[1].length() - 1);
                            splitString[1] = splitString[1].replace(charTobeRemove, "");
                        }
                        if (splitString1.length > 1) {
                            splitString1[0] = splitString1[0] + splitString1[1];
                        }
                        if (splitString2.length > 1) {
                            splitString2[0] = splitString2[0] + splitString2[1];
                        }
                        // The area unit cell is written only for the foot_inch_fractions or
                        // inch_fractions display names, as unit_ft or unit_in with a superscript
                        // two. Other units get no result cell here.
                        if (exportSettings.getUnit().getDisplayName(this).equals(resources.getString(R.string.foot_inch_fractions))) {
                            resultUnit.add(resources.getString(R.string.unit_ft) + "\u00b2");
                        } else if (exportSettings.getUnit().getDisplayName(this).equals(resources.getString(R.string.inch_fractions))) {
                            resultUnit.add(resources.getString(R.string.unit_in) + "\u00b2");
                        }
                        resultUnit.add("");
                        resultUnit.add("");
                    } else if (measurementList.get(i).getResultType() == 10) {
                        if (splitString.length > 1) {
                            String charTobeRemove = splitString[1].substring(splitString[1].length() - 1);
                            splitString[1] = splitString[1].replace(charTobeRemove, "");
                        }
                        if (splitString1.length > 1) {
                            splitString1[0] = splitString1[0] + splitString1[1];
                        }
                        if (splitString2.length > 1) {
                            splitString2[0] = splitString2[0] + splitString2[1];
                        }
                        if (splitString3.length > 1) {
                            splitString3[0] = splitString3[0] + splitString3[1];
                        }
                        if (exportSettings.getUnit().getDisplayName(this).equals(resources.getString(R.string.foot_inch_fractions))) {
                            resultUnit.add(resources.getString(R.string.unit_ft) + "\u00b2");
                        } else if (exportSettings.getUnit().getDisplayName(this).equals(resources.getString(R.string.inch_fractions))) {
                            resultUnit.add(resources.getString(R.string.unit_in) + "\u00b2");
                        }
                        resultUnit.add("");
                        resultUnit.add("");
                        resultUnit.add("");
                    } else if (measurementList.get(i).getResultType() == 3) {

                        if (splitString.length > 1) {
                            String charTobeRemove = splitString[1].substring(splitString[1].length() - 1);
                            splitString[1] = splitString[1].replace(charTobeRemove, "");
                        }
                        if (splitString1.length > 1) {
                            splitString1[0] = splitString1[0] + splitString1[1];
                        }
                        if (splitString2.length > 1) {
                            splitString2[0] = splitString2[0] + splitString2[1];
                        }
                        if (splitString3.length > 1) {
                            splitString3[0] = splitString3[0] + splitString3[1];
                        }

                        if (exportSettings.getUnit().getDisplayName(this).equals(resources.getString(R.string.foot_inch_fractions))) {
                            resultUnit.add(resources.getString(R.string.unit_ft) + "\u00b3");
                        } else if (exportSettings.getUnit().getDisplayName(this).equals(resources.getString(R.string.inch_fractions))) {
                            resultUnit.add(resources.getString(R.string.unit_in) + "\u00b3");
                        }
                        resultUnit.add("");
                        resultUnit.add("");
                        resultUnit.add("");
                    } else if (measurementList.get(i).getResultType() == 7 || measurementList.get(i).getResultType() == 8) {
                        // Types 7 and 8 keep the angle's unit, the second token of value 2, as
                        // their last unit cell. Type 9 does the same with value 3.
                        if (splitString.length > 1) {
                            splitString[0] = splitString[0] + splitString[1];
                        }
                        if (splitString1.length > 1) {
                            splitString1[0] = splitString1[0] + splitString1[1];
                        }
                        resultUnit.add("");
                        resultUnit.add("");
                        resultUnit.add(splitString2[1]);
                    } else if (measurementList.get(i).getResultType() == 9) {
                        if (splitString.length > 1) {
                            splitString[0] = splitString[0] + splitString[1];
                        }
                        if (splitString1.length > 1) {
                            splitString1[0] = splitString1[0] + splitString1[1];
                        }
                        if (splitString2.length > 1) {
                            splitString2[0] = splitString2[0] + splitString2[1];
                        }
                        resultUnit.add("");
                        resultUnit.add("");
                        resultUnit.add("");
                        resultUnit.add(splitString3[1]);
                    } else if (measurementList.get(i).getResultType() == 6) {
                        if (splitString.length > 1) {
                            splitString[0] = splitString[0] + splitString[1];
                        }
                        if (splitString1.length > 1) {
                            splitString1[0] = splitString1[0] + splitString1[1];
                        }
                        if (splitString2.length > 1) {
                            splitString2[0] = splitString2[0] + splitString2[1];
                        }
                        resultUnit.add("");
                        resultUnit.add("");
                        resultUnit.add("");
                    } else if (measurementList.get(i).getResultType() == 14) {
                        if (splitString.length > 1) {
                            splitString[0] = splitString[0] + splitString[1];
                        }
                        if (splitString1.length > 1) {
                            splitString1[0] = splitString1[0] + splitString1[1];
                        }
                        if (splitString2.length > 1) {
                            splitString2[0] = splitString2[0] + splitString2[1];
                        }
                        if (splitString3.length > 1) {
                            splitString3[0] = splitString3[0] + splitString3[1];
                        }
                        resultUnit.add("");
                        resultUnit.add("");
                        resultUnit.add("");
                    } else {
                        // Single-value types only join the result tokens and add one empty unit
                        // cell.
                        if (splitString.length > 1) {
                            splitString[0] = splitString[0] + splitString[1];
                        }
                        resultUnit.add("");
                    }
                }
                // Every measurement adds a result row flagged false, then component rows flagged
                // true and named from name1 to name3. The value and type lists grow in the same
                // order.
                mCheckValueHavingName = new MeasurementValueCheck(false, measurementList.get(i).getResultName());
                resultName.add(mCheckValueHavingName);
                resultValue.add(splitString[0]);
                // Rows per type: 2 gives area plus two lengths; 10 wall area plus three lengths; 3
                // volume plus three lengths; 7 and 8 indirect height or length plus a length and
                // an angle; 9 double indirect height plus two lengths and an angle; 6 continuous
                // plus two lengths; 14 four lengths; 4 one angle; 1 and 5 one length. Any other
                // type adds no type cell.
                if (measurementList.get(i).getResultType() == 2) {
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName1());
                    resultName.add(mCheckValueHavingName);
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName2());
                    resultName.add(mCheckValueHavingName);
                    resultValue.add(splitString1[0]);
                    resultValue.add(splitString2[0]);
                    resulttype.add(resources.getString(R.string.measurement_type_area));
                    resulttype.add(resources.getString(R.string.length));
                    resulttype.add(resources.getString(R.string.length));
                } else if (measurementList.get(i).getResultType() == 10) {
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName1());
                    resultName.add(mCheckValueHavingName);
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName2());
                    resultName.add(mCheckValueHavingName);
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName3());
                    resultName.add(mCheckValueHavingName);
                    resultValue.add(splitString1[0]);
                    resultValue.add(splitString2[0]);
                    resultValue.add(splitString3[0]);
                    resulttype.add(resources.getString(R.string.measurement_type_wall_area));
                    resulttype.add(resources.getString(R.string.length));
                    resulttype.add(resources.getString(R.string.length));
                    resulttype.add(resources.getString(R.string.length));
                } else if (measurementList.get(i).getResultType() == 3) {
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName1());
                    resultName.add(mCheckValueHavingName);
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName2());
                    resultName.add(mCheckValueHavingName);
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName3());
                    resultName.add(mCheckValueHavingName);
                    resultValue.add(splitString1[0]);
                    resultValue.add(splitString2[0]);
                    resultValue.add(splitString3[0]);
                    resulttype.add(resources.getString(R.string.volume));
                    resulttype.add(resources.getString(R.string.length));
                    resulttype.add(resources.getString(R.string.length));
                    resulttype.add(resources.getString(R.string.length));
                } else if (measurementList.get(i).getResultType() == 7) {
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName1());
                    resultName.add(mCheckValueHavingName);
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName2());
                    resultName.add(mCheckValueHavingName);
                    resultValue.add(splitString1[0]);
                    resultValue.add(splitString2[0]);
                    resulttype.add(resources.getString(R.string.measurement_type_indirect_height));
                    resulttype.add(resources.getString(R.string.length));
                    resulttype.add(resources.getString(R.string.angle));
                } else if (measurementList.get(i).getResultType() == 8) {
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName1());
                    resultName.add(mCheckValueHavingName);
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName2());
                    resultName.add(mCheckValueHavingName);
                    resultValue.add(splitString1[0]);
                    resultValue.add(splitString2[0]);
                    resulttype.add(resources.getString(R.string.measurement_type_indirect_length));
                    resulttype.add(resources.getString(R.string.length));
                    resulttype.add(resources.getString(R.string.angle));
                } else if (measurementList.get(i).getResultType() == 9) {
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName1());
                    resultName.add(mCheckValueHavingName);
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName2());
                    resultName.add(mCheckValueHavingName);
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName3());
                    resultName.add(mCheckValueHavingName);
                    resultValue.add(splitString1[0]);
                    resultValue.add(splitString2[0]);
                    resultValue.add(splitString3[0]);
                    resulttype.add(resources.getString(R.string.measurement_type_double_indirect_height));
                    resulttype.add(resources.getString(R.string.length));
                    resulttype.add(resources.getString(R.string.length));
                    resulttype.add(resources.getString(R.string.angle));
                } else if (measurementList.get(i).getResultType() == 6) {
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName1());
                    resultName.add(mCheckValueHavingName);
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName2());
                    resultName.add(mCheckValueHavingName);
                    resultValue.add(splitString1[0]);
                    resultValue.add(splitString2[0]);
                    resulttype.add(resources.getString(R.string.measurement_type_continuous));
                    resulttype.add(resources.getString(R.string.length));
                    resulttype.add(resources.getString(R.string.length));
                } else if (measurementList.get(i).getResultType() == 14) {
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName1());
                    resultName.add(mCheckValueHavingName);
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName2());
                    resultName.add(mCheckValueHavingName);
                    mCheckValueHavingName = new MeasurementValueCheck(true, measurementList.get(i).getName3());
                    resultName.add(mCheckValueHavingName);
                    resultValue.add(splitString1[0]);
                    resultValue.add(splitString2[0]);
                    resultValue.add(splitString3[0]);
                    resulttype.add(resources.getString(R.string.length));
                    resulttype.add(resources.getString(R.string.length));
                    resulttype.add(resources.getString(R.string.length));
                    resulttype.add(resources.getString(R.string.length));
                } else if (measurementList.get(i).getResultType() == 4) {
                    resulttype.add(resources.getString(R.string.angle));
                } else if (measurementList.get(i).getResultType() == 1 || measurementList.get(i).getResultType() == 5) {
                    resulttype.add(resources.getString(R.string.length));
                }
                // Date and time are added four times for every measurement, whatever number of
                // rows it produced. Example: a type 1 measurement adds one value but four dates
                // and four times.
                resultDate.add(JsonUtils.formatTimestampDate(measurementList.get(i).getCreatedDate()));
                resultDate.add(JsonUtils.formatTimestampDate(measurementList.get(i).getCreatedDate()));
                resultDate.add(JsonUtils.formatTimestampDate(measurementList.get(i).getCreatedDate()));
                resultDate.add(JsonUtils.formatTimestampDate(measurementList.get(i).getCreatedDate()));
                formattedTime = JsonUtils.formatTimestampTime(appSettings, measurementList.get(i).getCreatedDate());
                resultTime.add(formattedTime);
                resultTime.add(formattedTime);
                resultTime.add(formattedTime);
                resultTime.add(formattedTime);
            }
        }
        final String picName = resources.getString(R.string.picture_name);
        final String value = resources.getString(R.string.value);
        final String unit = resources.getString(R.string.unit);
        final String date = resources.getString(R.string.date);
        final String time = resources.getString(R.string.time);
        final String type = resources.getString(R.string.type);
        final String txt_measurementlist = resources.getString(R.string.measurement_list);
        // Column headings in sheet order: picture name, value, unit, date, time and type, then the
        // sheet title. The headings travel as an intent extra, while the column lists go into the
        // XLSDataHolder singleton.
        final ArrayList<String> mListHeader = new ArrayList<String>();
        mListHeader.add(picName);
        mListHeader.add(value);
        mListHeader.add(unit);
        mListHeader.add(date);
        mListHeader.add(time);
        mListHeader.add(type);
        mListHeader.add(txt_measurementlist);
        final Intent mIntent = new Intent(this, MeasurementXLSExportService.class);
        XLSDataHolder.getInstance().setMeasurementResultValue(resultValue);
        XLSDataHolder.getInstance().setMeasurementResultUnit(resultUnit);
        XLSDataHolder.getInstance().setMeasurementResultDate(resultDate);
        XLSDataHolder.getInstance().setMeasurementResultTime(resultTime);
        XLSDataHolder.getInstance().setMeasurementResultType(resulttype);
        XLSDataHolder.getInstance().setMeasurementResultName(resultName);
        mIntent.putExtra("SELECTED_HEADER", mListHeader);
        // An earlier export's sticky result must not be taken for this one's.
        removeStickyBroadcast(new Intent("PROJECT_CSV_CREATED"));
        removeStickyBroadcast(new Intent("PROJECT_CSV_ERROR"));
        // Started only after the holder is filled and old sticky results are removed, so the
        // service starts with this export's rows in the holder.
        startService(mIntent);
        // True once the rows are handed over and the service started; whether the sheet was
        // written comes later by the service's broadcast.
        return measurementXLSRendered;
    }
    /**
     * Formats an angle with one decimal and no grouping, using the default locale's number format,
     * which exportToPDF and exportPdf may have switched. Percents drops to whole numbers above 99;
     * mm/m is always whole; in/ft keeps one decimal; Degree appends a space and the degree sign;
     * any other unit prints the raw float. This class passes only Degree.
     */
    private static String formatAngle(AngleUnit angleUnit, float angleValue) {

        StringBuffer buf = new StringBuffer();
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(1);
        switch (angleUnit) {
            case Percents:
                if (UnitsConverter.degreeToPercent(angleValue) > 99.0d) {
                    numberFormat.setMaximumFractionDigits(0);
                    numberFormat.setMinimumFractionDigits(0);
                }
                buf.append(numberFormat.format(UnitsConverter.degreeToPercent(angleValue)) + " %");
                break;
            case MillimetersPerMeter:
                numberFormat.setMaximumFractionDigits(0);
                numberFormat.setMinimumFractionDigits(0);
                buf.append(numberFormat.format(UnitsConverter.degreeToMillimetersPerMeter(angleValue)));
                buf.append(" mm/m");
                break;
            case InchesPerFoot:
                buf.append(numberFormat.format(UnitsConverter.degreeToInchesPerFeet(angleValue)));
                buf.append(" in/ft");
                break;
            case Degree:
                buf.append(numberFormat.format(angleValue) + " \u00B0");
                break;
            default:
                buf.append(angleValue);
        }

        return buf.toString();
    }

    /**
     * Keeps the reference passed by the settings listener, so later exports format with the
     * current unit and locale.
     */
    @Override
    public void onSettingsChanged(final AppSettings appSettings) {
        this.appSettings = appSettings;

    }

    /**
     * True when the manager reports at least one measurement, false for a null manager or an empty
     * list. Unlike onMeasurementUpdate, it does not refresh the tablet share buttons.
     */
    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl manager) {
        if (null != manager && !manager.getMeasurements().isEmpty() && manager.getMeasurements().size() > 0) {
            measurementExist = true;
        } else {
            measurementExist = false;
        }
    }

    /**
     * Restores the header to the project name and shows the share button again.
     */
    private void changeAppBarTitle() {
        txtProjectNameHeader.setText(currentProject.getName());
        if (null != shareProject) {
            shareProject.setVisibility(View.VISIBLE);
        }
    }
    public void changePDFTitle(String text) {
        txtProjectNameHeader.setText(text);
    }
    private void changeThermalListHeader() {
        txtProjectNameHeader.setText(getResources().getString(R.string.thermal_images));
    }

    /**
     * Back is ignored while DialogUtil reports a PDF in progress; mReceiverPDF clears that flag.
     * Otherwise the header is reset and checkFragmentState chooses between finishing, popping and
     * returning to MainActivity.
     */
    @Override
    public void onBackPressed() {
        if (!DialogUtil.isPDFProcessEnabled) {
            closeSoftKeyboard();
            changeAppBarTitle();
            Activity activity = ThermalApp.getActivity();
            Fragment fragment = activity.getFragmentManager().findFragmentById(
                    R.id.frameLayoutCustomerDetails);

            checkFragmentState();
        }
    }

    /**
     * Called by the measurement list fragment. Stores the new state and refreshes the tablet share
     * buttons from it.
     */
    @Override
    public void onMeasurementUpdate(boolean isMeasurementExist) {
        measurementExist = isMeasurementExist;
        enableDisableShareIcon();
    }

    /**
     * Screen flags read by the share case of onActionBarItemClick. Each list callback below sets
     * exactly one of these four and clears the other three.
     */
    private boolean measurementlistflag = false;
    /**
     * Chooses the mail subject in onActivityResult and is cleared there after use.
     */
    private boolean mIsIndividualPlan = false;
    private boolean pictureExportScreen = false;
    private boolean thermoExportScreen = false;
    private boolean thermalImageExportScreen = false;
    /**
     * A boxed Boolean initialised to false, so unboxing in onSaveInstanceState and onCreate has a
     * value.
     */
    private Boolean isAlertDialogOpen = false;

    /**
     * The share buttons are refreshed before the flags change. enableDisableShareIcon reads
     * position and project content rather than these flags, so the order makes no difference.
     */
    @Override
    public void onMeasurementList(boolean isMeasurementList) {
        enableDisableShareIcon();
        measurementlistflag = true;
        thermoExportScreen = false;
        pictureExportScreen = false;
        thermalImageExportScreen = false;
    }

    @Override
    public void onExportThermo() {
        enableDisableShareIcon();
        thermoExportScreen = true;

        pictureExportScreen = false;
        measurementlistflag = false;
        thermalImageExportScreen = false;
    }

    @Override
    public void onExportPictures() {
        enableDisableShareIcon();
        pictureExportScreen = true;
        thermoExportScreen = false;
        measurementlistflag = false;
        thermalImageExportScreen = false;
    }

    @Override
    public void onExportThermalPictures() {
        enableDisableShareIcon();
        pictureExportScreen = false;
        thermoExportScreen = false;
        measurementlistflag = false;
        thermalImageExportScreen = true;
    }

    @Override
    public void exportPdfMaterial(ExportSettings exportSettings) {

    }

    @Override
    public boolean renderPdfMaterial(IPdfRenderer pdfRender, ExportSettings exportSettings, ArrayList<String> resultType, ArrayList<String> userEnteredDataList, ArrayList<String> unitList, boolean isPlanSelected) {
        return false;
    }

    /**
     * Same locale switch and rotation lock as exportToPDF, but for one thermal plan.
     * GTCThermalPdfExportService receives the plan id from thermalModel, which onExportPlan sets
     * beforehand; the result again arrives in mReceiverPDF.
     */
    @Override
    public void exportPdf(final ExportSettings settings) {
        progressDialog = ProgressDialog.show(this, "", getString(
                R.string.exporting_to_pdf), true);

        Configuration config = new Configuration();
        if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_thai_export)) ||
                appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_arabic_export)) ||
                appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_farsi_export))|| appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_ko))) {
            Locale locale = new Locale(getResources().getString(R.string.lang_en));
            Locale.setDefault(locale);
            config.locale = locale;
            setLocale = appSettings.getLanguageKey();
            appSettings.setLanguageKey(getResources().getString(R.string.default_language));
            getResources().updateConfiguration(config, null);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        Locale locale = DeviceUtils.getLocal(getApplicationContext());
        Intent mIntent = new Intent(this, GTCThermalPdfExportService.class);
        mIntent.putExtra("ProjectID", currentProject.getIdentifier());
        mIntent.putExtra("PlanId", thermalModel.getIdentifier());
        mIntent.putExtra("language", locale.toString());
        startService(mIntent);
    }

    @Override
    public void exportPdf(Activity activity, ExportSettings settings, ArrayList<String> typeList, ArrayList<String> values, ArrayList<String> units, ArrayList<String> newDate, ArrayList<String> time, ArrayList<String> type, ArrayList<String> pdfString, Boolean flagtype, Boolean isSingleExport, Boolean isShareToProcore, ArrayList<String> targetDeviceList, ArrayList<String> mJsonArryAngles, ArrayList<String> mJsonIndexArryAngles) {
    }

    @Override
    public boolean renderPdf(IPdfRenderer pdfRender, ExportSettings exportSettings) {
        return false;
    }

    @Override
    public boolean sendPdf(Activity activity, IPdfRenderer pdfRender) {
        return false;
    }
    private void callMultipleFragmentExportToProcore(Boolean val, Boolean procore,String folderJobj){
        callMultiplePictureExportFragment(false, true, folderJobj);
    }

    private void callMultiplePictureExportFragment(Boolean val, Boolean procore,String folderJobj) {
        MultiThermalExportFragment fragment = new MultiThermalExportFragment();
        FragmentTransaction fragmentTransaction = ((RetrieveCustomerData) getApplicationContext()).getFragmentManager().beginTransaction();

        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.replace(R.id.frameLayoutCustomerDetails, fragment, "MultiI");
        fragmentTransaction.commit();

    }

    /**
     * Reads the stored authentication state. The login and refresh-token states both start the
     * OAuth activity, the authenticated state goes straight to the folder choice, and any other
     * state does nothing.
     */
    private void onExportPlanToProcore() {

        String authState = ProcoreOAuthUtil.getPrcoreAuthenticationState(this);

        if (authState.equals("procore_auth_login")) {

            startOAuth2ProcoreActivity();
        } else if (authState.equals("procore_auth_refresh_token")) {

            startOAuth2ProcoreActivity();
        } else if (authState.equals("procore_auth_authenticated")) {

            selectProcoreTargetFolder();
        }
    }

    private void selectProcoreTargetFolder() {
        boolean isTablet = DeviceUtils.isTablet(getApplicationContext());
    }

    /**
     * Shows the thermal_images title and switches the share button to the ic_share image. It is
     * skipped when the header view was never looked up, as in the restart pass of onCreate.
     */
    public void changeToolBarTitle() {
        if(null != txtProjectNameHeader) {
            txtProjectNameHeader.setText(this.getString(R.string.thermal_images));
            shareProject.setImageResource(R.drawable.ic_share);
        }
    }

	/**
	 * Greys out the share button and makes it ignore taps. enableShare() undoes both and uses the
	 * blue_light tint.
	 */
	public void disableShare() {
		if(null != shareProject) {
	    shareProject.setClickable(false);
	    shareProject.setColorFilter(Color.GRAY);
		}
    }
    public void enableShare() {
    	shareProject.setClickable(true);
    	shareProject.setColorFilter(getResources().getColor(R.color.blue_light));
    }
	/**
	 * Header for the notes list. Share is hidden there, and changeAppBarTitle shows it again.
	 */
	public void changeTitletoNotes() {
            txtProjectNameHeader.setText(this.getString(R.string.notes));
            shareProject.setVisibility(View.INVISIBLE);
    }
    public void changeTitletoExport() {
        txtProjectNameHeader.setText(this.getString(R.string.select_thermal_list_images));
    }
    public void changeTitletoTodo() {
        txtProjectNameHeader.setText(this.getString(R.string.to_do));
        shareProject.setVisibility(View.INVISIBLE);
    }
    private void startOAuth2ProcoreActivity() {
    }

}
