/*
 * Connects to a device's FTP server over the current Wi-Fi network, downloads the X/Y JPG pairs
 * that the current project has not yet imported into a folder under the app's files directory, and
 * lists them grouped so the user can pick which to hand to ThermalImportService. Control runs from
 * performDownload to loginToFTP on a worker thread, then through handler codes 0 (getFTPFileList),
 * 1 (downloadThermalImages, then downloadImages and downloadFiles) and 3
 * (broadCastAndPrepareForDownload). The last of these either re-logs in for a retry, which arrives
 * as code 1 again, or builds the list via prepareItemsList and refreshThermalItems. Worker threads
 * write fileList, downloadedItems, the retry flag and the FTP manager's already-downloaded list,
 * and the main thread reads them. The checkbox callbacks keep the item flags, the group flags and
 * selectedThermalItems in step. After the service is started, a local broadcast re-enables import
 * and closes the screen.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermalImageAdapterItem;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.service.project.ThermalImportService;
import com.bosch.ptmt.thermal.ui.adapter.ThermalImportChooserExpandableListAdapter;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DialogUtil;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.ThermalImageUtils;
import com.bosch.ptmt.thermal.wifi.FTPClientMgr;
import com.bosch.ptmt.thermal.wifi.impl.FTPClientMgrImpl;
import com.tealium.library.Tealium;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements the FTP manager's progress callbacks and the list adapter's selection callbacks, so
 * both call back into this activity directly.
 */
public class ThermalImagesImportActivity extends AbstractBaseActivity implements DialogInterface.OnDismissListener, View.OnClickListener,
        FTPClientMgrImpl.DownloadProgress, ThermalImportChooserExpandableListAdapter.OnCheckBoxSelectionChanges,
        ThermalImportChooserExpandableListAdapter.onTextViewSelectionChanges {
    public static final int WALL_COLOR = -1;
    File file = null;
    private TextView selectAll, txtSelectedImages;
    private ImageView previewIcon, closeNav;
    private TextView noImage;
    private ExpandableListView expandableViewThermalImage;
    private TextView txtNewImages, txtLoading, txtProgressCount, txtShowAll, txtPreviewHeader;
    TextView deviceNameTxt;
    private Button btnShowAll, btn_select_all, btn_import, cancelProgress;
    private ProgressBar gradientProgressBar;
    private AlertDialog.Builder alertDialogBuilder;
    private List<ThermalImageAdapterItem> thermalItems;
    private ThermalImportChooserExpandableListAdapter thermalImageAdapter;
    /**
     * Names of the checked X images, kept free of duplicates by createSelectedDataList and sent to
     * ThermalImportService as an extra.
     */
    private ArrayList<String> selectedThermalItems;
    private WifiInfo wifiInfo;
    /**
     * Names from the FTP listing, written on a worker thread by getFTPFileList.
     * downloadThermalImages may later replace it with only the files still to fetch, and the
     * completion checks compare against that narrowed array.
     */
    private String[] fileList;
    private Boolean isSelected = false;
    private PictureModel thermal;
    private ProjectModel currentProject;
    private FTPClientMgr ftpClientMgr = null;
    private IProjectManager projectMgr;
    /**
     * Count of names in fileList containing X.JPG or Y.JPG; half of it is the number of image
     * pairs used for progress text.
     */
    private int filesCount;
    private boolean result;
    /**
     * Names for the current download pass. After downloadImages it holds only the names not yet in
     * the FTP manager's already-downloaded list, and broadcastDownload scans exactly these.
     */
    private final ArrayList<String> downloadedItems = new ArrayList<>();
    /**
     * On a retry pass, holds the most recently downloaded file followed by every file not yet
     * downloaded; cleared at the start of each pass.
     */
    private List<String> retryDownloadFiles = new ArrayList<>();
    /**
     * Group titles, in display order, mapped to whether every child of the group is checked. The
     * key order defines group positions, so each lookup by position rebuilds a list from keySet().
     */
    private LinkedHashMap<String, Boolean> listDataHeaders;
    /**
     * Items of each group, keyed by the same titles as listDataHeaders and built by
     * ThermalImageUtils.formThermalImageMap from thermalItems.
     */
    private LinkedHashMap<String, List<ThermalImageAdapterItem>> thermalListHashMap;
    boolean[] checkBoxStateHolder;
    /**
     * Set by retryDownloading before a re-login and consumed once by downloadImages, which then
     * downloads retryDownloadFiles instead of downloadedItems.
     */
    private boolean retryDownload;
    private int retryDownloadFilesCount;
    /**
     * Becomes true when every listed file is new to the project and is not set back to false in
     * this class.
     */
    private Boolean isFirstTime = false;
    /**
     * Pair count of the remaining files when isFirstTime is true; broadCastAndPrepareForDownload
     * compares it with finalFileCount / 2 to choose the summary text.
     */
    public int totalDownload = 0;
    /**
     * Length of the full FTP listing, taken before fileList is narrowed.
     */
    public int finalFileCount = 0;
    /**
     * Read through isDownloadAllPreviews; when true, downloadThermalImages downloads the full
     * listing instead of only the remaining files.
     */
    private boolean downloadAllPreviews = false;
    private ThermalImportServiceResponseReceiver receiver;

    private boolean isRetryDownload() {
        return retryDownload;
    }

    private void setRetryDownload(boolean retryDownload) {
        this.retryDownload = retryDownload;
    }

    private boolean isDownloadAllPreviews() {
        return downloadAllPreviews;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * Receives the number of pairs done so far. Progress is downloadCount / (filesCount / 2) *
     * 100, with a float cast so the ratio does not truncate to 0; for example, filesCount 10 gives
     * 5 pairs, and 2 done gives 40.
     */
    @Override
    public void setDownloadCount(final int downloadCount) {
        final int totalCount = filesCount / 2;
        gradientProgressBar.setProgress((int) ((float) downloadCount / totalCount * 100));

        // The text update is posted to the UI thread because this callback is reached from the
        // download worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String liveProgress = getResources().getString(R.string.downloding_message, downloadCount, filesCount / 2);
                txtProgressCount.setText(liveProgress);
            }
        });
    }

    /**
     * Callback from the FTP manager that drops the current Wi-Fi association.
     */
    @Override
    public void disconnectWifi() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.disconnect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Loads the project selected app-wide. It may be null, which
        // checkForRemainingThermalImagesTobeDownloaded guards against before comparing pictures.
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        setContentView(R.layout.activity_thermal_images_import);
        IntentFilter filter = new IntentFilter("com.bosch.Thermal.BROADCAST");
        receiver = new ThermalImportServiceResponseReceiver();
        // The receiver finishes this screen when the import service replies; onDestroy unregisters
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        ftpClientMgr = new FTPClientMgrImpl();
        // Registers this activity so the FTP manager reports progress through setDownloadCount.
        ftpClientMgr.setDownloadProgressDialog(this);
        /**
         * Get project Manager
         */

        projectMgr = ThermalApp.getProjectManager(this);
        setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
        /**
         * Checking connection is GTC or not.
         */

        wifiManager = null;
        // performDownload and checkForRemainingThermalImagesTobeDownloaded both read the SSID
        // through this manager.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        initializeView();
        gradientProgressBar.setProgress(getResources().getInteger(R.integer.zero_progress));
        // Starts in the "downloading previews" layout: the list and select-all stay hidden and
        // close is disabled until a download pass ends.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnShowAll.setVisibility(View.INVISIBLE);
                gradientProgressBar.setVisibility(View.VISIBLE);
                txtPreviewHeader.setVisibility(View.VISIBLE);
                gradientProgressBar.setProgress(getResources().getInteger(R.integer.zero_progress));
                expandableViewThermalImage.setVisibility(View.INVISIBLE);
                selectAll.setVisibility(View.INVISIBLE);
                noImage.setVisibility(View.VISIBLE);
                previewIcon.setVisibility(View.VISIBLE);
                closeNav.setEnabled(false);
                noImage.setVisibility(View.INVISIBLE);
            }
        });
        // Returns at once, because the login runs on worker threads and the rest of the flow
        // continues through the handler.
        performDownload();
        selectedThermalItems = new ArrayList<>();
        if (selectedThermalItems != null) {
            selectedThermalItems.clear();
        }
        // Empties the local download folder so that prepareDownloadedItemsList only sees files
        // fetched in this session.
        FileUtils.deleteFolder(new File(getApplicationContext().getFilesDir().getAbsolutePath() + ConstantsUtils.FILE_PATH_GTC));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Stays disabled until refreshThermalItems has a list to select from.
        btn_select_all.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnShowAll:
                // Sets the static flag, which makes broadCastAndPrepareForDownload show the
                // "found" summary and downloadThermalImages fetch the whole listing on later
                // passes. downloadImages is then called directly on the current fileList.
                DialogUtil.isPreviewEnabled = true;
                downloadImages();
                break;
            case R.id.btn_import:
                // Import stays disabled until ThermalImportServiceResponseReceiver gets the
                // service's reply.
                btn_import.setClickable(false);
                btn_import.setEnabled(false);
                TreeMap<Date, String> thermalImageListOnDate = ftpClientMgr.getThermalImageDateMap();
                // Stores the device dates and names in the project before the service runs.
                // checkForRemainingThermalImagesTobeDownloaded relies on these on the next
                // connection to skip pairs already imported.
                ThermalImageUtils.saveDownloadDateAndName(currentProject, thermalImageListOnDate, projectMgr, getApplicationContext());
                Intent intent = new Intent(this, ThermalImportService.class);
                intent.putStringArrayListExtra("SELECTED_THERMAL_ITEMS", selectedThermalItems);
                intent.putExtra("SELECTED_THERMAL_ITEMS_MAP", ftpClientMgr.getFileListHashMap());
                startService(intent);
                break;
            case R.id.btn_selectAll:
                changeSelectionState();
                break;
            // Close saves the device dates, clears the ftpClose preference, deletes the downloaded
            // files, logs out and finishes.
            case R.id.importClose:

                TreeMap<Date, String> thermalImageOnDate = ftpClientMgr.getThermalImageDateMap();
                ThermalImageUtils.saveDownloadDateAndName(currentProject, thermalImageOnDate, projectMgr, getApplicationContext());

                DialogUtil.isPreviewEnabled = false;
                saveDownloadState(false);
                FileUtils.deleteFolder(new File(getApplicationContext().getFilesDir().getAbsolutePath() + ConstantsUtils.FILE_PATH_GTC));
                logoutOfFTP();
                finish();
                break;
            case R.id.selectedAllGlobal:
                changeSelectionState();
                break;
            // Same exit as close, but it also forgets the already-downloaded list and sets the
            // preview flag. The next launch therefore takes the full-listing branch in
            // downloadThermalImages.
            case R.id.txtShowAll:
                TreeMap<Date, String> thermalImageDate = ftpClientMgr.getThermalImageDateMap();
                ThermalImageUtils.saveDownloadDateAndName(currentProject, thermalImageDate, projectMgr, getApplicationContext());
                saveDownloadState(false);
                FileUtils.deleteFolder(new File(getApplicationContext().getFilesDir().getAbsolutePath() + ConstantsUtils.FILE_PATH_GTC));
                ftpClientMgr.getAlreadyDownloadedItems().clear();
                logoutOfFTP();
                DialogUtil.isPreviewEnabled = true;
                finish();
                break;
            default:
                break;
        }
    }


    private void initializeView() {
        deviceNameTxt = findViewById(R.id.device_name_connected);
        txtSelectedImages = findViewById(R.id.selectedImageLabel);
        btn_select_all = findViewById(R.id.btn_selectAll);
        btn_import = findViewById(R.id.btn_import);
        txtNewImages = findViewById(R.id.txtNewImage);
        txtShowAll = findViewById(R.id.txtShowAll);
        cancelProgress = findViewById(R.id.progressCancel);
        closeNav = findViewById(R.id.importClose);
        closeNav.setOnClickListener(this);
        txtNewImages.setVisibility(View.INVISIBLE);
        txtShowAll.setVisibility(View.GONE);
        btnShowAll = findViewById(R.id.btnShowAll);
        btnShowAll.setOnClickListener(this);
        txtShowAll.setOnClickListener(this);
        btn_import.setOnClickListener(this);
        txtLoading = findViewById(R.id.txtLoading);
        txtProgressCount = findViewById(R.id.txt_live_progress);
        txtPreviewHeader = findViewById(R.id.previewHeader);
        noImage = findViewById(R.id.txtNoNewImage);
        selectAll = findViewById(R.id.selectedAllGlobal);
        selectAll.setOnClickListener(this);
        previewIcon = findViewById(R.id.previewIcon);
        gradientProgressBar = findViewById(R.id.gradientBar);
        expandableViewThermalImage = findViewById(R.id.grid_thermal_images);
        expandableViewThermalImage.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the group click, so the ExpandableListView never runs
                // its own collapse.
                return true; // This way the expander cannot be collapsed
            }
        });

    }


    /**
     * Only an SSID containing "GTC" counts as a device connection. getSSID returns the name
     * wrapped in quotes, so substring(1, length - 1) strips them; a 9-character quoted value
     * yields its 7 inner characters as the device name.
     */
    private void performDownload() {
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        if (wifiInfo != null && wifiInfo.getSSID().contains("GTC")) {
            String networkSSID = wifiInfo.getSSID();
            String deviceName = networkSSID.substring(1, networkSSID.length() - 1);
            setTitle(deviceName);
            deviceNameTxt.setText(deviceName);
            ftpClientMgr.setConnectedDevice(deviceName);
            // loginToFTP starts its own worker, so this thread only launches it.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    loginToFTP();
                }
            });

            t.start();
        } else {
            // Without a matching network, hands off to processWifiClick and closes this screen
            // without any FTP work.
            processWifiClick(false);
            finish();
        }
    }


    /**
     * Decides between select-all and deselect-all by comparing selectAll's current label with the
     * two string resources. A label matching neither changes nothing but still refreshes the
     * adapter.
     */
    private void changeSelectionState() {

        if (thermalItems != null) {
            if (selectAll.getText().equals(getResources().getString(R.string.select_all))) {

                for (int i = 0; i < thermalItems.size(); i++) {
                    if (thermalItems.get(i).getName() != null && !thermalItems.get(i).isSelected()) {
                        thermalItems.get(i).setSelected(true);
                        // Each changed item goes through createSelectedDataList, which keeps
                        // selectedThermalItems and every label in step one item at a time.
                        createSelectedDataList(thermalItems, i);
                    }
                }
                for (String headerTitle : listDataHeaders.keySet()) {
                    listDataHeaders.put(headerTitle, true);
                }

                selectAll.setText(getResources().getString(R.string.deselect_all));


            } else if (selectAll.getText().equals(getResources().getString(R.string.deselect_all))) {

                for (int i = 0; i < thermalItems.size(); i++) {
                    if (thermalItems.get(i).getName() != null && thermalItems.get(i).isSelected()) {
                        thermalItems.get(i).setSelected(false);
                        createSelectedDataList(thermalItems, i);
                    }
                }

                for (String headerTitle : listDataHeaders.keySet()) {
                    listDataHeaders.put(headerTitle, false);
                }

                selectAll.setText(getResources().getString(R.string.select_all));
            }

            thermalImageAdapter.notifyDataSetChanged();
        }

    }

    //Preparing the data section
    private void prepareItemsList(ArrayList<String> downloadedItems) {
        thermalItems = new ArrayList<>();
        Collections.sort(downloadedItems, Collections.<String>reverseOrder());
        for (int i = 0; i < downloadedItems.size(); i++) {
            if (downloadedItems.get(i).endsWith(("X.JPG"))) {
                ThermalImageAdapterItem item = new ThermalImageAdapterItem();
                item.setName(downloadedItems.get(i));
                thermalItems.add(item);
            }
        }
        refreshThermalItems();
    }

    /**
     * Does nothing for an empty list. Headers are rebuilt only when absent or when the group count
     * changed, so existing group check states survive a refresh with the same groups.
     */
    private void refreshThermalItems() {
        if (thermalItems != null && thermalItems.size() > 0) {
            Log.d("Size", String.valueOf(thermalItems.size()));
            thermalListHashMap = ThermalImageUtils.formThermalImageMap(thermalItems, ftpClientMgr, this);
            if (null == listDataHeaders || listDataHeaders.size() != ThermalImageUtils.getListOfTitle(thermalListHashMap).size()) {
                listDataHeaders = ThermalImageUtils.getListOfTitle(thermalListHashMap);
            }
            // Called from the download worker, so the adapter is created and attached on the UI
            // thread, after which every group is expanded.
            runOnUiThread(new Runnable() {
                public void run() {
                    btn_select_all.setEnabled(true);
                    // UI code goes here
                    thermalImageAdapter = new ThermalImportChooserExpandableListAdapter(ThermalImagesImportActivity.this,
                            listDataHeaders, thermalListHashMap);
                    thermalImageAdapter.setCheckBoxChangesListener(ThermalImagesImportActivity.this);
                    thermalImageAdapter.setTextBoxChangesListener(ThermalImagesImportActivity.this);
                    // setting list adapter
                    expandableViewThermalImage.setAdapter(thermalImageAdapter);
                    for (int i = 0; i < thermalListHashMap.size(); i++) {
                        expandableViewThermalImage.expandGroup(i);
                    }
                }
            });
        }
    }

    /**
     * Sets every child of the group at groupPosition to the given state and passes each index to
     * createSelectedDataList. The group title comes from the key order of listDataHeaders.
     */
    private void onCheckboxGroupClick(int groupPosition, boolean isSelected1) {
        // The guard compares the group position with the total item count, not with the number of
        // groups.
        if (thermalItems != null && groupPosition < thermalItems.size()) {
            for (int i = 0; i < thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)).size(); i++) {
                if (isSelected1) {
                    thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)).get(i).setSelected(true);
                } else {
                    thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)).get(i).setSelected(false);
                }
                createSelectedDataList(thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)), i);
            }
        }

        thermalImageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTextViewGroupClick(int groupPosition, boolean isSelected1) {
        if (thermalItems != null && groupPosition < thermalItems.size()) {
            for (int i = 0; i < thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)).size(); i++) {
                if (isSelected1) {
                    thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)).get(i).setSelected(true);
                } else {
                    thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)).get(i).setSelected(false);
                }
                createSelectedDataList(thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)), i);
            }
        }

        thermalImageAdapter.notifyDataSetChanged();
    }

    /**
     * Stores ftpClose as true so leaving by pause differs from an explicit exit, which writes
     * false, and hands auto-connect back through resumeAutoConnect.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveDownloadState(true);
        resumeAutoConnect();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the null check covers an activity destroyed
        // before registration.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Toggles one child, then sets the group's header flag to true only when
     * isAllItemInGroupSelected reports every child checked.
     */
    private void onCheckboxClick(int childPosition, int groupPosition) {
        if (thermalItems != null && childPosition < thermalItems.size()) {
            thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)).get(childPosition).setSelected
                    (!thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)).get(childPosition).isSelected());
        }

        // will ensure if all items inside the list of above group items are selected or not .
        // if one item is not selected then it will return false
        if (ThermalImageUtils.isAllItemInGroupSelected(thermalListHashMap.get(new ArrayList<>(
                listDataHeaders.keySet()).get(groupPosition)))) {
            listDataHeaders.put(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition), true);
        } else {
            listDataHeaders.put(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition), false);
        }

        thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition));
        // A one-element list is passed so that createSelectedDataList, which forces index 0 for a
        // single-item list, reads the clicked item whatever childPosition holds.
        ArrayList<ThermalImageAdapterItem> list = new ArrayList<>();

        list.add(thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(groupPosition)).
                get(childPosition));

        createSelectedDataList(list, childPosition);
        thermalImageAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the item's name if it is checked and not yet present, or removes it otherwise, then
     * derives every selection label from the new count. For example, with 3 items and all 3
     * checked, both select controls read "deselect all"; with 1 checked, the label reads "1 image
     * selected".
     */
    private void createSelectedDataList(List<ThermalImageAdapterItem> items, int childPosition) {
        int listItemCount;
        int size = items.size();
        // Forces index 0 for a single-item list, which is how onCheckboxClick passes the clicked
        // child.
        if (size == 1) {
            childPosition = 0;
        }

        if (items.get(childPosition).isSelected()) {
            if (!ThermalImageUtils.ifSelectedThermalItemExists(items.get(childPosition).getName(), selectedThermalItems)) {
                selectedThermalItems.add(items.get(childPosition).getName());
            }
        } else {
            selectedThermalItems.remove(items.get(childPosition).getName());
        }

        if (selectedThermalItems.size() != 0 && !selectedThermalItems.isEmpty()) {
            if (thermalItems != null && selectedThermalItems.size() == thermalItems.size()) {
                btn_select_all.setText(getResources().getString(R.string.deselect_all));

            }
        } else {
            if (selectedThermalItems.size() == 0) {
                btn_select_all.setText(getResources().getString(R.string.select_all));

            }
        }

        listItemCount = thermalItems.size();
        // Compares the selection count with thermalItems, which holds one entry per X image, so
        // the counts match only when every pair is selected.
        if (selectedThermalItems.size() == listItemCount) {
            selectAll.setText(getResources().getString(R.string.deselect_all));


        } else {
            selectAll.setText(getResources().getString(R.string.select_all));

        }

        if (selectedThermalItems.size() == 1) {
            isSelected = true;
            txtSelectedImages.setText(selectedThermalItems.size() + " " + getString(R.string.image_selected));
        } else if (selectedThermalItems.size() > 1) {
            isSelected = true;
            txtSelectedImages.setText(selectedThermalItems.size() + " " + getString(R.string.images_selected));
        } else {
            txtSelectedImages.setText(getString(R.string.import_thermal_img));
        }

        // Enabling import depends only on whether any name is selected.
        handleImportSelection(selectedThermalItems);


    }

    /**
     * An empty selection resets the button text and disables import; any selection enables it.
     */
    private void handleImportSelection(List<String> list) {
        if (list.size() == 0) {
            btn_import.setText(R.string.image_import);
            btn_import.setEnabled(false);
        } else {
            btn_import.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        // While this screen is in front, the Bluetooth manager is disconnected, discovery is
        // cancelled, auto-connect is stopped and it is unregistered. onPause calls
        // resumeAutoConnect.
        super.onResume();
        final IBTDeviceManager btDeviceMgr = ThermalApp.getBTDeviceManager(this);
        if (null != btDeviceMgr) {
            btDeviceMgr.disconnect();
            btDeviceMgr.cancelDiscovery();
            btDeviceMgr.stopAutoConnect();
            btDeviceMgr.unregister();
        }

    }

    @Override
    public void onActionBarItemClick(View v) {
        // Performs the same exit as the in-layout close button.
        if (v.getId() == R.id.icon_nav_close) {
            final TreeMap<Date, String> thermalImageOnDate = ftpClientMgr.getThermalImageDateMap();
            ThermalImageUtils.saveDownloadDateAndName(currentProject, thermalImageOnDate, projectMgr, getApplicationContext());
            saveDownloadState(false);
            FileUtils.deleteFolder(new File(getApplicationContext().getFilesDir().getAbsolutePath() + ConstantsUtils.FILE_PATH_GTC));
            logoutOfFTP();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        saveDownloadState(false);
        // If back is pressed while a download is showing, the progress views are hidden and close
        // is re-enabled before the folder is cleared and the FTP session is logged out.
        if (null != gradientProgressBar && gradientProgressBar.isShown()) {
            gradientProgressBar.setVisibility(View.INVISIBLE);
            cancelProgress.setVisibility(View.INVISIBLE);
            btnShowAll.setVisibility(View.INVISIBLE);
            txtPreviewHeader.setVisibility(View.INVISIBLE);
            noImage.setVisibility(View.INVISIBLE);
            previewIcon.setVisibility(View.INVISIBLE);
            closeNav.setEnabled(true);
        }
        FileUtils.deleteFolder(new File(getApplicationContext().getFilesDir().getAbsolutePath() + ConstantsUtils.FILE_PATH_GTC));
        logoutOfFTP();
        DialogUtil.isPreviewEnabled = false;
    }

    /**
     * Persists a single ftpClose flag in the "WifiFTP" preferences, true on pause and false on
     * explicit exits. apply() writes asynchronously.
     */
    private void saveDownloadState(boolean ftpCloseState) {
        SharedPreferences savedState = getSharedPreferences("WifiFTP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedState.edit();
        editor.putBoolean("ftpClose", ftpCloseState);
        editor.apply();
    }

    /**
     * This handler is created while the activity is constructed on the main thread, so every
     * message runs on the UI thread. Codes: 0 means login succeeded, so list the files; 1 means
     * the list is ready or a re-login succeeded, so pick what to download; 2 means the connection
     * failed, so show the dialog and close; 3 means a download pass ended, so broadcast and build
     * the list. Exceptions are logged and the loading views are reset so the screen can be closed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0) {
                    getFTPFileList();
                } else if (msg.what == 1) {
                    downloadThermalImages();
                } else if (msg.what == 2) {
                    unableToDownload();
                } else if (msg.what == 3) {
                    broadCastAndPrepareForDownload();
                }
            } catch (Exception e) {
                Log.e("AbstractBaseActivity", e.getMessage(), e);
                viewOnDownloadFinished();
            }
        }
    };

    /**
     * Opens the same connection as loginToFTP, but success posts code 1 instead of 0. A retry
     * therefore skips the listing and reuses the fileList narrowed by the previous pass.
     */
    private void reLoginToFTP() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connectionSuccess = ftpClientMgr.createFtpConnection("device-ftp.example", "test", "FTP_PASSWORD_PLACEHOLDER",
                        21);
                if (connectionSuccess) {
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        });

        t.start();
    }

    /**
     * Success posts code 0, which lists the files; failure posts code 2, which shows the
     * connection dialog.
     */
    private void loginToFTP() {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connectionSuccess = ftpClientMgr.createFtpConnection("device-ftp.example", "test",
                        "FTP_PASSWORD_PLACEHOLDER",
                        21);
                if (connectionSuccess) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        });

        t.start();
    }

    /**
     * Disconnects on a worker because Android forbids network calls on the main thread.
     */
    private void logoutOfFTP() {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ftpClientMgr != null) {
                    ftpClientMgr.disconnectFtpConnection();
                }
            }
        });

        t.start();
    }

    /**
     * Code 1 is posted even when the listing returns null; downloadThermalImages then shows the
     * connection-failed dialog. The catch covers only the thread start, not errors inside the
     * listing.
     */
    private void getFTPFileList() {
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    fileList = ftpClientMgr.ftpPrintFilesList();
                    handler.sendEmptyMessage(1);
                }
            });

            t.start();
        } catch (Exception ex) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Runs on the main thread through handler code 3. It skips everything once finishing, switches
     * to the list layout, and leaves the media-scan broadcasts and the completion check to a
     * worker.
     */
    private void broadCastAndPrepareForDownload() {
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewOnPrepareDownload();
            }
        });

        Thread downloadThreadFinished = new Thread(new Runnable() {
            @Override
            public void run() {
                broadcastDownload();
                // The summary shows only when every name in fileList is in the already-downloaded
                // list. For finalFileCount 10, a first-time pass with totalDownload 5 reads "5
                // found". Otherwise a 4-name fileList reads "2 new images" and offers "show all".
                if (fileList != null && ftpClientMgr.getAlreadyDownloadedItems().size() >= fileList.length) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int halfFinalCount = finalFileCount / 2;
                            if (DialogUtil.isPreviewEnabled || totalDownload == halfFinalCount) {
                                txtShowAll.setVisibility(View.GONE);
                                String foundIMages = getString(R.string.image_found).replace("%@", String.valueOf(halfFinalCount));
                                txtNewImages.setText(foundIMages);
                            } else {
                                int totalImages = fileList.length / 2;
                                String newImages = totalImages > 1 ? getString(R.string.new_images) : getString(R.string.new_image);
                                txtNewImages.setText(String.valueOf(totalImages + " " + newImages));
                                txtShowAll.setVisibility(View.VISIBLE);
                            }
                            // Clears the preview flag so the next pass in this session uses only
                            // the remaining files unless a preview button is pressed again.
                            DialogUtil.isPreviewEnabled = false;
                            gradientProgressBar.setProgress(0);
                            txtNewImages.setVisibility(View.VISIBLE);
                            Toast.makeText(ThermalImagesImportActivity.this, getString(R.string.device_sync_success), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Must stay on this worker because prepareDownloadedItemsList may sleep 3 seconds
                // before retrying.
                prepareDownloadedItemsList(downloadedItems);
            }
        });
        downloadThreadFinished.start();

    }

    /**
     * Shows the list and select-all, hides the progress and preview views, and re-enables close.
     */
    private void viewOnPrepareDownload() {

        gradientProgressBar.setVisibility(View.INVISIBLE);
        cancelProgress.setVisibility(View.INVISIBLE);
        txtLoading.setVisibility(View.INVISIBLE);
        txtProgressCount.setVisibility(View.INVISIBLE);
        expandableViewThermalImage.setVisibility(View.VISIBLE);
        selectAll.setVisibility(View.VISIBLE);
        btnShowAll.setVisibility(View.INVISIBLE);
        txtPreviewHeader.setVisibility(View.INVISIBLE);
        noImage.setVisibility(View.INVISIBLE);
        previewIcon.setVisibility(View.INVISIBLE);
        closeNav.setEnabled(true);
    }

    /**
     * Runs on the main thread through handler code 2 after a failed login or re-login. The dialog
     * cannot be cancelled, so its OK button is the only way on: it clears the download state and
     * folder and finishes.
     */
    private void unableToDownload() {
        DialogUtil.isPreviewEnabled = false;
        logoutOfFTP();
        txtNewImages.setVisibility(View.INVISIBLE);
        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(getResources().getString(R.string.ftp_connection_failed));
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (null != gradientProgressBar && gradientProgressBar.isShown()) {
                    viewOnDownloadFinished();
                }
                ftpClientMgr.getAlreadyDownloadedItems().clear();
                if (null != iconWifi) {
                    setNavWifiImage();
                    setNavWifiImageStatus();
                }
                dialog.cancel();
                FileUtils.deleteFolder(new File(getApplicationContext().getFilesDir().getAbsolutePath() + ConstantsUtils.FILE_PATH_GTC));
                finish();
            }
        });
        alertDialogBuilder.setOnDismissListener(this);
        // The dialog is shown only while the activity is not finishing, since showing it on a
        // finishing activity's window can fail.
        if (!isFinishing()) {
            alertDialogBuilder.show();
        }
    }

    /**
     * Hides the progress and preview views and re-enables close, leaving the list's visibility
     * unchanged.
     */
    private void viewOnDownloadFinished() {
        gradientProgressBar.setVisibility(View.INVISIBLE);
        cancelProgress.setVisibility(View.INVISIBLE);
        txtLoading.setVisibility(View.INVISIBLE);
        txtProgressCount.setVisibility(View.INVISIBLE);
        btnShowAll.setVisibility(View.INVISIBLE);
        txtPreviewHeader.setVisibility(View.INVISIBLE);
        noImage.setVisibility(View.INVISIBLE);
        previewIcon.setVisibility(View.INVISIBLE);
        closeNav.setEnabled(true);
    }

    /**
     * Runs on the main thread through handler code 1 after both the first listing and each
     * re-login. It narrows the listing to unimported files and chooses whether to download all,
     * the remaining files or nothing. For example, 10 listed files with 2 pairs already imported
     * leave 6, shown as "3 new images" and "show all (5)".
     */
    private void downloadThermalImages() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnShowAll.setVisibility(View.VISIBLE);
                txtPreviewHeader.setVisibility(View.VISIBLE);
                expandableViewThermalImage.setVisibility(View.INVISIBLE);
                selectAll.setVisibility(View.INVISIBLE);
                noImage.setVisibility(View.VISIBLE);
                previewIcon.setVisibility(View.VISIBLE);
                closeNav.setEnabled(false);
            }
        });

        if (fileList != null) {

            List<String> stringList = new LinkedList<>(Arrays.asList(fileList));
            stringList = checkForRemainingThermalImagesTobeDownloaded(stringList);
            txtNewImages.setText((String.valueOf(stringList.size() / 2) + " " + getResources().getString(R.string.new_images)));
            txtShowAll.setText(getResources().getString(R.string.show_all) + "(" + ((fileList.length) / 2) + ")");
            finalFileCount = fileList.length;
            // Only when nothing was filtered out is the pass treated as a first import, showing
            // "found" text and recording totalDownload.
            if (fileList.length == stringList.size()) {
                isFirstTime = true;
            }

            if (isFirstTime) {
                String foundIMages = getString(R.string.image_found).replace("%@", String.valueOf(stringList.size() / 2));
                txtNewImages.setText(foundIMages);
                totalDownload = stringList.size() / 2;
            }
            if (DialogUtil.isPreviewEnabled) {
                downloadImages();
            } else if (isDownloadAllPreviews()) {
                downloadImages();
            } else {
                if (stringList.size() > 0) {
                    // Replacing fileList means later completion checks and retries count against
                    // the narrowed set rather than the full listing.
                    fileList = new String[stringList.size()];
                    fileList = stringList.toArray(fileList);
                    downloadImages();
                } else {
                    // With nothing new, the screen shows the preview prompt and re-enables close
                    // instead of downloading.
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnShowAll.setVisibility(View.VISIBLE);
                                txtPreviewHeader.setVisibility(View.VISIBLE);
                                gradientProgressBar.setVisibility(View.INVISIBLE);
                                expandableViewThermalImage.setVisibility(View.INVISIBLE);
                                selectAll.setVisibility(View.INVISIBLE);
                                noImage.setVisibility(View.VISIBLE);
                                previewIcon.setVisibility(View.VISIBLE);
                                closeNav.setEnabled(true);
                            }
                        });
                    }
                }
            }
        } else {
            // A null listing means it could not be read, so the same connection-failed dialog as
            // code 2 is shown.
            alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage(getResources().getString(R.string.ftp_connection_failed));
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (null != gradientProgressBar && gradientProgressBar.isShown()) {
                        viewOnDownloadFinished();
                    }
                    ftpClientMgr.getAlreadyDownloadedItems().clear();
                    if (null != iconWifi) {
                        setNavWifiImage();
                        setNavWifiImageStatus();
                    }
                    logoutOfFTP();
                    dialog.cancel();
                    finish();
                }
            });
            alertDialogBuilder.setOnDismissListener(this);
            if (!isFinishing()) {
                alertDialogBuilder.show();
            }
        }
    }

    /**
     * Removes from the listing each pair that the current project already holds from this device,
     * then applies ThermalImageUtils.checkForRemainingThermalImages. The list passed in is
     * modified in place before that call.
     */
    private List<String> checkForRemainingThermalImagesTobeDownloaded(List<String> fileList) {
        HashMap<String, Date> fileListWithTime = ftpClientMgr.getFileListHashMap();
        // Re-reads the SSID and strips the quotes in the same way as performDownload, so the
        // result can be compared with each picture's stored device name.
        String deviceName = wifiManager.getConnectionInfo().getSSID().substring(1, wifiManager.getConnectionInfo().getSSID().length() -1);
        if (null != currentProject) {
            if (currentProject.hasThermalList()) {
                for (int i = 0; i < currentProject.getPictures().size(); i++) {
                    if (currentProject.getPictures().get(i).isThermalPicture()) {
                        String thermalXImage = currentProject.getPictures().get(i).getName();
                        String thermalYImage = currentProject.getPictures().get(i).getName().replace("X.JPG",
                                "Y.JPG");
                        // A pair is treated as already imported only if the device still lists the
                        // X or Y file, the project copy has a created date no later than the
                        // device date of the X file (or of the Y file when only that is listed),
                        // and it came from the currently connected
                        // device. Both names of the pair are then removed.
                        if ((fileListWithTime.containsKey(thermalXImage) || fileListWithTime.containsKey(thermalYImage)) &&
                                currentProject.getPictures().get(i).getCreatedDate() != null &&
                                currentProject.getPictures().get(i).getCreatedDate().compareTo(ftpClientMgr.getFileListHashMap().get(fileListWithTime.containsKey(thermalXImage) ? thermalXImage : thermalYImage)) <= 0
                                && currentProject.getPictures().get(i).getDeviceName().equals(deviceName)) {
                            fileList.remove(thermalXImage);
                            fileList.remove(thermalYImage);
                        }
                    }
                }
            }
        }
        // Receives the already narrowed list, along with the device dates and the project.
        fileList = ThermalImageUtils.checkForRemainingThermalImages(fileList, fileListWithTime, currentProject);
        return fileList;
    }

    /**
     * Runs on the download worker. If the local folder cannot be listed, nothing happens. If fewer
     * files were downloaded than fileList holds, it waits and retries; otherwise it builds the
     * list from non-empty files that ThermalImageUtils.validGTCFile accepts.
     */
    private void prepareDownloadedItemsList(ArrayList<String> downloadedItems) {

        ArrayList<String> downloadedFileList = new ArrayList<>();
        File dir = new File(getApplicationContext().getFilesDir().getAbsolutePath(), ConstantsUtils.FILE_PATH_GTC);
        File[] filesGtc = dir.listFiles();
        if (filesGtc != null) {
            if (null == fileList || ftpClientMgr.getAlreadyDownloadedItems().size() < fileList.length) { // Not successfull download retry login to downlaod
                waitForReconnection(3000);
                retryDownloading(true);
            } else {
                for (File file : filesGtc) {
                    if ((file.length() > 0) && ThermalImageUtils.validGTCFile(file))
                        downloadedFileList.add(file.getName());
                }
                // The list is built only after logging out, and the already-downloaded list is
                // cleared last so the next session starts from zero.
                logoutOfFTP();
                prepareItemsList(downloadedFileList);
                ftpClientMgr.getAlreadyDownloadedItems().clear();
            }
        }
    }

    /**
     * Blocks the calling thread, which is a worker here. An interrupt is logged and ends the wait
     * early.
     */
    private void waitForReconnection(int milliSecond) {
        try {
            Thread.sleep(milliSecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag must be set before the re-login, because downloadImages reads it when the resulting
     * code 1 arrives.
     */
    private void retryDownloading(boolean isRetryDownloading) {
        setRetryDownload(isRetryDownloading);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ThermalImagesImportActivity.this.reLoginToFTP();
            }
        });
    }

    /**
     * Copies fileList into downloadedItems. When some files already came down, it queues the last
     * downloaded file again plus all the missing ones; for example, a list of A, B, C, D with A
     * and B done gives a retry list of B, C, D and downloadedItems of C, D.
     */
    private void downloadImages() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewOnDownload();
            }
        });
        if (null != fileList && fileList.length > 0) {
            if (downloadedItems != null) {
                downloadedItems.clear();
            }

            Collections.addAll(downloadedItems, fileList);

            if (retryDownloadFiles != null) {
                retryDownloadFiles.clear();
            }

            // When everything listed is already downloaded, retryDownloadFiles stays empty.
            if (ftpClientMgr.getAlreadyDownloadedItems().size() < downloadedItems.size()) {
                if (ftpClientMgr.getAlreadyDownloadedItems().size() > 0)
                    retryDownloadFiles.add(0, ftpClientMgr.getAlreadyDownloadedItems().get(ftpClientMgr.getAlreadyDownloadedItems().size() - 1));
                for (String downloadedItem : ftpClientMgr.getAlreadyDownloadedItems()) {
                    if (downloadedItems.contains(downloadedItem))
                        downloadedItems.remove(downloadedItem);
                }
                retryDownloadFiles.addAll(downloadedItems);
            }

            // Both counts are rebuilt on each pass, so a retry does not add the listing twice.
            filesCount = 0;
            retryDownloadFilesCount = 0;
            for (String file : fileList) {
                if (file.contains("X.JPG") || file.contains("Y.JPG")) {
                    filesCount++;
                }
            }

            for (String retryFileName : retryDownloadFiles) {
                if (retryFileName.contains("X.JPG") || retryFileName.contains("Y.JPG")) {
                    retryDownloadFilesCount++;
                }
            }

            // Cancelling during a download deletes the partial folder, logs out and closes the
            // screen.
            cancelProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.isPreviewEnabled = false;
                    FileUtils.deleteFolder(new File(getApplicationContext().getFilesDir().getAbsolutePath() + ConstantsUtils.FILE_PATH_GTC));
                    logoutOfFTP();
                    finish();
                }
            });

            if (isRetryDownload()) {
                setRetryDownload(false);
                // A retry starts the progress count at the pairs already done. With filesCount 10
                // and retryDownloadFilesCount 6, it starts at 2 of 5.
                ftpClientMgr.setDownloadingCount((filesCount - retryDownloadFilesCount) / 2);
                downloadFiles(retryDownloadFiles);
            } else {
                ftpClientMgr.setDownloadingCount(0);
                downloadFiles(downloadedItems);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reports the pair count of the fileList being downloaded in this pass.
                    String foundIMages = getString(R.string.image_found).replace("%@", String.valueOf(fileList.length / 2));
                    txtNewImages.setText(foundIMages);
                }
            });
        } else {
            // With an empty or null list there is nothing to fetch. The dialog shown depends on
            // whether a matching network is still connected, and both dialogs finish the screen on
            // OK.
            logoutOfFTP();
            DialogUtil.isPreviewEnabled = false;
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getSSID().contains("GTC")) {
                alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage(getResources().getString(R.string.no_gtc_image_download_meassage));
                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        logoutOfFTP();
                        finish();
                    }
                });
                alertDialogBuilder.setOnDismissListener(this);
                if (!isFinishing()) {
                    alertDialogBuilder.show();
                }

            } else {
                alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage(getResources().getString(R.string.wifi_disconnection_msg));
                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        logoutOfFTP();
                        finish();
                    }
                });
                alertDialogBuilder.setOnDismissListener(this);
                if (!isFinishing()) {
                    alertDialogBuilder.show();
                }
            }
        }
    }

    /**
     * Shows the progress, cancel and preview views, hides the list, and disables close while files
     * transfer.
     */
    private void viewOnDownload() {
        gradientProgressBar.setVisibility(View.VISIBLE);
        cancelProgress.setVisibility(View.VISIBLE);
        txtLoading.setVisibility(View.VISIBLE);
        txtProgressCount.setVisibility(View.VISIBLE);
        expandableViewThermalImage.setVisibility(View.INVISIBLE);
        selectAll.setVisibility(View.INVISIBLE);
        btnShowAll.setVisibility(View.INVISIBLE);
        txtPreviewHeader.setVisibility(View.VISIBLE);
        previewIcon.setVisibility(View.VISIBLE);
        closeNav.setEnabled(false);
        noImage.setVisibility(View.INVISIBLE);
    }

    /**
     * The parameter shadows the field, so the thread downloads exactly the list passed in.
     * ftpDownload blocks the worker until it returns, after which the pair count is tracked and
     * code 3 is posted.
     */
    private void downloadFiles(final List<String> downloadedItems) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                result = ftpClientMgr.ftpDownload(downloadedItems, getApplicationContext().getFilesDir().getAbsolutePath());
                setTealium(downloadedItems.size() / 2);
                handler.sendEmptyMessage(3);
            }
        });
        t.start();
    }

    /**
     * Sends one analytics event through the Tealium library's "main" instance, carrying the number
     * of pairs in the pass.
     */
    private void setTealium(int downloadedThermalImages) {
        Map<String, Object> thermalImageDownloaded = new HashMap<>(1);
        thermalImageDownloaded.put("Thermal images", downloadedThermalImages);
        Tealium.getInstance("main").trackEvent("Downloaded ", thermalImageDownloaded);
    }

    /**
     * Requests a media scan of each file in downloadedItems. Before KitKat it instead sends
     * ACTION_MEDIA_MOUNTED for the whole files directory, and in both cases a second scan request
     * follows for the same file.
     */
    private void broadcastDownload() {
        for (String fileName : downloadedItems) {
            Intent updmediadb;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                updmediadb = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                updmediadb.setData(Uri.fromFile(new File(getApplicationContext().getFilesDir().getAbsolutePath() +
                        ConstantsUtils.FILE_PATH_GTC
                        + "/" + fileName)));
                sendBroadcast(updmediadb);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                        + getApplicationContext().getFilesDir().getAbsolutePath())));
            }
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(getApplicationContext().getFilesDir().getAbsolutePath() + ConstantsUtils.FILE_PATH_GTC + "/" + fileName))));
        }
    }


    @Override
    public void onCheckBoxClickExportChooser(int childPosition, int groupPosition) {
        // Forwards the adapter's click to onCheckboxClick with groupPosition as the first argument
        // and childPosition as the second.
        onCheckboxClick(groupPosition, childPosition);
    }

    @Override
    public void onCheckBoxGroupClick(int groupPosition, boolean checkBoxChecked) {
        // Forwards group checkbox clicks to onCheckboxGroupClick.
        onCheckboxGroupClick(groupPosition, checkBoxChecked);
    }

    /**
     * Clicks on a child's text are ignored.
     */
    @Override
    public void onTextBoxClickExportChooser(int childPosition, int groupPosition) {
    }

    /**
     * Callback contract that reports a count of selected items.
     */
    public interface OnCheckBoxSelectionChanges {
        void onCheckboxClick(int selectedItemCount);
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so the views can be touched directly
     * here. Import is re-enabled and the screen then closes.
     */
    private class ThermalImportServiceResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            btn_import.setClickable(true);
            btn_import.setEnabled(true);
            finish();
        }
    }

}
