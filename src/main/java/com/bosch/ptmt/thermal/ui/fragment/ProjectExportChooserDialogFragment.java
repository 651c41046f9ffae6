package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.measurement.IMeasurementManager;
import com.bosch.ptmt.thermal.model.CalculatorModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.ExportChooserAdapterItem;
import com.bosch.ptmt.thermal.service.project.ExportLogoService;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.activity.CancelProjectPhotoActivity;
import com.bosch.ptmt.thermal.ui.adapter.ProjectExportChooserExpandableListAdapter;
import com.bosch.ptmt.thermal.ui.pdf.IPdfExporter;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click, spinner-selection and adapter checkbox listener, so most view callbacks
 * land in the methods below; onSettingsChanged and onCreated have empty bodies.
 */
public class ProjectExportChooserDialogFragment extends AbstractDialogFragment
        implements AppSettings.OnSettingsChangedListener, View.OnClickListener, AdapterView.OnItemSelectedListener, ProjectExportChooserExpandableListAdapter.OnCheckBoxSelectionChanges {
    /**
     * Argument key for the localized export title that newInstance puts into the fragment's
     * arguments.
     */
    private static final String KEY_TITLE = "title";

    /**
     * Keys under which onSaveInstanceState writes, and onCreateView reads back, the choose-all
     * flag, the selection map and the header list, so a recreated dialog keeps the user's ticks.
     */
    private static final String ALL_OPTIONS_SELECTED = "ALL_OPTIONS_SELECTED";

    private static final String LIST_DATA_CHILD = "LIST_DATA_CHILD";

    private static final String LIST_DATA_HEADER = "LIST_DATA_HEADER";

    /**
     * Keys for the remembered collapse state of groups 0 to 4, 6 and 7; group 5 and the groups
     * after 7 have none.
     */
    private static final String GROUP_PLAN = "GROUP_PLAN";
    private static final String GROUP_SKETCH = "GROUP_SKETCH";
    private static final String GROUP_AREA = "GROUP_AREA";
    private static final String GROUP_WALL = "GROUP_WALL";
    private static final String GROUP_THERMO = "GROUP_THERMO";
    private static final String GROUP_PICTURE = "GROUP_PICTURE";
    private static final String GROUP_THERMALIMAGE = "GROUP_THERMALIMAGE";

    /**
     * Key for whether the export settings panel, rather than the chooser list, was on screen when
     * state was saved.
     */
    private static final String IS_EXPORT_SETTINGS = "IS_EXPORT_SETTINGS";

    private TextView dialogTitle;

    /**
     * Group titles in display order; the position of a title is also its group's key in
     * listExportChooserChild, and onSaveInstanceState casts this field to ArrayList, so it must
     * stay an ArrayList.
     */
    private List<String> listExportChooserHeader = new ArrayList<>();
    /**
     * Scratch list reused by every row builder: each one assigns a fresh list here, fills it and
     * puts it into the map, so afterwards it refers only to the last group built.
     */
    private List<ExportChooserAdapterItem> items;
    private HashMap<String, List<ExportChooserAdapterItem>> listExportChooserChild = new HashMap<>();
    /**
     * Recreated by every refreshExpandableExportChooserItems call over the same header list and
     * map, so selection changes made in the map show up after notifyDataSetChanged.
     */
    private ProjectExportChooserExpandableListAdapter projectExportChooserAdapter;
    private ExpandableListView expandableListExportChooser;
    private Button calculateBtn;
    private ProjectModel currentProject;
    private LinearLayout chooserContent;
    private ScrollView exportSettingsContent;
    private LinearLayout export_settings_dialog_layout;
    /**
     * Checkboxes of the export settings panel; store() copies them into ExportSettings and
     * restore() sets them from it.
     */
    private CheckBox notesCheckbox, todoCheckbox, anglesCheckbox, selfMeasured, useOwnLogo;
    /**
     * Cached export settings loaded lazily by getExportSettings; read it through that getter,
     * since the field is null until first use.
     */
    private ExportSettings expSettings;
    /**
     * App-wide settings that supply unit and decimal defaults until the export settings have been
     * saved from the panel.
     */
    private AppSettings appSettings;
    private ArrayAdapter<Unit> unitsAdapter;
    /**
     * Last position picked in spinnerDecimals; it equals the number of decimal places because
     * getDecimalsAdapter lists "0" upward.
     */
    private int selectedDecimalPosition;
    /**
     * Unit last picked in spinnerUnit; saved with the instance state so both spinners can be
     * reselected after recreation.
     */
    private Unit selectedUnit;
    private Spinner spinnerUnit, spinnerDecimals;
    /**
     * Selection of the single material calculation row in group 8, set in createPDFExportItems and
     * passed to the exporter.
     */
    private Boolean materialCheck = false;
    private Boolean notescheck = false, todocheck = false, notescheckforNotes = false, todocheckforTodos = false;
    Boolean measurementCheck = false;
    /**
     * isAngleChecked and isSelfMeasuredChecked are set by the choose-all button from group 9's
     * first and second rows and handed to prepareItemsListElements.
     */
    private Boolean anglesCheck = false, measuredAngles = false, isAngleChecked = false, isSelfMeasuredChecked = false;
    /**
     * Set once the choose-all button is pressed; passed to the row builders as the initial
     * selection of every checkable row and saved with the instance state.
     */
    private boolean isAllOptionsSelected = false;
    /**
     * Identifier lists handed to the PDF exporter, rebuilt from scratch on every
     * createPDFExportItems call from the rows selected in each group.
     */
    private ArrayList<String> sortedPlans, sortedQuickSkecth, sortedWalls, sortedThermos,
            sortedPictures, sortedAreaCalculators, sortedThermalImages, sortedNotes, sortedTodos, sortedMeasurements;
    /**
     * Static, so one exporter set through setPdfExporter serves every instance, including one
     * recreated after a configuration change; export() does nothing while it is null.
     */
    private static IPdfExporter sPdfExporter;
    /**
     * Host callback told about dismissals; it may be null, so every caller checks it first.
     */
    private onPDFDismissListner pdfListner;
    private ProgressDialog progress;
    private ArrayList<PlanModel> planList;
    private ArrayList<PictureModel> pictureList;
    private ArrayList<PlanModel> sketchList;
    private ImageView showUploadLogo;
    private ArrayList<ThermoModel> thermoList;
    private ArrayList<PictureModel> thermalImageList;
    private ArrayList<WallModel> wallList;
    private ArrayList<CalculatorModel> areaList;
    /**
     * Image file for the logo being imported; onActivityResult sets it and the LOGO_IMPORT_OK
     * branch of mReceiver sets it back to null.
     */
    private File mImageFile;
    private Boolean useOwnLogoCheck = false;
    private ArrayList<NoteModel> noteList;
    private ArrayList<NoteModel> todosList;
    /**
     * True while the user has collapsed the matching group; refreshExpandableExportChooserItems
     * collapses these groups again after expanding all of them.
     */
    private boolean planGroupClicked = false, sketchGroupClicked = false, areaGroupClicked = false, wallGroupClicked = false, thermoGroupClicked = false, pictureGroupClicked = false, thermalImageGroupClicked = false;
    /**
     * Set when the image chooser is opened and cleared again in onActivityResult.
     */
    private boolean cameraFlag = false;
    /**
     * Distance measurements from the measurement manager; unlike the model lists it has no null
     * placeholder, which is why addMeasurementList tests size > 0.
     */
    private List<DistanceMeasurement> measurementList = new ArrayList<>();
    /**
     * True while the export settings panel is shown instead of the chooser list; saved under
     * IS_EXPORT_SETTINGS so the same panel reopens after recreation.
     */
    private boolean isExportSettings = false;

    private boolean isExportSettings() {
        return isExportSettings;
    }

    private void setIsExportSettings(boolean isExportSettings) {
        this.isExportSettings = isExportSettings;
    }

    /**
     * Creates the dialog with only the localized export title as argument; the project to export
     * is looked up later by getCurrentProject from the selected project id held in ThermalApp.
     */
    public static ProjectExportChooserDialogFragment newInstance(Context context, String identifier) {
        ProjectExportChooserDialogFragment f = new ProjectExportChooserDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, context.getString(R.string.export));
        f.setArguments(args);
        return f;
    }

    /**
     * Handles the export, logo upload, settings save and cancel buttons; the choose-all button and
     * the panel toggles use their own anonymous listeners set in onCreateView.
     */
    @Override
    public void onClick(View view) {
        File dataDir;
        final File logoFile;
        switch (view.getId()) {
            case R.id.export_calculate:
                // Only starts the export; the dialog stays open until mReceiverPDF gets the
                // PROJECT_PDF_CREATED broadcast and dismisses it.
                export();
                // The listener is told with false right away, before any PDF exists.
                if (getPdfListner() != null) {
                    getPdfListner().onDialogDismiss(false);
                }
                break;
            case R.id.export_global_logo_upload:
                // The camera is told to write to Templogo.jpeg in the root data directory;
                // File.mkdir creates only the last missing level, so its parent has to exist
                // already.
                dataDir = FileUtils.getRootDataDir(getContext());
                if (dataDir.exists()) {
                    logoFile = new File(dataDir, "Templogo" + ".jpeg");
                } else {
                    dataDir.mkdir();
                    logoFile = new File(dataDir, "Templogo" + ".jpeg");
                }
                openImportImageIntent(Uri.fromFile(logoFile), R.string.import_logo);
                break;
            case R.id.button_export_global_save:
                // Saving marks the export settings as modified, which makes restore() take unit
                // and decimals from ExportSettings instead of AppSettings while that flag stays
                // set.
                expSettings = getExportSettings();
                expSettings.setSettingsModified(true);
                chooserContent.setVisibility(View.VISIBLE);
                exportSettingsContent.setVisibility(View.GONE);
                export_settings_dialog_layout.setVisibility(View.GONE);
                dialogTitle.setVisibility(View.VISIBLE);
                setIsExportSettings(false);
                store();
                loadPreviousExportSettingsNotesAndTodosData();
                // Rebuilds the adapter so the group 9 rows ticked by the previous call are drawn.
                refreshExpandableExportChooserItems();
                break;
            case R.id.btn_cancel_export_chooser:
                if (getPdfListner() != null) {
                    getPdfListner().onDialogDismiss(false);
                }
                // Cancel informs the listener with false and closes the dialog without exporting.
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a chooser whose main entry picks a JPEG from the gallery and whose extra entries are a
     * CancelProjectPhotoActivity option followed by one explicit capture intent per installed
     * camera activity, each told to write to output; the answer comes back to onActivityResult
     * under request code 100.
     */
    private void openImportImageIntent(Uri output, int title) {
        cameraFlag = true;
        // Build the list of intents that represent options to responding
        // applications.
        List<Intent> cameraIntents = new ArrayList<Intent>();
        // Start constructing the intent for camera operation.
        Intent captureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // Query the application that can operate with the intent and get
        // the PackageManager.
        List<ResolveInfo> listCam = getActivity().getPackageManager()
                .queryIntentActivities(captureIntent, 0);
        // Added ahead of the camera intents in the list of extra chooser entries.
        Intent cancel = new Intent(getActivity(),
                CancelProjectPhotoActivity.class);
        cameraIntents.add(cancel);
        // Loop through the list to have the application that handles the
        // computed intent to a more explicit form.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            // Copying captureIntent and pinning component and package makes each entry launch
            // exactly that camera activity; EXTRA_OUTPUT makes it save the photo to output instead
            // of returning it in the result.
            final Intent finalIntent = new Intent(captureIntent);
            finalIntent.setComponent(new ComponentName(
                    res.activityInfo.packageName, res.activityInfo.name));
            finalIntent.setPackage(packageName);
            finalIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            finalIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            cameraIntents.add(finalIntent);
        }
        Intent galleryIntent;
        // Before KitKat the gallery is reached through ACTION_GET_CONTENT, from KitKat on through
        // ACTION_PICK on the external images collection; both are limited to image/jpeg.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // on older api's smaller than kitkat.
            galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/jpeg");
        } else {
            // only on
            // api-19 or higher
            galleryIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setType("image/jpeg");

        }
        // Create the chooser that is shown to the user
        Intent chooserIntent = Intent.createChooser(galleryIntent,
                getString(title));
        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray(new Parcelable[]{}));
        // Request code 100 is the only one onActivityResult acts on.
        startActivityForResult(chooserIntent, 100);
    }

    /**
     * Decides whether a successful result came from a camera or the gallery and starts the logo
     * import for the resulting file; any other request code or a cancelled result only reaches
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Boolean isCamera = false;
        cameraFlag = false;
        if (requestCode == 100
                && resultCode == Activity.RESULT_OK) {
            // With no result intent the answer is taken as a camera capture, since camera apps
            // given EXTRA_OUTPUT may return no intent at all.
            isCamera = true;
            if (intent != null) {
                final String action = intent.getAction();
                // An intent without action counts as camera when it carries no data URI; one with
                // an action counts as camera only when that action is ACTION_IMAGE_CAPTURE, so a
                // gallery pick carrying a content URI goes to the gallery branch.
                if (action == null) {
                    isCamera = intent.getData() == null;
                } else {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }
            if (isCamera) {
                // A file left over from an earlier import is reused; otherwise the path becomes
                // Templogo.jpeg under FileUtils.getDataDir, creating that directory if missing.
                if (mImageFile == null) {
                    File rootDir = new File(FileUtils.getDataDir(
                            getActivity()).toString());
                    if (!rootDir.exists()) {
                        rootDir.mkdir();
                    }
                    mImageFile = new File(rootDir, "Templogo" + ".jpeg");
                }
            } else {
                // The File for the picked item comes from FileUtils.chooseImageFromGallery under
                // the name Templogo.jpeg; the null check below covers it returning nothing.
                mImageFile = FileUtils.chooseImageFromGallery(
                        getActivity(), intent, "Templogo" + ".jpeg");
            }
            // A missing or empty path skips the import, so no service is started.
            if (mImageFile != null && mImageFile.toString() != null
                    && mImageFile.toString().length() > 0) {
                importLogo(mImageFile.toString());
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Hands the image path to ExportLogoService under the PICTURE_PATH extra; mReceiver listens
     * for the LOGO_IMPORT_OK and LOGO_IMPORT_ERROR broadcasts that follow.
     */
    private void importLogo(String filePath) {
        Intent intent = new Intent(getActivity(), ExportLogoService.class);
        intent.putExtra("PICTURE_PATH", filePath);
        getActivity().startService(intent);
    }

    /**
     * Keeps the decimals spinner consistent with the chosen unit: picking a unit rebuilds the
     * decimals list up to that unit's maximum and clamps the current choice, while a pick in the
     * decimals spinner only records its position.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == spinnerUnit) {
            final Unit newUnit = unitsAdapter.getItem(position);
            // Example: decimals at position 3 and a new unit allowing 2 places gives min(2, 3) =
            // 2, so the rebuilt list "0", "1", "2" keeps its last entry selected.
            final int rounding = Math.min(newUnit.getMaxDecimalPlaces(), spinnerDecimals.getSelectedItemPosition());
            spinnerDecimals.setAdapter(getDecimalsAdapter(newUnit.getMaxDecimalPlaces()));
            spinnerDecimals.setSelection(rounding);
            selectedUnit = newUnit;
        } else {
            selectedDecimalPosition = spinnerDecimals.getSelectedItemPosition();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Registers the PDF receiver for the time the dialog is in the foreground, rebuilds the list
     * and the export button state, and blocks the back key.
     */
    @Override
    public void onResume() {
        // Paired with the unregisterReceiver in onPause, so PROJECT_PDF_CREATED is only received
        // between onResume and onPause.
        getActivity().registerReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        super.onResume();
        refreshExpandableExportChooserItems();
        enableDisableCalculateButton();
        // The root view has to be focusable and focused to receive key events; the listener then
        // consumes the back key release, so the dialog can only be left through cancel or after an
        // export.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Closes an open progress dialog and unregisters mReceiverPDF, undoing what onResume set up.
     */
    @Override
    public void onPause() {
        if (progress != null) {
            progress.dismiss();
        }
        getActivity().unregisterReceiver(mReceiverPDF);
        super.onPause();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    /**
     * Shares the PDF named by the PDF_FILE_PATH extra through ACTION_SEND with the project name as
     * subject; nothing is shared when the extra is missing or the file does not exist.
     */
    private void handleShareFileCreated(Intent intent) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if (intent != null) {
            String path = intent.getStringExtra("PDF_FILE_PATH");
            try {
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        // FileUtils.getFileURI supplies the URI through which the receiving app
                        // reads the PDF.
                        Uri uri = FileUtils.getFileURI(file);
                        final Intent share = new Intent(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_SUBJECT, currentProject.getName());
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.setType("application/pdf");
                        // The read grant lets the receiving app open the PDF through that URI on
                        // Android N and later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        startActivity(share);
                    }
                }
                // If the broadcast was sent sticky, removing it keeps the next registration in
                // onResume from delivering the same PDF again; this line is skipped when
                // startActivity throws.
                getActivity().removeStickyBroadcast(intent);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        }
    }

    /**
     * Listens for PROJECT_PDF_CREATED between onResume and onPause; on that action it closes any
     * progress dialog, shares the PDF and dismisses this dialog, and for any other action it only
     * closes the progress dialog.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            if ("PROJECT_PDF_CREATED".equals(inIntent.getAction())) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (inIntent != null) {
                    handleShareFileCreated(inIntent);
                    // The dialog closes once the share intent has been started or skipped.
                    dismiss();
                }
            } else if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        }
    };

    private void export() {
        createPDFExportItems(listExportChooserChild);
        // getPDF exporter
        checkNotesandTodos();
        // With no exporter set through setPdfExporter nothing is exported, while onClick still
        // reports to the listener afterwards.
        if (getPdfExporter() != null) {
            getPdfExporter().exportPdf(getActivity(), getExportSettings(), sortedPlans, sortedQuickSkecth, sortedWalls, sortedThermos, sortedPictures, sortedAreaCalculators, sortedThermalImages, materialCheck, notescheckforNotes, todocheckforTodos, sortedNotes, sortedTodos, sortedMeasurements);
        }
    }

    private void checkNotesandTodos() {
        for (int m = 0; m < listExportChooserChild.get("9").size(); m++) {
            notescheckforNotes = listExportChooserChild.get("9").get(0).isSelected();
            todocheckforTodos = listExportChooserChild.get("9").get(1).isSelected();
        }
    }

    /**
     * Builds entries "0" to max inclusive, so a position equals its number of decimal places; max
     * 3 gives the four entries "0", "1", "2", "3".
     */
    private SpinnerAdapter getDecimalsAdapter(int max) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i <= max; ++i) {
            list.add(String.valueOf(i));
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item_modified, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return dataAdapter;
    }

    /**
     * Loads ExportSettings from the settings manager on first use and caches it; returns null only
     * when nothing was loaded yet and no activity is attached.
     */
    private ExportSettings getExportSettings() {
        if (expSettings == null && getActivity() != null) {
            expSettings = ThermalApp.getSettingsManager(getActivity()).getExportSettings();
        }
        return expSettings;
    }

    /**
     * Writes the panel's checkboxes and spinners into ExportSettings, updating the mirror fields
     * on the way, and persists them by calling the settings' own store(); does nothing when no
     * settings can be loaded.
     */
    private void store() {
        ExportSettings settings = getExportSettings();
        if (settings != null) {
            notescheck = notesCheckbox.isChecked();
            todocheck = todoCheckbox.isChecked();
            anglesCheck = anglesCheckbox.isChecked();
            measuredAngles = selfMeasured.isChecked();
            useOwnLogoCheck = useOwnLogo.isChecked();
            settings.setExportNotes(notescheck);
            settings.setExportTodos(todocheck);
            settings.setExportAngles(anglesCheck);
            settings.setExportOnlySelfMeasured(measuredAngles);
            settings.setExportUseOwnLogo(useOwnLogoCheck);
            // A negative position, meaning no selection, leaves the stored decimal places
            // unchanged; a null unit below likewise leaves the stored unit.
            int decimah = spinnerDecimals.getSelectedItemPosition();
            if (decimah >= 0) {
                settings.setDecimalPlaces(decimah);
            }
            Unit newUnit = (Unit) spinnerUnit.getSelectedItem();
            if (newUnit != null) {
                settings.setUnit(newUnit);
            }
            settings.store();
        }
    }

    /**
     * Inverse of store(): loads ExportSettings into the panel's checkboxes, mirror fields and
     * spinners, then writes the possibly adjusted flags back into the settings object without
     * persisting them.
     */
    private void restore() {
        ExportSettings settings = getExportSettings();
        if (settings != null) {
            if (notesCheckbox != null) {
                if (settings.isExportNotes()) {
                    notesCheckbox.setChecked(true);
                    notescheck = true;
                } else {
                    notesCheckbox.setChecked(false);
                    notescheck = false;
                }
            }
            if (notesCheckbox != null) {
                if (settings.isExportTodos()) {
                    todoCheckbox.setChecked(true);
                    todocheck = true;
                } else {
                    todoCheckbox.setChecked(false);
                    todocheck = false;
                }
            }
            if (selfMeasured != null) {
                if (settings.isExportOnlySelfMeasured()) {
                    selfMeasured.setChecked(true);
                    measuredAngles = true;
                } else {
                    selfMeasured.setChecked(false);
                    measuredAngles = false;
                }
            }
            if (anglesCheckbox != null) {
                if (settings.isExportAngles()) {
                    anglesCheckbox.setChecked(true);
                    anglesCheck = true;
                } else {
                    anglesCheckbox.setChecked(false);
                    anglesCheck = false;
                }
            }
            if (useOwnLogoCheck != null) {
                if (settings.isExportUseOwnLogo()) {
                    useOwnLogo.setChecked(true);
                    useOwnLogoCheck = true;
                } else {
                    useOwnLogo.setChecked(false);
                    useOwnLogoCheck = false;
                }
            }
            // The own-logo checkbox is ticked only when the setting is on and logo.jpeg exists in
            // the data directory, so this second pass overrides the first one when the file is
            // missing.
            File dataDir = new File(FileUtils.getDataDir(getActivity()).toString());
            File logo = new File(dataDir, "logo.jpeg");
            if (useOwnLogo != null) {
                if (settings.isExportUseOwnLogo() && logo.exists()) {
                    useOwnLogo.setChecked(true);
                    useOwnLogoCheck = true;
                } else {
                    useOwnLogo.setChecked(false);
                    useOwnLogoCheck = false;
                }
            }
            // These writes change only the in-memory settings; they are persisted the next time
            // store() runs.
            settings.setExportNotes(notescheck);
            settings.setExportTodos(todocheck);
            settings.setExportAngles(anglesCheck);
            settings.setExportOnlySelfMeasured(measuredAngles);
            settings.setExportUseOwnLogo(useOwnLogoCheck);
            Unit unit;
            // Once export settings were saved from the panel, unit and decimals come from
            // ExportSettings; before that the app-wide AppSettings supply them.
            if (settings.isSettingsModified()) {
                unit = settings.getUnit();
            } else {
                unit = appSettings.getUnit();
            }
            if (unit != null) {
                int pos = unitsAdapter.getPosition(unit);
                if (pos > -1) {
                    spinnerUnit.setSelection(pos);
                }
                int rounding;
                if (settings.isSettingsModified()) {
                    // Decimal places are capped at 4 before selection; a stored 6 therefore
                    // selects position 4 when the unit's list has at least five entries.
                    rounding = Math.min(4, settings.getDecimalPlaces());
                } else {
                    rounding = Math.min(4, appSettings.getDecimalPlaces());
                }
                // The decimals list is rebuilt for the unit just selected so its entries match
                // that unit's maximum.
                spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
                spinnerDecimals.setSelection(rounding);
            }
        }
    }


    /**
     * Builds the whole dialog: view references, the project's model lists, either the saved
     * selection or fresh rows, the spinners, panel switching and the window size. restore() runs
     * only without saved state and after the unit spinner has its adapter, because it looks
     * positions up there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int rectWidth;
        int rectHeight;
        Window window = getDialog().getWindow();
        // The no-title feature has to be requested before the dialog's content is set, which
        // happens after onCreateView returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View v = inflater.inflate(R.layout.fragment_export_chooser, container, false);
        currentProject = getCurrentProject();
        // This listener is replaced further down by the anonymous choose-all listener, since a
        // view keeps only the last OnClickListener set.
        v.findViewById(R.id.export_choose_all).setOnClickListener(this);
        v.findViewById(R.id.export_calculate).setOnClickListener(this);
        chooserContent = (LinearLayout) v.findViewById(R.id.dialog_content);
        exportSettingsContent = (ScrollView) v.findViewById(R.id.dialog_content_export_settings);
        export_settings_dialog_layout = (LinearLayout) v.findViewById(R.id.export_settings_dialog_layout);
        dialogTitle = (TextView) v.findViewById(R.id.dialog_title_material);
        notesCheckbox = (CheckBox) exportSettingsContent.findViewById(R.id.export_global_notes_checkbox);
        todoCheckbox = (CheckBox) exportSettingsContent.findViewById(R.id.export_global_todo_checkbox);
        anglesCheckbox = (CheckBox) exportSettingsContent.findViewById(R.id.export_global_angles_checkbox);
        selfMeasured = (CheckBox) exportSettingsContent.findViewById(R.id.export_global_self_measured_checkbox);
        Button buttonSave = (Button) exportSettingsContent.findViewById(R.id.button_export_global_save);
        buttonSave.setOnClickListener(this);
        Button globalLogoUpload = (Button) exportSettingsContent.findViewById(R.id.export_global_logo_upload);
        globalLogoUpload.setOnClickListener(this);
        showUploadLogo = (ImageView) exportSettingsContent.findViewById(R.id.own_logo_use);
        useOwnLogo = (CheckBox) exportSettingsContent.findViewById(R.id.use_logo);
        expandableListExportChooser = (ExpandableListView) v.findViewById(R.id.expandable_list_view_export_chooser);
        calculateBtn = (Button) v.findViewById(R.id.export_calculate);
        planList = new ArrayList<>();
        sketchList = new ArrayList<>();
        wallList = new ArrayList<>();
        thermoList = new ArrayList<>();
        pictureList = new ArrayList<>();
        areaList = new ArrayList<>();
        thermalImageList = new ArrayList<>();
        noteList = new ArrayList<>();
        todosList = new ArrayList<>();
        // appSettings stays null when no activity is attached; restore() reads it for the default
        // unit and decimals.
        if (getActivity() instanceof Activity) {
            appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();
        }
        // Each collection is loaded only when the project does not hold it yet; both the picture
        // and the thermal list checks call loadProjectPicture.
        if (currentProject != null) {
            if (!currentProject.hasPlans()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectPlans(currentProject, 20.0f);
            }
            if (!currentProject.hasWalls()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectWalls(currentProject, 20.0f);
            }
            if (!currentProject.hasThermoMeasuring()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectThermo(currentProject, 20.0f);
            }
            if (!currentProject.hasPictureList()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20.0f);
            }
            if (!currentProject.hasCalculators()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectCalculators(currentProject, 20.0f);
            }
            if (!currentProject.hasThermalList()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20.0f);
            }
            if (!currentProject.hasNote()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectNote(currentProject, 20.0f);
            }
            if (!currentProject.hasTodo()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectTodo(currentProject, 20.0f);
            }
            // Measurements come from the measurement manager rather than the project and stay an
            // empty list when no manager is available.
            IMeasurementManager manager = ThermalApp.getMeasurementManager(getActivity());
            if (manager != null) {
                measurementList = manager.getMeasurements();
            }
            // Plans are split into regular plans and quick sketches by isQuickSketch, and every
            // list is sorted with its model's getComparator(3).
            for (int i = 0; i < currentProject.getPlans().size(); i++) {
                if (!(currentProject.getPlans().get(i).isQuickSketch())) {
                    planList.add(currentProject.getPlans().get(i));
                }
            }
            Collections.sort(planList, PlanModel.getComparator(3));
            planList.add(0, null);
            for (int i = 0; i < currentProject.getPlans().size(); i++) {
                if ((currentProject.getPlans().get(i).isQuickSketch())) {
                    sketchList.add(currentProject.getPlans().get(i));
                }
            }
            Collections.sort(sketchList, PlanModel.getComparator(3));
            sketchList.add(0, null);
            for (int i = 0; i < currentProject.getWalls().size(); i++) {
                wallList.add(currentProject.getWalls().get(i));
            }
            Collections.sort(wallList, WallModel.getComparator(3));
            wallList.add(0, null);
            for (int i = 0; i < currentProject.getCalculator().size(); i++) {
                areaList.add(currentProject.getCalculator().get(i));
            }
            Collections.sort(areaList, CalculatorModel.getComparator(3));
            areaList.add(0, null);
            for (int i = 0; i < currentProject.getThermoList().size(); i++) {
                thermoList.add(currentProject.getThermoList().get(i));
            }
            Collections.sort(thermoList, ThermoModel.getComparator(3));
            thermoList.add(0, null);
            for (int i = 0; i < currentProject.getPictures().size(); i++) {
                // Pictures are split the same way by isThermalPicture into plain pictures and
                // thermal images.
                if (!(currentProject.getPictures().get(i).isThermalPicture())) {
                    pictureList.add(currentProject.getPictures().get(i));
                }
            }
            Collections.sort(pictureList, PictureModel.getComparator(3));
            pictureList.add(0, null);
            for (int i = 0; i < currentProject.getPictures().size(); i++) {
                if ((currentProject.getPictures().get(i).isThermalPicture())) {
                    thermalImageList.add(currentProject.getPictures().get(i));
                }
            }
            Collections.sort(thermalImageList, PictureModel.getComparator(3));
            thermalImageList.add(0, null);
            for (int i = 0; i < currentProject.getNote().size(); i++) {
                if (!(currentProject.getNote().get(i).isDeleted())) {
                    noteList.add(currentProject.getNote().get(i));
                }
            }
            Collections.sort(noteList, NoteModel.getComparator(3));
            noteList.add(0, null);
            for (int i = 0; i < currentProject.getTodo().size(); i++) {
                if (!(currentProject.getTodo().get(i).isDeleted())) {
                    todosList.add(currentProject.getTodo().get(i));
                }
            }
            Collections.sort(todosList, NoteModel.getComparator(3));
            todosList.add(0, null);
        }
        // The logo preview and the use-own-logo checkbox are enabled only when logo.jpeg exists in
        // the data directory.
        File dataDir = new File(FileUtils.getDataDir(getActivity()).toString());
        final File logo = new File(dataDir, "logo.jpeg");
        if (logo.exists()) {
            showUploadLogo.setVisibility(View.VISIBLE);
            showUploadLogo.setImageDrawable(null);
            showUploadLogo.setImageURI(Uri.fromFile(logo));
            useOwnLogo.setEnabled(true);
        } else {
            useOwnLogo.setChecked(false);
            useOwnLogo.setEnabled(false);
            useOwnLogoCheck = false;
            showUploadLogo.setVisibility(View.GONE);
        }

        if (savedInstanceState != null) {
            isAllOptionsSelected = savedInstanceState.getBoolean(ALL_OPTIONS_SELECTED);
            listExportChooserChild = (HashMap<String, List<ExportChooserAdapterItem>>) savedInstanceState.getSerializable(LIST_DATA_CHILD);
            listExportChooserHeader = (ArrayList<String>) savedInstanceState.getSerializable(LIST_DATA_HEADER);
            planGroupClicked = savedInstanceState.getBoolean(GROUP_PLAN);
            sketchGroupClicked = savedInstanceState.getBoolean(GROUP_SKETCH);
            wallGroupClicked = savedInstanceState.getBoolean(GROUP_WALL);
            thermoGroupClicked = savedInstanceState.getBoolean(GROUP_THERMO);
            pictureGroupClicked = savedInstanceState.getBoolean(GROUP_PICTURE);
            thermalImageGroupClicked = savedInstanceState.getBoolean(GROUP_THERMALIMAGE);
            areaGroupClicked = savedInstanceState.getBoolean(GROUP_AREA);
            selectedUnit = (Unit) savedInstanceState.getSerializable("SELECTED_UNIT");
            selectedDecimalPosition = savedInstanceState.getInt("SELECTED_DECIMAL");
            isExportSettings = savedInstanceState.getBoolean(IS_EXPORT_SETTINGS);
            refreshExpandableExportChooserItems();
        } else {
            // First creation: rows are built with nothing preselected, since isAllOptionsSelected
            // starts false; without a project no rows are built at all.
            if (savedInstanceState == null && currentProject != null) {
                prepareItemsListElements(planList, sketchList, wallList, pictureList, thermoList, areaList, thermalImageList, isAllOptionsSelected, isAngleChecked, isSelfMeasuredChecked, noteList, todosList, measurementList);
                refreshExpandableExportChooserItems();
            }
        }

        // Expandable List View
        Button getallFunction = (Button) v.findViewById(R.id.export_choose_all);
        // Choose-all for the whole dialog: rebuilds every group with all checkable rows selected
        // and remembers the flag for saved state.
        getallFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isAllOptionsSelected = true;
                isAngleChecked = false;
                isSelfMeasuredChecked = false;
                // isAngleChecked and isSelfMeasuredChecked are taken from group 9's first and
                // second rows as they were before the rebuild clears the map.
                for (int x = 0; x < listExportChooserChild.get("9").size(); x++) {
                    if (listExportChooserChild.get("9").get(x).isSelected()) {
                        if (listExportChooserChild.get("9").get(0).isSelected()) {
                            isAngleChecked = true;
                        }
                        if (listExportChooserChild.get("9").get(1).isSelected()) {
                            isSelfMeasuredChecked = true;
                        }
                    }
                }
                prepareItemsListElements(planList, sketchList, wallList, pictureList, thermoList, areaList, thermalImageList, isAllOptionsSelected, isAngleChecked, isSelfMeasuredChecked, noteList, todosList, measurementList);
                refreshExpandableExportChooserItems();
            }
        });

        // The footer is inflated without a parent and added to the list as its last row.
        LayoutInflater inflaterFooter = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v1 = inflaterFooter.inflate(R.layout.export_chooser_footer_view, null, false);
        expandableListExportChooser.addFooterView(v1);
        final View btnBack = v.findViewById(R.id.btn_cancel_export_chooser);
        btnBack.setOnClickListener(this);

        loadPreviousExportSettingsNotesAndTodosData();
        spinnerUnit = (Spinner) exportSettingsContent.findViewById(R.id.spinner_unit);
        spinnerUnit.setOnItemSelectedListener(this);
        spinnerDecimals = (Spinner) exportSettingsContent.findViewById(R.id.spinner_decimal);
        spinnerDecimals.setOnItemSelectedListener(this);
        // Unit.values(context) supplies the spinner entries; unitsAdapter has to exist before
        // restore() and the saved-state block below look up positions in it.
        ArrayList<Unit> unitList = new ArrayList<Unit>(Arrays.asList(Unit.values(getActivity())));
        unitsAdapter = new ArrayAdapter<Unit>(getActivity(),
                R.layout.simple_spinner_item_modified, unitList);
        unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUnit.setAdapter(unitsAdapter);

        // Back from the settings panel returns to the chooser without calling store(), so panel
        // changes not confirmed with the save button are not written to ExportSettings.
        final TextView btnExportSettings = (TextView) v.findViewById(R.id.btn_back_export_settings_fragment);
        btnExportSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chooserContent.setVisibility(View.VISIBLE);
                exportSettingsContent.setVisibility(View.GONE);
                export_settings_dialog_layout.setVisibility(View.GONE);
                dialogTitle.setVisibility(View.VISIBLE);
                setIsExportSettings(false);
                refreshExpandableExportChooserItems();
            }
        });

        // Opens the settings panel in place of the chooser; isExportSettings records this for
        // saved state.
        RelativeLayout exportSettingsToggleLayout = (RelativeLayout) v.findViewById(R.id.export_global_button_layout);
        exportSettingsToggleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chooserContent.setVisibility(View.GONE);
                exportSettingsContent.setVisibility(View.VISIBLE);
                export_settings_dialog_layout.setVisibility(View.VISIBLE);
                dialogTitle.setVisibility(View.GONE);
                setIsExportSettings(true);
            }
        });

        // Reselects the unit and decimals saved in the bundle, capping decimals at 4, and shows
        // whichever panel was visible when state was saved.
        if (savedInstanceState != null) {
            Unit unit = selectedUnit;
            if (unit != null) {
                int pos = unitsAdapter.getPosition(unit);
                if (pos > -1) {
                    spinnerUnit.setSelection(pos);
                }
                int rounding = Math.min(4, selectedDecimalPosition);
                spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
                spinnerDecimals.setSelection(rounding);
            }
            if (!isExportSettings) {
                chooserContent.setVisibility(View.VISIBLE);
                exportSettingsContent.setVisibility(View.GONE);
                export_settings_dialog_layout.setVisibility(View.GONE);
                dialogTitle.setVisibility(View.VISIBLE);
                refreshExpandableExportChooserItems();
            } else {
                chooserContent.setVisibility(View.GONE);
                exportSettingsContent.setVisibility(View.VISIBLE);
                export_settings_dialog_layout.setVisibility(View.VISIBLE);
                dialogTitle.setVisibility(View.GONE);
            }
        } else {
            restore();
        }

        // The dialog takes 90% of the visible display frame in each direction; a 1080 by 1920
        // frame gives 972 by 1728.
        Rect displayRectangle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        rectWidth = (int) (displayRectangle.width() * 0.9f);
        rectHeight = (int) (displayRectangle.height() * 0.9f);
        getDialog().getWindow().setLayout(rectWidth, rectHeight);
        // One receiver registered with two filters; the single unregisterReceiver in onDestroy
        // removes it for both.
        getActivity().registerReceiver(mReceiver, new IntentFilter(
                "LOGO_IMPORT_ERROR"));
        getActivity().registerReceiver(mReceiver, new IntentFilter(
                "LOGO_IMPORT_OK"));
        return v;
    }

    private void loadPreviousExportSettingsNotesAndTodosData() {
        ExportSettings settings = getExportSettings();
        if (listExportChooserChild != null && !listExportChooserChild.isEmpty()) {
            for (int m = 0; m < listExportChooserChild.get("9").size(); m++) {
                if (settings != null && settings.isExportNotes()) {
                    listExportChooserChild.get("9").get(0).setSelected(true);
                    notescheck = true;
                }
                if (settings != null && settings.isExportTodos()) {
                    listExportChooserChild.get("9").get(1).setSelected(true);
                    todocheck = true;
                }
            }
        }
    }

    /**
     * Undoes the mReceiver registrations made at the end of onCreateView.
     */
    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Shows the imported logo.jpeg from the root data directory and enables the use-own-logo
     * checkbox when the file decodes; LOGO_IMPORT_ERROR reaches this receiver too but falls
     * through the action check.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Receives the broadcasts of the logo import service
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LOGO_IMPORT_OK".equals(intent.getAction())) {
                mImageFile = new File(FileUtils.getRootDataDir(getContext()), "logo" + ".jpeg");
                final Bitmap logoBitmap = BitmapFactory.decodeFile(mImageFile.getPath());
                // A file that does not decode to a bitmap leaves the preview and checkbox as they
                // were.
                if (logoBitmap != null) {

                    if (mImageFile != null && mImageFile.exists()) {
                        showUploadLogo.setVisibility(View.VISIBLE);
                        showUploadLogo.setImageDrawable(null);
                        showUploadLogo.setImageURI(Uri.fromFile(mImageFile));
                        showUploadLogo.refreshDrawableState();
                        useOwnLogo.setEnabled(true);
                    } else {
                        useOwnLogo.setChecked(false);
                        useOwnLogo.setEnabled(false);
                        useOwnLogoCheck = false;
                        showUploadLogo.setVisibility(View.GONE);
                    }
                }
                // Cleared so the next camera import in onActivityResult builds a fresh file path.
                mImageFile = null;
            }
        }
    };

    private void prepareItemsListElements(List<PlanModel> planList, List<PlanModel> sketchList, List<WallModel> wallList, List<PictureModel> pictureList,
                                          List<ThermoModel> thermoList, List<CalculatorModel> areaList, List<PictureModel> thermalImageList, boolean isAllOptionsSelected,
                                          boolean isAngleChecked, boolean isSelfMeasuredChecked, List<NoteModel> notesList, List<NoteModel> todosList, List<DistanceMeasurement> measurementList) {
        if (listExportChooserChild != null) {
            listExportChooserChild.clear();
        }
        if (listExportChooserHeader != null) {
            listExportChooserHeader.clear();
        }
        // Each builder keys its group by the header count before adding its header, so this call
        // order fixes the group numbers used by every other method.
        addPlanItemsList(planList, isAllOptionsSelected);
        //Add QuickSketch List
        addQuickSketchItemsList(sketchList, isAllOptionsSelected);
        //Add Walls List
        addWallItemsList(wallList, isAllOptionsSelected);
        //Add Area List
        addAreaCalculatorItemsList(areaList, isAllOptionsSelected);
        //Add Pictures List
        addPictureItemsList(pictureList, isAllOptionsSelected);
        //Add Measurement List
        addMeasurementList(measurementList, isAllOptionsSelected);
        //Add ThermoMeasuring List
        addThermoItemsList(thermoList, isAllOptionsSelected);
        //Add Thermal Images List
        addThermalItemsList(thermalImageList, isAllOptionsSelected);
        //Add Material Calculation List
        items = new ArrayList<>();
        // Group 8 holds a single row; its selection becomes materialCheck in createPDFExportItems.
        ExportChooserAdapterItem childData = new ExportChooserAdapterItem();
        childData.setName(getResources().getString(R.string.calculation_selected_fucntions));
        childData.setIdentifier(getResources().getString(R.string.material_calculator));
        childData.setCreatedDate(null);
        childData.setIsPlan(false);
        childData.setSectionSeperator(false);
        childData.setChooseAllEnabled(true);
        childData.setSelected(isAllOptionsSelected);
        items.add(childData);

        listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
        listExportChooserHeader.add(getResources().getString(R.string.material_calcualtion));
        //Add Notes List
        items = new ArrayList<>();
        childData = new ExportChooserAdapterItem();
        childData.setName(getResources().getString(R.string.notes_selected_fucntions));
        childData.setIdentifier(getResources().getString(R.string.attachments) + getResources().getString(R.string.new_note_name));
        childData.setCreatedDate(null);
        childData.setIsPlan(false);
        childData.setSectionSeperator(false);
        childData.setChooseAllEnabled(true);
        childData.setSelected(isAllOptionsSelected);
        items.add(childData);
        childData = new ExportChooserAdapterItem();
        childData.setName(getResources().getString(R.string.todos_selected_fucntions));
        childData.setIdentifier(getResources().getString(R.string.attachments) + getResources().getString(R.string.to_do));
        childData.setCreatedDate(null);
        childData.setIsPlan(false);
        childData.setSectionSeperator(false);
        childData.setChooseAllEnabled(true);
        childData.setSelected(isAllOptionsSelected);
        items.add(childData);

        listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
        listExportChooserHeader.add(getResources().getString(R.string.attachments));
        // Notes get only one choose-all row, not one row per note; selecting it exports every
        // listed note, and a list holding only the placeholder gets a no-items row with choose-all
        // disabled instead.
        if (notesList.size() > 1) {
            items = new ArrayList<>();
            childData = new ExportChooserAdapterItem();
            childData.setName(getResources().getString(R.string.choose_all));
            childData.setIdentifier("");
            childData.setCreatedDate(null);
            childData.setIsPlan(false);
            childData.setSectionSeperator(false);
            childData.setChooseAllEnabled(true);
            childData.setSelected(isAllOptionsSelected);
            items.add(childData);

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.notes));
        } else
            //give message as there are no notes in the list
            if (notesList.size() == 1) {
                items = new ArrayList<>();
                childData = new ExportChooserAdapterItem();
                childData.setName(getResources().getString(R.string.no_items_to_display));
                childData.setIdentifier("");
                childData.setCreatedDate(null);
                childData.setIsPlan(false);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(false);
                items.add(childData);

                listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
                listExportChooserHeader.add(getResources().getString(R.string.notes));
            }
        //Add Todos List
        if (todosList.size() > 1) {
            items = new ArrayList<>();
            childData = new ExportChooserAdapterItem();
            childData.setName(getResources().getString(R.string.choose_all));
            childData.setIdentifier("");
            childData.setCreatedDate(null);
            childData.setIsPlan(false);
            childData.setSectionSeperator(false);
            childData.setChooseAllEnabled(true);
            childData.setSelected(isAllOptionsSelected);
            items.add(childData);

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.todos));
        } else
            //give message as there are no todos in the list
            if (todosList.size() == 1) {
                items = new ArrayList<>();
                childData = new ExportChooserAdapterItem();
                childData.setName(getResources().getString(R.string.no_items_to_display));
                childData.setIdentifier("");
                childData.setCreatedDate(null);
                childData.setIsPlan(false);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(false);
                items.add(childData);

                listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
                listExportChooserHeader.add(getResources().getString(R.string.todos));
            }
    }

    //Adding Plan List
    private void addPlanItemsList(List<PlanModel> planList, boolean isAllOptionsSelected) {
        // Plans group: a choose-all row, on tablets a preselected placeholder row named "empty"
        // second, then one row per plan from index 1. Example on a phone with two plans: planList
        // size 3 gives rows choose-all, plan A, plan B.
        if (planList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem childData = new ExportChooserAdapterItem();
            childData.setName(getResources().getString(R.string.choose_all));
            childData.setIdentifier("");
            childData.setCreatedDate(null);
            childData.setIsPlan(false);
            childData.setSectionSeperator(false);
            childData.setChooseAllEnabled(true);
            childData.setSelected(isAllOptionsSelected);
            items.add(childData);
            // The tablet placeholder shifts the first real row to position 2, which
            // enableDisableCalculateButton accounts for with firstItem.
            if (DeviceUtils.isTablet(getActivity())) {
                childData = new ExportChooserAdapterItem();
                childData.setName("empty");
                childData.setIdentifier("");
                childData.setCreatedDate(null);
                childData.setIsPlan(false);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(true);
                items.add(childData);
            }
            // Index 0 of planList is the null placeholder and is skipped.
            for (int i = 1; i < planList.size(); i++) {
                childData = new ExportChooserAdapterItem();
                childData.setName(planList.get(i).getName());
                childData.setIdentifier(planList.get(i).getIdentifier());
                childData.setCreatedDate(JsonUtils.formatDateForPlanList(planList.get(i).getCreatedDate()));
                childData.setIsPlan(true);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(isAllOptionsSelected);
                items.add(childData);
            }

            // The key equals the header position this group is about to take.
            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.plans));
        } else
            //give message as there are no plans in the list
            if (planList.size() == 1) {
                // Only the placeholder: a single no-items row with choose-all disabled keeps the
                // group, and so every later group number, in place.
                items = new ArrayList<>();
                ExportChooserAdapterItem childData1 = new ExportChooserAdapterItem();
                childData1.setName(getResources().getString(R.string.no_items_to_display));
                childData1.setIdentifier("");
                childData1.setCreatedDate(null);
                childData1.setIsPlan(false);
                childData1.setSectionSeperator(false);
                childData1.setChooseAllEnabled(false);
                items.add(childData1);

                listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
                listExportChooserHeader.add(getResources().getString(R.string.plans));
            }
    }

    //Adding QuickSketch List
    private void addQuickSketchItemsList(List<PlanModel> sketchList, boolean isAllOptionsSelected) {
        // Same layout as the plans group, built from the quick sketch list under the quick sketch
        // header.
        if (sketchList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem childData = new ExportChooserAdapterItem();
            childData.setName(getResources().getString(R.string.choose_all));
            childData.setIdentifier("");
            childData.setCreatedDate(null);
            childData.setIsPlan(false);
            childData.setSectionSeperator(false);
            childData.setChooseAllEnabled(true);
            childData.setSelected(isAllOptionsSelected);
            items.add(childData);
            if (DeviceUtils.isTablet(getActivity())) {
                childData = new ExportChooserAdapterItem();
                childData.setName("empty");
                childData.setIdentifier("");
                childData.setCreatedDate(null);
                childData.setIsPlan(false);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(true);
                items.add(childData);
            }
            for (int i = 1; i < sketchList.size(); i++) {
                childData = new ExportChooserAdapterItem();
                childData.setName(sketchList.get(i).getName());
                childData.setIdentifier(sketchList.get(i).getIdentifier());
                childData.setCreatedDate(JsonUtils.formatDateForPlanList(sketchList.get(i).getCreatedDate()));
                childData.setIsPlan(true);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(isAllOptionsSelected);
                items.add(childData);
            }

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.quick_sketch));
        } else
            //give message as there are no quick sketches in the list
            if (sketchList.size() == 1) {
                items = new ArrayList<>();
                ExportChooserAdapterItem childData1 = new ExportChooserAdapterItem();
                childData1.setName(getResources().getString(R.string.no_items_to_display));
                childData1.setIdentifier("");
                childData1.setCreatedDate(null);
                childData1.setIsPlan(false);
                childData1.setSectionSeperator(false);
                childData1.setChooseAllEnabled(false);
                items.add(childData1);

                listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
                listExportChooserHeader.add(getResources().getString(R.string.quick_sketch));
            }
    }

    //Adding Walls List
    private void addWallItemsList(List<WallModel> wallList, boolean isAllOptionsSelected) {
        // Same layout as the plans group; wall rows are the only item rows built with isPlan
        // false.
        if (wallList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem childData = new ExportChooserAdapterItem();
            childData.setName(getResources().getString(R.string.choose_all));
            childData.setIdentifier("");
            childData.setCreatedDate(null);
            childData.setIsPlan(false);
            childData.setSectionSeperator(false);
            childData.setChooseAllEnabled(true);
            childData.setSelected(isAllOptionsSelected);
            items.add(childData);
            if (DeviceUtils.isTablet(getActivity())) {
                childData = new ExportChooserAdapterItem();
                childData.setName("empty");
                childData.setIdentifier("");
                childData.setCreatedDate(null);
                childData.setIsPlan(false);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(true);
                items.add(childData);
            }
            for (int i = 1; i < wallList.size(); i++) {
                childData = new ExportChooserAdapterItem();
                childData.setName(wallList.get(i).getName());
                childData.setIdentifier(wallList.get(i).getIdentifier());
                childData.setCreatedDate(JsonUtils.formatDateForPlanList(wallList.get(i).getCreatedDate()));
                childData.setIsPlan(false);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(isAllOptionsSelected);
                items.add(childData);
            }

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.unattached_walls));
        } else
            //give message as there are no walls in the list
            if (wallList.size() == 1) {
                items = new ArrayList<>();
                ExportChooserAdapterItem childData1 = new ExportChooserAdapterItem();
                childData1.setName(getResources().getString(R.string.no_items_to_display));
                childData1.setIdentifier("");
                childData1.setCreatedDate(null);
                childData1.setIsPlan(false);
                childData1.setSectionSeperator(false);
                childData1.setChooseAllEnabled(false);
                items.add(childData1);

                listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
                listExportChooserHeader.add(getResources().getString(R.string.unattached_walls));
            }
    }

    //Adding Area Calculation List
    private void addAreaCalculatorItemsList(List<CalculatorModel> areaList, boolean isAllOptionsSelected) {
        // Same layout as the plans group, for area calculations.
        if (areaList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem childData = new ExportChooserAdapterItem();
            childData.setName(getResources().getString(R.string.choose_all));
            childData.setIdentifier("");
            childData.setCreatedDate(null);
            childData.setIsPlan(false);
            childData.setSectionSeperator(false);
            childData.setChooseAllEnabled(true);
            childData.setSelected(isAllOptionsSelected);
            items.add(childData);
            if (DeviceUtils.isTablet(getActivity())) {
                childData = new ExportChooserAdapterItem();
                childData.setName("empty");
                childData.setIdentifier("");
                childData.setCreatedDate(null);
                childData.setIsPlan(false);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(true);
                items.add(childData);
            }
            for (int i = 1; i < areaList.size(); i++) {
                childData = new ExportChooserAdapterItem();
                childData.setName(areaList.get(i).getName());
                childData.setIdentifier(areaList.get(i).getIdentifier());
                childData.setCreatedDate(JsonUtils.formatDateForPlanList(areaList.get(i).getCreatedDate()));
                childData.setIsPlan(true);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(isAllOptionsSelected);
                items.add(childData);
            }

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.area_calculation));
        } else
            //give message as there are no area calculations in the list
            if (areaList.size() == 1) {
                items = new ArrayList<>();
                ExportChooserAdapterItem childData1 = new ExportChooserAdapterItem();
                childData1.setName(getResources().getString(R.string.no_items_to_display));
                childData1.setIdentifier("");
                childData1.setCreatedDate(null);
                childData1.setIsPlan(false);
                childData1.setSectionSeperator(false);
                childData1.setChooseAllEnabled(false);
                items.add(childData1);

                listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
                listExportChooserHeader.add(getResources().getString(R.string.area_calculation));
            }
    }

    //Adding Measurement List
    private void addMeasurementList(List<DistanceMeasurement> measurementList, boolean isAllOptionsSelected) {
        // Group 5 has one row whatever the count: choose-all when there are measurements, which
        // exports all of them, or no-items when the list is empty.
        if (measurementList.size() > 0) {
            items = new ArrayList<>();
            ExportChooserAdapterItem childData = new ExportChooserAdapterItem();
            childData.setName(getResources().getString(R.string.choose_all));
            childData.setIdentifier("");
            childData.setCreatedDate(null);
            childData.setIsPlan(false);
            childData.setSectionSeperator(false);
            childData.setChooseAllEnabled(true);
            childData.setSelected(isAllOptionsSelected);
            items.add(childData);

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.measurement_list));
        } else {
            items = new ArrayList<>();
            ExportChooserAdapterItem childData1 = new ExportChooserAdapterItem();
            childData1.setName(getResources().getString(R.string.no_items_to_display));
            childData1.setIdentifier("");
            childData1.setCreatedDate(null);
            childData1.setIsPlan(false);
            childData1.setSectionSeperator(false);
            childData1.setChooseAllEnabled(false);
            items.add(childData1);

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.measurement_list));
        }
    }

    //Adding Picture List
    private void addPictureItemsList(List<PictureModel> pictureList, boolean isAllOptionsSelected) {
        // Same layout as the plans group, for non-thermal pictures.
        if (pictureList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem childData = new ExportChooserAdapterItem();
            childData.setName(getResources().getString(R.string.choose_all));
            childData.setIdentifier("");
            childData.setCreatedDate(null);
            childData.setIsPlan(false);
            childData.setSectionSeperator(false);
            childData.setChooseAllEnabled(true);
            childData.setSelected(isAllOptionsSelected);
            items.add(childData);
            if (DeviceUtils.isTablet(getActivity())) {
                childData = new ExportChooserAdapterItem();
                childData.setName("empty");
                childData.setIdentifier("");
                childData.setCreatedDate(null);
                childData.setIsPlan(false);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(true);
                items.add(childData);
            }
            for (int i = 1; i < pictureList.size(); i++) {
                childData = new ExportChooserAdapterItem();
                childData.setName(pictureList.get(i).getName());
                childData.setIdentifier(pictureList.get(i).getIdentifier());
                childData.setCreatedDate(JsonUtils.formatDateForPlanList(pictureList.get(i).getCreatedDate()));
                childData.setIsPlan(true);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(isAllOptionsSelected);
                items.add(childData);
            }

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.pictures));
        } else
            //give message as there are no pictures in the list
            if (pictureList.size() == 1) {
                items = new ArrayList<>();
                ExportChooserAdapterItem childData1 = new ExportChooserAdapterItem();
                childData1.setName(getResources().getString(R.string.no_items_to_display));
                childData1.setIdentifier("");
                childData1.setCreatedDate(null);
                childData1.setIsPlan(false);
                childData1.setSectionSeperator(false);
                childData1.setChooseAllEnabled(false);
                items.add(childData1);

                listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
                listExportChooserHeader.add(getResources().getString(R.string.pictures));
            }
    }

    //Adding ThermoMeasuring List
    private void addThermoItemsList(List<ThermoModel> thermoList, boolean isAllOptionsSelected) {
        // Same layout as the plans group, for thermo measurings.
        if (thermoList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem childData = new ExportChooserAdapterItem();
            childData.setName(getResources().getString(R.string.choose_all));
            childData.setIdentifier("");
            childData.setCreatedDate(null);
            childData.setIsPlan(false);
            childData.setSectionSeperator(false);
            childData.setChooseAllEnabled(true);
            childData.setSelected(isAllOptionsSelected);
            items.add(childData);
            if (DeviceUtils.isTablet(getActivity())) {
                childData = new ExportChooserAdapterItem();
                childData.setName("empty");
                childData.setIdentifier("");
                childData.setCreatedDate(null);
                childData.setIsPlan(false);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(true);
                items.add(childData);
            }
            for (int i = 1; i < thermoList.size(); i++) {
                childData = new ExportChooserAdapterItem();
                childData.setName(thermoList.get(i).getName());
                childData.setIdentifier(thermoList.get(i).getIdentifier());
                childData.setCreatedDate(JsonUtils.formatDateForPlanList(thermoList.get(i).getCreatedDate()));
                childData.setIsPlan(true);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(isAllOptionsSelected);
                items.add(childData);
            }

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.thermo_measuring));
        } else
            //give message as there are no thermo measurings in the list
            if (thermoList.size() == 1) {
                items = new ArrayList<>();
                ExportChooserAdapterItem childData1 = new ExportChooserAdapterItem();
                childData1.setName(getResources().getString(R.string.no_items_to_display));
                childData1.setIdentifier("");
                childData1.setCreatedDate(null);
                childData1.setIsPlan(false);
                childData1.setSectionSeperator(false);
                childData1.setChooseAllEnabled(false);
                items.add(childData1);

                listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
                listExportChooserHeader.add(getResources().getString(R.string.thermo_measuring));
            }
    }

    //Adding Thermal Images List
    private void addThermalItemsList(List<PictureModel> thermalImageList, boolean isAllOptionsSelected) {
        // Same layout as the plans group, for thermal images.
        if (thermalImageList.size() > 1) {
            items = new ArrayList<>();
            ExportChooserAdapterItem childData = new ExportChooserAdapterItem();
            childData.setName(getResources().getString(R.string.choose_all));
            childData.setIdentifier("");
            childData.setCreatedDate(null);
            childData.setIsPlan(false);
            childData.setSectionSeperator(false);
            childData.setChooseAllEnabled(true);
            childData.setSelected(isAllOptionsSelected);
            items.add(childData);
            if (DeviceUtils.isTablet(getActivity())) {
                childData = new ExportChooserAdapterItem();
                childData.setName("empty");
                childData.setIdentifier("");
                childData.setCreatedDate(null);
                childData.setIsPlan(false);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(true);
                items.add(childData);
            }
            for (int i = 1; i < thermalImageList.size(); i++) {
                childData = new ExportChooserAdapterItem();
                // A non-empty thermal name is shown in place of the picture's own name.
                if (thermalImageList.get(i) != null && thermalImageList.get(i).getThermalName() != null && !thermalImageList.get(i).getThermalName().isEmpty()) {
                    childData.setName(thermalImageList.get(i).getThermalName());
                } else {
                    childData.setName(thermalImageList.get(i).getName());
                }
                childData.setIdentifier(thermalImageList.get(i).getIdentifier());
                childData.setCreatedDate(JsonUtils.formatDateForPlanList(thermalImageList.get(i).getCreatedDate()));
                childData.setIsPlan(true);
                childData.setSectionSeperator(false);
                childData.setChooseAllEnabled(true);
                childData.setSelected(isAllOptionsSelected);
                items.add(childData);
            }

            listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
            listExportChooserHeader.add(getResources().getString(R.string.thermal_image));
        } else
            //give message as there are no thermal images in the list
            if (thermalImageList.size() == 1) {
                items = new ArrayList<>();
                ExportChooserAdapterItem childData1 = new ExportChooserAdapterItem();
                childData1.setName(getResources().getString(R.string.no_items_to_display));
                childData1.setIdentifier("");
                childData1.setCreatedDate(null);
                childData1.setIsPlan(false);
                childData1.setSectionSeperator(false);
                childData1.setChooseAllEnabled(false);
                items.add(childData1);

                listExportChooserChild.put(String.valueOf(listExportChooserHeader.size()), items);
                listExportChooserHeader.add(getResources().getString(R.string.thermal_image));
            }
    }

    private void refreshExpandableExportChooserItems() {

        projectExportChooserAdapter = new ProjectExportChooserExpandableListAdapter(getActivity(), listExportChooserHeader, listExportChooserChild);
        projectExportChooserAdapter.setCheckBoxChangesListener(this);

        expandableListExportChooser.setAdapter(projectExportChooserAdapter);

        // Group positions are fixed by prepareItemsListElements, so the flags below map to plans
        // 0, sketches 1, walls 2, areas 3, pictures 4, thermo measurings 6 and thermal images 7.
        for (int i = 0; i < projectExportChooserAdapter.getGroupCount(); i++) {
            expandableListExportChooser.expandGroup(i);
        }
        //Keep the groups collapsed that the user collapsed before
        if (planGroupClicked) {
            expandableListExportChooser.collapseGroup(0);
        }
        if (sketchGroupClicked) {
            expandableListExportChooser.collapseGroup(1);
        }
        if (wallGroupClicked) {
            expandableListExportChooser.collapseGroup(2);
        }
        if (areaGroupClicked) {
            expandableListExportChooser.collapseGroup(3);
        }
        if (pictureGroupClicked) {
            expandableListExportChooser.collapseGroup(4);
        }
        if (thermoGroupClicked) {
            expandableListExportChooser.collapseGroup(6);
        }
        if (thermalImageGroupClicked) {
            expandableListExportChooser.collapseGroup(7);
        }
        // The settings-changed flag is consumed here: the checkboxes follow ExportSettings once
        // and the flag is reset.
        ExportSettings settings = getExportSettings();
        if (settings.isSettingsChanged()) {
            notesCheckbox.setChecked(settings.isExportNotes());
            todoCheckbox.setChecked(settings.isExportTodos());
            notescheck = (settings.isExportNotes());
            todocheck = (settings.isExportTodos());
            settings.setSettingsChanged(false);
        }
        // onGroupClick runs before the list toggles the group, so a group that is expanded at this
        // point is about to collapse and gets its flag set; groups above 7 consume the click and
        // never collapse.
        expandableListExportChooser.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                //Groups after the thermal images cannot be collapsed
                if (groupPosition > 7) {
                    return true;
                } else {
                    if (parent.isGroupExpanded(groupPosition)) {
                        checkGroupClicked(groupPosition);
                    } else {
                        checkGroupClickedFalse(groupPosition);
                    }
                    return false;
                }
            }
        });
        enableDisableCalculateButton();
    }

    //Remembers which groups the user collapsed
    private void checkGroupClicked(int groupPosition) {
        // Marks the group as collapsed by the user; position 5 (measurements) has no flag, so its
        // collapse is not kept across refreshes.
        if (groupPosition == 0) {
            planGroupClicked = true;
        }

        if (groupPosition == 1) {
            sketchGroupClicked = true;
        }

        if (groupPosition == 2) {
            wallGroupClicked = true;
        }

        if (groupPosition == 3) {
            areaGroupClicked = true;
        }

        if (groupPosition == 4) {
            pictureGroupClicked = true;
        }

        if (groupPosition == 6) {
            thermoGroupClicked = true;
        }

        if (groupPosition == 7) {
            thermalImageGroupClicked = true;
        }
    }

    private void checkGroupClickedFalse(int groupPosition) {
        // Clears the collapse flag when the user expands the group again; covers the same
        // positions as checkGroupClicked.
        if (groupPosition == 0) {
            planGroupClicked = false;
        }

        if (groupPosition == 1) {
            sketchGroupClicked = false;
        }

        if (groupPosition == 2) {
            wallGroupClicked = false;
        }

        if (groupPosition == 3) {
            areaGroupClicked = false;
        }

        if (groupPosition == 4) {
            pictureGroupClicked = false;
        }

        if (groupPosition == 6) {
            thermoGroupClicked = false;
        }

        if (groupPosition == 7) {
            thermalImageGroupClicked = false;
        }
    }

    /**
     * Called by the adapter on a checkbox tap: toggles the row or, for a choose-all row, the whole
     * group, then keeps the choose-all rows consistent, refreshes the identifier lists and the
     * export button, and redraws.
     */
    @Override
    public void onCheckBoxClickExportChooser(int groupPosition, int position) {
        // Taps on groups beyond the map's size or on separator rows change no selection, but the
        // follow-up steps below still run.
        if (listExportChooserChild != null && groupPosition < listExportChooserChild.size()) {
            if (!listExportChooserChild.get(String.valueOf(groupPosition)).get(position).isSectionSeperator()) {
                // A choose-all row is recognised by its localized name; its state is read before
                // any change, so an unselected choose-all selects every row of the group, tablet
                // placeholder included, and a selected one clears them all.
                if (listExportChooserChild.get(String.valueOf(groupPosition)).get(position).getName().equals(getString(R.string.choose_all))) {
                    if (!listExportChooserChild.get(String.valueOf(groupPosition)).get(position).isSelected()) {
                        //Changing all items to checked
                        for (int i = 0; i < listExportChooserChild.get(String.valueOf(groupPosition)).size(); i++) {
                            listExportChooserChild.get(String.valueOf(groupPosition)).get(i).setSelected(true);
                        }
                    } else {
                        //If "choose all" is unchecked, uncheck all other items in the group
                        for (int i = 0; i < listExportChooserChild.get(String.valueOf(groupPosition)).size(); i++) {
                            listExportChooserChild.get(String.valueOf(groupPosition)).get(i).setSelected(false);
                        }
                    }
                } else {
                    // Any other row simply flips its own selection.
                    listExportChooserChild.get(String.valueOf(groupPosition)).get(position).setSelected(!listExportChooserChild.get(String.valueOf(groupPosition)).get(position).isSelected());
                }
            }
        }
        // Runs before createSelectedDataMaterialList so the rebuilt identifier lists see the
        // adjusted choose-all rows.
        enableDisableChooseAllButton(groupPosition);
        createSelectedDataMaterialList(listExportChooserChild, position, groupPosition);
        enableDisableCalculateButton();
        projectExportChooserAdapter.notifyDataSetChanged();
    }

    private void enableDisableChooseAllButton(int groupPosition) {
        if (groupPosition <= 7) {
            // Any unselected row in the tapped group unticks that group's choose-all row.
            for (int i = 0; i < listExportChooserChild.get(String.valueOf(groupPosition)).size(); i++) {
                if (!listExportChooserChild.get(String.valueOf(groupPosition)).get(i).isSelected())
                    listExportChooserChild.get(String.valueOf(groupPosition)).get(0).setSelected(false);
            }

            // On a tablet a group of three rows is choose-all, placeholder and a single item, so
            // choose-all simply follows that item.
            if (DeviceUtils.isTablet(getActivity()) && listExportChooserChild.get(String.valueOf(groupPosition)).size() == 3) {
                if (listExportChooserChild.get(String.valueOf(groupPosition)).get(2).isSelected()) {
                    listExportChooserChild.get(String.valueOf(groupPosition)).get(0).setSelected(true);
                } else {
                    listExportChooserChild.get(String.valueOf(groupPosition)).get(0).setSelected(false);
                }
            }

            // Groups 0 to 4, 6 and 7 are then each checked: if every row other than choose-all is
            // selected, choose-all is ticked. Example on a phone: plans [choose-all off, A on, B
            // on] gives isPlanAll true and choose-all turns on; with B off it stays off.
            if (listExportChooserChild != null) {
                boolean isPlanAll = true;
                for (int i = 0; i < (listExportChooserChild.get("0").size()); i++) {
                    if (!listExportChooserChild.get("0").get(i).getName().equals(getResources().getString(R.string.choose_all))) {
                        if (!listExportChooserChild.get("0").get(i).isSelected()) {
                            isPlanAll = false;
                            break;
                        }
                    }
                }

                boolean isSketchAll = true;
                if (listExportChooserChild != null) {
                    for (int i = 0; i < (listExportChooserChild.get("1").size()); i++) {
                        if (!listExportChooserChild.get("1").get(i).getName().equals(getResources().getString(R.string.choose_all))) {
                            if (!listExportChooserChild.get("1").get(i).isSelected()) {
                                isSketchAll = false;
                                break;
                            }
                        }
                    }

                }

                boolean isWallAll = true;
                if (listExportChooserChild != null) {
                    for (int i = 0; i < (listExportChooserChild.get("2").size()); i++) {
                        if (!listExportChooserChild.get("2").get(i).getName().equals(getResources().getString(R.string.choose_all))) {
                            if (!listExportChooserChild.get("2").get(i).isSelected()) {
                                isWallAll = false;
                                break;
                            }
                        }
                    }
                }

                boolean isAreaAll = true;
                for (int i = 0; i < (listExportChooserChild.get("3").size()); i++) {
                    if (!listExportChooserChild.get("3").get(i).getName().equals(getResources().getString(R.string.choose_all))) {
                        if (!listExportChooserChild.get("3").get(i).isSelected()) {
                            isAreaAll = false;
                            break;
                        }
                    }
                }

                boolean isPicturesAll = true;
                for (int i = 0; i < (listExportChooserChild.get("4").size()); i++) {
                    if (!listExportChooserChild.get("4").get(i).getName().equals(getResources().getString(R.string.choose_all))) {
                        if (!listExportChooserChild.get("4").get(i).isSelected()) {
                            isPicturesAll = false;
                            break;
                        }
                    }
                }

                boolean isThermoAll = true;
                if (listExportChooserChild != null) {
                    for (int i = 0; i < (listExportChooserChild.get("6").size()); i++) {
                        if (!listExportChooserChild.get("6").get(i).getName().equals(getResources().getString(R.string.choose_all))) {
                            if (!listExportChooserChild.get("6").get(i).isSelected()) {
                                isThermoAll = false;
                                break;
                            }
                        }
                    }
                }

                boolean isThermalAll = true;
                if (listExportChooserChild != null) {
                    for (int i = 0; i < (listExportChooserChild.get("7").size()); i++) {
                        if (!listExportChooserChild.get("7").get(i).getName().equals(getResources().getString(R.string.choose_all))) {
                            if (!listExportChooserChild.get("7").get(i).isSelected()) {
                                isThermalAll = false;
                                break;
                            }
                        }
                    }

                }
                if (isPlanAll) {
                    // The size > 1 guard keeps a group holding only a no-items row from having
                    // that row ticked.
                    if (listExportChooserChild.get("0").size() > 1) {
                        listExportChooserChild.get("0").get(0).setSelected(true);
                    }
                }
                if (isSketchAll) {
                    if (listExportChooserChild.get("1").size() > 1) {
                        listExportChooserChild.get("1").get(0).setSelected(true);
                    }
                }
                if (isWallAll) {
                    if (listExportChooserChild.get("2").size() > 1) {
                        listExportChooserChild.get("2").get(0).setSelected(true);
                    }
                }
                if (isAreaAll) {
                    if (listExportChooserChild.get("3").size() > 1) {
                        listExportChooserChild.get("3").get(0).setSelected(true);
                    }
                }
                if (isPicturesAll) {
                    if (listExportChooserChild.get("4").size() > 1) {
                        listExportChooserChild.get("4").get(0).setSelected(true);
                    }
                }
                if (isThermoAll) {
                    if (listExportChooserChild.get("6").size() > 1) {
                        listExportChooserChild.get("6").get(0).setSelected(true);
                    }
                }
                if (isThermalAll) {
                    if (listExportChooserChild.get("7").size() > 1) {
                        listExportChooserChild.get("7").get(0).setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * Refreshes the export button state and then the identifier lists from the given map.
     */
    private void createSelectedDataMaterialList(HashMap<String, List<ExportChooserAdapterItem>> listExportChooserChild, int childPosition, int groupPosition) {
        enableDisableCalculateButton();
        createPDFExportItems(listExportChooserChild);
    }

    /**
     * Enables export when at least one content row is selected in groups 0 to 7, 10 or 11;
     * selections in groups 8 and 9 alone do not enable it.
     */
    private void enableDisableCalculateButton() {
        Boolean isPdf = false;
        if (listExportChooserChild != null) {
            // Group 0's choose-all row gives the starting value; the loops then add item rows and
            // the checks each group's first row.
            isPdf = listExportChooserChild.get("0").get(0).isSelected();
            // Item rows start at 2 on tablets to skip the placeholder, which starts out selected,
            // and at 1 on phones. Example: a tablet plans group [choose-all, placeholder, A] only
            // looks at A in the loop.
            int firstItem = DeviceUtils.isTablet(getActivity()) ? 2 : 1;
            for (int i = firstItem; i < (listExportChooserChild.get("0").size()); i++) {
                if (listExportChooserChild.get("0").get(i).isSelected())
                    isPdf = true;
            }
            if (listExportChooserChild.get("1").get(0).isSelected()) {
                isPdf = true;
            }
            for (int i = firstItem; i < (listExportChooserChild.get("1").size()); i++) {
                if (listExportChooserChild.get("1").get(i).isSelected())
                    isPdf = true;
            }
            if (listExportChooserChild.get("2").get(0).isSelected()) {
                isPdf = true;
            }
            for (int i = firstItem; i < (listExportChooserChild.get("2").size()); i++) {
                if (listExportChooserChild.get("2").get(i).isSelected())
                    isPdf = true;
            }
            if (listExportChooserChild.get("3").get(0).isSelected()) {
                isPdf = true;
            }
            for (int i = firstItem; i < (listExportChooserChild.get("3").size()); i++) {
                if (listExportChooserChild.get("3").get(i).isSelected())
                    isPdf = true;
            }
            if (listExportChooserChild.get("4").get(0).isSelected()) {
                isPdf = true;
            }
            for (int i = firstItem; i < (listExportChooserChild.get("4").size()); i++) {
                if (listExportChooserChild.get("4").get(i).isSelected())
                    isPdf = true;
            }
            // Measurements have a single row, so only row 0 is checked.
            if (listExportChooserChild.get("5").get(0).isSelected()) {
                isPdf = true;
            }
            if (listExportChooserChild.get("6").get(0).isSelected()) {
                isPdf = true;
            }
            for (int i = firstItem; i < (listExportChooserChild.get("6").size()); i++) {
                if (listExportChooserChild.get("6").get(i).isSelected())
                    isPdf = true;
            }
            if (listExportChooserChild.get("7").get(0).isSelected()) {
                isPdf = true;
            }
            for (int i = firstItem; i < (listExportChooserChild.get("7").size()); i++) {
                if (listExportChooserChild.get("7").get(i).isSelected())
                    isPdf = true;
            }

            if (listExportChooserChild.get("10").get(0).isSelected()) {
                isPdf = true;
            }
            if (listExportChooserChild.get("11").get(0).isSelected()) {
                isPdf = true;
            }
        }
        // With no map the button is disabled, since isPdf keeps its initial false.
        calculateBtn.setEnabled(isPdf);
    }

    /**
     * Returns the exporter shared by all instances.
     */
    private IPdfExporter getPdfExporter() {
        return sPdfExporter;
    }

    /**
     * Sets the static exporter, replacing any earlier one for every instance.
     */
    public void setPdfExporter(IPdfExporter pdfExporter) {
        ProjectExportChooserDialogFragment.sPdfExporter = pdfExporter;
    }

    public onPDFDismissListner getPdfListner() {
        return pdfListner;
    }

    /**
     * The listener is only ever told onDialogDismiss(false), from the export and cancel buttons.
     */
    public void setPdfListner(onPDFDismissListner pdfListner) {
        this.pdfListner = pdfListner;
    }

    /**
     * Looks the project up by ThermalApp's selected project id and also stores it in
     * currentProject; the result may be null, which onCreateView checks before loading lists.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Empty: changes to the app settings do not affect the open dialog.
     */
    @Override
    public void onSettingsChanged(AppSettings settings) {
    }

    @Override
    void onCreated() {
    }

    /**
     * Saves what onCreateView needs to rebuild the dialog as it was: selection map, headers,
     * collapse flags, unit, decimal position and visible panel. The map is written as a
     * Serializable, so its rows have to be serializable.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ALL_OPTIONS_SELECTED, isAllOptionsSelected);
        outState.putSerializable(LIST_DATA_CHILD, listExportChooserChild);
        // The cast needs listExportChooserHeader to be an ArrayList, which holds for its initial
        // value and for the list read back in onCreateView.
        outState.putStringArrayList(LIST_DATA_HEADER, (ArrayList<String>) listExportChooserHeader);
        outState.putBoolean(GROUP_PLAN, planGroupClicked);
        outState.putBoolean(GROUP_SKETCH, sketchGroupClicked);
        outState.putBoolean(GROUP_WALL, wallGroupClicked);
        outState.putBoolean(GROUP_THERMO, thermoGroupClicked);
        outState.putBoolean(GROUP_PICTURE, pictureGroupClicked);
        outState.putBoolean(GROUP_THERMALIMAGE, thermalImageGroupClicked);
        outState.putBoolean(GROUP_AREA, areaGroupClicked);
        outState.putSerializable("SELECTED_UNIT", selectedUnit);
        outState.putInt("SELECTED_DECIMAL", selectedDecimalPosition);
        outState.putBoolean(IS_EXPORT_SETTINGS, isExportSettings());
    }

    private void createPDFExportItems(HashMap<String, List<ExportChooserAdapterItem>> listExportDataChild) {
        if (listExportDataChild != null) {
            sortedPlans = new ArrayList<>();
            sortedQuickSkecth = new ArrayList<>();
            sortedThermos = new ArrayList<>();
            sortedWalls = new ArrayList<>();
            sortedPictures = new ArrayList<>();
            sortedThermalImages = new ArrayList<>();
            sortedAreaCalculators = new ArrayList<>();
            sortedNotes = new ArrayList<>();
            sortedTodos = new ArrayList<>();
            sortedMeasurements = new ArrayList<>();
            //Plans
            for (int i = 0; i < listExportDataChild.get("0").size(); i++) {
                // Every selected row's identifier is collected, choose-all and tablet placeholder
                // rows included when they are selected.
                if (listExportDataChild.get("0").get(i).isSelected()) {
                    sortedPlans.add(listExportDataChild.get("0").get(i).getIdentifier());
                }
            }
            //QuickSketch
            for (int i = 0; i < listExportDataChild.get("1").size(); i++) {
                if (listExportDataChild.get("1").get(i).isSelected()) {
                    sortedQuickSkecth.add(listExportDataChild.get("1").get(i).getIdentifier());
                }
            }
            //Walls
            for (int i = 0; i < listExportDataChild.get("2").size(); i++) {
                if (listExportDataChild.get("2").get(i).isSelected()) {
                    sortedWalls.add(listExportDataChild.get("2").get(i).getIdentifier());
                }
            }
            //Area
            for (int i = 0; i < listExportDataChild.get("3").size(); i++) {
                if (listExportDataChild.get("3").get(i).isSelected()) {
                    sortedAreaCalculators.add(listExportDataChild.get("3").get(i).getIdentifier());
                }
            }
            //Picture
            for (int i = 0; i < listExportDataChild.get("4").size(); i++) {
                if (listExportDataChild.get("4").get(i).isSelected()) {
                    sortedPictures.add(listExportDataChild.get("4").get(i).getIdentifier());
                }
            }
            //Measurements
            for (int i = 0; i < listExportDataChild.get("5").size(); i++) {
                // Measurements are not picked one by one: a selected row adds the result name of
                // every non-null measurement.
                if (listExportDataChild.get("5").get(i).isSelected()) {
                    for (DistanceMeasurement measurment : measurementList) {
                        if (measurment != null) {
                            sortedMeasurements.add(measurment.getResultName());
                        }
                    }
                }
            }
            //Thermo Measuring
            for (int i = 0; i < listExportDataChild.get("6").size(); i++) {
                if (listExportDataChild.get("6").get(i).isSelected()) {
                    sortedThermos.add(listExportDataChild.get("6").get(i).getIdentifier());
                }
            }
            //Thermal Images
            for (int i = 0; i < listExportDataChild.get("7").size(); i++) {
                if (listExportDataChild.get("7").get(i).isSelected()) {
                    sortedThermalImages.add(listExportDataChild.get("7").get(i).getIdentifier());
                }
            }
            //Materials
            for (int i = 0; i < listExportDataChild.get("8").size(); i++) {
                // Group 8 has one row, so materialCheck ends up as that row's selection.
                materialCheck = listExportDataChild.get("8").get(i).isSelected();
            }
            for (int i = 0; i < listExportDataChild.get("9").size(); i++) {
                if (listExportDataChild.get("9").get(i).isSelected()) {
                    notescheck = listExportDataChild.get("9").get(0).isSelected();
                    todocheck = listExportDataChild.get("9").get(1).isSelected();
                } else {
                    if (!listExportDataChild.get("9").get(0).isSelected()) {
                        notescheck = false;
                    }
                    if (!listExportDataChild.get("9").get(1).isSelected()) {
                        todocheck = false;
                    }
                }
            }
            //Notes
            for (int i = 0; i < listExportDataChild.get("10").size(); i++) {
                if (listExportDataChild.get("10").get(i).isSelected()) {
                    for (NoteModel note : noteList) {
                        if (note != null) {
                            sortedNotes.add(note.getIdentifier());
                        }
                    }
                }
            }
            //Todos
            for (int i = 0; i < listExportDataChild.get("11").size(); i++) {
                if (listExportDataChild.get("11").get(i).isSelected()) {
                    for (NoteModel todo : todosList) {
                        if (todo != null) {
                            sortedTodos.add(todo.getIdentifier());
                        }
                    }
                }
            }
        }
    }

    /**
     * Callback to the host about the dialog closing; this class only ever passes false.
     */
    public interface onPDFDismissListner {
        void onDialogDismiss(boolean exportstatus);
    }
}
