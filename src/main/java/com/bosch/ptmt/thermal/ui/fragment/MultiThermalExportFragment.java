/*
 * Shows the selected project's thermal pictures in a two-column grid and lets the user pick some
 * of them for export as one PDF, through a background service, or as JPEG files; it also starts
 * import of new thermal images and deletes pictures. The grid is rebuilt by refreshPlanList from
 * the project whenever the view is created, the fragment resumes or a result returns. That list is
 * kept in the thermoList field, and the export code reads each item's isSelected flag from it. A
 * PDF export runs from onSharePdf to requestMultiplePictureExport, which starts PDFExportService;
 * mReceiverPDF, registered only between onResume and onPause, handles the PROJECT_PDF_CREATED
 * broadcast, hides the progress card and hands the result to ExportUtils. Deletion either goes
 * through the confirmation MyDialogFragment, which reads the static currentThermal and reports
 * back to onActivityResult, or happens at once in onDeleteCallback; onCreateView casts the host
 * activity to RetrieveCustomerData, so it must be one.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.project.JpegExport;
import com.bosch.ptmt.thermal.service.project.PDFExportService;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.activity.ThermalActivity;
import com.bosch.ptmt.thermal.ui.activity.ThermalImagesImportActivity;
import com.bosch.ptmt.thermal.ui.adapter.MultiExportAdapter;
import com.bosch.ptmt.thermal.ui.interfaces.EnableShareButton;
import com.bosch.ptmt.thermal.ui.interfaces.ExportDialogListener;
import com.bosch.ptmt.thermal.ui.interfaces.ThermalAdapterCallback;
import com.bosch.ptmt.thermal.ui.view.FloatingButton;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.DialogUtil;
import com.bosch.ptmt.thermal.utils.ExportUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MultiThermalExportFragment extends BaseListFragment implements ExportDialogListener,
        View.OnClickListener, ThermalAdapterCallback, EnableShareButton {


    /**
     * Target request code of the delete confirmation dialog; onActivityResult rebuilds the grid
     * when a RESULT_OK comes back under this code.
     */
    private static final int REFRESH_FRAGMENT = 1;
    private ProjectModel currentProject;
    private FloatingButton addThermalImgBtn;
    /**
     * Static so that the static nested MyDialogFragment can read the picture chosen for deletion;
     * onClick sets it before the dialog is shown, and every instance of this fragment shares it.
     */
    private static PictureModel currentThermal;
    private IBTDeviceManager btDeviceMgr;
    /**
     * Adapter created by onDeleteCallback after a deletion; the other refresh paths replace
     * thermalAdapter instead.
     */
    private MultiExportAdapter thermalImageListAdapter;
    private RecyclerView thermalRecylerView;
    private MultiExportAdapter thermalAdapter;
    private PictureModel thermalImageModel;
    private Button btnMultiShare;
    public static View planView;
    private File file = null;
    private static final String DELETE_POPUP_OPEN = "DELETE_POPUP_OPEN";
    private static String filePath;
    private Context context;
    private ProgressBar gradientProgressBar;
    private ProgressDialog progress;
    private boolean isThermal = false;
    private WifiManager wifiManager;
    /**
     * Raw lists filled by initData: non-thermal pictures go into this one and thermal pictures
     * into thermalModelList, and both are sorted with the same comparator.
     */
    private ArrayList pictureModelList;
    /**
     * Thermal pictures of the current project, sorted and free of nulls, rebuilt as a new list on
     * each refreshPlanList call; showProgressCard, onJPEGExport and requestMultiplePictureExport
     * read the selection flags from it.
     */
    private ArrayList<PictureModel> thermoList;
    private ArrayList thermalModelList;
    /**
     * Identifiers of the selected pictures in grid order; it is cleared and refilled on each PDF
     * request and sent to the service as the SortedThermalImages extra.
     */
    private ArrayList<String> pdfPictureList = new ArrayList<>();
    /**
     * Stays empty; it is sent in place of the plan list and the ordinary picture list in the PDF
     * request.
     */
    private ArrayList<String> emptyList = new ArrayList<>();
    /**
     * Both flags are used by onSaveInstanceState; exportCalled is true from onSharePdf until
     * mReceiverPDF runs.
     */
    private boolean orientationChange = false;
    private boolean pauseCalled = false;
    private boolean exportCalled = false;
    /**
     * True once the delete icon has been tapped; it is saved under DELETE_POPUP_OPEN and, on
     * restore, leads onCreateView to keep the soft keyboard hidden.
     */
    private Boolean isShowingDialog = false;
    private boolean isBluetoothRegistered = false;
    private CardView progressCardView;
    private TextView txtPdfCount;
    private TextView txtProcessing;
    private ExportSettings exportSettings;
    private AppSettings appSettings;
    /**
     * Holds this fragment, assigned in onCreateView, so the anonymous share-button listener can
     * pass it to DialogUtil.showExport.
     */
    ExportDialogListener exportDialogListener;

    /**
     * Becomes true in onActivityResult whenever btDeviceMgr is non-null and is registered again
     * with the activity.
     */
    public boolean isBluetoothRegistered() {
        return isBluetoothRegistered;
    }

    private void setBluetoothRegistered(boolean isBluetoothRegistered) {
        this.isBluetoothRegistered = isBluetoothRegistered;
    }

    /**
     * Callback for the PDF choice in the export dialog; the host's title becomes the project name
     * with each non-word character replaced by an underscore, so "Attic 2/B" becomes
     * "Attic_2_B.pdf", and trimming first keeps leading and trailing spaces from turning into
     * underscores.
     */
    @Override
    public void onSharePdf(PictureModel picture) {
        if (getActivity() != null && getActivity() instanceof RetrieveCustomerData) {
            ((RetrieveCustomerData)getActivity()).changePDFTitle(
                    currentProject.getName().trim().replaceAll("\\W", "_") + ".pdf");
        }
        exportCalled = true;
        gradientProgressBar.setVisibility(View.VISIBLE);
        // Half-filled bar marks the export as started; mReceiverPDF sets it to 100 when the PDF is
        // ready.
        gradientProgressBar.setProgress(50);
        // The progress card must be shown before the service starts, because it counts the
        // selected pictures from thermoList while the grid is hidden.
        showProgressCard();
        requestMultiplePictureExport();

    }

    /**
     * A single-picture PDF is not produced from this screen, so this callback does nothing.
     */
    @Override
    public void onShareSinglePDF() {
    }

    /**
     * Callback for the JPEG choice in the export dialog; it skips null, non-thermal and unselected
     * entries and asks JpegExport for the URIs of each selected thermal picture.
     */
    @Override
    public void onJPEGExport() {
        JpegExport jpegExport = new JpegExport(context);
        ArrayList<Uri> uriList = new ArrayList<>();
        PictureModel pictureModel;
        for (int i = 0; i < thermoList.size(); i++) {
            pictureModel = thermoList.get(i);
            if (pictureModel != null) {
                if (pictureModel.isThermalPicture()) {
                    if (pictureModel.isSelected) {
                        thermalImageModel = pictureModel;
                        uriList = jpegExport.exportThermalJpegImage(thermalImageModel);
                    }
                }
            }
        }
        // The URI list and the project name go to JpegExport as one export; afterwards the host
        // activity is told to check its fragment state, as the PDF path also does.
        jpegExport.exportAsJpeg(uriList, currentProject.getName());
        if (getActivity() != null && getActivity() instanceof  RetrieveCustomerData) {
            ((RetrieveCustomerData)getActivity()).checkFragmentState();
        }

    }

    //To enable/disable share button
    @Override
    public void enableButton(Boolean value) {
        // The enabled and disabled colours match those set in onCreateView and hideProgressCard;
        // it reads the context field, so it needs onAttach to have run.
        if (value) {
            btnMultiShare.setBackgroundColor(context.getColor(R.color.grid_item_text_color));
            btnMultiShare.setClickable(true);
        } else {
            btnMultiShare.setBackgroundColor(context.getColor(R.color.divider_color));
            btnMultiShare.setClickable(false);
        }
    }

    /**
     * The fragment takes no arguments; all its data comes from the project selected in ThermalApp.
     */
    public static MultiThermalExportFragment newInstance() {
        return new MultiThermalExportFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_thermal_export, container,
                false);
        // getCurrentProject also writes the field; initData and refreshPlanList both depend on it,
        // and a null project gives an empty grid.
        currentProject = getCurrentProject();
        setHasOptionsMenu(true);
        exportDialogListener = this;
        // The application context's WifiManager is used later to read the connected SSID, both for
        // the import check and in createThermalImages.
        wifiManager = (WifiManager) getActivity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // initView must run first, because the share-button setup below and the final colour
        // change use the views it binds.
        initView(view);
        initData();
        // The dialog is opened in "MultiImage" mode and reports the user's choice to
        // exportDialogListener, which is this fragment, through onSharePdf or onJPEGExport.
        btnMultiShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.showExport(getActivity(), exportDialogListener,"MultiImage");
            }
        });

        ((RetrieveCustomerData)getActivity()).changeNavtoClose();
        ((RetrieveCustomerData) getActivity()).changeTitletoExport();

        // The grid view is looked up here and not in initView, so anything that touches
        // thermalRecylerView needs onCreateView to have run.
        thermalRecylerView = (RecyclerView) view.findViewById(R.id.multi_list_recyclerview);
        TextView txtPdfName = (TextView) view.findViewById(R.id.label_thermal_name);

        // Only a true flag is ever saved, so a missing key reads back as false and the keyboard
        // mode is left alone.
        if (savedInstanceState != null) {
            isShowingDialog = savedInstanceState.getBoolean(DELETE_POPUP_OPEN);
            if (isShowingDialog) {
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

        }
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The local variable hides the field, but it refers to the same list object that
        // refreshPlanList stored there; when the project has no thermal pictures, neither an
        // adapter nor a layout manager is set.
        ArrayList<PictureModel> thermoList = (ArrayList) refreshPlanList();
        thermoList.removeAll(Collections.singleton(null));
        if (thermoList.size()!= 0) {
            thermalAdapter = new MultiExportAdapter(getActivity(), thermoList, this, this);
            thermalRecylerView.setAdapter(thermalAdapter);
            thermalRecylerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        }

        // The share button starts disabled; enableButton turns it on.
        btnMultiShare.setBackgroundColor(context.getColor(R.color.divider_color));
        btnMultiShare.setClickable(false);
        return view;
    }

    /**
     * Binds the views used by the progress card and the share button; taps on the add button go to
     * this fragment's onClick.
     */
    private void initView(View view) {
        addThermalImgBtn = (FloatingButton) view.findViewById(R.id.btn_add_thermal_image);
        btnMultiShare = (Button) view.findViewById(R.id.btnMultiShare);
        gradientProgressBar = (ProgressBar) view.findViewById(R.id.gradientPDFBar);
        txtPdfCount = (TextView) view.findViewById(R.id.pdfCount);
        txtProcessing = (TextView) view.findViewById(R.id.txtPdfProcessing);
        progressCardView = (CardView) view.findViewById(R.id.progressCardView);
        addThermalImgBtn.setOnClickListener(this);
    }

    /**
     * Traced through: orientationChange is first forced to true, and if no export is in progress
     * both flags are reset to false, so orientationChange stays true after this call only while an
     * export is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!orientationChange) {
            orientationChange = true;
        }
        if (!exportCalled) {
            if (orientationChange) {
                exportCalled = false;
                orientationChange = false;
            }
        }
        // Writes the delete-popup flag only when it is true; onCreateView reads the missing key as
        // false.
        if (isShowingDialog != false) {
            outState.putBoolean(DELETE_POPUP_OPEN, isShowingDialog);
        }


    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Handles the add button and the delete icon; on Android 8.0 and later, import needs
     * fine-location permission first, and without it the permission flow starts instead.
     */
    @Override
    public void onClick(final View view) {

        switch (view.getId()) {
            case R.id.btn_add_thermal_image:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (ActivityCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        callThermalImageImport();
                    } else {
                        requestLocationPermission();
                    }
                } else {
                    callThermalImageImport();
                }

                break;
            case R.id.icon_delete_plan:
                isShowingDialog = true;
                // The tapped icon's tag carries its PictureModel; it is stored in the static field
                // because the confirmation dialog reads it from there.
                currentThermal = (PictureModel) view.getTag();
                onDeletePlan((PictureModel) view.getTag());
                break;
        }
    }

    /**
     * Does nothing below Android 8.0 or when the permission is already granted; both request paths
     * use request code 41.
     */
    public void requestLocationPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // When no rationale is due, which is the case on the first request and after
                // "don't ask again", an OK/Cancel explanation is shown first and its OK sends the
                // request; otherwise the request goes out directly.
                if (!shouldShowRequestPermissionRationale(Manifest.permission
                        .ACCESS_FINE_LOCATION)) {
                    DeviceUtils.showMessageOKCancel(getString(R.string.WiFi_option),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String[] permission = {Manifest.permission
                                            .ACCESS_FINE_LOCATION};
                                    requestPermissions(permission, 41);

                                }
                            }, getContext(), getString(R.string.ok), getString(R.string.cancel));
                } else {
                    String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION};
                    requestPermissions(permission, 41);
                }
            }
        }
    }

    /**
     * Loads the project's pictures if none are loaded yet, then splits them by isThermalPicture
     * into the two raw lists; it does nothing for a null project.
     */
    private void initData() {

        pictureModelList = new ArrayList<>();
        thermalModelList = new ArrayList<>();
        if (currentProject != null) {
            if (!currentProject.hasPictureList()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20.0F);
            }
            for (int planSize = 0; planSize < currentProject.getPictures().size(); planSize++) {
                if (!currentProject.getPictures().get(planSize).isThermalPicture()) {
                    pictureModelList.add(currentProject.getPictures().get(planSize));
                } else {
                    thermalModelList.add(currentProject.getPictures().get(planSize));
                }
            }
            Collections.sort(pictureModelList, PictureModel.getComparator(3));
            Collections.sort(thermalModelList, PictureModel.getComparator(3));
        }

    }

    /**
     * Builds the PDF request from the current selection and starts PDFExportService; the result
     * comes back as a PROJECT_PDF_CREATED broadcast handled by mReceiverPDF.
     */
    private void requestMultiplePictureExport() {

        // Static flags in DialogUtil are shared state; mReceiverPDF clears the related
        // isPDFProcessEnabled flag when the PDF is done.
        DialogUtil.isMultiExport = true;
        appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();
        pdfPictureList.clear();
        for (int index = 0; index< thermoList.size(); index++){
            PictureModel model = thermoList.get(index);
            if (model!=null && model.isSelected ) {
                pdfPictureList.add(model.getIdentifier());
            }
        }
        // Locks the screen orientation so a rotation does not recreate the activity during the
        // export; before API 18 there is no LOCKED value, so the sensor variant of the current
        // orientation is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getActivity().setRequestedOrientation(android.content.pm
                    .ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            if (this.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        String language = Session.getSession().getLanguage(context);
        Locale locale;

        // The stored value "system" means the device default locale; any other value is used as a
        // language code, so "de" becomes new Locale("de").
        if (language.toString().equalsIgnoreCase("system")) {
            locale = Locale.getDefault();
        } else {
            locale = new Locale(language);
        }

        // Locale is Serializable, so it can travel as an intent extra; the notes and to-do flags
        // are always true, and the export is marked as not project-wide.
        Intent pdfIntent = new Intent(getActivity(), PDFExportService.class);
        pdfIntent.putExtra("ProjectID", currentProject.getIdentifier());
        pdfIntent.putExtra("SortedPlans", emptyList);
        pdfIntent.putExtra("SortedPictures", emptyList);
        pdfIntent.putExtra("SortedThermalImages", pdfPictureList);


        pdfIntent.putExtra("notescheck", true);
        pdfIntent.putExtra("todocheck", true);
        pdfIntent.putExtra("isProjectLevelExport", false);
        pdfIntent.putExtra("language", locale);
        getActivity().startService(pdfIntent);
    }


    /**
     * Looks up the project selected in ThermalApp on each call and overwrites the currentProject
     * field with the result.
     */
    @Override
    ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Swaps the grid for the progress card and disables sharing; the items are not null-checked
     * because refreshPlanList removes nulls from thermoList.
     */
    private void showProgressCard() {
        thermalRecylerView.setVisibility(View.GONE);
        btnMultiShare.setBackgroundColor(getResources().getColor(R.color.bosch_grey));
        btnMultiShare.setEnabled(false);
        gradientProgressBar.setVisibility(View.VISIBLE);
        progressCardView.setVisibility(View.VISIBLE);
        txtPdfCount.setVisibility(View.VISIBLE);
        int count = 0;
        for (int index = 0; index < thermoList.size(); index++) {
          if (thermoList.get(index).isSelected){
            count++;
          }
        }
        // Exactly one selected picture gets the singular label and any other count, zero included,
        // gets the plural, so 3 gives "3 " plus the plural string.
        if (count == 1) {
            txtPdfCount.setText(count + " " + getResources().getString(R.string.thermal_image));
        } else {
            txtPdfCount.setText(count + " " + getResources().getString(R.string.thermal_images));
        }
        txtProcessing.setVisibility(View.VISIBLE);

    }

    /**
     * Undoes showProgressCard; the progress views become INVISIBLE rather than GONE, so they keep
     * their layout space.
     */
    private void hideProgressCard() {
        btnMultiShare.setBackgroundColor(getResources().getColor(R.color.grid_item_text_color));
        thermalRecylerView.setVisibility(View.VISIBLE);
        btnMultiShare.setEnabled(true);
        gradientProgressBar.setVisibility(View.INVISIBLE);
        progressCardView.setVisibility(View.INVISIBLE);
        txtPdfCount.setVisibility(View.INVISIBLE);
        txtProcessing.setVisibility(View.INVISIBLE);
    }
    /**
     * Registered only while the fragment is resumed, for the PROJECT_PDF_CREATED action;
     * DialogUtil.isPDFProcessEnabled is cleared for every delivered intent, before the action is
     * checked.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DialogUtil.isPDFProcessEnabled = false;
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                if (getActivity() != null && getActivity() instanceof RetrieveCustomerData) {
                    ((RetrieveCustomerData) getActivity()).changePDFTitle(getString(R.string.select_thermal_list_images));
                }
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                // The hide is posted with no delay so it runs after the current main-thread work,
                // and it is also done at once below; the isShown check makes whichever call comes
                // second do nothing.
                Handler handler = new Handler(Looper.getMainLooper());
                gradientProgressBar.setProgress(100);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (gradientProgressBar != null && gradientProgressBar.isShown()) {
                            hideProgressCard();
                        }
                    }
                }, 0);
                if (intent != null) {
                    if (gradientProgressBar != null && gradientProgressBar.isShown()) {
                        hideProgressCard();
                    }
                    // The broadcast intent carries the service's result to ExportUtils, together
                    // with the static filePath and the appSettings read when the export was
                    // requested.
                    ExportUtils.handleImageToPdfShare(intent, filePath, currentProject, getContext(), appSettings);
                    if (getActivity() != null && getActivity() instanceof RetrieveCustomerData) {
                        ((RetrieveCustomerData) getActivity()).checkFragmentState();
                    }
                }
            }
            // Resetting the flag here lets onSaveInstanceState clear both flags again on its next
            // run.
            exportCalled = false;
        }
    };

    /**
     * On tablets, import runs in a dialog fragment whose result reaches onActivityResult under
     * request code 100; on phones, an import activity is started under request code 111.
     */
    private void callThermalImageImport() {
        if (DeviceUtils.isTablet(getActivity())) {
            FragmentTransaction transaction;
            ThermalImagesImportFragment thermalImagesImportFragment = new
                    ThermalImagesImportFragment();
            thermalImagesImportFragment.setTargetFragment(this, 100);
            // The cast requires the host activity to implement OnWifiStateChangedListener; any
            // earlier dialog with the same tag is removed, and the back-stack entry lets Back
            // close the new one.
            thermalImagesImportFragment.setWifiStateChangedListener((ThermalImagesImportFragment
                    .OnWifiStateChangedListener) getActivity());
            transaction = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("thermal_image_dialog");
            if (prev != null) {
                transaction.remove(prev);
            }
            transaction.addToBackStack(null);
            thermalImagesImportFragment.show(transaction, "thermal_image_dialog");
        } else {
            WifiInfo info = wifiManager.getConnectionInfo();

            // Import starts at once when the connected SSID contains the fixed marker or GPS is
            // on; otherwise an alert offers the location settings first.
            if ((info != null && info.getSSID().contains("GTC")) || DeviceUtils.isGpsEnabled(getActivity())) {
                Intent intent = new Intent(getActivity(), ThermalImagesImportActivity.class);
                startActivityForResult(intent, 111);
            } else {
                showAlertMessageNoGps(true);
            }

        }
    }

    /**
     * appSettings is read through getActivity() before super.onAttach, and the context kept here
     * is used by enableButton, JpegExport and the language lookup.
     */
    @Override
    public void onAttach(Context context) {
        appSettings = ThermalApp.getSettingsManager(getActivity()).getAppSettings();
        super.onAttach(context);
        this.context = context;

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The checks below are independent ifs, so more than one can run for a single result;
        // request code 10 with a cancel mails the existing PDF.
        if (requestCode == 10 && resultCode == Activity.RESULT_CANCELED) {
            if (filePath != null) {
                ExportUtils.exportPdfViaMail(filePath, currentProject.getName(), getContext());
            }
        }
        // btDeviceMgr is registered with the activity again after every result, whatever its code.
        if (btDeviceMgr != null) {
            setBluetoothRegistered(true);
            btDeviceMgr.register(getActivity());
        }
        // This tests the result code, not the request code: the import activity returns 111, with
        // the chosen paths under "selectedThermalItems".
        if (resultCode == 111) {
            ArrayList<String> picturePath = data.getStringArrayListExtra("selectedThermalItems");
            createThermalImages(picturePath);
        }
        // The delete dialog reports back under REFRESH_FRAGMENT, and the tablet import dialog
        // under 100, which also needs data; both rebuild the grid with a new adapter.
        if (requestCode == REFRESH_FRAGMENT && resultCode == Activity.RESULT_OK) {
            List<PictureModel> thermoList = refreshPlanList();
            if (thermalRecylerView != null) {
                thermalAdapter = new MultiExportAdapter(getActivity(), thermoList, this, this);
                thermalRecylerView.setAdapter(thermalAdapter);
            }
        }
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                List<PictureModel> thermoList = refreshPlanList();
                if (thermalRecylerView != null) {
                    thermalAdapter = new MultiExportAdapter(getActivity(), thermoList, this, this);
                    thermalRecylerView.setAdapter(thermalAdapter);
                }
            }
        }

        // A new two-column grid layout is set after every result, whichever branch ran.
        thermalRecylerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
    }

    /**
     * Public rebuild of the grid from the project; the list may be empty, in which case the
     * adapter simply shows nothing.
     */
    public void refreshList() {
        List<PictureModel> thermoList = refreshPlanList();
        thermalAdapter = new MultiExportAdapter(getActivity(), thermoList, this, this);
        thermalRecylerView.setAdapter(thermalAdapter);
        thermalAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the thermoList field with a new list of the project's thermal pictures, loading the
     * pictures first when hasThermalList reports none; a null project yields an empty list.
     */
    private List<PictureModel> refreshPlanList() {
        thermoList = new ArrayList<>();
        if (currentProject != null) {
            if (!currentProject.hasThermalList()) {
                ThermalApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20.0F);
            }
            for (int planSize = 0; planSize < currentProject.getPictures().size(); planSize++) {
                if (currentProject.getPictures().get(planSize).isThermalPicture()) {
                    thermoList.add(currentProject.getPictures().get(planSize));
                }
            }
            Map<String, Object> thermalPictureMetrics = new HashMap<>(1);
            thermalPictureMetrics.put("SIZE", thermoList.size());
            Collections.sort(thermoList, PictureModel.getComparator(3));
            thermoList.add(0,null);
        }
        // Removing every null here is what lets the other methods index thermoList without null
        // checks.
        thermoList.removeAll(Collections.singleton(null));
        return thermoList;
    }


    /**
     * The Wi-Fi SSID loses its first and last characters, which removes the quotes that
     * WifiInfo.getSSID puts around UTF-8 names, so "\"Cam\"" becomes "Cam".
     */
    private void createThermalImages(List<String> picturePath) {
        newThermalImage(picturePath, wifiManager.getConnectionInfo().getSSID().substring(1, wifiManager.getConnectionInfo().getSSID().length() - 1));
        // After the new images have been created, the temporary import folder in the app's files
        // directory is deleted.
        File directory = new File(context.getFilesDir().getAbsolutePath()
                + "/.GTC_TEMP");
        FileUtils.deleteFolder(directory);

        // Broadcasts tell the media scanner about the changed folder, using the mounted action
        // before KitKat, and then about the external pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(directory);
            intent.setData(contentUri);
            getActivity().sendBroadcast(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + getActivity().getFilesDir()));
            getActivity().sendBroadcast(intent);
        }
        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath()))));
    }


    /**
     * The dialog targets this fragment under REFRESH_FRAGMENT, so a confirmed deletion reaches
     * onActivityResult and refreshes the grid.
     */
    private void onDeletePlan(PictureModel thermalData) {
        MyDialogFragment alert = new MyDialogFragment();
        alert.setThermalData(thermalData);
        alert.setTargetFragment(this, REFRESH_FRAGMENT);
        alert.show(getFragmentManager(), "MyDialog");

    }


    /**
     * Static nested so the framework can recreate it; both the message and the deletion use the
     * static currentThermal set in onClick, and a confirmation reports RESULT_OK with a "delete"
     * extra of 130 to the target fragment.
     */
    public static class MyDialogFragment extends DialogFragment {

        PictureModel thermalData;

        void setThermalData(PictureModel thermalData) {
            this.thermalData = thermalData;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String formatString = getResources().getString(R.string.sure_you_want_to_delete) + " " + MultiThermalExportFragment.currentThermal.getName() + "?";
            builder.setMessage(formatString);
            builder.setTitle(R.string.delete_thermal_image_dialog);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
                    // The selected project is looked up again for the delete and again for the
                    // save; the activity result 130 matches the one onDeleteCallback sets.
                    projectManager.deletePictureModel(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), MultiThermalExportFragment.currentThermal, true);
                    projectManager.saveProject(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()));
                    getActivity().setResult(130);
                    Intent intent = new Intent().putExtra("delete", 130);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            return builder.create();
        }
    }

    /**
     * Registers mReceiverPDF, paired with the unregister in onPause, then rebuilds the grid; any
     * NullPointerException during the rebuild is caught and ignored.
     */
    @Override
    public void onResume() {

        super.onResume();
        pauseCalled = false;
        getActivity().registerReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        try {
            List<PictureModel> thermoList = refreshPlanList();
            thermoList.removeAll(Collections.singleton(null));
            if (thermoList.size()!=0) {
                thermalAdapter = new MultiExportAdapter(getActivity(), thermoList, this, this);

                thermalRecylerView.setAdapter(thermalAdapter);
                thermalRecylerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                thermalImageListAdapter.notifyDataSetChanged();
            }

        } catch (NullPointerException e) {
        }
    }

    /**
     * Dismisses any progress UI and unregisters the receiver, so a PDF that finishes while the
     * fragment is paused is not handled here; unregistering a receiver that is not registered
     * throws IllegalArgumentException, so this call must stay paired with the one in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        pauseCalled = true;
        if (progress != null) {
            progress.dismiss();
        }
        if (gradientProgressBar != null) {
            hideProgressCard();
        }
        getActivity().unregisterReceiver(mReceiverPDF);
        saveTextTitle();
    }

    /**
     * Only on phones, stores the thermal-image string as the export title; on tablets the settings
     * are not touched.
     */
    private void saveTextTitle() {
        if (!DeviceUtils.isTablet(getActivity())) {
            ExportSettings settings = getExportSettings();
            if (settings != null) {
                settings.setTitleName(getResources()
                        .getString(R.string.thermal_image));
                settings.store();
            }
        }
    }

    /**
     * Loads the export settings once and caches them; it returns null when they are not cached and
     * the fragment is detached.
     */
    private ExportSettings getExportSettings() {
        if (exportSettings == null && getActivity() != null) {
            exportSettings = ThermalApp.getSettingsManager(getActivity()).getExportSettings();
        }
        return exportSettings;
    }

    /**
     * Opens ThermalActivity for one picture, copying this fragment's arguments and adding the
     * picture and project identifiers with the plan-created flag set to false; onThermalCallback
     * builds the same intent.
     */
    public void goToThermalActivity(PictureModel thermalModel) {
        Intent intent = new Intent(getActivity(), ThermalActivity.class);
        if (getArguments() != null) {
            intent.putExtras(getArguments());
        }
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", thermalModel.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_CREATED", false);
        startActivity(intent);

    }

    /**
     * Adapter callback for opening a picture; it builds the same intent as goToThermalActivity.
     */
    @Override
    public void onThermalCallback(PictureModel thermalData) {
        Intent intent = new Intent(getActivity(), ThermalActivity.class);
        if (getArguments() != null) {
            intent.putExtras(getArguments());
        }
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", thermalData.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID", currentProject.getIdentifier());
        intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_CREATED", false);
        startActivity(intent);
    }

    /**
     * Adapter delete path: the picture is deleted and the project saved with no confirmation
     * dialog, unlike the delete icon path, and a short snackbar names the picture.
     */
    @Override
    public void onDeleteCallback(PictureModel pictureData) {

        IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
        projectManager.deletePictureModel(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()), pictureData, true);
        projectManager.saveProject(ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID()));
        getActivity().setResult(130);
        setSnackBar(getActivity()
                .getWindow().getDecorView()
                .findViewById(android.R.id.content), pictureData.getName() + " "+getResources().getString(R.string.snackbar_delete_message));
        // The grid is rebuilt from the saved project, so the removed picture is no longer in the
        // new list.
        List<PictureModel> thermoList = refreshPlanList();
        thermoList.removeAll(Collections.singleton(null));
        // When the last image has been deleted the list is empty, and the previous adapter is
        // detached.
        if (thermoList.size()!=0){
            thermalImageListAdapter = new MultiExportAdapter(getActivity(), thermoList, this, this);
            thermalRecylerView.setAdapter(thermalImageListAdapter);
            thermalImageListAdapter.notifyDataSetChanged();
        } else {
            thermalRecylerView.setAdapter(null);
        }

    }

    /**
     * Listener type nested in this fragment with one no-argument export callback.
     */
    public interface OnThermalImageUpdateListener {
        public void onExportThermalPictures();
    }

    /**
     * Shows a short snackbar anchored from the given view; onDeleteCallback passes the window's
     * content view.
     */
    public static void setSnackBar(View view, String text) {
        Snackbar snack = Snackbar.make(view, text, Snackbar.LENGTH_SHORT);
        snack.show();
    }

    private void setCurrentProject(ProjectModel project) {
        currentProject = project;
    }

    /**
     * Non-cancelable prompt: Yes opens the system location settings, and No still starts the
     * import activity under request code 111.
     */
    private void showAlertMessageNoGps(Boolean isCurrentlyOnStartScreen) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (isCurrentlyOnStartScreen) ;
        builder.setMessage(R.string.WiFi_option)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        Intent intent = new Intent(getActivity(), ThermalImagesImportActivity.class);
                        startActivityForResult(intent, 111);
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

}
