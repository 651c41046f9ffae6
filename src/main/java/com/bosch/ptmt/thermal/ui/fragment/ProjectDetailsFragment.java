/*
 * Shows one project's customer details, picture and content counts, and drives the project-level
 * PDF export and share flow. When the view is created, the project is fetched by the app-wide
 * selected ID, its plans, walls, pictures and other child lists are loaded if absent and copied
 * into sorted local lists, and the customer fields fill text views whose rows hide when empty.
 * Taps on the picture, phone, email, map or edit controls open choosers, dialogs or other screens,
 * whose results come back through onActivityResult. Export either renders pages on a worker thread
 * or, on the tablet chooser path, starts a background service and waits for a PROJECT_PDF_CREATED
 * broadcast. The broadcast receivers are registered in onResume and unregistered in onPause, and a
 * picked or captured picture is staged in one fixed file until the fragment pauses or a logo
 * broadcast applies it.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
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
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.model.CalculatorModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ProjectOverViewModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.service.project.ImportProjectImageService;
import com.bosch.ptmt.thermal.service.project.PDFExportService;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.activity.EntryCustomerDataPhone;
import com.bosch.ptmt.thermal.ui.activity.ExportActivity;
import com.bosch.ptmt.thermal.ui.activity.ProjectExportOptionsChooserActivity;
import com.bosch.ptmt.thermal.ui.activity.RemoveProjectPhotoActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.adapter.ProjectDetailsAdapter;
import com.bosch.ptmt.thermal.ui.pdf.IPdfExporter;
import com.bosch.ptmt.thermal.ui.pdf.IPdfRenderer;
import com.bosch.ptmt.thermal.ui.pdf.impl.PdfRendererFactory;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.DialogUtil;
import com.bosch.ptmt.thermal.utils.ExportUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.Procore.AlertDialogueUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog fragment that also acts as the PDF exporter and as the dismiss listener for both export
 * chooser dialogs. Every chooser it opens gets this instance through setPdfExporter and
 * setPdfListner, so their export and dismiss callbacks come back into the methods below and share
 * this fragment's fields, above all currentProject, progress and the sorted model lists.
 */
public class ProjectDetailsFragment extends DialogFragment implements View.OnClickListener, IPdfExporter, ProjectExportChooserDialogFragment.onPDFDismissListner, ExportDialogFragment.onPDFDismissListner {


    /**
     * Staging file for the project picture, always named project.jpeg under the app's root data
     * directory. It is null until addProjectPicture, onActivityResult or the logo receiver sets
     * it, and saveProjectPicture applies it to the project only while the file still exists.
     */
    private File mImageFile;
    /**
     * Content URI of mImageFile, given to each camera app as EXTRA_OUTPUT so a captured photo is
     * written straight into the staging file.
     */
    private Uri mOutputuri;
    /**
     * Set by removeProjectPicture. setProjectIcon then deletes the stored picture file and clears
     * its path, and saveProjectPicture resets the flag after telling the project manager to drop
     * the image.
     */
    private boolean mImageRemoved = false;
    /**
     * Progress dialog shared by the exports and the upload. It is a field so that onPause and both
     * broadcast receivers can dismiss it after the method that showed it has returned; each new
     * export overwrites it.
     */
    private ProgressDialog progress;
    private TextView textPhoneNumber;
    private TextView textEmail;
    private TextView textPicture;
    /**
     * False by default. It becomes true only after a target folder result (request 301) arrives;
     * the PROJECT_PDF_CREATED receiver then sends the file to uploadFileToProcore instead of the
     * share handler, and that method sets it back to false once the file is found.
     */
    private boolean uploadToProcore = false;

    /**
     * Filled from the extras of the target folder result (request 301) with company, project and
     * folder IDs and names; keys are overwritten on each new selection.
     */
    private JSONObject targetFolder = new JSONObject();

    /**
     * Tablet export chooser; rebuilt on each onExportChooser call and re-wired to this fragment in
     * onSaveInstanceState.
     */
    private ProjectExportChooserDialogFragment projectExportPDFChooserDialog;

    /**
     * Kept only so onSaveInstanceState can ask whether the navigation and call dialogs are still
     * showing.
     */
    private AlertDialog alertDialogGPS;
    private AlertDialog alertDialogCall;
    private RecyclerView projectDetailsRecyclerView;
    private ProjectDetailsAdapter adapter;
    /**
     * Plan and wall ID lists alias the tag lists passed to renderPdfNewChooser when those are
     * non-empty; resetMaterialCalculation clears all five lists in place when they are non-null.
     */
    private ArrayList<String> selectedPlanIds;
    private ArrayList<String> selectedWallIds;
    private ArrayList<String> selectedHeaders;
    private ArrayList<String> selectedName;
    private ArrayList<String> selectedAreas;

    private View cutomer_data_view;
    private ImageView imgProjectPicture;
    private ImageView noProjectImgPicture;
    private ImageView mapLauncher;
    private ConstraintLayout clientDetailsLayout;

    /**
     * Refreshed as a side effect of every getCurrentProject call, so it follows whatever project
     * ID is selected app-wide at that moment and can become null.
     */
    private ProjectModel currentProject;

    /**
     * Static, so it is shared by all instances and survives this fragment. uploadFileToProcore
     * sets it from the PDF_FILE_PATH extra; request 10's cancel result mails it and the share
     * handler receives it.
     */
    private static String filePath;

    /**
     * Three rows, in order thermal images, notes and to-dos, each with the size of the matching
     * identifier list at view creation time.
     */
    List<ProjectOverViewModel> thermalProjectContentList;


    private ExportSettings exportSettings;
    /**
     * Request code of the image chooser; onActivityResult treats an OK result with this code as a
     * new picture.
     */
    private static final int REQUEST_IMPORT_ICON = 100;
    /**
     * Sent as the request code for editing, and also compared against the result code in
     * onActivityResult, where a result of 120 triggers a reload of the shown fields.
     */
    private static final int REQUEST_EDIT_PROJECT = 120;
    /**
     * Compared only against the result code in onActivityResult; a result of 130 finishes the host
     * activity.
     */
    private static final int REQUEST_CHANGE_ICON = 130;

    /**
     * Set when a phone-number tap opens the call dialog; saved under CALL_ALERT_OPEN while that
     * dialog is showing.
     */
    private boolean callDialogOpen = false;
    private boolean routeDialogOpen = false;
    /**
     * True while the tablet export dialog is open; onDialogDismiss sets it from the dialog's
     * callback, and onSaveInstanceState always saves it.
     */
    private boolean isPDFDialogOpen = false;

    /**
     * Working lists for export. initializeTextView builds them sorted from the whole project, and
     * renderPdfNewChooser clears them and refills them in chooser order from the selected tags.
     */
    private ArrayList<PlanModel> sortedPlans;
    private ArrayList<PictureModel> picplans;
    private ArrayList<WallModel> unAttachedWalls;
    private ArrayList<ThermoModel> thermoModels;
    private ArrayList<CalculatorModel> calculatorModels;
    private ArrayList<NoteModel> noteModels;
    private ArrayList<NoteModel> todosModels;
    private ExportDialogFragment exportPDFChooserDialog;
    /**
     * Totals for material calculation; resetMaterialCalculation sets the plan and wall totals back
     * to zero.
     */
    private Double totalPlanArea = 0.0, totalWallArea = 0.0, doorArea = 0.0, windowArea = 0.0, doorAreaChecked = 0.0;
    private int unattachedWallDoorCount = 0;
    private int unattachedWallWindowCount = 0;
    private int unattachedWallEnergyCount = 0;
    private int planObjectsCount = 0;

    private AppSettings appSettings;
    /**
     * setLocale holds the language key in force before the tablet export switched resources to
     * English, and setLocaleKey holds the matched locale string; setLocale is passed to the share
     * handler when the PDF is ready.
     */
    private String setLocale = null;
    private String setLocaleKey = null;
    TextView tapAddImagetext;

    /**
     * Takes no arguments because the project shown is not passed in; it is read from the app-wide
     * selected project ID each time getCurrentProject runs.
     */
    public static ProjectDetailsFragment newInstance() {
        return new ProjectDetailsFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tablet export (exportPdf) reads the language from these settings.
        appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();
    }


    /**
     * Inflates the layout, builds the three-row content list, then fills the rest of the screen
     * through initializeTextView. A project must already be selected app-wide, because each count
     * calls getCurrentProject() and reads its identifier lists without a null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cutomer_data_view = inflater.inflate(R.layout.fragment_project_details, container, false);
        projectDetailsRecyclerView = (RecyclerView) cutomer_data_view.findViewById(R.id.projectDetailsRecyclerView);
        projectDetailsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        clientDetailsLayout = (ConstraintLayout) cutomer_data_view.findViewById(R.id.clientLayout);
        clientDetailsLayout.setOnClickListener(this);
        thermalProjectContentList = new ArrayList<>();
        // Each getCurrentProject call re-fetches the project from the manager; the counts shown
        // here are not updated later, even when onResume re-checks the share state.
        thermalProjectContentList.add(new ProjectOverViewModel(getString(R.string.thermal_images), R.drawable.ic_forward_right, getCurrentProject().getThermalIdentifiers().size()));
        thermalProjectContentList.add(new ProjectOverViewModel(getString(R.string.notes), R.drawable.ic_forward_right, getCurrentProject().getNoteIdentifiers().size()));
        thermalProjectContentList.add(new ProjectOverViewModel(getString(R.string.to_do), R.drawable.ic_forward_right, getCurrentProject().getTodoIdentifiers().size()));
        adapter = new ProjectDetailsAdapter(getActivity(), thermalProjectContentList);
        projectDetailsRecyclerView.setAdapter(adapter);
        // initializeTextView reads currentProject and cutomer_data_view, so both must be set
        // before it runs at the end of this method.
        currentProject = getCurrentProject();
        projectDetailsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // The share state has to be set after the adapter exists, since enableShareButton reads
        // the note and to-do sizes from it.
        enableShareButton(adapter);
        initializeTextView();



        return cutomer_data_view;

    }

    /**
     * Enables sharing on the host activity when the project has anything to export and disables it
     * otherwise. The host must be a RetrieveCustomerData activity, or the cast throws
     * ClassCastException.
     */
    private void enableShareButton(ProjectDetailsAdapter adapter) {


        // Any single non-empty source is enough: for example 0 to-dos, 0 notes and 2 thermal
        // identifiers still enable sharing; only all three at zero disable it.
        if (adapter.getToDoSize() > 0 || adapter.getNotesSize() > 0|| getCurrentProject().getThermalIdentifiers().size()>0) {
            ((RetrieveCustomerData) getActivity()).enableShare();
        } else {
            ((RetrieveCustomerData) getActivity()).disableShare();
        }
    }


    private void initializePDFExportDialog() {

        if (DeviceUtils.isTablet(getActivity())) {
            exportPDFChooserDialog = ExportDialogFragment.newInstance(getActivity(), getString(R.string.project_level_export));
            exportPDFChooserDialog.setPdfExporter(this);
            exportPDFChooserDialog.setPdfListner(this);
            String tag = ExportDialogFragment.class.getName();
            exportPDFChooserDialog.show(getFragmentManager(), tag);
            isPDFDialogOpen = true;
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Order matters: the picture is saved while the project is still reachable, the progress
     * dialog is closed so it does not outlive the window, and both receivers are unregistered to
     * match the registrations in onResume.
     */
    @Override
    public void onPause() {

        // A deleted project is skipped, so a picture is never written back into a project that was
        // removed while this screen was open.
        if (getCurrentProject() != null && !getCurrentProject().isDeleted()) {

            saveProjectPicture(getCurrentProject());

        }
        if (progress != null)
            progress.dismiss();

        saveTitleText();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so these calls depend on onResume having run first.
        getActivity().unregisterReceiver(mReceiver);
        getActivity().unregisterReceiver(mReceiverProcoreExport);
        super.onPause();

    }

    /**
     * On phones only, resets the stored export title to the customer data string and persists it
     * with store(); on tablets the settings are left unchanged.
     */
    private void saveTitleText() {

        if (!DeviceUtils.isTablet(getActivity())) {

            ExportSettings exportSettings = getExportSettings();
            if (exportSettings != null) {
                exportSettings.setTitleName(getResources().getString(R.string.customer_data));
                exportSettings.store();// don't foret to store
            }

        }

    }

    /**
     * Refreshes the picture and the share state each time the fragment comes back, since a removal
     * or a new image may have happened while another screen was on top.
     */
    @Override
    public void onResume() {
        super.onResume();
        // setProjectIcon also completes a pending removal: when mImageRemoved is set it deletes
        // the stored file and clears the path before drawing.
        setProjectIcon(getCurrentProject());
        if (adapter != null) {
            enableShareButton(adapter);
        }


        // The same receiver is registered once per action; a single unregisterReceiver call in
        // onPause removes all three registrations.
        getActivity().registerReceiver(mReceiver, new IntentFilter("TEMPLATE_LOGO__CREATE_ERROR"));
        getActivity().registerReceiver(mReceiver, new IntentFilter("TEMPLATE_LOGO_CREATE_OK"));
        getActivity().registerReceiver(mReceiver, new IntentFilter("PROJECT_PDF_CREATED"));
        getActivity().registerReceiver(mReceiverProcoreExport, new IntentFilter("PROCORE_UPLOAD_RESULT"));
    }


    /**
     * Lazily caches the export settings from the settings manager. It returns null when nothing is
     * cached yet and the fragment is detached, so callers must check for null.
     */
    private ExportSettings getExportSettings() {
        if (exportSettings == null && getActivity() != null) {
            exportSettings = ThermalApp.getSettingsManager(getActivity()).getExportSettings();
        }
        return exportSettings;
    }

    /**
     * Builds the navigation query from the text currently shown in the five views rather than from
     * the project model, so it reflects what the user sees after any edit reload.
     */
    private void openMaps(TextView tvCustomerName, TextView tvStreet, TextView tvStreetNo,
                          TextView tvPostCode, TextView tvCity) {

        final String addressToNavigate = tvCustomerName.getText().toString()
                + tvStreet.getText() + " "
                + tvStreetNo.getText().toString() + " "
                + tvPostCode.getText().toString() + " "
                + tvCity.getText().toString() + "";


        // resolveActivity returns null when no installed app handles the navigation URI; checking
        // it first avoids ActivityNotFoundException and shows a toast instead.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + addressToNavigate));
        // Verify it resolves
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_maps_app), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Offers the PDF at path to any app that accepts ACTION_SEND_MULTIPLE, with the project name
     * as subject. When no app can take the intent, the ActivityNotFoundException is only logged
     * and the user sees nothing.
     */
    private void exportPdfViaMail(String path, String subject) {

        File exportFile = new File(path);
        Intent emailIntent = null;

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(FileUtils.getFileURI(exportFile));

        emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
        emailIntent.setType("text/html");

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("ProjectDetailsFragment ", "exportPdfViaMail: There are no email applications installed. ", e);
        }


    }

    private void openRouteNavigateDialog() {

        String addressToNavigate = " ";
        if (!currentProject.getStreet().trim().isEmpty()) {
            addressToNavigate = currentProject.getStreet().trim() + " ";
        }
        if (!currentProject.getStreetNo().trim().isEmpty()) {
            addressToNavigate = addressToNavigate.concat(currentProject.getStreetNo().trim() + " ");
        }
        if (!currentProject.getZipCode().trim().isEmpty()) {
            addressToNavigate = addressToNavigate.concat(currentProject.getZipCode().trim() + " ");
        }
        if (!currentProject.getCity().trim().isEmpty()) {
            addressToNavigate = addressToNavigate.concat(currentProject.getCity().trim() + " ");
        }
        if (!currentProject.getCountry().trim().isEmpty()) {
            addressToNavigate = addressToNavigate.concat(currentProject.getCountry().trim());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.navigation_to) + " "
                + '"' + addressToNavigate + '"' + " " +
                getResources().getString(R.string.will_be_started));
        builder.setTitle(R.string.maps_header);


        builder.setCancelable(true);

        final String addressToNavigateCopy = addressToNavigate;


        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + addressToNavigateCopy));
                        // Verify it resolves
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_maps_app), Toast.LENGTH_SHORT).show();
                        }
                    }
                });


        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogGPS = builder.create();
        alertDialogGPS.show();
    }

    /**
     * Shows a dialog titled with the number only when the phone text view holds a non-empty
     * number; otherwise the tap does nothing.
     */
    private void openCallDialog() {


        if (textPhoneNumber != null && textPhoneNumber.getText().length() > 0) {
            final String number = textPhoneNumber.getText().toString();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView txtTitle = new TextView(getActivity());
            txtTitle.setText(number);
            txtTitle.setGravity(Gravity.CENTER);
            // Padding and text size are raw values in pixels and scaled pixels respectively, as
            // TextView.setPadding and setTextSize take them.
            txtTitle.setPadding(35, 35, 35, 35);
            txtTitle.setTextSize(19);
            txtTitle.setTypeface(null, Typeface.BOLD);
            builder.setCustomTitle(txtTitle);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.alert_option_call,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ACTION_DIAL only opens the dialer with the number filled in; the
                            // user still places the call. The tel prefix comes from a string
                            // resource.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(getResources().getString(R.string.tel) + number));
                            // Verify it resolves
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_call_app), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });


            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            alertDialogCall = builder.create();
            alertDialogCall.show();
        }
    }

    /**
     * Opens a chooser of mail apps for the shown address. toString() never returns null, so only
     * the length check matters; an empty address does nothing.
     */
    private void openEmailClient() {

        String emailAdress = textEmail.getText().toString();
        if (emailAdress != null && emailAdress.length() > 0) {
            String uriText =
                    "mailto" + ":" + emailAdress;

            Uri uri = Uri.parse(uriText);

            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(uri);

            // Verify it resolves
            if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.email_header)));
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * On tablets shows the edit dialog in place, and on phones starts the edit activity for a
     * result. Both paths report back through onActivityResult.
     */
    private void editCustomerData() {

        if (DeviceUtils.isTablet(getActivity())) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Removing any fragment already tagged dialog keeps two edit dialogs from stacking
            // when the tap repeats.
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // Create and show the dialog.
            ft.addToBackStack(null);
            EditCustomerDataTablet editCustomerDataTablet = EditCustomerDataTablet.newInstance(getActivity());
            // The target fragment lets the tablet dialog deliver its result to this fragment's
            // onActivityResult.
            editCustomerDataTablet.setTargetFragment(this, REQUEST_EDIT_PROJECT);
            editCustomerDataTablet.show(ft, "dialog");
            editCustomerDataTablet.setCancelable(false);
        } else {
            Intent intent = new Intent(getActivity(), EntryCustomerDataPhone.class);
            // The extra carries the request code so the phone edit screen knows which caller
            // opened it.
            intent.putExtra("Calling Activity", REQUEST_EDIT_PROJECT);
            startActivityForResult(intent, REQUEST_EDIT_PROJECT);
        }
    }

    /**
     * Prepares the staging file and its URI, then opens the image chooser. The title and the
     * remove option depend on whether the project already has a picture that can be decoded.
     */
    private void addProjectPicture() {


        File rootDir = FileUtils.getRootDataDir(getActivity());

        // mkdir creates only the last directory level, so the parent of the root data directory
        // must already exist.
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }

        // The fixed name means each new capture or gallery pick overwrites the previous staged
        // picture.
        mImageFile = new File(rootDir, "project.jpeg");
        mOutputuri = FileUtils.getFileURI(mImageFile);


        try {
            // The existing picture is decoded only to decide which chooser title to show and
            // whether to offer removal; the full-size decode can run out of memory, which is
            // caught and logged, leaving the chooser unopened.
            Bitmap previousProjectImage = BitmapFactory.decodeFile(currentProject.getPathToPicture());

            if (previousProjectImage == null) {
                openImportImageIntent(R.string.add_photo_alert_title, previousProjectImage);
            } else {
                openImportImageIntent(R.string.change_photo_alert_title, previousProjectImage);
            }

        } catch (OutOfMemoryError e) {
            Log.e("AddProjectPicture", " OutOfMemoryError ", e);
        }

    }


    /**
     * Saves the dialog flags and lets a visible export dialog store its own state. It also makes
     * sure a project chooser exists, rebinding this fragment as its exporter and listener when one
     * is already present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each flag is written only while its dialog is actually showing, so a dismissed dialog
        // leaves no key in the bundle.
        if (alertDialogGPS != null && alertDialogGPS.isShowing()) {
            outState.putBoolean("GPS_ALERT_OPEN", routeDialogOpen);
        }
        if (alertDialogCall != null && alertDialogCall.isShowing()) {
            outState.putBoolean("CALL_ALERT_OPEN", callDialogOpen);
        }
        System.out.println("On Saved Instance...." + isPDFDialogOpen);
        // Unlike the other two flags, the PDF flag is always written, whether or not the dialog is
        // showing.
        outState.putBoolean("PDF_ALERT_OPEN", isPDFDialogOpen);
        // store() is called only while the export dialog is visible, so a hidden or dismissed
        // dialog saves nothing.
        if (exportPDFChooserDialog != null && exportPDFChooserDialog.isVisible()) {
            exportPDFChooserDialog.store();
        }

        // A new chooser created here is not wired to this fragment; only an existing chooser gets
        // setPdfExporter, setPdfListner and setCancelable.
        if (projectExportPDFChooserDialog == null) {
            projectExportPDFChooserDialog = ProjectExportChooserDialogFragment.newInstance(getActivity(), getResources().getString(R.string.edit_project));
        } else {
            projectExportPDFChooserDialog.setPdfExporter(this);
            projectExportPDFChooserDialog.setPdfListner(this);
            projectExportPDFChooserDialog.setCancelable(false);
        }

    }

    /**
     * Applies the staged picture state to the project and saves it. With an existing staging file
     * the path is set and the image stored; with a pending removal the path is cleared and the
     * image dropped; otherwise only the save runs.
     */
    private void saveProjectPicture(ProjectModel project) {
        IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());

        // The staging file is deleted right after being handed over, so on the next pause exists()
        // is false and the same picture is not applied again.
        if (mImageFile != null && mImageFile.exists()) {

            project.setPathToPicture(mImageFile.getPath().trim());
            projectManager.setProjectImage(project, mImageFile, false);
            BitmapUtils.deleteImageFiles(mImageFile);

        } else if (isImageRemoved()) {
            setImageRemoved(false);

            project.setPathToPicture(null);

            projectManager.setProjectImage(project, mImageFile, true);
            BitmapUtils.deleteImageFiles(mImageFile);
        }

        // This save runs in every case, including when no picture changed, and it saves
        // currentProject rather than the project argument.
        projectManager.saveProject(currentProject);
    }

    /**
     * Gallery variant: the service receives both the staging path and the picked content URI as a
     * string.
     */
    private void importProjectImage(String imageFile, Uri uri) {
        Intent serviceIntent = new Intent(getActivity(), ImportProjectImageService.class);
        serviceIntent.putExtra("PICTURE_PATH", imageFile);
        serviceIntent.putExtra("uri", uri.toString());
        getActivity().startService(serviceIntent);
    }

    /**
     * Camera variant: the photo was already written to the staging path through EXTRA_OUTPUT, so
     * only the path is sent.
     */
    private void importProjectImage(String imageFile) {
        Intent serviceIntent = new Intent(getActivity(), ImportProjectImageService.class);
        serviceIntent.putExtra("PICTURE_PATH", imageFile);
        getActivity().startService(serviceIntent);
    }


    /**
     * Deletes the staged image and flags the removal, which setProjectIcon and saveProjectPicture
     * complete later. With no staging file nothing is flagged and the stored picture stays.
     */
    private void removeProjectPicture() {
        try {
            if (mImageFile != null) {
                BitmapUtils.deleteImageFiles(mImageFile);
                setImageRemoved(true);
            }

        } catch (NullPointerException e) {
            Log.e("RemoveProjectPicture", "NullPointerException ", e);
        }

    }


    private boolean isImageRemoved() {
        return mImageRemoved;
    }

    private void setImageRemoved(boolean imageRemoved) {
        mImageRemoved = imageRemoved;
    }

    /**
     * Looks the project up again on every call, using the app-wide activity as context and the
     * app-wide selected ID, and stores the result in currentProject as a side effect. It returns
     * null when no project matches the ID.
     */
    private ProjectModel getCurrentProject() {
        IProjectManager projectManager = ThermalApp.getProjectManager(ThermalApp.getActivity());

        currentProject = projectManager.getProjectById(ThermalApp.getSelectedprojID());


        return currentProject;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Shows the project's picture, scaled to the image view's layout size, or a placeholder. A
     * decode that returns null leaves the views as they were.
     */
    private void setProjectIcon(ProjectModel project) {

        // A pending removal is completed here, before drawing: the stored file is deleted and the
        // path cleared, so the placeholder branch below runs.
        if (isImageRemoved()) {
            File toDelete = new File(project.getPathToPicture());
            BitmapUtils.deleteImageFiles(toDelete);
            project.setPathToPicture(null);
        }

        if (project != null) {
            Bitmap bm = null;
            if (project.getPathToPicture() != null) {

                // Decoding to the layout width and height keeps the bitmap near view size instead
                // of loading the full image into memory.
                bm = BitmapUtils.decodeFile(project.getPathToPicture(), imgProjectPicture.getLayoutParams().width, imgProjectPicture.getLayoutParams().height);
                if (bm != null) {
                    imgProjectPicture.setVisibility(View.VISIBLE);
                    imgProjectPicture.setImageBitmap(bm);
                    noProjectImgPicture.setVisibility(View.GONE);
                    tapAddImagetext.setVisibility(View.GONE);


                }

            } else {

                // Tablets only clear the image to a white background; phones also show the
                // placeholder icon and the tap-to-add hint.
                if (DeviceUtils.isTablet(getActivity())) {
                    imgProjectPicture.setImageResource(R.color.custom_white_background);
                } else {
                    imgProjectPicture.setImageResource(R.color.segment_background);
                    noProjectImgPicture.setVisibility(View.VISIBLE);
                    tapAddImagetext.setVisibility(View.VISIBLE);
                }

            }

        }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {


        super.onDetach();

    }

    /**
     * One click handler for the views wired in initializeTextView and onCreateView. The map icon
     * is not handled here because its later listener replaces this one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_edit_project:
                editCustomerData();
                break;
            // Both the placeholder and the picture itself open the same add-or-change flow.
            case R.id.no_project_picture:
            case R.id.img_project_picture:
                addProjectPicture();
                break;

            case R.id.clientLayout:
                editCustomerData();
                break;
            case R.id.text_customer_email_address:
                openEmailClient();
                break;
            // The flag is set after the call, whether or not a dialog was shown.
            case R.id.text_customer_phone_number:
                openCallDialog();
                callDialogOpen = true;
                break;
            default:
                break;
        }
    }

    /**
     * Renders the whole project on a worker thread and reports the outcome on the UI thread. The
     * progress dialog is kept in the field so onPause and the receivers can also dismiss it.
     */
    @Override
    public void exportPdf(final ExportSettings exportSettings) {

        final IPdfRenderer pdfRenderer = PdfRendererFactory.createPdfRenderer(getActivity());
        // The orientation is locked so a rotation cannot recreate the activity during the export;
        // API 18 and later lock the current orientation, and older versions pin landscape or
        // portrait to match the current configuration.
        progress = ProgressDialog.show(getActivity(), "", getString(R.string.exporting_to_pdf), true);
        //lock the current screen orientation while exporting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }


        // Rendering runs off the UI thread; the results come back through runOnUiThread only while
        // the fragment is still attached, otherwise the result is dropped.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // renderPdf always closes the renderer in its finally block, so the renderer is
                // finished before the UI step uses it.
                final boolean noError = renderPdf(pdfRenderer, exportSettings);
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            //release the orientation lock
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                            // Both branches dismiss the progress dialog; the lock was released
                            // just above, so the screen can rotate again once the result is shown.
                            if (noError) {
                                progress.dismiss();
                                boolean isExcuted = sendPdf(getActivity(), pdfRenderer);

                                if (!isExcuted)
                                    Toast.makeText(getActivity(), getString(R.string.failed_to_send_pdf), Toast.LENGTH_LONG).show();


                            } else {
                                progress.dismiss();
                                Toast.makeText(getActivity(), getString(R.string.failed_to_create_pdf), Toast.LENGTH_LONG).show();
                            }

                        }
                    });


            }
        }).start();


    }

    /**
     * Same flow as exportPdf but for the material calculator only. The progress dialog is local
     * here, so onPause and the receivers cannot dismiss it.
     */
    @Override
    public void exportPdfMaterial(final ExportSettings exportSettings) {

        final IPdfRenderer pdfRenderer = PdfRendererFactory.createPdfRenderer(getActivity());
        final ProgressDialog progress = ProgressDialog.show(getActivity(), "", getString(R.string.exporting_to_pdf), true);
        //lock the current screen orientation while exporting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }


        new Thread(new Runnable() {
            @Override
            public void run() {

                // The null lists and false flag ask for the material pages without plan, name or
                // header selection.
                final boolean noError = renderPdfMaterial(pdfRenderer, exportSettings, null, null, null, false);
                final Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before the lock is released, on both success and
                        // failure.
                        progress.dismiss();
                        //release the orientation lock
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                        if (noError) {
                            boolean isExcuted = sendPdf(getActivity(), pdfRenderer);

                            if (!isExcuted)
                                Toast.makeText(getActivity(), getString(R.string.failed_to_send_pdf), Toast.LENGTH_LONG).show();


                        } else {
                            Toast.makeText(getActivity(), getString(R.string.failed_to_create_pdf), Toast.LENGTH_LONG).show();
                        }

                    }
                });


            }
        }).start();


    }

    private void onExportPlan() {
        if (currentProject == null) {
            return;
        }

        if (DeviceUtils.isTablet(getActivity())) {

            exportPDFChooserDialog = ExportDialogFragment.newInstance(getActivity(), getString(R.string.project_level_export));
            exportPDFChooserDialog.setPdfExporter(this);
            exportPDFChooserDialog.setPdfListner(this);
            String tag = ExportDialogFragment.class.getName();
            exportPDFChooserDialog.show(getFragmentManager(), tag);
            isPDFDialogOpen = true;

        } else {

            ExportActivity exportActivity = new ExportActivity();
            ExportActivity.initialize(this, getString(R.string.project_level_export));
            startNextActivity(exportActivity.getClass());

        }
    }

    /**
     * Entry point for a plain export; opens the chooser with uploading turned off.
     */
    public void exportPDFcallback() {
        boolean uploadToProcore = false;
        onExportChooser(uploadToProcore);
    }


    /**
     * Opens the export options for the current project: a non-cancelable chooser dialog on
     * tablets, a chooser activity on phones. It does nothing when no project is loaded.
     */
    public void onExportChooser(Boolean uploadToProcore) {
        if (currentProject == null) {
            return;
        }

        if (DeviceUtils.isTablet(getActivity())) {

            // DialogFragment.show() will take care of adding the fragment
            // in a transaction.  We also want to remove any currently showing
            // dialog, so make our own transaction and take care of that here.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("exportDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // Create and show the dialog.
            ft.addToBackStack(null);
            // A new chooser is built on each call and wired to this fragment so its exportPdf and
            // dismiss callbacks come back here.
            projectExportPDFChooserDialog = ProjectExportChooserDialogFragment.newInstance(getActivity(), getResources().getString(R.string.edit_project));
            projectExportPDFChooserDialog.setPdfExporter(this);
            projectExportPDFChooserDialog.setPdfListner(this);
            projectExportPDFChooserDialog.setCancelable(false);
            projectExportPDFChooserDialog.show(ft, "exportDialog");

        } else {

            // The static initialize call hands this fragment and the title to the activity; the
            // instance created here is used only to obtain its class.
            ProjectExportOptionsChooserActivity exportActivity = new ProjectExportOptionsChooserActivity();
            ProjectExportOptionsChooserActivity.initialize(this, getString(R.string.project_level_export));
            startNextActivity(exportActivity.getClass());


        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the activity forward and finishes the
     * activities above it in the task instead of stacking a second copy.
     */
    private void startNextActivity(Class<?> cls) {
        Intent intent = new Intent(getActivity(), cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    /**
     * Adds pages in a fixed order, project, plans, picture plans, unattached walls and thermo
     * models, all at scale 200. It returns the status of the last page added, or false when an
     * error is caught.
     */
    @Override
    public boolean renderPdf(IPdfRenderer pdfRenderer, ExportSettings settings) {
        boolean noError = false;
        try {
            // The project page comes first; when it fails, every plan page is skipped because each
            // requires noError to still be true.
            noError = pdfRenderer.addProjectPage(currentProject);
            // Plans are added only while no earlier page failed, and only when they have walls;
            // null entries, which renderPdfNewChooser can insert for unknown IDs, are skipped.
            for (PlanModel plan : sortedPlans) {
                if (noError) {
                    if (plan != null) {
                        if (plan.hasWalls())
                            noError = pdfRenderer.addPlanPage(plan, settings, 200);

                    }
                }
            }

            // From here on, each page overwrites noError without checking it, so for example a
            // failed plan page followed by a successful thermo page returns true.
            for (PictureModel picture : picplans) {
                if (picture != null) {
                    noError = pdfRenderer.addPictureplan(picture, settings, 200);

                }
            }

            for (WallModel wall : unAttachedWalls) {
                if (wall != null) {
                    noError = pdfRenderer.addUnAttachedWall(wall, settings, 200, true);

                }
            }
            for (ThermoModel thermo : thermoModels) {
                if (thermo != null) {
                    noError = pdfRenderer.addThermoModel(thermo, settings, 200);

                }
            }

            return noError;
        } catch (OutOfMemoryError e) {
            Log.e("ProjectDetailsFragment", "OutOfMemoryError ", e);
            e.printStackTrace();
        } catch (NullPointerException npe) {
            Log.e("ProjectDetailsFragment", " NullPointerException ");
            npe.printStackTrace();
        } catch (Exception e) {
            Log.e("ProjectDetailsFragment", "Exception ", e);
        } finally {
            // The renderer is closed on every path, including after a caught error, and a failure
            // while closing is only logged.
            try {
                pdfRenderer.close();
            } catch (Exception e) {
                Log.e("ProjectDetailsFragment", "Exception ", e);
            }
        }
        return noError;
    }


    /**
     * Binds every detail view, loads any missing child data of the project, builds the sorted
     * working lists and fills the customer fields. It runs from onCreateView and again after an
     * edit result, re-finding the views each time.
     */
    private void initializeTextView() {
        // The typeface is created from an asset font on every call and applied to the customer
        // text views.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_regular.ttf");

        imgProjectPicture = (ImageView) cutomer_data_view.findViewById(R.id.img_project_picture);
        noProjectImgPicture = (ImageView) cutomer_data_view.findViewById(R.id.no_project_picture);
        tapAddImagetext= (TextView) cutomer_data_view.findViewById(R.id.text_tap_background);
        mapLauncher = (ImageView) cutomer_data_view.findViewById(R.id.mapLaunch);

        // This listener is replaced below by the openMaps listener, so map taps never reach
        // onClick.
        mapLauncher.setOnClickListener(this);
        imgProjectPicture.setOnClickListener(this);

        noProjectImgPicture.setOnClickListener(this);


        ConstraintLayout phoneLayout = (ConstraintLayout) cutomer_data_view.findViewById(R.id.phoneLayout);
        ConstraintLayout emailLayout = (ConstraintLayout) cutomer_data_view.findViewById(R.id.emailLayout);

        ConstraintLayout addressLayout = (ConstraintLayout) cutomer_data_view.findViewById(R.id.addressLayout);


        TextView txtClientInfo = (TextView) cutomer_data_view.findViewById(R.id.txtClientInfo);
        txtClientInfo.setTypeface(tf);

        final TextView textAdressCompanyName = (TextView) cutomer_data_view.findViewById(R.id.detailsClient);


        // The company name keeps the layout font on tablets; only phones switch it to the asset
        // font.
        if (!DeviceUtils.isTablet(getActivity())) {
            textAdressCompanyName.setTypeface(tf);

        }

        final TextView textAdressStreet = (TextView) cutomer_data_view.findViewById(R.id.detailsStreet);
        textAdressStreet.setTypeface(tf);

        final TextView textAddressStreetNo = (TextView) cutomer_data_view.findViewById(R.id.detailsStreetNo);
        textAddressStreetNo.setTypeface(tf);

        final TextView textPostalCode = (TextView) cutomer_data_view.findViewById(R.id.detailsPostalCode);
        textPostalCode.setTypeface(tf);

        final TextView textdetailsCity = (TextView) cutomer_data_view.findViewById(R.id.detailsCity);
        textdetailsCity.setTypeface(tf);


        textPhoneNumber = (TextView) cutomer_data_view.findViewById(R.id.text_customer_phone_number);

        textPhoneNumber.setTypeface(tf);

        textPhoneNumber.setOnClickListener(this);
        textEmail = (TextView) cutomer_data_view.findViewById(R.id.text_customer_email_address);

        textEmail.setTypeface(tf);
        textEmail.setOnClickListener(this);

        if (!DeviceUtils.isTablet(getActivity())) {
            //Set phone number and email address underlined
            textEmail.setPaintFlags(textEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            textPhoneNumber.setPaintFlags(textPhoneNumber.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        ImageView btnEditCustomerData = (ImageView) cutomer_data_view.findViewById(R.id.btn_edit_project);
        btnEditCustomerData.setOnClickListener(this);

        // The address text views are final so this listener can read their current text at tap
        // time rather than at bind time.
        mapLauncher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMaps(textAdressCompanyName, textAdressStreet, textAddressStreetNo, textPostalCode,
                        textdetailsCity);
            }
        });

        // Fresh lists on every call keep a second run after an edit from adding every item twice.
        sortedPlans = new ArrayList<>();
        picplans = new ArrayList<>();
        unAttachedWalls = new ArrayList<>();
        thermoModels = new ArrayList<>();
        calculatorModels = new ArrayList<>();
        noteModels = new ArrayList<>();
        todosModels = new ArrayList<>();

        // Each child collection is loaded through the project manager at scale 200 only when the
        // project does not already hold it, so reopening the screen reuses data already in memory.
        if (currentProject != null) {
            if (!currentProject.hasPlans()) {

                IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());

                projectManager.loadProjectPlans(currentProject, 200f);

            }

            if (!currentProject.hasWalls()) {

                IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
                projectManager.loadProjectWalls(currentProject, 200f);

            }
            if (!currentProject.hasPictureList()) {

                IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
                projectManager.loadProjectPicture(currentProject, 200f);

            }

            if (!currentProject.hasThermoMeasuring()) {

                IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
                projectManager.loadProjectThermo(currentProject, 200f);

            }

            if (!currentProject.hasCalculators()) {

                IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
                projectManager.loadProjectCalculators(currentProject, 200f);

            }

            if (!currentProject.hasNote()) {
                IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
                projectManager.loadProjectNote(currentProject, 200f);
            }

            if (!currentProject.hasTodo()) {
                IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
                projectManager.loadProjectTodo(currentProject, 200f);
            }


            // The working lists are copies, so the sorting below and the clearing in
            // renderPdfNewChooser leave the project's own collections unchanged.
            thermoModels.addAll(currentProject.getThermoList());
            sortedPlans.addAll(currentProject.getPlans());
            picplans.addAll(currentProject.getPictures());
            unAttachedWalls.addAll(currentProject.getWalls());
            calculatorModels.addAll(currentProject.getCalculator());
            noteModels.addAll(currentProject.getNote());
            todosModels.addAll(currentProject.getTodo());


            // Collections.sort uses each model's natural ordering, so every one of these model
            // types must implement Comparable.
            Collections.sort(thermoModels);
            Collections.sort(sortedPlans);
            Collections.sort(picplans);
            Collections.sort(unAttachedWalls);
            Collections.sort(calculatorModels);
            Collections.sort(noteModels);
            Collections.sort(todosModels);

        }

        if (getCurrentProject() != null) {
            String addressToNavigate = " ";

            if (!currentProject.getStreet().trim().isEmpty()) {
                addressToNavigate = addressToNavigate.concat(currentProject.getStreet() + " ");
                if (!currentProject.getStreetNo().trim().isEmpty()) {
                    addressToNavigate = addressToNavigate.concat(currentProject.getStreetNo() + "");
                }
            } else {
                if (!currentProject.getStreetNo().trim().isEmpty()) {
                    addressToNavigate = addressToNavigate.concat(currentProject.getStreetNo() + "");
                }
            }

            if (!currentProject.getZipCode().trim().isEmpty()) {
                addressToNavigate = addressToNavigate.concat(currentProject.getZipCode() + " ");
                if (!currentProject.getCity().trim().isEmpty()) {
                    addressToNavigate = addressToNavigate.concat(currentProject.getCity() + "");
                }
            } else {
                if (!currentProject.getCity().trim().isEmpty()) {
                    addressToNavigate = addressToNavigate.concat(currentProject.getCity() + "");
                }

            }


            // The text views are filled before the visibility checks below, which hide rows by the
            // length of this text.
            textAddressStreetNo.setText(currentProject.getStreetNo());
            textAdressStreet.setText(currentProject.getStreet());
            textEmail.setText(currentProject.getEmail());
            textPhoneNumber.setText(currentProject.getPhone());
            textPostalCode.setText(currentProject.getZipCode());

            textdetailsCity.setText(currentProject.getCity());

            // Only 7-inch tablets in landscape widen the company name to 17 ems; other devices
            // keep the layout width.
            if (DeviceUtils.isTablet(getActivity().getApplicationContext()) && DeviceUtils.isLandscape(getActivity().getApplicationContext())
                    && getActivity().getApplicationContext().getResources().getInteger(R.integer.screen_size) == 7) {
                textAdressCompanyName.setEms(17);
            }
            textAdressCompanyName.setText(currentProject.getCustomerName());

            checkPhoneDetailsVisibility(phoneLayout);

            checkEmailDetailsVisibility(emailLayout);

            checkAdressVisibility(textAdressCompanyName, textAdressStreet, textPostalCode, textdetailsCity, textAddressStreetNo, addressLayout);

            // The header falls back to the generic client string only when both names are empty;
            // with only one name, for example first name Ann, it shows "Ann " with a trailing
            // space.
            if (currentProject.getFirstName().length() == 0 && currentProject.getLastName().length() == 0) {
                txtClientInfo.setText(getResources().getString(R.string.client_info));
            } else {
                txtClientInfo.setText(currentProject.getFirstName() + " " + currentProject.getLastName());
            }

        }


    }

    /**
     * Hides each address line whose text is empty and shows the rest; the text must already be
     * set. The whole block is hidden only when all five lines are empty.
     */
    private void checkAdressVisibility(TextView textAdressCompanyName, TextView textAdressStreet, TextView textPostalCode, TextView textdetailsCity, TextView textAddressStreetNo, ConstraintLayout addressLayout) {

        if (textAdressCompanyName.length() == 0) {
            textAdressCompanyName.setVisibility(View.GONE);
        } else {
            textAdressCompanyName.setVisibility(View.VISIBLE);
        }

        if (textAdressStreet.length() == 0) {
            textAdressStreet.setVisibility(View.GONE);
        } else {
            textAdressStreet.setVisibility(View.VISIBLE);
        }
        if (textPostalCode.length() == 0) {
            textPostalCode.setVisibility(View.GONE);
        } else {
            textPostalCode.setVisibility(View.VISIBLE);
        }
        if (textdetailsCity.length() == 0) {
            textdetailsCity.setVisibility(View.GONE);
        } else {
            textdetailsCity.setVisibility(View.VISIBLE);
        }
        if (textAddressStreetNo.length() == 0) {
            textAddressStreetNo.setVisibility(View.GONE);
        } else {
            textAddressStreetNo.setVisibility(View.VISIBLE);
        }
        // TextView.length() is the length of the shown text, so a field holding only spaces still
        // counts as present.
        if (textAdressCompanyName.length() == 0 && textAdressStreet.length() == 0 && textAddressStreetNo.length() == 0 && textdetailsCity.length() == 0 && textPostalCode.length() == 0) {
            addressLayout.setVisibility(View.GONE);
        } else {
            addressLayout.setVisibility(View.VISIBLE);
        }


    }


    /**
     * Hides the phone row for an empty number. getPhone() must not return null, because its length
     * is read without a check.
     */
    private void checkPhoneDetailsVisibility(ConstraintLayout phoneLayout) {

        if (currentProject.getPhone().length() == 0) {
            phoneLayout.setVisibility(View.GONE);

        } else {
            phoneLayout.setVisibility(View.VISIBLE);
        }
        textPhoneNumber.setText(currentProject.getPhone());
    }

    /**
     * Unlike the phone check, a null email is handled explicitly, and both null and empty hide the
     * row.
     */
    private void checkEmailDetailsVisibility(ConstraintLayout emailLayout) {
        if (currentProject.getEmail() == null) {
            emailLayout.setVisibility(View.GONE);
        } else if (currentProject.getEmail().length() == 0) {
            emailLayout.setVisibility(View.GONE);
        } else {
            emailLayout.setVisibility(View.VISIBLE);
        }
        textEmail.setText(currentProject.getEmail());

    }

    /**
     * Builds a chooser whose main target is a gallery pick, with extra entries for photo removal
     * and for each camera app. The first parameter is a string resource for the chooser title, not
     * a request code.
     */
    private void openImportImageIntent(int requestCodeRes, Bitmap bitmapImage) {

        final List<Intent> cameraIntents = new ArrayList<>();

        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        final PackageManager packageManager = getActivity().getPackageManager();

        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

        // The removal entry is offered only when the existing picture decoded, and it is placed
        // before the camera entries.
        if (bitmapImage != null) {
            Intent removePhototIntent = new Intent(getActivity(), RemoveProjectPhotoActivity.class);
            cameraIntents.add(removePhototIntent);
        }

        // One explicit intent per camera app, each aimed at that app's capture activity, so each
        // app shows up as its own chooser entry.
        for (ResolveInfo res : listCam) {

            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.setAction("android.media.action.IMAGE_CAPTURE");
            // Every camera entry writes to the same staging URI, so whichever app the user picks
            // fills mImageFile.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputuri);

            cameraIntents.add(intent);
        }

        // Filesystem
        final Intent galleryIntent;
        // Before KitKat the generic content picker is used; from KitKat on, the gallery is queried
        // directly through the media store URI. Both are limited to JPEG images.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/jpeg");
        } else {
            galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setType("image/jpeg");
        }

        // Chooser
        final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(requestCodeRes));
        // EXTRA_INITIAL_INTENTS adds the removal and camera entries ahead of the apps that match
        // the gallery intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        // All entries, including removal, return with REQUEST_IMPORT_ICON; a removal is recognised
        // later through the static flag rather than through this code.
        startActivityForResult(chooserIntent, REQUEST_IMPORT_ICON);
    }


    /**
     * Handles results from the image chooser, the mail fallback, photo removal, the edit screen
     * and the two upload steps. The first group is exclusive, while the later checks on result
     * codes and request codes 300 and 301 run independently of it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ICON was found
        if (requestCode == REQUEST_IMPORT_ICON && resultCode == Activity.RESULT_OK && getCurrentProject() != null) {

            // Camera is assumed by default, so an OK result with no data at all counts as a
            // capture written through EXTRA_OUTPUT.
            boolean isCamera = true;
            // A capture action or inline-data means camera; with no action, a data URI means a
            // gallery pick and no URI means camera.
            if (data != null) {

                final String action = data.getAction();
                if (action != null) {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (!isCamera)
                        isCamera = action.equals("inline-data");
                } else {
                    if (data.getData() != null)
                        isCamera = false;
                    else
                        isCamera = true;
                }

            }
            if (isCamera) {


                // mImageFile is null when the fragment was recreated after the chooser opened, so
                // the same fixed staging path is rebuilt here.
                if (mImageFile == null) {
                    File rootDir = new File(FileUtils.getRootDataDir(getActivity()).toString());

                    if (!rootDir.exists()) {
                        rootDir.mkdir();
                    }

                    mImageFile = new File(rootDir, "project.jpeg");
                }

                if (mImageFile != null) {
                    importProjectImage(mImageFile.toString());
                }

            } else {
                // The gallery image is resolved into a staging file named project.jpeg; a null
                // result means the pick could not be read and triggers the toast below.
                mImageFile = FileUtils.chooseImageFromGallery(getActivity(), data, "project.jpeg");
                if (mImageFile != null) {
                    Uri selectedImagePath = data.getData();
                    importProjectImage(mImageFile.toString(), selectedImagePath);
                }

            }
            // Only a null staging file gives feedback; a failed import in the service is not
            // reported here.
            if (mImageFile == null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.import_picture_problem), Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 10 && resultCode == Activity.RESULT_CANCELED) {

            // Request 10 with a cancel result mails the last PDF path stored in filePath, using
            // the project name as subject.
            if (filePath != null) {
                exportPdfViaMail(filePath, currentProject.getName());

            }
        } else {
            // Any other request reaches this branch; the static removal flag is cleared at once so
            // it is acted on only once, and the project is marked modified.
            if (RemoveProjectPhotoActivity.sRemoveImage) {
                RemoveProjectPhotoActivity.sRemoveImage = false;
                removeProjectPicture();
                currentProject.setModified(true);
            }
        }

        // Reloads the project and rebinds all fields, which also rebuilds the export lists from
        // the edited project.
        if (resultCode == REQUEST_EDIT_PROJECT) {
            currentProject = getCurrentProject();
            initializeTextView();
        }

        // The activity is finished first; on tablets onBackPressed is then called on it as well.
        if (resultCode == REQUEST_CHANGE_ICON) {
            getActivity().finish();
            if (DeviceUtils.isTablet(getActivity())) {
                 getActivity().onBackPressed();
            }
        }

        //Returning from OAuth2ProcoreActivity
        if (requestCode == 300) {
            // An OK result leads on to target folder selection; a cancel is only logged.
            if (resultCode == Activity.RESULT_OK) {
                Log.d("ProjectExportOptionsChooserActivity", "Returned from OAuth2ProcoreActivity - Activity.RESULT_OK");
                selectProcoreTargetFolder();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("ProjectExportOptionsChooserActivity", "Returned from OAuth2ProcoreActivity - Activity.RESULT_CANCELED");
            }
        }

        //Returning from result of target folder selection activity
        if (requestCode == 301) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("ProjectExportOptionsChooserActivity", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_OK");
                try {
                    // Each value is taken from the result extras and may be null when the picker
                    // did not send that key.
                    targetFolder.put("companyId", data.getStringExtra("companyId"));
                    targetFolder.put("companyName", data.getStringExtra("companyName"));
                    targetFolder.put("projectId", data.getStringExtra("projectId"));
                    targetFolder.put("projectName", data.getStringExtra("projectName"));
                    targetFolder.put("folderId", data.getStringExtra("folderId"));
                    targetFolder.put("folderName", data.getStringExtra("folderName"));

                    // The flag has to be set before the chooser reopens, so that the
                    // PROJECT_PDF_CREATED receiver sends the finished PDF to the upload instead of
                    // sharing it.
                    uploadToProcore = true;
                    onExportChooser(uploadToProcore);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("ProjectExportOptionsChooserActivity", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_CANCELED");
            }
        }

    }



    /**
     * Handles the logo and PDF broadcasts registered in onResume. Every action first clears the
     * global PDF-in-progress flag and closes the progress dialog, including the error action,
     * which needs no other handling.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A static flag in DialogUtil, shared across the app; clearing it here ends the
            // in-progress state for every screen that reads it.
            DialogUtil.isPDFProcessEnabled = false;
            if (progress != null && progress.isShowing())
                progress.dismiss();


            // On success the staged image is decoded and, when decodable, shown and stored in the
            // project at once; the staging file is then deleted, so the next onPause finds no file
            // and does not store it again.
            if ("TEMPLATE_LOGO_CREATE_OK".equals(action)) {
                IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());

                // The path is rebuilt from the broadcast's context instead of reusing mImageFile,
                // so this works even when the fragment lost its staging reference.
                mImageFile = new File(FileUtils.getRootDataDir(context), "project.jpeg");
                Bitmap bm = BitmapFactory.decodeFile(mImageFile.getPath());

                if (bm != null) {
                    imgProjectPicture.setVisibility(View.VISIBLE);
                    imgProjectPicture.setImageBitmap(bm);
                    noProjectImgPicture.setVisibility(View.GONE);
                    tapAddImagetext.setVisibility(View.GONE);
                    currentProject.setModified(true);
                    projectManager.setProjectImage(currentProject, mImageFile, false);
                    BitmapUtils.deleteImageFiles(mImageFile);
                }
            } else if ("PROJECT_PDF_CREATED".equals(action)) {

                // Releases the orientation lock taken in the tablet exportPdf before the result is
                // handled.
                ProjectDetailsFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                if (progress != null && progress.isShowing())
                    progress.dismiss();

                if (intent != null) {
                    // The upload flag set by the folder result decides whether the PDF is uploaded
                    // or shared; sharing receives the saved language key so it can act on the
                    // language used before the export.
                    if (uploadToProcore) {
                        uploadFileToProcore(intent);
                    } else {
                        ExportUtils.handleShareFileCreated(intent, filePath, currentProject, getContext(), setLocale, appSettings);
                    }
                }

            }
        }
    };

    private void startOAuth2ProcoreActivity() {
    }

    private void selectProcoreTargetFolder() {
    }


    /**
     * Called by the export dialogs with their open state, which onSaveInstanceState then saves.
     */
    @Override
    public void onDialogDismiss(boolean b) {
        isPDFDialogOpen = b;

    }

    /**
     * Adds the material calculator pages at scale 200 and closes the renderer. OutOfMemoryError
     * and NullPointerException are logged and turned into a return value instead of reaching the
     * worker thread.
     */
    @Override
    public boolean renderPdfMaterial(IPdfRenderer pdfRenderer, ExportSettings exportSettings, ArrayList<String> planAreas, ArrayList<String> planName, ArrayList<String> headerName, boolean isHeaderAlone) {
        boolean noError = false;
        try {

            // All selection arguments are passed on as null and false, whatever the caller gave.
            noError = pdfRenderer.addMaterialcalculator(exportSettings, 200, null, null, null, false);
            pdfRenderer.close();
            return true;


        } catch (OutOfMemoryError e) {
            Log.e("ProjectDetailsFragment", "OutOfMemoryError ", e);

        } catch (NullPointerException npe) {
            Log.e("ProjectDetailsFragment", " NullPointerException ");
            npe.printStackTrace();
        }
        return noError;
    }

    /**
     * Tablet export from the chooser dialog. It shows progress, switches resources to English for
     * four resource-defined locales, locks the orientation and starts the service through
     * renderPdfNewChooser. With a null activity nothing happens.
     */
    @Override
    public void exportPdf(Activity activity, ExportSettings exportSettings, ArrayList<String> sortedPlanTags, ArrayList<String> sortedSketchTags, ArrayList<String> sortedWallTags, ArrayList<String> sortedMeasurementplanTags, ArrayList<String> sortedPictureplanTags, ArrayList<String> sortedCalculatorsTags, ArrayList<String> sortedThermalTags, Boolean resetMaterial, Boolean notescheck, Boolean todocheck, ArrayList<String> sortedNotes, ArrayList<String> sortedTodos, ArrayList<String> sortedMeasurements) {
        final IPdfRenderer pdfRenderer;
        DeviceUtils.isTablet(activity);


        if (activity != null) {
            // The progress dialog stays open after this method returns; the PROJECT_PDF_CREATED
            // receiver or onPause dismisses it.
            progress = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.exporting_to_pdf), true);

            Configuration conf = new Configuration();
            // Each of the four branches does the same thing: it saves the current language key and
            // the matched locale string, then makes English the default locale and resource
            // configuration and stores the default language key in the settings.
            if (appSettings.getLocale().toString().equals(activity.getResources().getString(R.string.lang_thai_export))) {
                setLocaleKey = getResources().getString(R.string.lang_thai_export);
                setLocale = appSettings.getLanguageKey();

                Locale local = new Locale("en");
                Locale.setDefault(local);
                conf.locale = local;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                activity.getResources().updateConfiguration(conf, null);
            } else if (appSettings.getLocale().toString().equals(activity.getResources().getString(R.string.lang_arabic_export))) {
                setLocaleKey = getResources().getString(R.string.lang_arabic_export);
                setLocale = appSettings.getLanguageKey();

                Locale local = new Locale("en");
                Locale.setDefault(local);
                conf.locale = local;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                activity.getResources().updateConfiguration(conf, null);
            } else if (appSettings.getLocale().toString().equals(activity.getResources().getString(R.string.lang_farsi_export))) {
                setLocaleKey = getResources().getString(R.string.lang_farsi_export);
                setLocale = appSettings.getLanguageKey();

                Locale local = new Locale("en");
                Locale.setDefault(local);
                conf.locale = local;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                activity.getResources().updateConfiguration(conf, null);
            } else if (appSettings.getLocale().toString().equals(activity.getResources().getString(R.string.lang_ko))) {
                setLocaleKey = getResources().getString(R.string.lang_ko);
                setLocale = appSettings.getLanguageKey();

                Locale local = new Locale("en");
                Locale.setDefault(local);
                conf.locale = local;
                appSettings.setLanguageKey(getResources().getString(R.string.default_language));
                activity.getResources().updateConfiguration(conf, null);
            }


            // The renderer is created after the locale switch, so its resources use the English
            // configuration.
            pdfRenderer = PdfRendererFactory.createPdfRenderer(activity);
            // A second dialog is shown only if the one above is no longer showing.
            if (progress != null && !progress.isShowing()) {
                progress = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.exporting_to_pdf), true);
            }
            //lock the current screen orientation while exporting
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }

            // Runs on the UI thread; the PDF itself is produced by the service started inside, and
            // its completion arrives as a broadcast rather than as this call's return value.
            renderPdfNewChooser(activity,pdfRenderer, exportSettings, sortedPlanTags, sortedSketchTags, sortedWallTags, sortedMeasurementplanTags, sortedPictureplanTags, sortedCalculatorsTags, sortedThermalTags, resetMaterial ,notescheck,todocheck,sortedNotes,sortedTodos,sortedMeasurements);
        }
    }

    /**
     * Rebuilds the working lists from the chooser's tag lists and starts PDFExportService with the
     * tags and flags. It returns true once the service has been started, and noError, which is
     * false unless the project page succeeded, when an error is caught.
     */
    private boolean renderPdfNewChooser(Activity act,IPdfRenderer pdfRenderer, ExportSettings exportSettings, ArrayList<String> sortedPlanTags, ArrayList<String> sortedSketchTags, ArrayList<String> sortedWallTags,
                                        ArrayList<String> sortedMeasurementplanTags, ArrayList<String> sortedPictureplanTags,
                                        ArrayList<String> sortedCalculatorsTags, ArrayList<String> sortedThermalTags, Boolean resetMaterial, Boolean notescheck, Boolean todocheck, ArrayList<String> sortedNotes,ArrayList<String> sortedTodos, ArrayList<String> sortedMeasurements) {
        boolean noError = false;
        try {
            // The project page goes into this local renderer, which is closed below; the service
            // receives only IDs and flags, not this renderer.
            noError = pdfRenderer.addProjectPage(currentProject);
            // The tag lists are stored by reference, not copied, so later clearing in
            // resetMaterialCalculation also empties the caller's lists.
            if (sortedPlanTags.size() > 0) {
                selectedPlanIds = sortedPlanTags;
            }
            if (sortedWallTags.size() > 0) {
                selectedWallIds = sortedWallTags;
            }
            // Clearing first makes the lists reflect only the current selection, in chooser order,
            // instead of the whole sorted project.
            sortedPlans.clear();
            picplans.clear();
            unAttachedWalls.clear();
            thermoModels.clear();
            calculatorModels.clear();
            noteModels.clear();
            todosModels.clear();

            for (String planTag: sortedPlanTags) {
                PlanModel planModel = currentProject.getPlanById(planTag);

                sortedPlans.add(planModel);
            }
            // Sketch tags are looked up as plans and appended after the plans into the same list;
            // an ID with no match adds null.
            for (String planTag: sortedSketchTags) {
                PlanModel planModel = currentProject.getPlanById(planTag);

               sortedPlans.add(planModel);
            }
            for (String planTag: sortedPictureplanTags) {
                PictureModel pictureModel = currentProject.getPictureModelById(planTag);

                picplans.add(pictureModel);
            }
            for (String planTag: sortedWallTags) {
                WallModel wallModel = currentProject.getWallById(planTag);

              unAttachedWalls.add(wallModel);
            }
            for (String planTag: sortedCalculatorsTags) {
                CalculatorModel calculatorModel = currentProject.getCalculatorById(planTag);

                calculatorModels.add(calculatorModel);
            }
            for (String planTag: sortedMeasurementplanTags) {
                ThermoModel thermoModel = currentProject.getThermoById(planTag);

                thermoModels.add(thermoModel);
            }
            for (String planTag: sortedNotes) {
                NoteModel notemodel = currentProject.getNoteById(planTag);
                noteModels.add(notemodel);
            }

            for (String planTag: sortedTodos) {
                NoteModel todoModel = currentProject.getTodoById(planTag);
                noteModels.add(todoModel);
            }
            // The extras carry the project ID, plan, picture, thermo, thermal, note, to-do and
            // measurement tags, the two check flags, a project-level marker and the language code
            // read from the settings' locale at this point.
            Intent serviceIntent = new Intent(act, PDFExportService.class);
            serviceIntent.putExtra("ProjectID", currentProject.getIdentifier());
            serviceIntent.putExtra("SortedPlans", sortedPlanTags);
            serviceIntent.putExtra("SortedPictures", sortedPictureplanTags);
            serviceIntent.putExtra("SortedThermos", sortedMeasurementplanTags);
            serviceIntent.putExtra("SortedThermalImages", sortedThermalTags);
            serviceIntent.putExtra("notescheck", notescheck);
            serviceIntent.putExtra("todocheck", todocheck);
            serviceIntent.putExtra("sortedNotes", sortedNotes);
            serviceIntent.putExtra("sortedTodos", sortedTodos);
            serviceIntent.putExtra("sortedMeasurements", sortedMeasurements);
           serviceIntent.putExtra("isProjectLevelExport", true);
            serviceIntent.putExtra("language",appSettings.getLocale().getLanguage());
            // startService only queues the work and returns; the result comes back through the
            // PROJECT_PDF_CREATED broadcast.
            act.startService(serviceIntent);

            // Resetting happens after the service has been started, so the reset selections are
            // not the ones sent.
            if (resetMaterial) {
                resetMaterialCalculation();
            }
            pdfRenderer.close();
            return true;


        } catch (OutOfMemoryError e) {
            Log.e("ProjectDetailsFragment", "OutOfMemoryError ", e);

        } catch (NullPointerException npe) {
            Log.e("ProjectDetailsFragment", " NullPointerException ");
            npe.printStackTrace();
        } catch (Exception e) {
            Log.e("ProjectDetailsFragment", "Exception ", e);
        }
        return noError;
    }

    /**
     * Clears the material selections in place and zeroes the plan and wall totals and the door,
     * window and energy counters; the door and window area fields are not reset.
     */
    private void resetMaterialCalculation() {

        // Every list is checked for null, since some are assigned only when a non-empty selection
        // was made.
        if (selectedPlanIds != null) {
            selectedPlanIds.clear();
        }
        if (selectedWallIds != null) {
            selectedWallIds.clear();
        }

        if (selectedAreas != null) {
            selectedAreas.clear();
        }
        if (selectedName != null) {
            selectedName.clear();
        }
        if (selectedHeaders != null) {
            selectedHeaders.clear();
        }
        totalPlanArea = 0.0;
        totalWallArea = 0.0;
        unattachedWallDoorCount = 0;
        unattachedWallEnergyCount = 0;
        unattachedWallWindowCount = 0;
    }

    private double computeWallArea(WallModel wallModel) {

        double wallArea = 0.0;
        doorArea = windowArea = 0.0;
        final double defaultHeight = 2450.0;


        double wallHeight1 = wallModel.getMeasureHeight1();
        if (wallHeight1 <= 0) {
            wallHeight1 = defaultHeight;
        }
        double wallHeight2 = wallModel.getMeasureHeight2();
        if (wallHeight2 <= 0) {
            wallHeight2 = defaultHeight;
        }

        double wallLength1 = wallModel.getMeasureLength1();
        if (wallLength1 <= 0) {
            wallLength1 = defaultHeight;
        }
        double wallLength2 = wallModel.getMeasureLength2();
        if (wallLength2 <= 0) {
            wallLength2 = defaultHeight;
        }

        double wallArea1 = wallHeight1 * wallLength1;
        double wallArea2 = wallHeight2 * wallLength2;

        wallArea = wallArea1 + wallArea2;

        for (ObjectModel objectModel : wallModel.getAllObjects()) {
            if (objectModel.getObjectType().equals(ObjectType.Door)) {
                double objectArea = objectModel.getWidth() * objectModel.getHeight();
                doorArea = objectArea;
                wallArea = wallArea - objectArea;
            }
            if (objectModel.getObjectType().equals(ObjectType.Window)) {
                double objectArea = objectModel.getWidth() * objectModel.getHeight();
                windowArea = objectArea;

                wallArea = wallArea - objectArea;
            }
        }
        return wallArea;
    }

    @Override
    public boolean sendPdf(Activity activity, IPdfRenderer pdfRenderer) {
        return false;
    }

    /**
     * Called from the PDF receiver when an upload was requested. It shows a progress dialog,
     * records the PDF path in the static filePath and removes the sticky broadcast that carried
     * it.
     */
    public void uploadFileToProcore(Intent data) {

        // The dialog text is fixed English, not a string resource, and mReceiverProcoreExport
        // dismisses it when the upload result arrives.
        progress = ProgressDialog.show(getActivity(), "", "Uploading to Procore", true);

        if (data != null) {
            // filePath is static, so this path outlives the fragment and is also the one the
            // request 10 cancel path mails.
            filePath = data.getStringExtra("PDF_FILE_PATH");
            try {
                if (filePath != null) {
                    File exportFile = new File(filePath);
                    if (exportFile.exists()) {

                        String lblName = currentProject.getName().replace(' ', '_') + "_Picture";
                        uploadToProcore = false;

                    }

                }
                // The broadcast is removed even when the path is missing or the file does not
                // exist; only ActivityNotFoundException is caught.
                getActivity().removeStickyBroadcast(data);

            } catch (ActivityNotFoundException ex) {
                Log.e("TAG","ActivityNotFoundException ",ex);
                ex.printStackTrace();
            }
        }
    }


    /**
     * Shows the outcome of an upload. The progress dialog is dismissed for any broadcast this
     * receiver gets, before the action is checked.
     */
    private final BroadcastReceiver mReceiverProcoreExport = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // It is dismissed before the action check so a stuck upload dialog closes even if the
            // intent carries an unexpected action.
            if (progress != null && progress.isShowing())
                progress.dismiss();

            if (intent != null) {
                String action = intent.getAction();
                if ("PROCORE_UPLOAD_RESULT".equals(action)) {
                    String alertTitle = intent.getStringExtra("PROCORE_UPLOAD_RESULT");
                    String alertMessage = intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");

                    // The message names the document after the project with spaces replaced by
                    // underscores, for example project Site A gives "Document titled
                    // Site_A_Picture" followed by the result message extra.
                    AlertDialogueUtil.displayAlertDialogue(getActivity() , alertTitle , "Document titled " + currentProject.getName().replace(' ', '_') + "_Picture" + alertMessage );
                }
            }
        }
    };
}
