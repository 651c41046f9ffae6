/*
 * Runs the dialog that pulls thermal images from a camera over Wi-Fi FTP and lets the user pick
 * which of them to import into the selected project. When the view is built it checks that the
 * connected SSID contains GTC. Background threads then log in, list the files and download them
 * into the app's files/.GTC_TEMP folder, and each thread reports back through the handler with
 * code 0 (list files), 1 (choose and download), 2 (connection failed) or 3 (download pass
 * finished). If fewer files were downloaded than listed, the fragment waits three seconds, logs in
 * again and resumes with a retry list; once the pass is complete it builds an expandable list of
 * the X.JPG images. Checkbox callbacks keep selectedThermalItems and the button labels in step,
 * and Import hands the selection to ThermalImportService, whose local broadcast closes the dialog
 * and opens the image list (deferred to onResume while paused).
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.exception.BluetoothNotSupportedException;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermalImageAdapterItem;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.service.project.ThermalImportService;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.settings.ISettingsManager;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;
import com.bosch.ptmt.thermal.ui.adapter.ThermalImportChooserExpandableListAdapter;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.ThermalImageUtils;
import com.bosch.ptmt.thermal.wifi.FTPClientMgr;
import com.bosch.ptmt.thermal.wifi.impl.FTPClientMgrImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class represents the facility for the user to import image from the camera
 *
 */
public class ThermalImagesImportFragment extends DialogFragment implements
        DialogInterface.OnDismissListener,
        FTPClientMgrImpl.DownloadProgress, ThermalImportChooserExpandableListAdapter.OnCheckBoxSelectionChanges {
    /**
     * Wifi interface that is used for refreshing the actionbar items when wifi connection is killed
     */
    private OnWifiStateChangedListener wifiStateChangedListener;
    /**
     * Flag to indicate thermal download completion
     */
    private boolean thermalDownloadCompleted = false;
    /**
     * Flag to indicate that the fragment is paused.
     */
    private boolean thermalDownloadPaused = false;
    /**
     * Frame layout to hold all the controls
     */
    private FrameLayout importImageFrag;
    /**
     * Class that provide FTP communication
     */
    private FTPClientMgr ftpClientMgr = null;
    /**
     * Handler that runs the FTP steps on the UI thread once the background threads report back.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Bound to the looper of the thread that built the fragment, so the FTP worker threads can
        // post step codes here and have dialogs and views changed from that thread; codes other
        // than 0 to 3 are ignored.
        @Override
        public void handleMessage(Message msg) {

            // An exception from any step is logged instead of thrown, so a failing step leaves the
            // dialog open rather than ending message handling.
            try {
                // Code 0 follows a successful first login and fetches the remote file list.
                if (msg.what == 0) {
                    getFTPFileList();
                } else if (msg.what == 1) {
                    // Code 1 follows the file listing, or a re-login after an incomplete download
                    // pass.
                    downloadThermalImages();
                } else if (msg.what == 2) {
                    // Code 2 is sent when a login fails or when starting the listing throws.
                    unableToDownload();
                } else if (msg.what == 3) {
                    // Code 3 is sent when a download thread returns, whatever ftpDownload
                    // reported.
                    broadCastAndPrepareForDownload();
                }
            } catch (Exception e) {
                Log.e(FileUtils.TAG, e.getMessage(), e);
            }

        }
    };
    /**
     * Set when the import service is started; onSaveInstanceState writes it to the bundle under
     * IMPORTING.
     */
    private boolean importing = false;
    /**
     * Receiver for the import service's completion broadcast, registered once per fragment.
     */
    private ThermalImportServiceResponseReceiver receiver;

    /**
     * Method that will set the wifi interface
     *
     * @param wifi the interface to refresh the action bar
     */
    public void setWifiStateChangedListener(
            OnWifiStateChangedListener wifi) {
        // The failure and no-download paths call this listener to refresh the host's Wi-Fi icon
        // after the FTP session is dropped.
        this.wifiStateChangedListener = wifi;
    }

    /**
     * Read by downloadImages to choose between the retry list and the full list; downloadImages
     * resets it to false right after reading it as true.
     */
    private boolean isRetryDownload() {
        return retryDownload;
    }

    private void setRetryDownload(boolean retryDownload) {
        this.retryDownload = retryDownload;
    }

    /**
     * Set to true by retryDownloading when the files found on disk fall short of the listed count.
     */
    private boolean retryDownload;

    private boolean isDownloadAllPreviews() {
        return downloadAllPreviews;
    }

    private void setDownloadAllPreviews(boolean downloadAllPreviews) {
        this.downloadAllPreviews = downloadAllPreviews;
    }

    /**
     * Set only to true, once the user taps the download-all-previews button; from then on
     * downloadThermalImages downloads the whole listed set instead of only the files the project
     * does not hold yet.
     */
    private boolean downloadAllPreviews;

    /**
     * Header button of the list; downloadThermalImages enables it only when some listed files were
     * filtered out because the project already holds them.
     */
    private Button btn_download_all_previews;

    /**
     * Progress callback from the FTP manager. The bar counts image pairs, so count is shown
     * against filesCount / 2; for example 10 listed X/Y files give a total of 5.
     */
    @Override
    public void setDownloadCount(int count) {

        pd.setProgress(count);
        pd.setProgressNumberFormat(getResources().getString(R.string.downloding_message, count, (filesCount / 2)));
    }


    /**
     * Callback from the FTP manager; it drops the current Wi-Fi connection unless the activity is
     * gone or finishing.
     */
    @Override
    public void disconnectWifi() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            wifiManager = (WifiManager) getActivity().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifiManager.disconnect();
        }
    }

    /*Class to receive the notification from the service once the service completes the creation of
    thermal images*/
    private class ThermalImportServiceResponseReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread when the import service sends the broadcast registered in
         * onResume. It re-enables Import, closes the import progress dialog, and passes RESULT_OK
         * with the target request code to this fragment's own onActivityResult before closing the
         * dialog and showing the image list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(FileUtils.TAG, "onReceive: Reached");
            btn_import.setClickable(true);
            btn_import.setEnabled(true);
            if (importProgressDialog != null && importProgressDialog.isShowing()) {
                importProgressDialog.dismiss();
            }
            Intent intent1 = new Intent();
            onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent1);
            // While paused, dismiss is skipped and only thermalDownloadCompleted is set, so
            // onResume dismisses and refreshes later; refreshFragments still runs here, and an
            // IllegalStateException from either call is printed and swallowed.
            try {
                thermalDownloadCompleted = true;
                if (!thermalDownloadPaused) {
                    dismiss();
                }
                refreshFragments();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reference of the alertdialog
     */
    private AlertDialog.Builder alertDialogBuilder;

    private boolean result;
    /**
     * String array instance that holds the tilte list of the thermal images.
     */
    private String[] fileList;
    private PictureModel thermal;

    /**
     * Group title to group checkbox state. The key order of this LinkedHashMap defines group
     * positions, and each checkbox handler turns a group position into its key by copying the key
     * set into a list.
     */
    private LinkedHashMap<String, Boolean> listDataHeaders;
    /**
     * One item per listed X.JPG file, built by prepareItemsList. Its size is also the total used
     * for the deselect-all label and the bound checked by the checkbox handlers.
     */
    private List<ThermalImageAdapterItem> thermalItems;
    private ThermalImportChooserExpandableListAdapter thermalImageAdapter;
    /**
     * Group title to the items in that group, rebuilt by formThermalImageMap on each refresh; the
     * checkboxes toggle the selected flag of these item objects.
     */
    private LinkedHashMap<String, List<ThermalImageAdapterItem>> thermalListHashMap;


    /**
     * Names chosen for import. createSelectedDataList keeps it free of duplicates, and the Import
     * button passes it to the service.
     */
    private ArrayList<String> selectedThermalItems;
    private Button btn_select_all, btn_import;
    private ExpandableListView expandableViewThermalImage;


    private WifiManager wifiManager;
    private WifiInfo wifiInfo;

    private ProgressDialog importProgressDialog;

    private ProjectModel currentProject;
    /**
     * Indeterminate dialog shown while the file list is fetched; it is closed when downloading
     * starts or when the listing fails.
     */
    private ProgressDialog listDialog;
    /**
     * Horizontal download progress dialog; downloadImages creates it on the first pass and reuses
     * it for later passes and retries.
     */
    private ProgressDialog pd;
    /**
     * Shown while the downloaded files are scanned and the chooser list is built.
     */
    private ProgressDialog downloadCompleteProgressDialog;
    /**
     * filesCount counts the X.JPG and Y.JPG names in the current fileList; retryDownloadFilesCount
     * counts the same names in the retry list.
     */
    private int filesCount, retryDownloadFilesCount;
    /**
     * Names handed to the download thread. downloadImages refills it from fileList and drops the
     * names the FTP manager has already downloaded, and broadcastDownload scans the same names.
     */
    private final ArrayList<String> downloadedItems = new ArrayList<>();

    private AppSettings appSettings;


    /**
     * Default constructor
     */
    public ThermalImagesImportFragment() {

    }

    /**
     * Method to invoke the dialog fragment
     *
     * @return an object of the dialog fragment
     */
    public static ThermalImagesImportFragment newInstance(Context context) {

        return new ThermalImagesImportFragment();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // requestFeature has to be called before content is added to the window, so it comes
        // before the layout is inflated and returned.
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The target project is looked up from the app-wide selected id; the filtering of already
        // imported files and the save and refresh steps use it.
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        final IProjectManager projectMgr = ThermalApp.getProjectManager(getActivity());

        // Back presses and outside touches do not close the dialog, so it closes through the
        // buttons, the alert dialogs or the import broadcast.
        setCancelable(false);
        // A new FTP manager is created each time the view is built, and this fragment registers
        // itself for its progress and Wi-Fi disconnect callbacks.
        ftpClientMgr = new FTPClientMgrImpl();
        ftpClientMgr.setDownloadProgressDialog(this);


        View view = inflater.inflate(R.layout.fragment_dialog_thermal_image_import, container);

        importImageFrag = (FrameLayout) view.findViewById(R.id.import_image_fragment);
        wifiManager = (WifiManager) getActivity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        btn_select_all = (Button) view.findViewById(R.id.btn_selectAll);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_import = (Button) view.findViewById(R.id.btn_import);
        Switch switch_WatchList_Thermal = (Switch) view.findViewById(R.id.switch_thermal_image);
        expandableViewThermalImage = (ExpandableListView) view
                .findViewById(R.id.grid_thermal_images);
        // The download-all-previews button sits in a list header, so it scrolls with the list.
        View header = View.inflate(getActivity(), R.layout.fragment_dialog_thermal_image_import_header, null);
        btn_download_all_previews = (Button) header.findViewById(R.id.btn_download_all_previews);
        expandableViewThermalImage.addHeaderView(header);

        //disconnect any bluetooth camera connection if exists
        final IBTDeviceManager btDeviceManager = ThermalApp.getBTDeviceManager(getActivity());
        // An open Bluetooth camera link is closed before the Wi-Fi transfer starts; onPause may
        // restart Bluetooth auto-connect.
        if (btDeviceManager != null && btDeviceManager.isConnected()) {
            btDeviceManager.disconnect();
            btDeviceManager.cancelDiscovery();
        }
        // Returning true consumes group clicks, so the groups that refreshThermalItems expands
        // cannot be collapsed by tapping their headers.
        expandableViewThermalImage.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }

        });
        btn_select_all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectAllListItems();
            }

        });

        // Cancel saves the download dates and names from the current listing, deletes the
        // temporary download folder and closes the dialog.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // store the current downloaded date
                final TreeMap<Date, String> thermalImageDateMap = ftpClientMgr.getThermalImageDateMap();
                ThermalImageUtils.saveDownloadDateAndName(currentProject, thermalImageDateMap, projectMgr, getActivity());
                FileUtils.deleteFolder(new File(getActivity().getFilesDir().getAbsolutePath()
                        + File.separator + ".GTC_TEMP"));
                dismiss();
            }

        });
        selectedThermalItems = new ArrayList<>();
        if (selectedThermalItems != null) {
            selectedThermalItems.clear();
        }


        // Import disables itself until the service's broadcast enables it again, saves the
        // listing's dates, then starts ThermalImportService.
        btn_import.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btn_import.setClickable(false);
                btn_import.setEnabled(false);

                // store the downloaded thermal images date into csv.
                final TreeMap<Date, String> thermalImageDateMap = ftpClientMgr.getThermalImageDateMap();
                ThermalImageUtils.saveDownloadDateAndName(currentProject, thermalImageDateMap, projectMgr, getActivity());

                // The progress dialog is attached to the app's current activity and is shown only
                // while both activities are running; the receiver dismisses it.
                if (getActivity() != null && !getActivity().isFinishing() && !ThermalApp.getActivity().isFinishing()) {
                    importProgressDialog = ProgressDialog.show(ThermalApp.getActivity(), ""
                            , getString(R.string.import_progress_msg), true, false);
                }
                importing = true;
                Intent intent = new Intent(getActivity(), ThermalImportService.class);
                // The service gets the chosen names together with the whole file-name-to-date map
                // from the listing.
                intent.putStringArrayListExtra("SELECTED_THERMAL_ITEMS", selectedThermalItems);
                intent.putExtra("SELECTED_THERMAL_ITEMS_MAP", ftpClientMgr.getFileListHashMap());
                getActivity().startService(intent);

            }

        });
        // Stays disabled until downloadThermalImages finds listed files that the project already
        // holds.
        btn_download_all_previews.setEnabled(false);
        btn_download_all_previews.setClickable(false);
        // Switches on full-download mode and runs the Wi-Fi check, the login and the listing
        // again.
        btn_download_all_previews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDownloadAllPreviews(true);
                btn_download_all_previews.setEnabled(false);
                btn_download_all_previews.setClickable(false);
                performDownload();
            }
        });
        // Starts the first pass as soon as the view is built.
        performDownload();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return view;
    }

    /**
     * Goes on only when the connected SSID contains GTC; otherwise it pops the back stack and
     * reports false to the activity's Wi-Fi handler. getSSID wraps a UTF-8 name in double quotes,
     * so the first and last characters are cut before the name becomes the title and the device
     * name given to the FTP manager.
     */
    private void performDownload() {

        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }

        if ((wifiInfo != null) && (wifiInfo.getSSID().contains("GTC"))) {

            String deviceName = wifiInfo.getSSID();
            String deviceNameVal = deviceName.substring(1, deviceName.length() - 1);
            getActivity().setTitle(deviceNameVal);
            ftpClientMgr.setConnectedDevice(deviceNameVal);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    loginToFTP();
                }
            });
        } else {
            getActivity().getFragmentManager().popBackStack();
            ((AbstractBaseActivity) (getActivity())).processWifiClick(false);
        }
    }



    /**
     * Only the importing flag is written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putBoolean("IMPORTING", importing);
    }

    /**
     * Method to select all list items in the list view
     */
    private void selectAllListItems() {
        // The button label decides the direction. The select-all label selects every named item,
        // and the deselect-all label clears every named item; any other label leaves the items
        // unchanged, but the adapter is still refreshed.
        if (thermalListHashMap != null) {
            if (btn_select_all.getText().equals(getResources().getString(R.string.select_all))) {
                Set selectAllTitle = this.thermalListHashMap.keySet();
                for (Object aSelectAllTitle : selectAllTitle) {
                    List<ThermalImageAdapterItem> arrayList = this.thermalListHashMap.get(aSelectAllTitle);
                    for (int i = 0; i < arrayList.size(); i++) {
                        // Items without a name are skipped, and only items whose state actually
                        // changes go to createSelectedDataList, so the selection list gets no
                        // duplicates and no needless removals.
                        if (arrayList.get(i).getName() != null) {
                            if (!arrayList.get(i).isSelected()) {
                                arrayList.get(i).setSelected(true);
                                createSelectedDataList(arrayList, i);
                            }
                        }
                    }
                }
                // Group checkboxes are set to match, since the item loop does not touch
                // listDataHeaders.
                Set updateSelectedCheckboxListTitle = this.listDataHeaders.keySet();
                for (Object anUpdateSelectedCheckboxListTitle : updateSelectedCheckboxListTitle) {
                    listDataHeaders.put((String) anUpdateSelectedCheckboxListTitle, true);
                }
                // Set after the loop, so this label replaces whatever createSelectedDataList wrote
                // while the loop ran.
                btn_select_all.setText(getResources().getString(R.string.deselect_all));
            } else if (btn_select_all.getText().equals(getResources().getString(R.string.deselect_all))) {
                Set selectAllTitle = this.thermalListHashMap.keySet();
                for (Object aSelectAllTitle : selectAllTitle) {
                    List<ThermalImageAdapterItem> arrayList = this.thermalListHashMap.get(aSelectAllTitle);
                    for (int i = 0; i < arrayList.size(); i++) {
                        if (arrayList.get(i).getName() != null) {
                            if (arrayList.get(i).isSelected()) {
                                arrayList.get(i).setSelected(false);
                                createSelectedDataList(arrayList, i);
                            }
                        }
                    }
                }

                Set updateSelectedCheckboxListTitle = this.listDataHeaders.keySet();
                for (Object anUpdateSelectedCheckboxListTitle : updateSelectedCheckboxListTitle) {
                    listDataHeaders.put((String) anUpdateSelectedCheckboxListTitle, false);
                }
                btn_select_all.setText(getResources().getString(R.string.select_all));
            }
            thermalImageAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Method to prepare the list view collections that contains all the images.
     *
     * @param itemList the list of items in which list view is prepared
     */
    private void prepareItemsList(ArrayList<String> itemList) {
        // Sorts the passed list in place in descending order and keeps only names ending in X.JPG,
        // so each X/Y pair shows up once. For example, IMG_0003X.JPG comes before IMG_0001X.JPG,
        // and IMG_0003Y.JPG is left out.
        thermalItems = new ArrayList<>();
        Collections.sort(itemList, Collections.reverseOrder());
        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).endsWith("X.JPG")) {
                ThermalImageAdapterItem thermal = new ThermalImageAdapterItem();
                thermal.setName(itemList.get(i));
                thermalItems.add(thermal);
            }
        }
        refreshThermalItems();
    }


    /**
     * Method to refresh the thermal images list.
     * 1. Group hash map of WiFi thermal list will be constructed based on listed created date
     * 2. Sorting and Init the thermal image expandable list adapter
     */
    private void refreshThermalItems() {
        // Posted to the UI thread because prepareDownloadedItemsList calls this from the worker
        // thread that follows a download.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                importImageFrag.setVisibility(View.VISIBLE);
                thermalListHashMap = ThermalImageUtils.formThermalImageMap(thermalItems, ftpClientMgr,getActivity());
                // Group checkbox states carry over a refresh when the number of groups is
                // unchanged; a null map or a different group count rebuilds them from the new
                // grouping.
                if (listDataHeaders == null) {
                    listDataHeaders = ThermalImageUtils.getListOfTitle(thermalListHashMap);
                } else if (listDataHeaders.size() != ThermalImageUtils.getListOfTitle(thermalListHashMap).size()) {
                    listDataHeaders = ThermalImageUtils.getListOfTitle(thermalListHashMap);
                }

                // Each refresh builds a new adapter with this fragment as its checkbox listener.
                thermalImageAdapter = new ThermalImportChooserExpandableListAdapter(getActivity(),
                        listDataHeaders, thermalListHashMap);
                thermalImageAdapter.setCheckBoxChangesListener(ThermalImagesImportFragment.this);
                expandableViewThermalImage.setAdapter(thermalImageAdapter);

                // Every group is expanded here, and the group click listener keeps them expanded.
                for (int i = 0; i < thermalListHashMap.size(); i++) {
                    expandableViewThermalImage.expandGroup(i);
                }

            }
        });

    }

    /**
     * Called when the checkBox is clicked in the list view
     *
     * @param listPosition position of the current selected list view item,
     * @param tithePos     position of the group the item belongs to
     */

    private void onCheckboxClick(int listPosition, int tithePos) {
        // Toggles the item at listPosition in the group whose key sits at tithePos in
        // listDataHeaders' order. This happens only when listPosition is below the number of
        // listed images.
        if (!(thermalItems == null || listPosition >= thermalItems.size())) {
            thermalListHashMap.get(
                    new ArrayList<>(listDataHeaders.keySet()).get(tithePos)).get(listPosition)
                    .setSelected(
                            !thermalListHashMap.get(
                                    new ArrayList<>(listDataHeaders.keySet()).get(tithePos)).get(listPosition)
                                    .isSelected());
        }
        // The group checkbox follows its group: checked when the helper reports that every item in
        // it is selected, cleared otherwise.
        if (ThermalImageUtils.isAllItemInGroupSelected(thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(tithePos)))) {
            // Need to update map and list
            listDataHeaders.put(new ArrayList<>(listDataHeaders.keySet()).get(tithePos), true);
        } else {
            // Need to update map and list
            listDataHeaders.put(new ArrayList<>(listDataHeaders.keySet()).get(tithePos), false);
        }
        thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(tithePos));
        // The toggled item is wrapped in a one-element list. createSelectedDataList treats any
        // one-element list as position 0, so passing listPosition does not index past it.
        List<ThermalImageAdapterItem> item = new ArrayList<>();
        item.add(thermalListHashMap.get(new ArrayList<>(listDataHeaders.keySet()).get(tithePos)).get(listPosition));
        createSelectedDataList(item, listPosition);
        thermalImageAdapter.notifyDataSetChanged();
    }

    /**
     * Called when the group checkBox is clicked
     *
     * @param tithePos position of the clicked group.
     * @param checked  whether the group checkBox is checked.
     */
    private void onCheckboxGroupClick(int tithePos, boolean checked) {
        // Runs only when thermalItems exists and tithePos is below its size. Each item in the
        // group takes the checked value and is synced into the selection list one at a time.
        if (!(thermalItems == null || tithePos >= thermalItems.size())) {
            for (int i = 0; i < thermalListHashMap.get(
                    new ArrayList<>(listDataHeaders.keySet()).get(tithePos)).size(); i++) {
                if (checked) {
                    thermalListHashMap.get(
                            new ArrayList<>(listDataHeaders.keySet()).get(tithePos)).get(i)
                            .setSelected(
                                    true);
                } else {
                    thermalListHashMap.get(
                            new ArrayList<>(listDataHeaders.keySet()).get(tithePos)).get(i)
                            .setSelected(
                                    false);
                }
                createSelectedDataList(thermalListHashMap.get(
                        new ArrayList<>(listDataHeaders.keySet()).get(tithePos)), i);
            }
        }
        thermalImageAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the item at the given position to the selected items or removes it from them,
     * and updates the select all and import buttons.
     *
     * @param selectedList list holding the item
     * @param position     position of the item in the list
     */
    private void createSelectedDataList(List<ThermalImageAdapterItem> selectedList, int position) {
        // With a one-element list the position is forced to 0, which lets onCheckboxClick pass a
        // wrapped item together with its original list position.
        if (selectedList.size() == 1) {
            position = 0;
        }
        // A selected item's name is added unless it is already present; a cleared item's name is
        // removed, and removing an absent name changes nothing.
        if (selectedList.get(position).isSelected()) {
            if (!(ThermalImageUtils.ifSelectedThermalItemExists(selectedList.get(position)
                    .getName(), selectedThermalItems))) {
                selectedThermalItems.add(selectedList.get(position).getName());
            }
        } else {
            selectedThermalItems.remove(selectedList.get(position).getName());
        }

        // The label returns to select-all when nothing is selected and switches to deselect-all
        // when the selection count equals the size of thermalItems, for example 4 of 4; counts in
        // between keep the current label.
        if ((selectedThermalItems.size() == 0) || selectedThermalItems.isEmpty()) {
            btn_select_all.setText(getResources().getString(R.string.select_all));
        } else if (thermalItems != null) {
            if (selectedThermalItems.size() == thermalItems.size()) {
                btn_select_all.setText(getResources().getString(R.string.deselect_all));
            }
        }
        handleImportSelection(selectedThermalItems);
    }

    /**
     * Updates the import button text and state with the number of selected items
     *
     * @param selectedThermalItem the selected items
     */
    private void handleImportSelection(List<String> selectedThermalItem) {
        // An empty selection disables Import and shows the plain label; otherwise Import is
        // enabled and the count is appended in parentheses, so three selected names give the label
        // followed by (3).
        if (selectedThermalItem.size() == 0) {
            btn_import.setText(R.string.image_import);
            btn_import.setEnabled(false);

        } else {
            btn_import.setText(getResources().getString(R.string.image_import) + "(" + selectedThermalItem.size() + ")");
            btn_import.setEnabled(true);
        }
    }

    @Override
    public void onResume() {

        // On each resume, Bluetooth is disconnected, discovery is cancelled and auto-connect is
        // stopped; onPause may start auto-connect again.
        super.onResume();
        final IBTDeviceManager btDeviceManager = ThermalApp.getBTDeviceManager(getActivity());
        if (btDeviceManager != null) {
            btDeviceManager.disconnect();
            btDeviceManager.cancelDiscovery();
            btDeviceManager.stopAutoConnect();
        }
        final IntentFilter filter = new IntentFilter("com.bosch.Thermal.BROADCAST");
        // The receiver is registered only once per fragment instance and stays registered across
        // pause and resume; onDestroy unregisters it.
        if (receiver == null) {
            receiver = new ThermalImportServiceResponseReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        }
        // A completion that arrived while paused is finished here: the flag is cleared, the dialog
        // is dismissed and the image list is shown.
        thermalDownloadPaused = false;
        if (thermalDownloadCompleted) {
            thermalDownloadCompleted = false;
            dismiss();
            refreshFragments();
        }
    }

    /**
     * Replaces the customer-details container with a ThermalImageListFragment for the current
     * project and adds the step to the back stack, using the fragment manager of the app-wide
     * activity.
     */
    private void refreshFragments() {
        Bundle result = ThermalImageUtils.populateProjectDetailsForPlan(
                new Bundle(), currentProject);
        ThermalImageListFragment thermalImageListFragment = new ThermalImageListFragment();
        thermalImageListFragment.setArguments(result);
        FragmentTransaction fragmentTransaction = ThermalApp
                .getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.frameLayoutCustomerDetails,
                thermalImageListFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onPause() {
        // Records the FTP session as closed in preferences, restarts Bluetooth auto-connect for
        // the saved device when the settings ask for it, and sets the paused flag that makes the
        // receiver defer dismissing.
        super.onPause();
        saveDownloadState(true);
        IBTDeviceManager btDeviceManager = ThermalApp.getBTDeviceManager(getActivity());
        ISettingsManager settingsManager = ThermalApp.getSettingsManager(getActivity());
        if (btDeviceManager != null && settingsManager != null && settingsManager.getAppSettings().isSaveConnectedDevice()) {
            try {
                btDeviceManager.startAutoConnect(settingsManager.getAppSettings().getConnectedDeviceUuid(),
                        settingsManager.getAppSettings().getConnectedDeviceName());
            } catch (BluetoothNotSupportedException e) {
                e.printStackTrace();
            }
        }
        thermalDownloadPaused = true;
    }


    /**
     * Method to log into FTP server again and continue downloading the images
     */
    private void reLoginToFTP() {
        // Same login as loginToFTP, but success sends code 1 instead of 0, so the current fileList
        // is reused and the list is not fetched again.
        new Thread(new Runnable() {
            public void run() {
                boolean status = ftpClientMgr.createFtpConnection("camera.example",
                        "<FTP_USER>", "<FTP_PASSWORD>", 21);
                if (status) {
                    handler.sendEmptyMessage(1);

                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    /**
     * Method to log into FTP server and load the list of images to be downloaded
     */
    private void loginToFTP() {
        // The connection is made on a worker thread because network calls are not allowed on the
        // main thread; success leads to code 0 and failure to code 2.
        new Thread(new Runnable() {
            public void run() {
                boolean status = ftpClientMgr.createFtpConnection("camera.example",
                        "<FTP_USER>", "<FTP_PASSWORD>", 21);
                if (status) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(2);
                }

            }
        }).start();
    }

    /**
     * Method to Logout from the FTP server
     */
    private void logoutOfFTP() {
        // Disconnects on a worker thread. It is called from the cancel, error and completion
        // paths, sometimes more than once in one exit.
        new Thread(new Runnable() {
            public void run() {
                if (ftpClientMgr != null) {
                    ftpClientMgr.disconnectFtpConnection();
                }
            }
        }).start();
    }


    /**
     * This method populate the file list from FTP server
     */
    private void getFTPFileList() {
        // Shows the listing dialog, then lists the remote files on a worker thread. Code 1 follows
        // even when the result is null, and downloadThermalImages turns a null list into the
        // connection-failed dialog; only an exception while showing the dialog or starting the
        // thread leads to code 2.
        try {
            listDialog = ProgressDialog.show(ThermalApp.getActivity(), ""
                    , getString(R.string.downloading_files), true, false);
            new Thread(new Runnable() {
                public void run() {
                    fileList = ftpClientMgr.ftpPrintFilesList();
                    handler.sendEmptyMessage(1);
                }
            }).start();
        } catch (Exception e) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Runs on the main thread after each download pass. It replaces the progress dialog with a
     * loading dialog and sends the media scan broadcasts, then goes on in a worker thread.
     */
    private void broadCastAndPrepareForDownload() {

        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            downloadCompleteProgressDialog = ProgressDialog.show(getActivity(), ""
                    , getString(R.string.loading_image), true, false);
            broadcastDownload();
        }

        new Thread(new Runnable() {
            public void run() {

                //Checking whether all images are downloaded or not
                if (fileList != null) {
                    // The pass counts as complete when the FTP manager's downloaded list holds at
                    // least as many names as fileList; with 10 listed names, 10 recorded downloads
                    // bring the success toast.
                    if (ftpClientMgr.getAlreadyDownloadedItems().size() >= fileList.length) {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getActivity(), getString(R.string.device_sync_success), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }
                }
                // The session is closed before the files are checked; an incomplete pass logs in
                // again through retryDownloading.
                logoutOfFTP();
                // This can block this worker thread for three seconds before a retry, and the
                // loading dialog stays up until it returns.
                prepareDownloadedItemsList(downloadedItems);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (downloadCompleteProgressDialog != null) {
                                downloadCompleteProgressDialog.dismiss();
                            }
                        }
                    });

                }

            }
        }).start();

    }

    /**
     * Method to inform user that unable to downloading files
     */
    private void unableToDownload() {
        // Shown after a failed login or listing. OK clears the FTP manager's downloaded list,
        // refreshes the Wi-Fi icon, deletes the temporary folder and closes this fragment.
        alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setMessage(getResources().getString(R.string.ftp_connection_failed));

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                ftpClientMgr.getAlreadyDownloadedItems().clear();
                if (wifiStateChangedListener != null) {
                    wifiStateChangedListener.updateWifiIconStatus();

                }
                dialog.cancel();
                FileUtils.deleteFolder(new File(getActivity().getFilesDir().getAbsolutePath()
                        , ".GTC_TEMP"));
                dismiss();
            }
        });

        // The alert is skipped when the activity is finishing.
        if (!getActivity().isFinishing()) {
            alertDialogBuilder.show();
        }
        alertDialogBuilder.setOnDismissListener(this);
    }

    /**
     * Method to download the thermal images that are not imported yet, or to ask the user
     * whether to download again when nothing is left
     */
    private void downloadThermalImages() {

        // A null fileList means the listing failed and leads to the connection-failed dialog
        // below; otherwise the names the project already holds are filtered out first.
        if (fileList != null) {
                String[] remainingFileList = checkForRemainingThermalImagesTobeDownloaded(new LinkedList<>(Arrays.asList(fileList)));
                // In full-download mode the filtered result is ignored and the whole fileList is
                // downloaded.
                if (isDownloadAllPreviews()) {
                    btn_download_all_previews.setEnabled(false);
                    btn_download_all_previews.setClickable(false);
                    downloadImages();
                }
                else if (remainingFileList.length > 0) {
                // Some names were filtered out, for example 4 remaining out of 10 listed, so the
                // full-download button is offered; fileList is then narrowed to the remaining
                // names before downloading.
                if (fileList.length > remainingFileList.length) {
                    btn_download_all_previews.setEnabled(true);
                    btn_download_all_previews.setClickable(true);

                }
                fileList = remainingFileList;
                downloadImages();

            } else {
                // Nothing is left to download, so a custom dialog asks whether to download again.
                // Yes downloads the unfiltered fileList; No closes the open dialogs, clears the
                // downloaded list, refreshes the Wi-Fi icon, logs out and closes this fragment.
                final View alertLayout = LayoutInflater.from(getActivity()).inflate(
                        R.layout.download_alert, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .create();

                alertDialog.setCancelable(false);
                Button yesButton = (Button) alertLayout.findViewById(R.id.download_yes);
                Button noButton = (Button) alertLayout.findViewById(R.id.download_no);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadImages();
                        alertDialog.cancel();
                    }
                });
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        if (listDialog != null && listDialog.isShowing()) {
                            listDialog.dismiss();
                        }
                        ftpClientMgr.getAlreadyDownloadedItems().clear();

                        if (wifiStateChangedListener != null) {
                            wifiStateChangedListener.updateWifiIconStatus();

                        }
                        logoutOfFTP();
                        alertDialog.cancel();

                        dismiss();
                    }
                });
                alertDialog.setView(alertLayout);
                alertDialog.setOnDismissListener(this);
                if (!getActivity().isFinishing()) {
                    alertDialog.show();
                }
            }


        } else {

            // No list came back, so the listing dialog is closed and the connection-failed message
            // is shown; OK clears the downloaded list, logs out and closes the fragment.
            if (listDialog != null && listDialog.isShowing()) {
                listDialog.dismiss();
            }
            alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage(getResources().getString(R.string.ftp_connection_failed));

            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    ftpClientMgr.getAlreadyDownloadedItems().clear();
                    if (wifiStateChangedListener != null) {
                        wifiStateChangedListener.updateWifiIconStatus();

                    }
                    logoutOfFTP();
                    dialog.cancel();

                    dismiss();
                }
            });
            alertDialogBuilder.setOnDismissListener(this);

            if (!getActivity().isFinishing()) {
                alertDialogBuilder.show();
            }
        }


    }

    /**
     * Starts from the listed names and drops each X/Y pair that the project already holds from
     * this camera. A pair is dropped when the listing has either name, the thermal picture has a
     * created date no later than the listing's date for the X name, and its device name equals the
     * current SSID with the quotes cut. A helper then filters the rest, and the result comes back
     * as an array.
     */
    private String[] checkForRemainingThermalImagesTobeDownloaded(List<String> fileNames) {

        HashMap<String, Date> thermalImageMap = ftpClientMgr.getFileListHashMap();
        String deviceName = wifiManager.getConnectionInfo().getSSID();
        deviceName = deviceName.substring(1, deviceName.length() - 1);

        if (currentProject != null && currentProject.hasThermalList()) {
            for (int i = 0; i < currentProject.getPictures().size(); i++) {
                if (currentProject.getPictures().get(i).isThermalPicture()) {
                    String filenameX = currentProject.getPictures().get(i).getName();
                    // The Y partner's name is derived by replacing X.JPG with Y.JPG in the
                    // picture's name.
                    String filenameY = currentProject.getPictures().get(i).getName().replace("X.JPG", "Y.JPG");

                    if (((thermalImageMap.containsKey(filenameX) || thermalImageMap.containsKey(filenameY)) &&
                            (currentProject.getPictures().get(i).getCreatedDate() != null) &&
                            ((currentProject.getPictures().get(i).getCreatedDate()).compareTo(ftpClientMgr.getFileListHashMap().get(filenameX)) <= 0))
                            && (currentProject.getPictures().get(i).getDeviceName().equals(deviceName))) {
                        fileNames.remove(filenameX);
                        fileNames.remove(filenameY);
                    }
                }
            }
        }

        List<String> remainingList = ThermalImageUtils.checkForRemainingThermalImages(fileNames, thermalImageMap, currentProject);
        String[] remainingArray = remainingList.toArray(new String[remainingList.size()]);

        return remainingArray;
    }

    /**
     * onBack Pressed method to show dialog onBack button click.
     */
    public void onBackPressed() {

        // The activity handles the back press first. The cleanup below runs only if one of the
        // alert dialogs has been built; it then closes the progress dialog, logs out and dismisses
        // this fragment.
        super.getActivity().onBackPressed();
        if (alertDialogBuilder != null) {

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            logoutOfFTP();
            alertDialogBuilder.setOnDismissListener(this);
            dismiss();
        }

    }

    /**
     * Set as the dismiss listener of the alert dialogs, so dismissing one also cancels it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        dialog.cancel();
    }


    @Override
    public void onDestroy() {
        // Unregisters the receiver that onResume set up and clears the field, so the next onResume
        // registers a new one.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Detaching records the FTP session as not closed, replacing the true that onPause wrote
        // just before.
        super.onDetach();
        saveDownloadState(false);
    }

    /**
     * Runs on the worker thread that follows a download, and nothing happens if the temporary
     * folder cannot be listed. When at least as many downloads are recorded as fileList holds,
     * each non-empty file that passes validGTCFile becomes a chooser entry and the record is
     * cleared for the next pass. Otherwise it waits three seconds and starts a retry.
     */
    private void prepareDownloadedItemsList(ArrayList<String> downloadedList) {

        ArrayList<String> itemList = new ArrayList<>();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        File folder = new File(activity.getFilesDir().getAbsolutePath(),
                ".GTC_TEMP");
        File[] listOfFiles = folder.listFiles();
        if (listOfFiles != null) {
            if (fileList != null && ftpClientMgr.getAlreadyDownloadedItems().size() >= fileList.length) {
                for (File listOfFile : listOfFiles) {
                    if (listOfFile.length() > 0 && ThermalImageUtils.validGTCFile(listOfFile)) {
                        itemList.add(listOfFile.getName());
                    }
                }
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                logoutOfFTP();
                prepareItemsList(itemList);
                ftpClientMgr.getAlreadyDownloadedItems().clear();

            } else {
                waitForReconnection(3000);
                retryDownloading(true);
            }
        }
    }

    /**
     * Blocks the calling thread, which here is the worker thread and not the UI thread; an
     * interrupt ends the wait early.
     */
    private void waitForReconnection(int timeDuration) {
        try {
            Thread.sleep(timeDuration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the next downloadImages call to use the retry list, then logs in again; on success
     * code 1 runs with the current fileList.
     */
    private void retryDownloading(boolean retryDownload) {
        setRetryDownload(retryDownload);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                reLoginToFTP();
            }
        });
    }

    /**
     * Refills downloadedItems from fileList, builds the retry list, sets up the progress dialog
     * and starts the download thread. An empty or null fileList leads instead to an informational
     * dialog.
     */
    private void downloadImages() {
        if (fileList != null && fileList.length > 0) {
            if (downloadedItems != null) {
                downloadedItems.clear();
            }
            Collections.addAll(downloadedItems, fileList);
            List<String> retryDownloadList = new ArrayList<>();

            // The retry list is built only when fewer downloads are recorded than names listed.
            // The last recorded name goes first, so it is fetched again, and the names not yet
            // recorded follow.
            if (ftpClientMgr.getAlreadyDownloadedItems().size() < downloadedItems.size()) {
                if (ftpClientMgr.getAlreadyDownloadedItems().size() > 0) {
                    retryDownloadList.add(0, ftpClientMgr.getAlreadyDownloadedItems().
                            get(ftpClientMgr.getAlreadyDownloadedItems().size() - 1));
                }
                // Recorded names are dropped from downloadedItems, so a first-pass download also
                // skips them.
                for (String fileName : ftpClientMgr.getAlreadyDownloadedItems()) {
                    if (downloadedItems.contains(fileName)) {
                        downloadedItems.remove(fileName);
                    }
                }
                retryDownloadList.addAll(downloadedItems);
            }
            if (listDialog != null && listDialog.isShowing()) {
                listDialog.dismiss();
            }
            // The progress dialog is built once and reused by later passes.
            if (pd == null) {
                pd = new ProgressDialog(getActivity());
                pd.setIndeterminate(false);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setCancelable(false);
            }
            // The counts are reset on each pass. Example: with 10 X/Y names listed and 3 recorded,
            // the retry list holds the last recorded name plus 7 others, 8 in all. The bar's
            // maximum is then 10 / 2 = 5, and the retry starts its counter at (10 - 8) / 2 = 1 by
            // integer division.
            filesCount = 0;
            retryDownloadFilesCount = 0;
            for (String fileName : fileList) {
                // Only names containing X.JPG or Y.JPG are counted, so other listed files do not
                // raise the total.
                if ((fileName.contains("X.JPG") || fileName.contains("Y.JPG"))) {
                    filesCount++;
                }
            }

            for (String fileName : retryDownloadList) {
                if ((fileName.contains("X.JPG") || fileName.contains("Y.JPG"))) {
                    retryDownloadFilesCount++;
                }
            }
            pd.setMax(filesCount / 2);

            // Cancel deletes the temporary folder, logs out, and closes both the progress dialog
            // and this fragment.
            pd.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            FileUtils.deleteFolder(new File(getActivity().getFilesDir().getAbsolutePath(),
                                    ".GTC_TEMP"));
                            logoutOfFTP();
                            dialog.cancel();
                            dismiss();

                        }
                    });

            pd.show();
            // A retry starts the FTP manager's counter at the pairs already done and downloads the
            // retry list; a first pass starts at zero with downloadedItems.
            if (isRetryDownload()) {
                setRetryDownload(false);
                ftpClientMgr.setDownloadingCount((filesCount - retryDownloadFilesCount) / 2);
                downloadFiles(retryDownloadList);
            } else {
                ftpClientMgr.setDownloadingCount(0);
                downloadFiles(downloadedItems);
            }
        } else {
            // With no names to download, the session is closed. If the phone is still on a GTC
            // network the no-image message is shown; otherwise the Wi-Fi disconnection message is
            // shown. OK on either closes this fragment.
            logoutOfFTP();
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            wifiManager = (WifiManager) getActivity().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();

            if ((wifiInfo != null) && (wifiInfo.getSSID().contains("GTC"))) {

                alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage(getResources().getString(R.string.no_gtc_image_download_meassage));

                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        logoutOfFTP();
                        dismiss();
                    }
                });
                alertDialogBuilder.setOnDismissListener(this);
                if (!getActivity().isFinishing()) {
                    alertDialogBuilder.show();
                }
            } else {
                alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage(getResources().getString(R.string.wifi_disconnection_msg));
                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        logoutOfFTP();
                        dismiss();
                    }
                });
                alertDialogBuilder.setOnDismissListener(this);
                if (!getActivity().isFinishing()) {
                    alertDialogBuilder.show();
                }
            }
        }
    }

    private void downloadFiles(final List<String> selectedList) {
        new Thread(new Runnable() {
            public void run() {

                // Message 3 is sent whatever the result, and completion is judged later by the
                // downloaded item count.
                // Into files/.GTC_TEMP, where the chooser list, its thumbnails and the import read
                // them (the public Pictures folder was written here and never read).
                result = ftpClientMgr.ftpDownload(selectedList,
                        getActivity().getFilesDir().getAbsolutePath());
                handler.sendEmptyMessage(3);
            }
        }).start();
    }


    /**
     * Sends a scan intent for each name in downloadedItems at its path under files/.GTC_TEMP. On
     * KitKat and later a second scan intent is built and sent first; earlier versions send a
     * media-mounted broadcast for the files directory instead.
     */
    private void broadcastDownload() {
        // Notify the media scanner about the downloaded items
        for (String fileName : downloadedItems) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File("file://" + getActivity().getFilesDir().getAbsolutePath()
                        + "/.GTC_TEMP/" + fileName));
                intent.setData(uri);
                getActivity().sendBroadcast(intent);
            } else {
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(
                        "file://" + getActivity().getFilesDir())));
            }
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(getActivity().getFilesDir().getAbsolutePath()
                            + "/.GTC_TEMP/" + fileName))));
        }
    }

    // will save the current ftp status, if true activity is closed or exit.
    private void saveDownloadState(boolean wifiFTPClose) {
        // Stored in the private WifiFTP preferences under ftpClose; apply writes the change
        // asynchronously.
        SharedPreferences wifiFTPRef = getActivity().getSharedPreferences("WifiFTP", Activity.MODE_PRIVATE);
        SharedPreferences.Editor ftpCloseEditor = wifiFTPRef.edit();
        ftpCloseEditor.putBoolean("ftpClose", wifiFTPClose);
        ftpCloseEditor.apply();

    }

    @Override
    public void onCheckBoxClickExportChooser(int listPosition, int tithePos) {
        onCheckboxClick(tithePos, listPosition);
    }

    /**
     * Adapter callback for a group checkbox, passed on unchanged.
     */
    @Override
    public void onCheckBoxGroupClick(int tithePos, boolean isChecked) {
        onCheckboxGroupClick(tithePos, isChecked);
    }

    /**
     * Implemented by the host to refresh its Wi-Fi indicator after an FTP session ends in an error
     * or the user declines to download again.
     */
    public interface OnWifiStateChangedListener {
        void updateWifiIconStatus();
    }

}
