/*
 * Shows a full-screen dialog with one thumbnail and checkbox for each thermo model of the
 * currently selected project, then exports the checked ones as JPEG files or as a PDF. Selection
 * is kept in a boolean array indexed like the sorted thermo list. Every toggle recounts that array
 * to update the label and the look of both export buttons. The JPEG path writes one file per
 * checked model, gathers their URIs and opens a single send intent. The PDF path starts
 * PDFExportService and waits for a "PROJECT_PDF_CREATED" broadcast, which is registered in
 * onResume and unregistered in onPause, and then opens a PDF viewer or falls back to mail.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.service.project.PDFExportService;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.ThermoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class MultipleThermoExportFragment extends DialogFragment implements View.OnClickListener {

    public final static int WALL_COLOR = Color.WHITE;


    /**
     * Holds the project's ThermoModel entries after sorting in initData; positions here are the
     * indices used by checkBoxStateHolder and by the view tags.
     */
    private ArrayList thermoList;
    private LayoutInflater mInflater;
    /**
     * The last JPEG written by exportJpegImage, replaced for each exported model.
     */
    private File file = null;
    private AppSettings appSettings;
    private TextView photoSelected;
    /**
     * Recomputed from checkBoxStateHolder in enableDisableExportButton, and saved with the
     * instance state.
     */
    private int noOfPhotosSelected = 0;
    private ProjectModel currentProject;
    private LinearLayout lyt_image_items;
    private ProgressDialog progress;
    /**
     * Path from the last PDF broadcast, read again in onActivityResult when the viewer is
     * cancelled; being static, it is shared by all instances of this fragment.
     */
    private static String filePath;
    /**
     * Content URIs of the JPEGs written during one JPEG export click; the list is reset at the
     * start of each click.
     */
    private ArrayList<Uri> uris = new ArrayList<>();
    /**
     * The model that exportJpegImage renders, so it must be set before each call.
     */
    private ThermoModel plan;
    private boolean orientationChange = false;
    private Button btn_export_jpeg;
    private Button btn_export_pdf;
    /**
     * One flag per thermoList position, true while that row is checked.
     */
    private boolean[] checkBoxStateHolder;
    /**
     * Set by either export button; onSaveInstanceState clears the rows on rotation only while this
     * is still false.
     */
    private boolean exportCalled = false;
    CheckBox checkBoxImage;
    ThermoModel picModel;

    /**
     * Sent as both the SortedPlans and the SortedPictures extras of the PDF request.
     */
    private ArrayList<String> emptyList = new ArrayList<>();
    /**
     * Identifiers of the checked models, rebuilt on each PDF request.
     */
    private ArrayList<String> pdfThermoList = new ArrayList<>();


    /**
     * Builds the fragment with an empty argument bundle; the project is looked up later from the
     * app's selected project id, not from arguments.
     */
    public static MultipleThermoExportFragment newInstance(Context context) {
        MultipleThermoExportFragment frag = new MultipleThermoExportFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        // The settings are read here because their locale language is later sent with the PDF
        // request.
        appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the window layout once the dialog exists, so the dialog fills the screen in both
        // directions.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this comes
        // before the layout is inflated into the dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View thisView = inflater.inflate(R.layout.fragment_dialog_multiple_export, container);

        Boolean history_selected = false;


        photoSelected = (TextView) thisView.findViewById(R.id.txt_selected_photo);
        lyt_image_items = (LinearLayout) thisView.findViewById(R.id.multiple_export_image_item);

        Button btn_Cancel = (Button) thisView.findViewById(R.id.btn_cancel);
        btn_Cancel.setOnClickListener(this);
        mInflater = LayoutInflater.from(getActivity());
        // currentProject must be set before initData, which sizes the selection array from it.
        currentProject = getCurrentProject();
        btn_export_jpeg = (Button) thisView.findViewById(R.id.btn_jpeg);
        btn_export_jpeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For each checked position this sets plan and calls exportJpegImage, which
                // appends a URI to uris, and then sends all URIs in one intent with the project
                // name as subject. For example, flags [true,false,true] write two files and share
                // two URIs; a model whose write fails is left out.
                exportCalled = true;
                uris = new ArrayList<>();
                for (int i = 0; i < checkBoxStateHolder.length; i++) {
                    if (checkBoxStateHolder[i]) {
                        ThermoModel model = (ThermoModel) thermoList.get(i);
                        if (model != null) {
                            plan = (ThermoModel) thermoList.get(i);
                            exportJpegImage(getActivity());
                        }
                    }
                }
                attachMultipleJpeg(uris, currentProject.getName());
                dismiss();
            }
        });
        btn_export_pdf = (Button) thisView.findViewById(R.id.btn_pdf);
        btn_export_pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportCalled = true;
                // The indeterminate progress dialog stays up until the PDF broadcast arrives or
                // the fragment pauses.
                progress = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.exporting_to_pdf), true);
                requestMultipleThermoExport();
            }
        });

        // The order matters: initData builds thermoList and the flag array,
        // enableDisableExportButton needs both the array and the buttons, and initView builds the
        // rows and may replace the array from saved state.
        initData();
        enableDisableExportButton();
        initView(savedInstanceState);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return thisView;
    }

    /**
     * Collects the identifiers of the checked models and starts PDFExportService for the current
     * project. Notes and to-do are on, project-level export is off, and the app locale's language
     * is passed; the result returns through mReceiverPDF.
     */
    private void requestMultipleThermoExport() {
        //Export Multiple schemes
        pdfThermoList.clear();
        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {
                ThermoModel model = (ThermoModel) thermoList.get(i);
                if (model != null) {
                    pdfThermoList.add(model.getIdentifier());
                }
            }
        }
        Intent pdfIntent = new Intent(getActivity(), PDFExportService.class);
        pdfIntent.putExtra("ProjectID", currentProject.getIdentifier());
        pdfIntent.putExtra("SortedPlans", emptyList);
        pdfIntent.putExtra("SortedPictures", emptyList);
        pdfIntent.putExtra("notescheck", true);
        pdfIntent.putExtra("todocheck", true);
        pdfIntent.putExtra("isProjectLevelExport", false);
        pdfIntent.putExtra("language", appSettings.getLocale().getLanguage());
        getActivity().startService(pdfIntent);
    }

    /**
     * Looks up the project by the app's selected id and caches it in currentProject as well as
     * returning it.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Copies every thermo model of the project into thermoList. If the project reports no thermo
     * measuring, loadProjectThermo runs first with 20.0F. The list is then sorted with comparator
     * 3.
     */
    private void initData() {
        thermoList = new ArrayList();

        checkBoxStateHolder = new boolean[currentProject.getThermoList().size()];
        for (int i = 0; i < currentProject.getThermoList().size(); i++) {
            checkBoxStateHolder[i] = false;
        }
        if (currentProject != null) {
            if (!currentProject.hasThermoMeasuring()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectThermo(currentProject, 20.0F);
            }
            for (int i = 0; i < currentProject.getThermoList().size(); i++)
                thermoList.add(currentProject.getThermoList().get(i));
            // The array is recreated at the copied list's size, all false, so each index matches a
            // row.
            checkBoxStateHolder = new boolean[thermoList.size()];
            if (thermoList != null && thermoList.size() > 0) {
                // Sorting after the array is made is harmless, since every flag is still false and
                // no selection can shift.
                Collections.sort(thermoList, ThermoModel.getComparator(3));
            }
        }
    }


    /**
     * Inflates one row per model and tags the image, the checkbox and the row with the position i.
     */
    private void initView(Bundle savedInstanceState) {

        for (int i = 0; i < thermoList.size(); i++) {
            ThermoModel thermo = (ThermoModel) thermoList.get(i);
            final View layout = mInflater.inflate(R.layout.multiple_export_list_item, lyt_image_items, false);
            final ImageView imageItem = (ImageView) layout.findViewById(R.id.image_item);
            imageItem.setTag(i);
            final CheckBox checkBoxImage = (CheckBox) layout.findViewById(R.id.image_preview_checkbox);
            checkBoxImage.setTag(i);
            final int selectedItem = i;
            imageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a thumbnail flips the flag named by its tag and syncs only this
                    // row's checkbox (selectedItem == j). For example, tapping row 2 twice sets
                    // flag 2 to true and then back to false.
                    checkBoxStateHolder[((int) v.getTag())] = !checkBoxStateHolder[((int) v.getTag())];
                    for (int j = 0; j < checkBoxStateHolder.length; j++) {
                        if (selectedItem == j) {
                            if (checkBoxStateHolder[j]) {
                                checkBoxImage.setChecked(true);
                                enableDisableExportButton();

                            } else {
                                checkBoxImage.setChecked(false);
                                enableDisableExportButton();

                            }
                        }
                    }
                }
            });
            checkBoxImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    // A checkbox click copies its new checked state into the flag at its tagged
                    // position.
                    checkBoxStateHolder[position] = ((CheckBox) v).isChecked();
                    enableDisableExportButton();
                }
            });

            // When restoring, the saved array and count replace the current ones on each row's
            // pass, and row i's checkbox takes flag i.
            if (savedInstanceState != null) {
                //-------begin state restoring--------
                noOfPhotosSelected = savedInstanceState.getInt("SELECTED_IMAGES_COUNT");
                checkBoxStateHolder = savedInstanceState.getBooleanArray("LIST_OF_SELECTED_ITEMS_POSITION");
                if (checkBoxStateHolder != null) {
                    for (int j = 0; j < checkBoxStateHolder.length; j++) {
                        if (i == j) {
                            if (checkBoxStateHolder[j]) {
                                checkBoxImage.setChecked(true);
                                enableDisableExportButton();
                            } else {
                                checkBoxImage.setChecked(false);
                                enableDisableExportButton();
                            }
                        }
                    }
                }
            }

            // A null model leaves the thumbnail null, so the image view shows nothing.
            Bitmap thumb = null;
            if (thermo != null)
                thumb = thermo.createThermoThumbImage(getActivity());
            imageItem.setImageBitmap(thumb);
            layout.setTag(i);
            lyt_image_items.addView(layout);

        }
    }
    /**
     * Saves the count and the flags under the keys that initView reads back. On a configuration
     * change before any export, this also removes the rows from the container.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getActivity().isChangingConfigurations()) {
            orientationChange = true;
        }
        outState.putInt("SELECTED_IMAGES_COUNT", noOfPhotosSelected);
        outState.putBooleanArray("LIST_OF_SELECTED_ITEMS_POSITION", checkBoxStateHolder);

        if (!exportCalled) {
            if (orientationChange) {
                lyt_image_items.removeAllViews();
                exportCalled = false;
                orientationChange = false;
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while the fragment is resumed; its action string must
        // match the one checked in onReceive.
        getActivity().registerReceiver(mReceiverPDF, new IntentFilter(
                "PROJECT_PDF_CREATED"));
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }



    /**
     * Callback for a checkbox change at a given list position.
     */
    public interface OnCheckBoxSelectionChanges {
        void onCheckboxClick(int positon);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here means a PDF that finishes while paused leaves no progress dialog on
        // screen.
        if (null != progress) {
            progress.dismiss();
        }
        getActivity().unregisterReceiver(mReceiverPDF);
    }


    /**
     * Counts the true flags. With at least one, both buttons are clickable at full alpha; with
     * none, both are unclickable at half alpha. The label reads the count, two spaces, and then
     * the singular string for 0 or 1 or the plural above 1. For example, flags [true,true,false]
     * give "2  " followed by photos_selected.
     */
    private void enableDisableExportButton() {
        boolean atLeastOneIsClicked = false;
        noOfPhotosSelected = 0;
        for (boolean b : checkBoxStateHolder) {
            if (b) {
                atLeastOneIsClicked = true;
                noOfPhotosSelected++;
            }
        }

        if (atLeastOneIsClicked) {
            btn_export_pdf.setClickable(true);
            btn_export_pdf.setAlpha(1.0f);
            btn_export_jpeg.setClickable(true);
            btn_export_jpeg.setAlpha(1.0f);
        } else {
            btn_export_pdf.setAlpha(0.5f);
            btn_export_pdf.setClickable(false);
            btn_export_jpeg.setAlpha(0.5f);
            btn_export_jpeg.setClickable(false);

        }

        StringBuilder sbNumberOfImagesSelected = new StringBuilder();

        sbNumberOfImagesSelected.append("" + noOfPhotosSelected);

        sbNumberOfImagesSelected.append("  " + getString(noOfPhotosSelected>1?R.string.photos_selected:R.string.photo_selected));

        photoSelected.setText(sbNumberOfImagesSelected.toString());
    }

    /**
     * Renders plan with the export settings and an empty comment, then writes it as a JPEG at
     * quality 70 under the external pictures directory, in a folder named after the app. The file
     * name is the project name with separators replaced by underscores, then "_", the plan name, a
     * random UUID and ".jpeg", so repeated exports never overwrite. Any exception is logged and no
     * URI is added.
     */
    private File exportJpegImage(Context context) {
        ExportSettings settings = ThermalApp.getSettingsManager(getActivity()).getExportSettings();
        String comment = "";
        Bitmap thermoImage = ThermoUtils.generateThermoJpegImage(context, plan, settings, getActivity(), comment);

        //--------------now generate Jpeg File-----------
        try {
            File path = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File directory = new File(path, getResources().getString(R.string.app_name));
            // If the folder can't be made, opening the stream below throws and the catch takes
            // over.
            if (!directory.exists())
                directory.mkdirs();
            file = new File(directory, currentProject.getName().replace(File.separatorChar, '_') + "_" + getPlan().getName() + UUID.randomUUID().toString() + ".jpeg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                thermoImage.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.flush();
            } finally {
                out.close();
            }
            // From KitKat a single-file scan broadcast adds the image to the media store; older
            // versions use ACTION_MEDIA_MOUNTED to trigger a rescan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                getActivity().sendBroadcast(mediaScanIntent);
            } else {
                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + file));
                getActivity().sendBroadcast(intent);
            }
            if (progress != null) {
                progress.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        file = new File(file.getPath());
        // Only files written without an exception reach this point and get a URI in uris.
        uris.add(FileUtils.getFileURI(file));
        return null;
    }



    /**
     * Reads PDF_FILE_PATH from the broadcast. If the file exists and some activity can view PDFs,
     * the file is opened with request code 10; otherwise a toast is shown and the PDF goes to
     * mail. The sticky broadcast is then removed so it is not delivered again when the receiver
     * re-registers.
     */
    private void handleShareFileCreated(Intent intent) {
        if (progress != null && progress.isShowing()) progress.dismiss();
        if (intent != null) {

            filePath = intent.getStringExtra("PDF_FILE_PATH");
            try {

                if (filePath != null) {
                    File pdfFile = new File(filePath);
                    if (pdfFile.exists()) {
                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                        pdfIntent.setType("application/pdf");
                        PackageManager pm = getActivity().getPackageManager();
                        // The check uses only the MIME type, before the data URI is set.
                        if (pm.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                            Uri pdfUri = FileUtils.getFileURI(pdfFile);
                            pdfIntent.setDataAndType(pdfUri, "application/pdf");
                            startActivityForResult(pdfIntent, 10);
                        }else{
                            Toast.makeText(getActivity(),R.string.pdf_preview_not_present,Toast.LENGTH_LONG).show();
                            exportPdfViaMail(filePath,currentProject.getName());
                        }
                    }
                }
                getActivity().removeStickyBroadcast(intent);

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 10 is the viewer launch; if the viewer is cancelled, the PDF is offered by mail.
        // The dialog closes for any result.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (filePath != null){
                    exportPdfViaMail(filePath,currentProject.getName());
                }
            }
        }
        dismiss();

    }

    /**
     * Wraps the single PDF URI in a list for ACTION_SEND_MULTIPLE, with the project name as
     * subject.
     */
    private void exportPdfViaMail(String filePath, String name) {
        File pdfFile = new File(filePath);
        ArrayList<Uri> uris = new ArrayList<>();
        Uri contentUri =FileUtils.getFileURI(pdfFile);
        uris.add(contentUri);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("text/html");
        startActivity(intent);
    }

    private void attachMultipleJpeg(ArrayList<Uri> uris, String subject) {

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The message/rfc822 type limits the chooser mostly to email apps.
        intent.setType("message/rfc822");
        startActivity(intent);

    }

    /**
     * Dismisses the progress dialog for any action it receives; only PROJECT_PDF_CREATED goes on
     * to open or mail the PDF.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {

                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (intent != null) {
                    handleShareFileCreated(intent);
                }
            } else {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Both cancel ids simply close the dialog.
        switch (v.getId()) {
            case R.id.cancel_wifi_connect:
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    /**
     * Returns the model set by the JPEG loop; its name is part of the file name.
     */
    private ThermoModel getPlan() {
        return plan;
    }
}
