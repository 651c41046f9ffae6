/*
 * Lets the user choose which parts of the current project go into a PDF export, starts that
 * export, and then opens, mails or uploads the resulting file. onCreate loads the project's
 * thermal pictures, notes and to-dos and turns them into numbered groups of checkable rows in an
 * expandable list. It then applies the saved export settings and runs one export with every row
 * checked; the calculate button repeats that cycle. An export saves the checkbox and spinner state
 * into ExportSettings, collects the selected identifiers and hands them to PDFExportService, with
 * a progress bar and a locked orientation shown meanwhile. The service answers with broadcasts,
 * picked up by receivers registered in onResume and removed in onPause.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.app.Activity;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.measurement.IMeasurementManager;
import com.bosch.ptmt.thermal.model.CalculatorModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.ExportChooserAdapterItem;
import com.bosch.ptmt.thermal.service.project.PDFExportService;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.adapter.ProjectExportChooserExpandableListAdapter;
import com.bosch.ptmt.thermal.ui.pdf.IPdfExporter;
import com.bosch.ptmt.thermal.ui.pdf.IPdfRenderer;
import com.bosch.ptmt.thermal.ui.pdf.impl.PdfRendererFactory;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.DialogUtil;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.Procore.AlertDialogueUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements DialogInterface and the adapter's checkbox callback, so the list adapter reports row
 * clicks back through onCheckBoxClickExportChooser. It also implements the spinner listener, which
 * reacts only to the unit spinner.
 */
public class ProjectExportOptionsChooserActivity extends AbstractBaseActivity implements AppSettings.OnSettingsChangedListener,
        View.OnClickListener, AdapterView.OnItemSelectedListener, DialogInterface,
        ProjectExportChooserExpandableListAdapter.OnCheckBoxSelectionChanges {

    /**
     * Exporter stored by initialize. export starts the PDF service only when this is non-null, so
     * initialize must run before an export can happen. Being static, the value is shared by every
     * instance of this activity.
     */
    private static IPdfExporter pdfExporter;
    private static String EXPORT_KEY_TITLE = "";
    protected static final String KEY_TITLE = "title";
    private Spinner spinnerUnit;
    private Spinner spinnerDecimals;
    private ArrayAdapter<Unit> unitsAdapter;
    private Button calculateBtn;
    private ExpandableListView expandableListExportChooser;
    private ProjectExportChooserExpandableListAdapter projectExportChooserAdapter;
    /**
     * Selection state handed to prepareItemsListElements. initData builds the rows with it still
     * false, and every later rebuild in this class sets it to true first, so rebuilt rows always
     * start checked.
     */
    private boolean isAllOptionsSelected = false;
    private static JSONObject targetFolder = new JSONObject();
    private TextView txtTitlePdf, txtProjectPdf, txtPdfProcess;
    private ProgressDialog progress;
    /**
     * Path of the last created PDF. It is read from the service broadcast and kept so that
     * onActivityResult can mail the same file when the viewer returns cancelled.
     */
    private static String filePath;
    private Button chooseAll;
    private ExportSettings expSettings;
    private String planAreaLabel;
    DialogInterface.OnDismissListener onDismissListener;
    TableRow tablewallview;
    TableRow txt_walls;

    /**
     * Export flags that mirror ExportSettings: getExportSettingsAndSetCheckbox loads them, store
     * writes them back, and renderPdfNewChooser passes the notes, to-dos and photos flags to the
     * service as extras.
     */
    private Boolean materialCheck = false;
    private Boolean notescheck = false;
    private Boolean todocheck = false;
    private Boolean photosCheck = false;
    private Boolean anglesCheck = false;
    private Boolean measuredAngles = false;
    private Boolean isAngleChecked = false;
    private Boolean isSelfMeasuredChecked = false;
    /**
     * Decides whether onResume reapplies the saved settings. getExportSettingsAndSetCheckbox
     * clears it and onResume sets it again at its end. So the first resume after onCreate, or
     * after an export that ran restore, skips the reload, while a later resume, for example
     * returning from the global settings screen, reloads them.
     */
    private Boolean onExport = true;
    private ProgressBar gradientProgressBar;
    /**
     * Chooses the branch for a PDF-created broadcast: uploadFileToProcore when set, otherwise the
     * preview-or-mail path in handleShareFileCreated.
     */
    private static boolean uploadToProcore;
    private ProjectModel currentProject;
    /**
     * The language key and locale string that were active before exportPdf switched resources to
     * English. A non-null setLocale tells handleShareFileCreated and the failure path in exportPdf
     * to switch back.
     */
    private String setLocale = null, setLocaleKey = null;

    /**
     * Receives PROJECT_PDF_CREATED from the export service on the main thread. The PDF process
     * flag in DialogUtil is cleared for every broadcast this receiver gets, whatever its action.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogUtil.isPDFProcessEnabled = false;
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {

                if (gradientProgressBar != null && gradientProgressBar.isShown()) {
                    // The bar is filled to 100 at once. The delayed runnable hides the processing
                    // views after 1000 ms, but only if they are still shown by then.
                    gradientProgressBar.setProgress(100);
                }
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (gradientProgressBar != null && gradientProgressBar.isShown()) {
                            processingVisibilityDisabled();
                        }
                    }
                }, 1000);
                // Both branches read PDF_FILE_PATH from the same intent and remove the sticky
                // broadcast once they have it.
                if (uploadToProcore) {
                    uploadFileToProcore(intent);
                } else {
                    handleShareFileCreated(intent);
                }
            } else {
                // Any other action only closes the progress dialog, and only if one exists and is
                // showing.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }
        }
    };

    /**
     * Group headers and their rows. A map key is the group's position in the header list as a
     * string, taken as the header count just before the header is added, so keys and header
     * positions stay aligned. With a loaded project the keys are "0" thermal images, "1"
     * attachments, "2" notes and "3" to-dos.
     */
    private List<String> listExportChooserHeader = new ArrayList<String>();
    private HashMap<String, List<ExportChooserAdapterItem>> listExportChooserChild = new HashMap<>();
    /**
     * Source lists built in initData. Each starts with a null entry, so size 1 means nothing to
     * show and real entries begin at index 1.
     */
    private ArrayList<PictureModel> thermalImageList;
    private ArrayList<String> sortedThermalImages, sortedThermos, sortedPlans, sortedQuickSkecth, sortedWalls, sortedPictures, sortedAreas;
    private ArrayList<NoteModel> noteList, todosList;
    private ArrayList<ThermoModel> thermoList;
    private ArrayList<String> sortedNotes, sortedTodos, sortedMeasurements;
    private List<ExportChooserAdapterItem> items;
    /**
     * Totals and object counts that calculateMeasurements updates during an export.
     */
    private Double totalPlanArea = 0.0, totalWallArea = 0.0;
    private int unattachedWallDoorCount = 0, unattachedWallWindowCount = 0, unattachedWallEnergyCount = 0;
    private int attachedWallDoorCount = 0, attachedWallWindowCount = 0, attachedWallEnergyCount = 0;
    private int planObjectsCount = 0;
    /**
     * Makes the first call to getExportSettingsAndSetCheckbox apply the saved note, to-do, angle
     * and self-measured flags even when the settings report no change.
     */
    private boolean firstTime = true;
    private List<DistanceMeasurement> measurementList = new ArrayList<>();

    /**
     * Handles PROCORE_UPLOAD_RESULT. It hides the processing views, lets the screen rotate freely
     * again, and shows the result and message in an alert together with the underscore-separated
     * project name. It then finishes the activity whatever the action was.
     */
    private final BroadcastReceiver mReceiverProcoreExport = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (gradientProgressBar != null && gradientProgressBar.isShown()) {
                processingVisibilityDisabled();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if ("PROCORE_UPLOAD_RESULT".equals(intent.getAction()) && intent != null) {
                String uploadResult = intent.getStringExtra("PROCORE_UPLOAD_RESULT");
                String uploadResultMessage = intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");
                AlertDialogueUtil.displayAlertDialogue(ProjectExportOptionsChooserActivity.this, uploadResult,
                        getString(R.string.document_titled) + currentProject.getName().replace(' ', '_')
                                + uploadResultMessage);
            }
            finish();
        }
    };

    /**
     * The order matters. initView creates the list and spinners that the later steps fill.
     * initData loads the project that the title and the export read.
     * getExportSettingsAndSetCheckbox needs group "1" from initData before initExport runs the
     * first automatic export.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_chooser);
        setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);

        initView();

        initData();

        chooseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds every group with all rows checked. New row objects replace the old
                // ones, so earlier single choices are lost.
                isAllOptionsSelected = true;
                isAngleChecked = false;
                isSelfMeasuredChecked = false;

                prepareItemsListElements(thermoList, thermalImageList, isAllOptionsSelected, isAngleChecked, isSelfMeasuredChecked, noteList, todosList);

                refreshExpandableExportChooserItems();
            }
        });

        // Opens the global export settings screen. Changes made there are picked up when this
        // screen resumes, through the onExport check in onResume.
        RelativeLayout globalSettings = (RelativeLayout) findViewById(R.id.export_global_button_layout);
        globalSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProjectExportOptionsChooserActivity.this, ExportGlobalSettingsActivity.class);
                startActivity(intent);
            }
        });

        // The title is the project name with spaces replaced by underscores, followed by the PDF
        // extension string; "My House" becomes "My_House" plus that extension.
        final String pdfTitle = currentProject.getName().replace(' ', '_') + getResources().getString(R.string.pdf_extension);
        runOnUiThread(new Runnable() {
            public void run() {
                txtTitlePdf.setText(pdfTitle);
            }
        });
        getExportSettingsAndSetCheckbox();
        // calculate all options
        initExport();


    }

    /**
     * Static hook that stores the exporter and title for every later instance. Call it before this
     * activity starts, since export skips the PDF service while no exporter is set.
     */
    public static void initialize(final IPdfExporter exporter, final String title) {
        pdfExporter = exporter;
        EXPORT_KEY_TITLE = title;
    }

    /**
     * Looks up the views and adds a footer holding the unit and decimals spinners to the list.
     * Only the unit spinner is filled here; the decimals spinner gets its adapter from
     * getExportSettingsAndSetCheckbox and onItemSelected.
     */
    public void initView() {

        findViewById(R.id.export_choose_all).setOnClickListener(this);
        findViewById(R.id.export_calculate).setOnClickListener(this);
        txtTitlePdf = (TextView) findViewById(R.id.txtPdfTitle);
        txtProjectPdf = (TextView) findViewById(R.id.projectPdf);
        txtPdfProcess = (TextView) findViewById(R.id.txtPdfProcessing);
        gradientProgressBar = (ProgressBar) findViewById(R.id.gradientPDFBar);
        expandableListExportChooser = (ExpandableListView) findViewById(R.id.expandable_list_view_export_chooser);
        calculateBtn = (Button) findViewById(R.id.export_calculate);
        chooseAll = (Button) findViewById(R.id.export_choose_all);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerview = inflater.inflate(R.layout.export_chooser_footer_view, null, false);
        expandableListExportChooser.addFooterView(footerview);

        spinnerUnit = (Spinner) footerview.findViewById(R.id.spinner_unit);
        spinnerUnit.setOnItemSelectedListener(this);

        spinnerDecimals = (Spinner) footerview.findViewById(R.id.spinner_decimal);
        spinnerDecimals.setOnItemSelectedListener(this);

        // Copies the units into a new list so the adapter works on its own list instead of a
        // fixed-size array view.
        List<Unit> list = new ArrayList<Unit>(Arrays.asList(Unit.values(getApplicationContext())));
        unitsAdapter = new ArrayAdapter<Unit>(ProjectExportOptionsChooserActivity.this, R.layout.simple_spinner_item_modified, list);
        unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUnit.setAdapter(unitsAdapter);

    }

    /**
     * Loads the selected project's data and keeps only thermal pictures and non-deleted notes and
     * to-dos. Without a project the lists stay empty, without their null first entry.
     * prepareItemsListElements then leaves those groups out, and the later keys shift down.
     */
    private void initData() {

        currentProject = getCurrentProject();
        thermoList = new ArrayList<>();
        thermalImageList = new ArrayList<>();
        noteList = new ArrayList<>();
        todosList = new ArrayList();
        // appSettings is used later for the unit, the decimals and the locale switch in exportPdf.
        if (this instanceof Activity) {
            appSettings = ThermalApp.getSettingsManager(this).getAppSettings();
        }


        if (currentProject != null) {

            // Calculators, pictures, notes and to-dos are loaded into the project model before the
            // loops below read them.
            ThermalApp.getProjectManager(this).loadProjectCalculators(currentProject, 20.0F);
            ThermalApp.getProjectManager(this).loadProjectPicture(currentProject, 20.0F);
            ThermalApp.getProjectManager(this).loadProjectNote(currentProject, 20.0F);
            ThermalApp.getProjectManager(this).loadProjectTodo(currentProject, 20.0F);

            // Self measured points for the measurement summary
            IMeasurementManager iMeasurementManager = ThermalApp.getMeasurementManager(this);
            if (iMeasurementManager != null) {
                measurementList = iMeasurementManager.getMeasurements();
            }

            // Only pictures flagged as thermal go into the export list.
            for (int i = 0; i < currentProject.getPictures().size(); i++) {
                if (currentProject.getPictures().get(i).isThermalPicture()) {
                    thermalImageList.add(currentProject.getPictures().get(i));
                }
            }
            // Sorting happens before the null entry is inserted, so the comparator never sees it
            // and the null stays at index 0. For example, two thermal pictures give [null, p1,
            // p2], size 3, which becomes a choose-all row plus two picture rows.
            Collections.sort(thermalImageList, PictureModel.getComparator(3));
            thermalImageList.add(0, null);

            for (int i = 0; i < currentProject.getNote().size(); i++) {
                if (!currentProject.getNote().get(i).isDeleted())
                    noteList.add(currentProject.getNote().get(i));
            }

            Collections.sort(noteList, NoteModel.getComparator(3));
            noteList.add(0, null);

            for (int i = 0; i < currentProject.getTodo().size(); i++) {
                if (!currentProject.getTodo().get(i).isDeleted())
                    todosList.add(currentProject.getTodo().get(i));
            }

            Collections.sort(todosList, NoteModel.getComparator(3));
            todosList.add(0, null);
        }
        // Builds the first list with isAllOptionsSelected still false, so nothing is checked until
        // initExport rebuilds it.
        prepareItemsListElements(thermoList, thermalImageList, isAllOptionsSelected, isAngleChecked, isSelfMeasuredChecked, noteList, todosList);
        refreshExpandableExportChooserItems();
    }

    /**
     * Runs one full export as onCreate finishes. Every row is rebuilt checked, the settings are
     * saved, the PDF service is started and the saved settings are reapplied. The calculate button
     * is disabled first; the refresh then sets it from the selection, and the export disables it
     * again while the bar is shown.
     */
    private void initExport() {
        calculateBtn.setEnabled(false);
        isAllOptionsSelected = true;
        isAngleChecked = false;
        isSelfMeasuredChecked = false;

        prepareItemsListElements(thermoList, thermalImageList, isAllOptionsSelected, isAngleChecked, isSelfMeasuredChecked, noteList, todosList);
        refreshExpandableExportChooserItems();
        store();
        export();
        restore();

    }

    /**
     * Shows the PDF title, project name, processing text and progress bar, and disables and greys
     * out the calculate button while an export runs.
     */
    private void processingVisibilityEnabled() {
        txtTitlePdf.setVisibility(View.VISIBLE);
        txtProjectPdf.setVisibility(View.VISIBLE);
        txtPdfProcess.setVisibility(View.VISIBLE);
        gradientProgressBar.setVisibility(View.VISIBLE);
        txtProjectPdf.setText(currentProject.getName());
        calculateBtn.setEnabled(false);
        calculateBtn.setBackgroundColor(getResources().getColor(R.color.bosch_grey));

    }

    /**
     * Fills the bar, then hides the processing views and re-enables the button from the main
     * queue. The runnable acts only if the bar is still shown when it runs, so a second call finds
     * the bar hidden and does nothing.
     */
    private void processingVisibilityDisabled() {

        if (gradientProgressBar != null && gradientProgressBar.isShown()) {
            gradientProgressBar.setProgress(100);
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (gradientProgressBar != null && gradientProgressBar.isShown()) {
                    txtTitlePdf.setVisibility(View.INVISIBLE);
                    txtProjectPdf.setVisibility(View.INVISIBLE);
                    txtPdfProcess.setVisibility(View.INVISIBLE);
                    gradientProgressBar.setVisibility(View.INVISIBLE);
                    calculateBtn.setEnabled(true);
                    calculateBtn.setBackgroundColor(getResources().getColor(R.color.grid_item_text_color));
                }
            }
        }, 0);
    }

    /**
     * Applies the saved export settings to the flags, the attachment rows and the spinners, then
     * rebuilds the adapter. It relies on group "1" holding the notes row at index 0 and the to-dos
     * row at index 1, as prepareItemsListElements creates them.
     */
    private void getExportSettingsAndSetCheckbox() {
        final ExportSettings expSettings = getExportSettings();

        if (expSettings.isExportPictures()) {
            photosCheck = true;
        } else {
            photosCheck = false;
        }

        // Row states and flags are copied only when the settings report a change or on the first
        // call; otherwise the current values stay.
        if (expSettings.isSettingsChanged() || firstTime) {
            if (listExportChooserChild != null && !listExportChooserChild.isEmpty()) {
                // The loop repeats the same two assignments once per row of group "1", which gives
                // the same result as doing them once.
                for (int i = 0; i < listExportChooserChild.get("1").size(); i++) {
                    if (expSettings != null) {
                        listExportChooserChild.get("1").get(0).setSelected(expSettings.isExportNotes());
                        notescheck = expSettings.isExportNotes();
                    }
                    if (expSettings != null) {
                        listExportChooserChild.get("1").get(1).setSelected(expSettings.isExportTodos());
                        todocheck = expSettings.isExportTodos();
                    }
                }
            }
            anglesCheck = expSettings.isExportAngles();
            measuredAngles = expSettings.isExportOnlySelfMeasured();
            firstTime = false;
        }
        // Tells the next onResume that the settings were just applied.
        onExport = false;


        // The unit comes from the export settings once they are marked modified, otherwise from
        // the app settings. The decimal count below follows the same choice.
        final Unit expUnit = expSettings.isSettingsModified() ? expSettings.getUnit() : appSettings.getUnit();

        if (expUnit != null) {
            final int unitIndex = unitsAdapter.getPosition(expUnit);
            if (unitIndex > -1) {
                spinnerUnit.setSelection(unitIndex);
            }

            // The decimal places are capped at 4 and used directly as the spinner position,
            // because getDecimalsAdapter lists "0" upward, so position n means n decimals.
            final int decimalPlaces = expSettings.isSettingsModified() ? Math.min(4, expSettings.getDecimalPlaces()) : Math.min(4,
                    appSettings.getDecimalPlaces());

            // The decimals adapter is rebuilt for this unit's maximum before the position is set.
            final SpinnerAdapter decimalsAdapter = getDecimalsAdapter(expUnit.getMaxDecimalPlaces());
            spinnerDecimals.setAdapter(decimalsAdapter);
            spinnerDecimals.setSelection(decimalPlaces);
        }

        refreshExpandableExportChooserItems();
    }




    /**
     * Clears and rebuilds the groups in a fixed order: thermal images, attachments with the notes
     * and to-dos rows, then a notes group and a to-dos group. A source list of size 1, holding
     * only the null entry, yields a single "no items" row that has choose-all disabled. Size 0
     * yields no group at all.
     */
    private void prepareItemsListElements(List<ThermoModel> thermo, List<PictureModel> thermalPictures, boolean isAllOptionsSelected,
                                          boolean isAngleChecked, boolean isSelfMeasuredChecked, List<NoteModel> note, List<NoteModel> todos) {
        if (listExportChooserChild != null) {
            listExportChooserChild.clear();
        }
        if (listExportChooserHeader != null) {
            listExportChooserHeader.clear();
        }

        // Thermal images are built first so they get key "0", which enableDisableChooseAllButton
        // and createPDFExportItems read.
        addThermalItemsList(thermalPictures, isAllOptionsSelected);
        items = new ArrayList();
        // Attachment rows: the one at index 0 stands for notes and the one at index 1 for to-dos.
        // getExportSettingsAndSetCheckbox sets them by these positions.
        ExportChooserAdapterItem item2 = new ExportChooserAdapterItem();
        item2.setName(getResources().getString(R.string.notes_selected_fucntions));
        item2.setIdentifier((getResources().getString(R.string.attachments) + getResources().getString(R.string.new_note_name)));
        item2.setCreatedDate(null);
        item2.setIsPlan(false);
        item2.setSectionSeperator(false);
        item2.setChooseAllEnabled(true);
        item2.setSelected(isAllOptionsSelected);
        items.add(item2);

        item2 = new ExportChooserAdapterItem();
        item2.setName(getResources().getString(R.string.todos_selected_fucntions));
        item2.setIdentifier((getResources().getString(R.string.attachments) + getResources().getString(R.string.to_do)));
        item2.setCreatedDate(null);
        item2.setIsPlan(false);
        item2.setSectionSeperator(false);
        item2.setChooseAllEnabled(true);
        item2.setSelected(isAllOptionsSelected);
        items.add(item2);

        // The key is the header count before the header is added, so it matches this group's
        // position in the list.
        listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
        listExportChooserHeader.add(getResources().getString(R.string.attachments));


        // The notes group holds only a choose-all row. createPDFExportItems reads a checked row
        // here as "export every note"; single notes are not listed.
        if (note.size() > 1) {
             items = new ArrayList();
             item2 = new ExportChooserAdapterItem();
             item2.setName(getResources().getString(R.string.choose_all));
             item2.setIdentifier("");
             item2.setCreatedDate(null);
             item2.setIsPlan(false);
             item2.setSectionSeperator(false);
             item2.setChooseAllEnabled(true);
             item2.setSelected(isAllOptionsSelected);
             items.add(item2);

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.notes));
        } else if (note.size() == 1) {
            items = new ArrayList();
            item2 = new ExportChooserAdapterItem();
            item2.setName(getResources().getString(R.string.no_items_to_display));
            item2.setIdentifier("");
            item2.setCreatedDate(null);
            item2.setIsPlan(false);
            item2.setSectionSeperator(false);
            item2.setChooseAllEnabled(false);
            items.add(item2);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.notes));
        }
        // Same shape as notes: one choose-all row when to-dos exist, a "no items" row when only
        // the null entry is present.
        if (todos.size() > 1) {
            items = new ArrayList();
            item2 = new ExportChooserAdapterItem();
            item2.setName(getResources().getString(R.string.choose_all));
            item2.setIdentifier("");
            item2.setCreatedDate(null);
            item2.setIsPlan(false);
            item2.setSectionSeperator(false);
            item2.setChooseAllEnabled(true);
            item2.setSelected(isAllOptionsSelected);
            items.add(item2);

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.todos));
        } else if (todos.size() == 1) {
            items = new ArrayList();
            item2 = new ExportChooserAdapterItem();
            item2.setName(getResources().getString(R.string.no_items_to_display));
            item2.setIdentifier("");
            item2.setCreatedDate(null);
            item2.setIsPlan(false);
            item2.setSectionSeperator(false);
            item2.setChooseAllEnabled(false);
            items.add(item2);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.todos));
        }
    }

    /**
     * Builds the thermal image group: a choose-all row, then one row per picture from index 1
     * carrying the picture's identifier and formatted creation date.
     */
    private void addThermalItemsList(final List<PictureModel> thermalImage, boolean isAllOptionsSelected) {
        if (thermalImage.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem item = new ExportChooserAdapterItem();
            item.setName(getResources().getString(R.string.choose_all));
            item.setIdentifier("");
            item.setCreatedDate(null);
            item.setIsPlan(false);
            item.setSectionSeperator(false);
            item.setChooseAllEnabled(true);
            item.setSelected(isAllOptionsSelected);
            items.add(item);
            for (int i = 1; i < thermalImage.size(); i++) {
                ExportChooserAdapterItem item1 = new ExportChooserAdapterItem();
                // The row shows the thermal name when it is non-empty, otherwise the picture's
                // plain name.
                if (thermalImage.get(i) != null &&
                        thermalImage.get(i).getThermalName() != null &&
                        !thermalImage.get(i).getThermalName().isEmpty()) {
                    item1.setName(thermalImage.get(i).getThermalName());
                } else {
                    item1.setName(thermalImage.get(i).getName());
                }
                item1.setIdentifier(thermalImage.get(i).getIdentifier());
                item1.setCreatedDate(JsonUtils.formatDateForPlanList(thermalImage.get(i).getCreatedDate()));
                item1.setIsPlan(true);
                item1.setSectionSeperator(false);
                item1.setChooseAllEnabled(true);
                item1.setSelected(isAllOptionsSelected);
                items.add(item1);
            }

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.thermal_image));
        } else if (thermalImage.size() == 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem item2 = new ExportChooserAdapterItem();
            item2.setName(getResources().getString(R.string.no_items_to_display));
            item2.setIdentifier("");
            item2.setCreatedDate(null);
            item2.setIsPlan(false);
            item2.setSectionSeperator(false);
            item2.setChooseAllEnabled(false);
            items.add(item2);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.thermal_image));
        }
    }

    /**
     * Builds a group of the same shape under the thermo measuring header. It holds a choose-all
     * row and one row per entry from index 1, or a single "no items" row when only the first entry
     * exists.
     */
    private void addThermoItemsList(final List<ThermoModel> thermo, boolean isAllOptionsSelected) {
        if (thermo.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem item = new ExportChooserAdapterItem();
            item.setName(getResources().getString(R.string.choose_all));
            item.setIdentifier("");
            item.setCreatedDate(null);
            item.setIsPlan(false);
            item.setSectionSeperator(false);
            item.setChooseAllEnabled(true);
            item.setSelected(isAllOptionsSelected);
            items.add(item);
            for (int i = 1; i < thermo.size(); i++) {
                ExportChooserAdapterItem item1 = new ExportChooserAdapterItem();
                item1.setName(thermo.get(i).getName());
                item1.setIdentifier(thermo.get(i).getIdentifier());
                item1.setCreatedDate(JsonUtils.formatDateForPlanList(thermo.get(i).getCreatedDate()));
                item1.setIsPlan(true);
                item1.setSectionSeperator(false);
                item1.setChooseAllEnabled(true);
                item1.setSelected(isAllOptionsSelected);
                items.add(item1);
            }

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.thermo_measuring));
        } else if (thermo.size() == 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem item2 = new ExportChooserAdapterItem();
            item2.setName(getResources().getString(R.string.no_items_to_display));
            item2.setIdentifier("");
            item2.setCreatedDate(null);
            item2.setIsPlan(false);
            item2.setSectionSeperator(false);
            item2.setChooseAllEnabled(false);
            items.add(item2);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.thermo_measuring));
        }
    }

    /**
     * Builds the area calculation group in the same shape: a choose-all row and then one row per
     * calculator from index 1, with identifier and formatted creation date.
     */
    private void addAreaCalculatorItemsList(final List<CalculatorModel> areas, boolean isAllOptionsSelected) {
        if (areas.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem item = new ExportChooserAdapterItem();
            item.setName(getResources().getString(R.string.choose_all));
            item.setIdentifier("");
            item.setCreatedDate(null);
            item.setIsPlan(false);
            item.setSectionSeperator(false);
            item.setChooseAllEnabled(true);
            item.setSelected(isAllOptionsSelected);
            items.add(item);
            for (int i = 1; i < areas.size(); i++) {
                ExportChooserAdapterItem item1 = new ExportChooserAdapterItem();
                item1.setName(areas.get(i).getName());
                item1.setIdentifier(areas.get(i).getIdentifier());
                item1.setCreatedDate(JsonUtils.formatDateForPlanList(areas.get(i).getCreatedDate()));
                item1.setIsPlan(true);
                item1.setSectionSeperator(false);
                item1.setChooseAllEnabled(true);
                item1.setSelected(isAllOptionsSelected);
                items.add(item1);
            }

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.area_calculation));
        } else if (areas.size() == 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem item2 = new ExportChooserAdapterItem();
            item2.setName(getResources().getString(R.string.no_items_to_display));
            item2.setIdentifier("");
            item2.setCreatedDate(null);
            item2.setIsPlan(false);
            item2.setSectionSeperator(false);
            item2.setChooseAllEnabled(false);
            items.add(item2);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.area_calculation));
        }
    }

    /**
     * Builds the unattached walls group in the same shape. Unlike the other builders, the wall
     * rows are marked as not being plans.
     */
    private void addWallItemsList(final List<WallModel> walls, boolean isAllOptionsSelected) {
        if (walls.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem item = new ExportChooserAdapterItem();
            item.setName(getResources().getString(R.string.choose_all));
            item.setIdentifier("");
            item.setCreatedDate(null);
            item.setIsPlan(false);
            item.setSectionSeperator(false);
            item.setChooseAllEnabled(true);
            item.setSelected(isAllOptionsSelected);
            items.add(item);
            for (int i = 1; i < walls.size(); i++) {
                ExportChooserAdapterItem item1 = new ExportChooserAdapterItem();
                item1.setName(walls.get(i).getName());
                item1.setIdentifier(walls.get(i).getIdentifier());
                item1.setCreatedDate(JsonUtils.formatDateForPlanList(walls.get(i).getCreatedDate()));
                item1.setIsPlan(false);
                item1.setSectionSeperator(false);
                item1.setChooseAllEnabled(true);
                item1.setSelected(isAllOptionsSelected);
                items.add(item1);
            }

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.unattached_walls));
        } else if (walls.size() == 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem item2 = new ExportChooserAdapterItem();
            item2.setName(getResources().getString(R.string.no_items_to_display));
            item2.setIdentifier("");
            item2.setCreatedDate(null);
            item2.setIsPlan(false);
            item2.setSectionSeperator(false);
            item2.setChooseAllEnabled(false);
            items.add(item2);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.unattached_walls));
        }
    }

    /**
     * Builds the quick sketch group in the same shape, with one row per plan from index 1 marked
     * as a plan.
     */
    private void addQuickSketchItemsList(final List<PlanModel> plans, boolean isAllOptionsSelected) {
        if (plans.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem item = new ExportChooserAdapterItem();
            item.setName(getResources().getString(R.string.choose_all));
            item.setIdentifier("");
            item.setCreatedDate(null);
            item.setIsPlan(false);
            item.setSectionSeperator(false);
            item.setChooseAllEnabled(true);
            item.setSelected(isAllOptionsSelected);
            items.add(item);
            for (int i = 1; i < plans.size(); i++) {
                ExportChooserAdapterItem item1 = new ExportChooserAdapterItem();
                item1.setName(plans.get(i).getName());
                item1.setIdentifier(plans.get(i).getIdentifier());
                item1.setCreatedDate(JsonUtils.formatDateForPlanList(plans.get(i).getCreatedDate()));
                item1.setIsPlan(true);
                item1.setSectionSeperator(false);
                item1.setChooseAllEnabled(true);
                item1.setSelected(isAllOptionsSelected);
                items.add(item1);
            }

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.quick_sketch));
        } else if (plans.size() == 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem item2 = new ExportChooserAdapterItem();
            item2.setName(getResources().getString(R.string.no_items_to_display));
            item2.setIdentifier("");
            item2.setCreatedDate(null);
            item2.setIsPlan(false);
            item2.setSectionSeperator(false);
            item2.setChooseAllEnabled(false);
            items.add(item2);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.quick_sketch));
        }
    }

    /**
     * Builds the plans group in the same shape, with one row per plan from index 1 marked as a
     * plan.
     */
    private void addPlanItemsList(final List<PlanModel> plans, boolean isAllOptionsSelected) {

        if (plans.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem item = new ExportChooserAdapterItem();
            item.setName(getResources().getString(R.string.choose_all));
            item.setIdentifier("");
            item.setCreatedDate(null);
            item.setIsPlan(false);
            item.setSectionSeperator(false);
            item.setChooseAllEnabled(true);
            item.setSelected(isAllOptionsSelected);
            items.add(item);
            for (int i = 1; i < plans.size(); i++) {
                ExportChooserAdapterItem item1 = new ExportChooserAdapterItem();
                item1.setName(plans.get(i).getName());
                item1.setIdentifier(plans.get(i).getIdentifier());
                item1.setCreatedDate(JsonUtils.formatDateForPlanList(plans.get(i).getCreatedDate()));
                item1.setIsPlan(true);
                item1.setSectionSeperator(false);
                item1.setChooseAllEnabled(true);
                item1.setSelected(isAllOptionsSelected);
                items.add(item1);
            }

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.plans));
        } else if (plans.size() == 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem item2 = new ExportChooserAdapterItem();
            item2.setName(getResources().getString(R.string.no_items_to_display));
            item2.setIdentifier("");
            item2.setCreatedDate(null);
            item2.setIsPlan(false);
            item2.setSectionSeperator(false);
            item2.setChooseAllEnabled(false);
            items.add(item2);
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.plans));
        }
    }

    /**
     * Creates a new adapter over the same header list and map. Rows changed in place only need
     * notifyDataSetChanged, but a rebuilt map needs this call. All groups are expanded, and the
     * calculate button follows the new selection.
     */
    private void refreshExpandableExportChooserItems() {

        projectExportChooserAdapter = new ProjectExportChooserExpandableListAdapter(ProjectExportOptionsChooserActivity.this,
                listExportChooserHeader, listExportChooserChild);
        projectExportChooserAdapter.setCheckBoxChangesListener(this);
        expandableListExportChooser.setAdapter(projectExportChooserAdapter);
        for (int i = 0; i < projectExportChooserAdapter.getGroupCount(); i++)
            expandableListExportChooser.expandGroup(i);
        expandableListExportChooser.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Clicks on groups after index 7 are consumed, so those groups can't be collapsed;
                // lower groups keep the default expand and collapse behaviour.
                if (groupPosition > 7) {
                    return true;
                }
                return false;
            }
        });
        enableDisableCalculateButton();

    }

    /**
     * Hides the processing views and unregisters both receivers, pairing with the registration in
     * onResume. Broadcasts sent while the screen is paused do not reach these receivers.
     */
    @Override
    public void onPause() {
        if (gradientProgressBar != null) {
            processingVisibilityDisabled();
        }
        unregisterReceiver(mReceiverPDF);
        unregisterReceiver(mReceiverProcoreExport);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Registers both receivers each time the screen comes to the front and keeps it in portrait
     * driven by the sensor. exportPdf later locks the current orientation for the length of an
     * export.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerAppReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        registerAppReceiver(mReceiverProcoreExport, new IntentFilter("PROCORE_UPLOAD_RESULT"));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Reapplies the saved settings unless they were applied since the last resume; see
        // onExport.
        if (onExport) {
            restore();
        }
        onExport = true;

    }

    /**
     * From API 33 the receivers are registered as not exported, so only broadcasts from this app
     * reach them. Older versions use the plain call.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Opens the created PDF in a viewer when the file exists and some activity handles PDFs;
     * otherwise it shows a toast and mails the file. Afterwards it switches the locale back if
     * exportPdf changed it, and removes the sticky broadcast.
     */
    private void handleShareFileCreated(final Intent intent) {
        txtProjectPdf.setText(currentProject.getName());
        if (gradientProgressBar != null && gradientProgressBar.isShown()) {
            processingVisibilityDisabled();
        }
        if (intent != null) {
            filePath = intent.getStringExtra("PDF_FILE_PATH");
            try {
                if (filePath != null) {
                    final File file = new File(filePath);
                    if (file.exists()) {
                        final Intent intent_preview = new Intent(Intent.ACTION_VIEW);
                        intent_preview.setType("application/pdf");
                        // The query uses only the MIME type, so it checks that a PDF viewer exists
                        // before any URI is attached.
                        final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent_preview, PackageManager.MATCH_DEFAULT_ONLY);
                        if (activities.size() > 0) {

                            // The URI comes from FileUtils. From Android N the read-permission
                            // flag lets the viewer open it.
                            final Uri fileUri = FileUtils.getFileURI(file);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent_preview.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            intent_preview.setDataAndType(fileUri, "application/pdf");
                            // Request code 10 links this viewer to onActivityResult, where a
                            // cancelled result leads to mailing the PDF.
                            startActivityForResult(intent_preview, 10);
                        } else {
                            Toast.makeText(ProjectExportOptionsChooserActivity.this, R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();
                            exportPdfViaMail(filePath, currentProject.getName());
                        }
                    }
                }
                // Undoes the English switch from exportPdf: the saved locale string becomes the
                // default again and the saved language key goes back into the app settings.
                if (setLocale != null) {
                    Configuration config = new Configuration();
                    Locale locale = new Locale(setLocaleKey);
                    Locale.setDefault(locale);
                    config.locale = locale;
                    appSettings.setLanguageKey(setLocale);
                    getResources().updateConfiguration(config, null);
                }
                removeStickyBroadcast(intent);
            } catch (final ActivityNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10 is the request code used for the PDF viewer in handleShareFileCreated. Only a result
        // of Activity.RESULT_CANCELED leads on to mailing the PDF.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_CANCELED) // here is the result that we need.
            {
                if (filePath != null) {
                    exportPdfViaMail(filePath, currentProject.getName());
                }
            }
        }
    }

    /**
     * Only the close icon leaves this screen, since the back key is ignored.
     */
    @Override
    public void onActionBarItemClick(final View button) {
        if (button.getId() == R.id.icon_nav_close) {
            finish();
        }
    }

    /**
     * The back key does nothing here; the close icon in the action bar is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The calculate button repeats the initExport cycle. It rebuilds all rows checked, saves the
     * settings, starts the export, reapplies the saved settings and then enables the button.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.button_cancel) {
            dismiss();
        }
        else if (id == R.id.export_calculate) {
            calculateBtn.setEnabled(false);
            // calculate all options
            isAllOptionsSelected = true;
            isAngleChecked = false;
            isSelfMeasuredChecked = false;

                prepareItemsListElements(thermoList, thermalImageList, isAllOptionsSelected, isAngleChecked, isSelfMeasuredChecked, noteList, todosList);

            refreshExpandableExportChooserItems();
            store();
            export();
            restore();
            calculateBtn.setEnabled(true);

        }
    }

    /**
     * Only the unit spinner is handled. Fractional inch units disable the decimals spinner. The
     * decimals list is rebuilt for the new unit, and the old position is clamped to its maximum.
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (parent == spinnerUnit) {
            final Unit selectedItem = unitsAdapter.getItem(position);

            if (selectedItem != null && (selectedItem.equals(Unit.ftfractin) || selectedItem.equals(Unit.fractin))) {
                spinnerDecimals.setEnabled(false);
            } else {
                spinnerDecimals.setEnabled(true);
            }
            // Clamping example: with position 3 selected and a new unit allowing at most 2
            // decimals, position 2 is selected.
            final int selectedDecimalsPosition = spinnerDecimals.getSelectedItemPosition();
            final int decimalsPosition = Math.min(selectedItem.getMaxDecimalPlaces(), selectedDecimalsPosition);
            final SpinnerAdapter decimalsAdapter = getDecimalsAdapter(selectedItem.getMaxDecimalPlaces());
            spinnerDecimals.setAdapter(decimalsAdapter);
            spinnerDecimals.setSelection(decimalsPosition);
        }
    }

    /**
     * Lists "0" up to maxDecimalPlaces, so a position equals its decimal count; a maximum of 3
     * gives four entries. store relies on this when it saves the position as the number of
     * decimals.
     */
    private SpinnerAdapter getDecimalsAdapter(final int maxDecimalPlaces) {
        final List<String> strings = new ArrayList<>();

        for (int i = 0; i <= maxDecimalPlaces; i++) {
            strings.add(String.valueOf(i));
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_modified, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

    @Override
    public void onSettingsChanged(final AppSettings settings) {

    }

    @Override
    public void cancel() {
    }

    @Override
    public void dismiss() {
    }

    /**
     * Collects the identifiers of the checked rows, saves the settings and starts the PDF export,
     * but only when initialize registered an exporter.
     */
    private void export() {

        createPDFExportItems(listExportChooserChild);

        store();
        if (pdfExporter != null) {

            exportPdf(ProjectExportOptionsChooserActivity.this, getExportSettings(), sortedPlans, sortedQuickSkecth,
                    sortedWalls, sortedThermos, sortedPictures, sortedAreas, sortedThermalImages,
                    materialCheck, sortedNotes, sortedTodos, sortedMeasurements);
        }
    }

    /**
     * Shows progress at 50, switches to English for some locales, locks the orientation and starts
     * the PDF service. If the start fails, it hides the progress, frees the orientation, restores
     * the locale and shows a failure toast. On success the broadcast receivers finish the job.
     */
    private void exportPdf(final Activity activity, final ExportSettings expSettings, final ArrayList<String> sortedPlans,
                           final ArrayList<String> sortedQuickSkecth, final ArrayList<String> sortedWalls,
                           final ArrayList<String> sortedThermos, final ArrayList<String> sortedPictures,
                           final ArrayList<String> sortedAreas, final ArrayList<String> sortedThermalImages,
                           final Boolean materialCheck, final ArrayList<String> sortedNotes,
                           final ArrayList<String> sortedTodos, final ArrayList<String> measurementList) {

        DeviceUtils.isTablet(activity);

        if (activity != null) {
            final IPdfRenderer pdfRenderer = PdfRendererFactory.createPdfRenderer(activity);
            processingVisibilityEnabled();
            gradientProgressBar.setProgress(50);
            Configuration config = new Configuration();


            // For the Thai, Arabic, Farsi and Korean export locales, compared by the locale's
            // string form against resource strings, the current language key and locale string are
            // saved. The resources and the app language key then switch to English before the
            // service starts. Other locales are left as they are.
            if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_thai_export))) {
                setLocaleKey = getResources().getString(R.string.lang_thai_export);
                setLocale = appSettings.getLanguageKey();
                Locale localShortName = new Locale("en");
                Locale.setDefault(localShortName);
                config.locale = localShortName;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                getResources().updateConfiguration(config, null);

            } else if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_arabic_export))) {
                setLocaleKey = getResources().getString(R.string.lang_arabic_export);
                setLocale = appSettings.getLanguageKey();
                Locale localShortName = new Locale("en");
                Locale.setDefault(localShortName);
                config.locale = localShortName;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                getResources().updateConfiguration(config, null);

            } else if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_farsi_export))) {
                setLocaleKey = getResources().getString(R.string.lang_farsi_export);
                setLocale = appSettings.getLanguageKey();
                Locale localShortName = new Locale("en");
                Locale.setDefault(localShortName);
                config.locale = localShortName;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                getResources().updateConfiguration(config, null);

            } else if (appSettings.getLocale().toString().equals(getResources().getString(R.string.lang_ko))) {
                setLocaleKey = getResources().getString(R.string.lang_ko);
                setLocale = appSettings.getLanguageKey();
                Locale localShortName = new Locale("en");
                Locale.setDefault(localShortName);
                config.locale = localShortName;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                getResources().updateConfiguration(config, null);
            }

            if (gradientProgressBar != null && gradientProgressBar.isShown()) {
                processingVisibilityEnabled();
            }
            // Locks the current orientation while the export runs. SCREEN_ORIENTATION_LOCKED
            // exists from API 18. Below that, the sensor variant of the current orientation is
            // used. onResume, the upload-result receiver and a failed start set the orientation
            // again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                final Configuration configuration = activity.getResources().getConfiguration();
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }
            // A false result means the service was not started, so no broadcast will come to undo
            // the progress, orientation and locale changes; this block undoes them here.
            if (!renderPdfNewChooser(activity, pdfRenderer, expSettings, sortedPlans,
                    sortedQuickSkecth, sortedWalls, sortedThermos, sortedPictures, sortedThermalImages,
                    sortedAreas, materialCheck, sortedNotes, sortedTodos, measurementList)) {
                processingVisibilityDisabled();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                if (setLocale != null) {
                    Locale locale = new Locale(setLocaleKey);
                    Locale.setDefault(locale);
                    config.locale = locale;
                    appSettings.setLanguageKey(setLocale);
                    getResources().updateConfiguration(config, null);
                }
                Toast.makeText(activity, R.string.failed_to_create_pdf, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Resolves the plan and wall identifiers to models and runs calculateMeasurements when
     * materialCheck is set. It then sends the identifiers and flags to PDFExportService as intent
     * extras. Returns true once the service is started, and false when an exception or
     * OutOfMemoryError is caught, which exportPdf treats as failure.
     */
    private boolean renderPdfNewChooser(Activity activity, final IPdfRenderer pdfRenderer, final ExportSettings expSettings,
                                        final ArrayList<String> sortedPlans, ArrayList<String> sortedQuickSkecth,
                                        final ArrayList<String> sortedWalls, final ArrayList<String> sortedThermos,
                                        final ArrayList<String> sortedPictures, final ArrayList<String> sortedThermalImages,
                                        final ArrayList<String> sortedAreas, final Boolean materialCheck,
                                        final ArrayList<String> sortedNotes, final ArrayList<String> sortedTodos,
                                        final ArrayList<String> measurementList) {
        try {
            final ArrayList<PlanModel> planList = new ArrayList<>();
            final ArrayList<WallModel> wallList = new ArrayList<>();

            // Identifiers the project doesn't know give null and are skipped; the same applies to
            // walls below.
            for (String planId : sortedPlans) {

                PlanModel plan = currentProject.getPlanById(planId);

                if (plan != null) {
                    planList.add(plan);
                }
            }

            for (String wallId : sortedWalls) {

                WallModel wall = currentProject.getWallById(wallId);
                if (wall != null) {
                    wallList.add(wall);
                }
            }


            if (materialCheck) {
                calculateMeasurements(activity, planList, wallList, expSettings);
            }

            // The language extra is read at this point, after any English switch made in
            // exportPdf.
            final Locale local = DeviceUtils.getLocal(activity);
            final Intent intent = new Intent(getApplicationContext(), PDFExportService.class);
            intent.putExtra("ProjectID", currentProject.getIdentifier());
            intent.putExtra("SortedPlans", sortedPlans);
            intent.putExtra("SortedPictures", sortedPictures);
            intent.putExtra("SortedThermalImages", sortedThermalImages);
            intent.putExtra("notescheck", notescheck);
            intent.putExtra("todocheck", todocheck);
            intent.putExtra("photoscheck", photosCheck);
            intent.putExtra("sortedNotes", sortedNotes);
            intent.putExtra("sortedTodos", sortedTodos);
            intent.putExtra("sortedMeasurements", measurementList);
            intent.putExtra("isProjectLevelExport", true);
            intent.putExtra("language", local.toString());

            // The service names the file as a multi export only while this flag is set, and clears
            // it after each file, so every export from this screen sets it again.
            DialogUtil.isMultiExport = true;
            startService(intent);
            return true;
        } catch (OutOfMemoryError e) {
            Log.e("ProjectDetailsFragment", "OutOfMemoryError ", e);
        } catch (NullPointerException ne) {
            Log.e("ProjectDetailsFragment", " NullPointerException ");
            ne.printStackTrace();
        } catch (final Exception ex) {
            Log.e("ProjectDetailsFragment", "Exception ", ex);
        }
        return false;
    }

    /**
     * Fetched once from the settings manager and cached in the field, so store and the restore
     * path work on the same settings object.
     */
    private ExportSettings getExportSettings() {
        if (expSettings == null) {
            expSettings = ThermalApp.getSettingsManager(this).getExportSettings();
        }
        return expSettings;
    }

    /**
     * Reapplies the saved settings. After onCreate, firstTime is already cleared, so the flags and
     * attachment rows are reloaded only when the settings report a change.
     */
    private void restore() {
        getExportSettingsAndSetCheckbox();
    }

    /**
     * Sets a CheckBox by view id. Ids that find no view, or a view that isn't a CheckBox, are
     * ignored.
     */
    private void setChecked(final int id, final boolean checked) {
        final View view = findViewById(id);

        if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked(checked);
        }
    }

    /**
     * Disables and hides the view when it is a CheckBox; other views are left as they are.
     */
    private void setdisable(final int id, final boolean disabled) {
        final View view = findViewById(id);

        if (view instanceof CheckBox) {
            view.setEnabled(false);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the five flags, the decimals position and the selected unit into the export settings,
     * then saves them with store().
     */
    private void store() {
        final ExportSettings expSettings = getExportSettings();

        if (expSettings != null) {

            expSettings.setExportNotes(notescheck);
            expSettings.setExportTodos(todocheck);
            expSettings.setExportPictures(photosCheck);
            expSettings.setExportAngles(anglesCheck);
            expSettings.setExportOnlySelfMeasured(measuredAngles);

            // A position of -1 means nothing is selected and leaves the saved decimal count as it
            // was; a null unit likewise keeps the saved unit.
            final int selectedDecPosition = spinnerDecimals.getSelectedItemPosition();

            if (selectedDecPosition >= 0) {
                expSettings.setDecimalPlaces(selectedDecPosition);
            }
            final Unit selectedUnit = (Unit) spinnerUnit.getSelectedItem();

            if (selectedUnit != null) {
                expSettings.setUnit(selectedUnit);
            }
            expSettings.store();

        }

    }

    /**
     * Toggles the clicked row. Afterwards it syncs the thermal group's choose-all row, sets the
     * calculate button from the selection and redraws the list.
     */
    @Override
    public void onCheckBoxClickExportChooser(int groupPosition, int childPosition) {
        // A group index beyond the map skips the toggle, but the syncing steps below still run.
        if (listExportChooserChild != null && (groupPosition < listExportChooserChild.size())) {
            if (!listExportChooserChild.get(String.valueOf(groupPosition)).get(childPosition).isSectionSeperator()) {
                // The choose-all row is recognised by its display text, so any row whose name
                // equals that text takes this branch. It sets every row in the group to the
                // opposite of its own state; in a group of three rows with choose-all unchecked,
                // one click checks all three and a second unchecks them.
                if (listExportChooserChild.get(String.valueOf(groupPosition)).get(childPosition).getName().equals(getString(R.string.choose_all))) {
                    boolean selected = listExportChooserChild.get(String.valueOf(groupPosition)).get(childPosition).isSelected();
                    if (selected == false) {
                        for (int i = 0; i < listExportChooserChild.get(String.valueOf(groupPosition)).size(); i++) {
                            listExportChooserChild.get(String.valueOf(groupPosition)).get(i).setSelected(true);
                        }
                    }
                    else {
                        for (int i = 0; i < listExportChooserChild.get(String.valueOf(groupPosition)).size(); i++) {
                            listExportChooserChild.get(String.valueOf(groupPosition)).get(i).setSelected(false);
                        }
                    }
                } else {
                    boolean selected = listExportChooserChild.get(String.valueOf(groupPosition)).get(childPosition).isSelected();
                    selected = !selected;
                    listExportChooserChild.get(String.valueOf(groupPosition)).get(childPosition).setSelected(selected);
                }
            }
        }

        enableDisableChooseAllButton(groupPosition);
        createSelectedDataMaterialList(listExportChooserChild, childPosition, groupPosition);
        enableDisableCalculateButton();
        projectExportChooserAdapter.notifyDataSetChanged();
    }

    /**
     * Only the thermal image group, position 0, is synced; other groups keep whatever the click
     * set.
     */
    private void enableDisableChooseAllButton(int groupPosition) {
        if (groupPosition < 1) {

            // Any unchecked row, choose-all itself included, unchecks the choose-all row.
            for (int i = 0; i < listExportChooserChild.get(String.valueOf(groupPosition)).size(); i++) {
                if (!listExportChooserChild.get(String.valueOf(groupPosition)).get(i).isSelected()) {
                    listExportChooserChild.get(String.valueOf(groupPosition)).get(0).setSelected(false);
                }
            }

            // With exactly one picture, and so two rows, the choose-all row copies that picture
            // row's state.
            if (listExportChooserChild.get(String.valueOf(groupPosition)).size() == 2) {
                if (listExportChooserChild.get(String.valueOf(groupPosition)).get(1).isSelected()) {
                    listExportChooserChild.get(String.valueOf(groupPosition)).get(0).setSelected(true);
                } else {
                    listExportChooserChild.get(String.valueOf(groupPosition)).get(0).setSelected(false);
                }
            }

            // Choose-all is checked again when every other row in group "0" is checked. For
            // example, with three pictures all checked, unchecking one clears choose-all through
            // the first loop; rechecking it lets this loop find every picture checked and set
            // choose-all again.
            if (listExportChooserChild != null) {
                boolean chooseAll = true;
                for (int i = 0; i < listExportChooserChild.get("0").size(); i++) {
                    if (!listExportChooserChild.get("0").get(i).getName().equals(getResources().getString(R.string.choose_all))) {
                        if (!listExportChooserChild.get("0").get(i).isSelected()) {
                            chooseAll = false;
                            break;
                        }
                    }
                }
                if (chooseAll && listExportChooserChild.get("0").size() > 1) {
                    listExportChooserChild.get("0").get(0).setSelected(true);
                }
            }
        }
    }

    /**
     * Sorts plans and walls, totals the wall areas and builds planAreaLabel in the export unit. It
     * then adds the attached object counts onto the unattached ones.
     */
    private void calculateMeasurements
            (Activity activity, final ArrayList<PlanModel> plans, final ArrayList<WallModel> walls,
             final ExportSettings expSettings) {
        Collections.sort(plans, PlanModel.getComparator(3));
        Collections.sort(walls, WallModel.getComparator(3));

        Double planSize = 0.0;

        // totalPlanArea is reset to planSize, 0.0, whenever at least one plan is passed.
        if (plans != null && plans.size() > 0) {
            totalPlanArea = planSize;

            for (final PlanModel plan : plans) {
                if (plan != null && !plan.isQuickSketch()) {
                    // plan sizes are not added to the total
                }
            }
        }
        // totalWallArea starts from 0.0 on each call that has walls and then adds computeWallArea
        // for each non-null wall.
        if (walls != null && walls.size() > 0) {
            totalWallArea = planSize;

            for (final WallModel wall : walls) {
                if (wall != null) {
                    Double wallAreaDouble = computeWallArea(wall);
                    totalWallArea += wallAreaDouble;
                }
            }
        }
        if (plans.size() > 0 || walls.size() > 0) {
            for (int i = 0; i < plans.size(); i++) {
                if (plans.get(i) != null) {
                    // Feet and inches pass false as the third argument to getFormattedUnitValue,
                    // other units pass true. The label then has the Taiwanese foot unit text
                    // replaced by the escaped character, or a superscript two appended otherwise.
                    if (expSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft))
                            || expSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in))) {
                        planAreaLabel = appSettings.getFormattedUnitValue(planSize * expSettings.getUnit().getFactor(), true, false, expSettings);
                        if (expSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot))) {
                            planAreaLabel = planAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "\u576a");
                        } else {
                            planAreaLabel = planAreaLabel + "\u00b2";
                        }
                    } else {
                        planAreaLabel = appSettings.getFormattedUnitValue(planSize * expSettings.getUnit().getFactor(), true, true, expSettings);
                        if (expSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot))) {
                            planAreaLabel = planAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "\u576a");
                        } else {
                            planAreaLabel = planAreaLabel + "\u00b2";
                        }
                    }
                }
            }

        }

        // The attached door, window and energy counts are added onto the unattached counts, so the
        // unattached fields end up holding both.
        unattachedWallDoorCount += attachedWallDoorCount;
        unattachedWallWindowCount += attachedWallWindowCount;
        unattachedWallEnergyCount += attachedWallEnergyCount;
    }

    /**
     * Area is length1 × height1 + length2 × height2, minus width × height of each door and window.
     * For example, a wall with no measured sides and one 900 × 2000 door gives 2450 × 2450 × 2 =
     * 12,005,000, minus 1,800,000, which is 10,205,000.
     */
    private double computeWallArea(WallModel wall) {
        double area, height1, height2, length1, length2;

        // unmeasured sides fall back to a default of 2450
        height1 = wall.getMeasureHeight1() > 0 ? wall.getMeasureHeight1() : 2450.0;
        height2 = wall.getMeasureHeight2() > 0 ? wall.getMeasureHeight2() : 2450.0;
        length1 = wall.getMeasureLength1() > 0 ? wall.getMeasureLength1() : 2450.0;
        length2 = wall.getMeasureLength2() > 0 ? wall.getMeasureLength2() : 2450.0;
        area = ((length1 * height1) + (length2 * height2));


        // Only doors and windows are subtracted; objects of other types leave the area unchanged.
        for (final ObjectModel measureObject : wall.getAllObjects()) {
            if (measureObject.getObjectType().equals(ObjectType.Door)) {
                area -= measureObject.getWidth() * measureObject.getHeight();
            }

            if (measureObject.getObjectType().equals(ObjectType.Window)) {
                area -= measureObject.getWidth() * measureObject.getHeight();
            }
        }
        return area;
    }

    /**
     * Refreshes the calculate button from the current selection.
     */
    private void createSelectedDataMaterialList(HashMap<String, List<ExportChooserAdapterItem>> listExportChooserChild, final int childPostion, int groupPosition) {
        enableDisableCalculateButton();
    }

    /**
     * Enables calculate when any row in groups "0" to "3" is checked. It expects all four keys to
     * exist, which holds whenever initData loaded a project.
     */
    private void enableDisableCalculateButton() {
        if (listExportChooserChild != null) {
            boolean isChecked = false;
                for (int i = 0; i < listExportChooserChild.get("0").size(); i++) {
                    if (listExportChooserChild.get("0").get(i).isSelected()) {
                        isChecked = true;
                    }
                }
                for (int i = 0; i < listExportChooserChild.get("1").size(); i++) {
                    if (listExportChooserChild.get("1").get(i).isSelected()) {
                        isChecked = true;
                    }
                }
            for (int i = 0; i < listExportChooserChild.get("2").size(); i++) {
                if (listExportChooserChild.get("2").get(i).isSelected()) {
                    isChecked = true;
                }
            }
            for (int i = 0; i < listExportChooserChild.get("3").size(); i++) {
                if (listExportChooserChild.get("3").get(i).isSelected()) {
                    isChecked = true;
                }
            }

            if (listExportChooserChild.get("3").get(0).isSelected()) {
                isChecked = true;
            }


            calculateBtn.setEnabled(isChecked);
        } else
            calculateBtn.setEnabled(false);
    }

    /**
     * Looks up the selected project through the app's project manager and stores it in
     * currentProject. The result can be null, which initData checks before reading it.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity())
                .getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Shows the processing views again and, when the PDF exists, sets the title to the
     * underscore-separated project name without the extension. It then removes the sticky
     * broadcast. The outcome arrives later through mReceiverProcoreExport, which hides the views
     * and finishes the activity.
     */
    public void uploadFileToProcore(Intent intent) {

        processingVisibilityEnabled();

        if (intent != null) {
            filePath = intent.getStringExtra("PDF_FILE_PATH");
            try {
                if (filePath != null) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        final String pdfTitle = currentProject.getName().replace(' ', '_');
                        runOnUiThread(new Runnable() {
                            public void run() {
                                txtTitlePdf.setText(pdfTitle);
                            }
                        });
                    }

                }

                removeStickyBroadcast(intent);
            } catch (final ActivityNotFoundException ae) {
                Log.e("AbstractBaseActivity", "ActivityNotFoundException ", ae);
            }
        }
    }

    /**
     * Starts fresh identifier lists on every export. Plans, sketches, walls, pictures, areas and
     * measurements stay empty in this method; only thermal images, notes and to-dos are filled
     * below.
     */
    private void createPDFExportItems(HashMap<String, List<ExportChooserAdapterItem>> listExportChooserChild) {
        if (listExportChooserChild != null) {
            sortedPlans = new ArrayList<>();
            sortedQuickSkecth = new ArrayList<>();
            sortedThermos = new ArrayList<>();
            sortedWalls = new ArrayList<>();
            sortedPictures = new ArrayList<>();
            sortedAreas = new ArrayList<>();
            sortedThermalImages = new ArrayList<>();
            sortedNotes = new ArrayList<>();
            sortedTodos = new ArrayList<>();
            sortedMeasurements = new ArrayList<>();
            // Each checked row of group "0" contributes its identifier, in list order.
            for (int i = 0; i < listExportChooserChild.get("0").size(); i++) {
                if (listExportChooserChild.get("0").get(i).isSelected()) {
                    sortedThermalImages.add(listExportChooserChild.get("0").get(i).getIdentifier());
                }
            }

            // Any checked row in the notes group adds the identifier of every note, skipping the
            // null first entry. With its single choose-all row, this adds every note once.
            for (int i = 0; i < listExportChooserChild.get("2").size(); i++) {
                if (listExportChooserChild.get("2").get(i).isSelected()) {
                    for (final NoteModel note : noteList) {
                        if (note != null) {
                            sortedNotes.add(note.getIdentifier());

                        }
                    }
                }
            }
            // Same rule for to-dos: a checked row in group "3" adds every non-null to-do's
            // identifier.
            for (int i = 0; i < listExportChooserChild.get("3").size(); i++) {
                if (listExportChooserChild.get("3").get(i).isSelected()) {
                    for (final NoteModel todo : todosList) {
                        if (todo != null) {
                            sortedTodos.add(todo.getIdentifier());

                        }
                    }
                }
            }
        }
    }


}
