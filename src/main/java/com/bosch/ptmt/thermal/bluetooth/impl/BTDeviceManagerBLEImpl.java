/*
 * Finds supported measuring devices over Bluetooth, connects to one, and keeps listeners told
 * about the device list and the connection state. Scan results from a scanner chosen by API level
 * go through checkDiscoveredDevice, which fills discDevList and deviceList. connect opens either a
 * BLE or a Classic connection; its state callbacks then notify listeners, build or destroy a
 * device controller, and start reconnection through the auto-connect thread or a fresh discovery
 * after a timeout. System broadcasts for ACL links, discovery end and adapter state feed the same
 * fields: currentDevice, currentAddress, connection and lastKnownDeviceForReconnection. register
 * must run before use, and unregister stops auto-connect and scanning and then disconnects.
 */
package com.bosch.ptmt.thermal.bluetooth.impl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.mtprotocol.glm100C.connection.MtAsyncConnection;
import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.IBleDeviceScanner;
import com.bosch.ptmt.thermal.bluetooth.IScanResult;
import com.bosch.ptmt.thermal.bluetooth.MTDeviceParser;
import com.bosch.ptmt.thermal.bluetooth.exception.BluetoothNotSupportedException;
import com.bosch.ptmt.thermal.bluetooth.impl.ble.BleDeviceScanner18;
import com.bosch.ptmt.thermal.bluetooth.impl.ble.BleDeviceScanner21;
import com.bosch.ptmt.thermal.model.device.BluetoothConnectedDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One object is the broadcast receiver for system Bluetooth intents, the observer of the active
 * MtAsyncConnection and the scanner's discovery handler, so all three event sources update the
 * same fields below.
 */
public class BTDeviceManagerBLEImpl extends BroadcastReceiver implements MtAsyncConnection.MTAsyncConnectionObserver, IBTDeviceManager, IBleDeviceScanner.OnDeviceDiscoveredHandler {

    private static final String TAG = "BTDeviceManagerBLE";
    /**
     * Added to a timed scan's duration to schedule the restart check; for example, a duration of
     * 3000 puts the check at 4000 ms.
     */
    private static final long HEART_BEAT_RECONNECTION_PERIOD = 1000L;
    private static final int HEART_BEAT_SCAN_PERIOD = 2000;
    private static final int INTENSIVE_SCAN_PERIOD = 3000;
    /**
     * Request code passed to startActivityForResult in enableBluetooth; the calling activity gets
     * it back in its result callback.
     */
    private static final int REQUEST_ENABLE_BT = 3;

    /**
     * Created lazily by addOnBTDeviceListener and null until then, which is why every notification
     * loop checks for null; copy-on-write lets listeners be added or removed while a loop
     * iterates.
     */
    private CopyOnWriteArrayList<OnBTDeviceListener> onBTDeviceListeners;
    /**
     * Set when a connection reaches CONNECTED, NONE or TIMEOUT and cleared only by
     * clearLastKnownDevice; connect uses it to detect the same device, and checkDiscoveredDevice
     * uses it to pick the device to reconnect during rediscovery.
     */
    private MTBluetoothDevice lastKnownDeviceForReconnection = null;
    private IBleDeviceScanner mBleDeviceScanner;
    private AutoConnectThread autoConnectThread;
    private GLMDeviceController glmDeviceController;
    private GISDeviceController gisDeviceController;
    private BluetoothAdapter btAdapter;
    private MTBluetoothDevice currentDevice;
    private MtAsyncConnection connection;
    private BluetoothConnectedDevice btConnectedDevice;
    private Context context;
    /**
     * Kept apart from currentDevice because STATE_NONE clears currentDevice but not this field, so
     * a later ACL_DISCONNECTED broadcast can still match the address; only disconnect and connect
     * change it.
     */
    private String currentAddress;

    /**
     * Written on the AsyncTask thread only after startScan or stopScan returns, so it can still
     * read false just after a start request.
     */
    private volatile boolean isScanning = false;
    /**
     * Read only by the delayed restart check in scanLeDevice; a timed scan repeats only while this
     * is true.
     */
    private boolean isAutoConnecting = false;
    /**
     * True after startAutoConnect, false after startDiscovery or stopAutoConnect; on STATE_TIMEOUT
     * it decides between asking the auto-connect thread to retry and starting a rediscovery.
     */
    private boolean isLastCallAutoConnect = false;
    /**
     * Set by the timeout path before rediscovery; while true, a scan hit with the last known
     * address triggers connect, and connect sets it back to false.
     */
    private boolean deviceWaitingForConnect = false;

    /**
     * deviceList is the list handed to listeners, and the same object is passed each time;
     * discDevList collects the current scan pass and is moved into deviceList by updateDeviceList.
     */
    private ArrayList<MTBluetoothDevice> deviceList = new ArrayList<>();
    private ArrayList<MTBluetoothDevice> discDevList = new ArrayList<>();
    private List<ScanFilter> scanFiltersForDiscovery;
    private ScanSettings scanSettingsForDiscovery;



    public static IBTDeviceManager newInstance(Context context) {
        return new BTDeviceManagerBLEImpl(context);
    }

    /**
     * Receivers are registered at once, so the context must accept receivers; register's own
     * unregister call does nothing to a connection here because none exists yet.
     */
    public BTDeviceManagerBLEImpl(Context context) {
        register(context);
        btConnectedDevice = new BluetoothConnectedDevice();
    }

    @Override
    public void register(Context context) {
        // Unregistering first means a second register call does not leave the receiver attached to
        // the older context, and any scan, auto-connect or connection is stopped.
        unregister();
        this.context = context;
        // The same receiver is registered once per action; unregisterReceiver(this) in unregister
        // removes all seven registrations together.
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void unregister() {
        // Auto-connect is stopped first so its thread is no longer signalled to reconnect by the
        // disconnect below.
        stopAutoConnect();
        cancelDiscovery();
        discDevList.clear();
        // Stops the scan even when cancelDiscovery returned early because the adapter is off.
        scanLeDevice(false, 0);
        disconnect();
        if (context != null) {
            context.unregisterReceiver(this);
            context = null;
        }
    }

    @Override
    public void addOnBTDeviceListener(OnBTDeviceListener listener) {
        if (onBTDeviceListeners == null) {
            onBTDeviceListeners = new CopyOnWriteArrayList<>();
        }
        onBTDeviceListeners.add(listener);
    }

    @Override
    public void removeOnBTDeviceListener(OnBTDeviceListener listener) {
        if (onBTDeviceListeners == null) {
            return;
        }
        onBTDeviceListeners.remove(listener);
    }

    @Override
    public boolean startDiscovery() throws BluetoothNotSupportedException {
        Log.e(TAG, " startDiscovery -- ");
        // Both lists are emptied even when the method then returns false; listeners holding
        // deviceList see it emptied without a callback.
        deviceList.clear();
        discDevList.clear();
        // getBluetoothAdapter throws BluetoothNotSupportedException when there is no adapter, and
        // that exception reaches the caller.
        if (getBluetoothAdapter().getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }
        if (mBleDeviceScanner == null) {
            initializeDeviceScanner();
        }
        // When a scan is already running it returns true without applying settings or filters
        // again; the lists were still cleared above and refill from that scan.
        if (isScanning) {
            Log.w(TAG, " ## DISCOVERY ONGOING: NO NEED TO START ## ");
            return true;
        }
        Log.w(TAG, "START BLE SCANNER...");
        mBleDeviceScanner.setScanSettings(scanSettingsForDiscovery);
        mBleDeviceScanner.setSystemFilter(scanFiltersForDiscovery);
        // Leaving auto-connect mode means a later connection timeout starts a rediscovery rather
        // than a thread retry.
        isLastCallAutoConnect = false;
        // A duration of 0 sets no automatic stop, so this scan runs until cancelDiscovery or
        // unregister.
        scanLeDevice(true, 0);
        return true;
    }

    @Override
    public void cancelDiscovery() {
        // If Bluetooth is unsupported the exception is only logged and the scan stop below still
        // runs; scanLeDevice then returns early when it cannot create a scanner.
        try {
            if (getBluetoothAdapter().getState() != BluetoothAdapter.STATE_ON) {
                return;
            }
        } catch (BluetoothNotSupportedException e) {
            e.printStackTrace();
            Log.e(TAG, "Bluetooth not Supported!");
        }
        Log.w(TAG, " ## CANCEL DISCOVERY ## ");
        scanLeDevice(false, 0);
    }

    @Override
    public boolean startAutoConnect(String address, String name) throws BluetoothNotSupportedException {
        // While connected it returns false and leaves any running auto-connect thread alone.
        if (isConnected()) {
            Log.w(TAG, "Connected -> no need to reconnect");
            return false;
        }

        // The earlier thread is stopped before the address check, so an empty address cancels the
        // previous auto-connect yet leaves isLastCallAutoConnect true.
        stopAutoConnect();
        isLastCallAutoConnect = true;
        if (address == null || address.equals("")) {
            return false;
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address string, and this
        // method does not catch it.
        BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(address);
        if (device != null) {
            autoConnectThread = new AutoConnectThread(this, new MTBluetoothDevice(device, name));
            autoConnectThread.start();
            return true;
        }
        return false;
    }

    @Override
    public void stopAutoConnect() {
        // The thread is stopped through its reconnect and running flags; dropping the reference
        // also means state callbacks no longer signal it.
        isLastCallAutoConnect = false;
        if (autoConnectThread != null) {
            autoConnectThread.setReconnect(false);
            autoConnectThread.setRunning(false);
            autoConnectThread = null;
        }
    }

    @Override
    public synchronized boolean connect(MTBluetoothDevice mtDevice) throws BluetoothNotSupportedException {
        if (connection != null && connection.isOpen()) {// Already Connected
            // lastKnownDeviceForReconnection is set on STATE_CONNECTED, so a matching address
            // means the request is for the open link and true is returned without reconnecting;
            // any other address tears the link down first.
            if (lastKnownDeviceForReconnection != null && lastKnownDeviceForReconnection.getDevice().getAddress().equals(mtDevice.getDevice().getAddress())) {
                Log.w(TAG, "Already connected to " + lastKnownDeviceForReconnection.getDevice().getAddress());
                return true;
            }
            disconnect();
        }


        // A second connect while connecting is refused, not queued.
        if (connection != null && connection.getState() == MtAsyncConnection.STATE_CONNECTING) { // Trying to connect....
            Log.w(TAG, "Trying connection: Ignore");
            return false;
        }

        // Scanning is stopped before the link is opened.
        cancelDiscovery();

        // Pauses reconnect attempts while this explicit connect runs; STATE_NONE or STATE_TIMEOUT
        // turn them back on.
        if (autoConnectThread != null) {
            autoConnectThread.setReconnect(false);
        }

        // Cleared so further scan hits during rediscovery do not call connect again.
        deviceWaitingForConnect = false;

        // Reset Connection Data
        btConnectedDevice.setName(mtDevice.getDisplayName());
        btConnectedDevice.setMacAddress(mtDevice.getDevice().getAddress());
        currentAddress = mtDevice.getDevice().getAddress();

        currentDevice = mtDevice;

        // Start Connection depending if BLE or Classic
        if (BluetoothUtils.validateGLM120Name(currentDevice)) {
            Log.d(TAG, "Trying BLE connection to " + currentDevice.getDisplayName());
            connection = new BLEConnection(currentDevice, context);
            // The observer is added before openConnection so the first state change already
            // reaches onConnectionStateChanged.
            connection.addObserver(this);
            connection.openConnection();
        } else {
            Log.d(TAG, "Trying Classic connection to " + currentDevice.getDisplayName());
            connection = new BluetoothConnection(mtDevice.getDevice());
            connection.addObserver(this);
            connection.openConnection();
        }
        // True means an attempt was started, not that the link is up; the outcome comes through
        // onConnectionStateChanged.
        return true;
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            // Only removing the observer is synchronized with connect; the close itself runs
            // outside the monitor.
            connection.closeConnection();
            synchronized (this) {
                if (connection != null) {
                    connection.removeObserver(this);
                }
            }

            if (connection instanceof BluetoothConnection) {// Drop only a Classic Connection, a BLE connection is kept
                connection = null;
            }
            // A BLE connection object stays in the field, so getConnectionState and connect's
            // isOpen and CONNECTING checks still read its state.
            currentDevice = null;
            // With the address cleared, a later ACL_DISCONNECTED for this device no longer matches
            // in onReceive.
            currentAddress = null;
        }
    }

    @Override
    public boolean enableBluetooth(Activity activity) throws BluetoothNotSupportedException {
        BluetoothAdapter btAdapter = getBluetoothAdapter();
        if (!btAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // False means enabling is pending; the activity receives the user's answer under
            // REQUEST_ENABLE_BT.
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false; // leave method, wait for activity result
        } else {
            return true;
        }
    }

    @Override
    public String getConnectedDeviceName() {
        // currentDevice is checked as well because an ACL_DISCONNECTED broadcast can clear it
        // while the connection still reports STATE_CONNECTED; an empty string is returned instead
        // of null.
        return (isConnected() && currentDevice != null) ? currentDevice.getDisplayName() : "";
    }

    @Override
    public String getConnectedDeviceAddress() {
        return (isConnected() && currentDevice != null) ? currentDevice.getDevice().getAddress() : "";
    }

    @Override
    public MTBluetoothDevice getConnectedMTBluetoothDevice() {
        return (isConnected() && currentDevice != null) ? currentDevice : null;
    }

    @Override
    public Set<BluetoothDevice> getBondedDevices() throws BluetoothNotSupportedException {
        return null;
    }

    @Override
    public ArrayList<MTBluetoothDevice> getDeviceList() {
        // Returns the field itself, so later clears and swaps change what the caller holds.
        return deviceList;
    }

    @Override
    public boolean pairDevice(BluetoothDevice device) {
        return true;
    }

    @Override
    public void clearDeviceList() {
        // Listeners are not notified of this clear.
        deviceList.clear();
        discDevList.clear();
    }

    @Override
    public int getConnectionState() {
        // Adapter constants STATE_OFF and STATE_ON share this int with MtAsyncConnection states;
        // STATE_ON is returned when the adapter is on and no connection object exists.
        if (!isBluetoothEnabled()) {
            return BluetoothAdapter.STATE_OFF;
        }
        return connection != null ? connection.getState() : BluetoothAdapter.STATE_ON;
    }

    @Override
    public String getStatusText() {
        // Uses context for the strings, so it needs a registered instance.
        try {
            if (!getBluetoothAdapter().isEnabled()) {
                return context.getString(R.string.bluetooth_is_powered_off);
            } else if (!isConnected()) {
                return context.getString(R.string.tablet_not_connected_to_glm);
            } else {
                String formatString = context.getString(R.string.tablet_connected_to);
                // The connected-to string is used as a format with the connected device name as
                // its one argument.
                return String.format(formatString, getConnectedDeviceName());
            }
        } catch (BluetoothNotSupportedException e) {
            Log.e(TAG, "BluetoothNotSupportedException ", e);
            return context.getString(R.string.no_bluetooth_support_for_this_platform);
        }
    }

    @Override
    public void clearLastKnownDevice() {
        lastKnownDeviceForReconnection = null;
    }

    @Override
    public boolean isBluetoothEnabled() {
        try {
            return getBluetoothAdapter().isEnabled();
        } catch (BluetoothNotSupportedException e) {
            Log.e(TAG, "BluetoothNotSupportedException ", e);
            return false;
        }
    }

    @Override
    public boolean isBluetoothSupported() {
        // Checks the default adapter directly instead of catching the exception from
        // getBluetoothAdapter.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    @Override
    public boolean isConnected() {
        // Only STATE_CONNECTED counts; an open connection in any other state gives false.
        return connection != null && connection.getState() == MtAsyncConnection.STATE_CONNECTED;
    }

    @Override
    public void onConnectionStateChanged(MtAsyncConnection connection) {
        // context is null after unregister, so callbacks from a connection that outlives
        // unregister are ignored, including the listener loop at the end.
        if (context == null || connection == null) {
            return;
        }

        // The state comes from the reporting connection passed in, which shadows the field.
        int state = connection.getState();

        switch (state) {
            case MtAsyncConnection.STATE_CONNECTED:
                Log.w(TAG, "Connection state changed to STATE_CONNECTED");
                // Set BluetoothConnectedDevice Object
                if (currentDevice != null && btConnectedDevice != null) {
                    btConnectedDevice.setName(currentDevice.getDisplayName());
                    btConnectedDevice.setMacAddress(currentDevice.getDevice().getAddress());
                    btConnectedDevice.setDisplayName(currentDevice.getDisplayName());
                    // Remember the connected device for reconnection
                    lastKnownDeviceForReconnection = currentDevice;
                }
                // Listeners get onDeviceConnected first; controller setup is posted 100 ms later
                // on the main looper, and by then setupDeviceController checks isConnected again
                // and tears down if the link has dropped.
                onConnectionStateChanged(true);
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupDeviceController();
                    }
                }, 100);
                break;

            case MtAsyncConnection.STATE_NONE:
                Log.w(TAG, "Connection state changed to STATE_NONE");
                // If an ACL-disconnected broadcast has already cleared currentDevice, the previous
                // reconnection target is kept.
                if (currentDevice != null) {
                    lastKnownDeviceForReconnection = currentDevice;
                }
                // Order: currentDevice cleared, listeners told of the disconnect, controller
                // destroyed, lists swapped, then the auto-connect thread asked to reconnect.
                currentDevice = null;
                onConnectionStateChanged(false);
                destroyDeviceController();
                updateDeviceList();
                if (autoConnectThread != null) {
                    Log.w(TAG, "Auto connect thread existing - setReconnect(true)");
                    autoConnectThread.setReconnect(true);
                }
                break;

            case MtAsyncConnection.STATE_TIMEOUT:
                Log.w(TAG, "Connection state changed to STATE_TIMEOUT");
                // In auto-connect mode the thread retries; otherwise, if no scan is running, a
                // rediscovery starts so checkDiscoveredDevice can reconnect when the last device
                // shows up again; during a scan only the disconnect notice is sent.
                if (isLastCallAutoConnect) {
                    if (autoConnectThread != null) {
                        Log.e(TAG, "Reconnection retry: last device for reconnection");
                        autoConnectThread.setReconnect(true);
                    }
                } else if (!isScanning) {
                    try {
                        if (currentDevice != null) {
                            lastKnownDeviceForReconnection = currentDevice;
                        }
                        deviceWaitingForConnect = true;
                        // startDiscovery clears both lists and keeps isLastCallAutoConnect false,
                        // so a second timeout takes this branch again.
                        startDiscovery();
                    } catch (BluetoothNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
                onConnectionStateChanged(false);
                break;


            default:
                break;
        }

        // Runs for every state, including unhandled ones, and reports getConnectionState, which
        // reads the connection field rather than the parameter.
        if (onBTDeviceListeners != null) {
            for (OnBTDeviceListener listener : onBTDeviceListeners) {
                listener.connectivityStatusChanged(getConnectionState());
            }
        }
    }

    @Override
    public CopyOnWriteArrayList<OnBTDeviceListener> getOnDeviceListeners() {
        return onBTDeviceListeners;
    }

    @Override
    public GLMDeviceController getGLMDeviceController() {
        return this.glmDeviceController;
    }

    @Override
    public void onDeviceDiscovered(IScanResult deviceScanResult) {
        checkDiscoveredDevice(deviceScanResult.getDevice(), deviceScanResult.getRawScanRecord());
    }



    /**
     * With start and a positive duration, two timers are set before the scan starts; for example,
     * with 3000 the list is swapped and scanning stopped at 3000 ms, and at 4000 ms a new 3000 ms
     * scan starts if isAutoConnecting is true and no scan is running.
     */
    private void scanLeDevice(final boolean start, final int duration) {
        if (mBleDeviceScanner == null) {
            try {
                initializeDeviceScanner();
            } catch (BluetoothNotSupportedException e) {
                e.printStackTrace();
                return;
            }
        }
        if (start) {
            if(duration > 0) {
                // Main-looper handlers make the timers fire on the UI thread whatever thread
                // called this.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "Stopping scan automatically");
                        updateDeviceList();
                        scanLeDevice(false, 0);
                    }
                }, duration);

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isAutoConnecting && !isScanning){
                            Log.w(TAG, "Re-Starting scan for with duration "+duration+" ms");
                            scanLeDevice(true, duration);
                        }
                    }
                }, duration + HEART_BEAT_RECONNECTION_PERIOD);
            }

            // AsyncTask.execute uses the default serial executor, so start and stop requests run
            // one at a time in the order they were submitted.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "BLE SCAN STARTED");
                    // The scanner is checked again because it is read later, on the background
                    // thread.
                    if(mBleDeviceScanner != null) {
                        mBleDeviceScanner.startScan();
                    }
                    isScanning = true;
                }
            });
        } else {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "BLE SCAN STOPPED");
                    if(mBleDeviceScanner != null) {
                        mBleDeviceScanner.stopScan();
                    }
                    isScanning = false;
                }
            });
        }
    }

    /**
     * Moves the finished pass into the published list; for example, if discDevList holds A and B
     * and deviceList holds A and C, deviceList becomes A and B, C is dropped, and discDevList is
     * empty.
     */
    private void updateDeviceList() {
        deviceList.clear();
        deviceList.addAll(discDevList);
        discDevList.clear();

        if (onBTDeviceListeners != null) {
            for (OnBTDeviceListener listener : onBTDeviceListeners) {
                listener.onDeviceListChanged(deviceList);
            }
        }
    }

    /**
     * check if the discovered device bluetooth device is a MeasureTech GLM device or not
     *
     * @param device : bluetooth device ready to be added
     * @param scanRecord : bytes that could be parsed
     */
    private void checkDiscoveredDevice(BluetoothDevice device, byte[] scanRecord) {
        // If we are already connecting to a device ignore the result
        if (getConnectionState() == MtAsyncConnection.STATE_CONNECTING) {
            return;
        }

        MTBluetoothDevice btDevice = null;
        // parse Scanned Data
        MTDeviceParser deviceParser = new MTDeviceParserImpl(device.getName(), scanRecord);
        // Step 1: analyze scan record for BLE
        if (deviceParser.isConnectable() && deviceParser.getDisplayName() != null && BluetoothUtils.validateDeviceName(deviceParser.getDisplayName())) {
            btDevice = new MTBluetoothDevice(device, deviceParser.getDisplayName());
            Log.i(TAG, "BLE Device found: " + btDevice.getDisplayName() + " x" + deviceParser.getSerialNr());
        }

        // Step 2: analyze device name for Bluetooth (classic)
        if (device.getName() != null && BluetoothUtils.validateDeviceName(device.getName())){
            btDevice = new MTBluetoothDevice(device, device.getName());
            Log.i(TAG, "BLE Device found: " + btDevice.getDisplayName());
        }

        // Step 3: check if it is GLM50 / GLM100 / GIS / GLM120
        if (btDevice != null) {
            // Only the GLM50, GLM100, GIS and GLM120 families are kept; other valid names are
            // discarded.
            if (BluetoothUtils.validateGLM50Name(btDevice) || BluetoothUtils.validateGLM100Name(btDevice) || BluetoothUtils.validateGISName(btDevice) || BluetoothUtils.validateGLM120Name(btDevice)) {
                // Connect, if device was waiting for connection and this scanned device is the Last Device Connected
                if (deviceWaitingForConnect && lastKnownDeviceForReconnection != null && btDevice.getDevice().getAddress().equals(lastKnownDeviceForReconnection.getDevice().getAddress())) {
                    try {
                        connect(btDevice);
                    } catch (BluetoothNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
                // Add to device list
                addDevice(btDevice);
                addDiscDevice(btDevice);
            }
        }
    }

    private void initializeDeviceScanner() throws BluetoothNotSupportedException {
        // The adapter is fetched once and cached for scanner creation.
        if (btAdapter == null) {
            btAdapter = getBluetoothAdapter();
        }
        // From API 21 the newer scanner is used with low-latency settings and an empty filter
        // list, which startDiscovery applies; older versions get the API 18 scanner without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBleDeviceScanner = new BleDeviceScanner21(btAdapter);
            //Scanner Filters for System Level
            scanSettingsForDiscovery = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanFiltersForDiscovery = new ArrayList<>();
            ScanSettings scanModeLowLatency = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
        } else {
            mBleDeviceScanner = new BleDeviceScanner18(btAdapter);
        }
        // Registering this object routes every scan result to onDeviceDiscovered, and the
        // scanner's own enableMtFilter is turned off.
        mBleDeviceScanner.addOnDeviceDiscoveredHandler(this);
        mBleDeviceScanner.enableMtFilter(false);
    }

    private void addDiscDevice(MTBluetoothDevice btDevice) {
        if (btDevice == null) {
            return;
        }
        // Duplicates are judged by MTBluetoothDevice equality here, unlike addDevice, which
        // compares addresses.
        if (!discDevList.contains(btDevice)) {
            discDevList.add(btDevice);
        }
    }

    private void addDevice(MTBluetoothDevice btDevice) {
        if (btDevice == null) {
            return;
        }

        // Matching is by MAC address, so a second advertisement from the same address under
        // another display name is not added; the contains check below is a second, equality-based
        // test.
        boolean alreadyIn = false;
        if (deviceList.size() > 0) {
            for (int i=0; i<deviceList.size(); i++)
                if (deviceList.get(i).getDevice().getAddress().equals(btDevice.getDevice().getAddress()))
                    alreadyIn = true;
        }

        if (!alreadyIn) {
            if (!deviceList.contains(btDevice)) {
                deviceList.add(btDevice);
                // Notify listeners
                if (onBTDeviceListeners != null) {
                    for (OnBTDeviceListener listener : onBTDeviceListeners) {
                        // Listeners get the live list each time a new address arrives during a
                        // scan.
                        listener.onDeviceListChanged(deviceList);
                    }
                }
            }
        }
    }

    private void onConnectionStateChanged(boolean mode) {
        if (onBTDeviceListeners != null) {
            for (OnBTDeviceListener listener : onBTDeviceListeners) {
                if (mode) {
                    // currentDevice is passed as it is, which can be null if a disconnect
                    // broadcast cleared it.
                    listener.onDeviceConnected(currentDevice);
                } else {
                    listener.onDeviceDisconnected();
                }
            }
        }
    }

    /**
     * If a controller already exists it is destroyed and the method calls itself; the recursion
     * ends because each destroy call sets one controller field to null.
     */
    private void setupDeviceController() {
        if (isConnected()) {
            if (BluetoothUtils.validateGISName(currentDevice)) {
                if (gisDeviceController == null) {
                    gisDeviceController = new GISDeviceController(context, new OnDeviceMessageHandlerImpl(this));
                    gisDeviceController.init(connection, currentDevice);
                } else {
                    // controller already exists, destroy it first and set it up again
                    destroyDeviceController();
                    setupDeviceController();
                }
            } else {
                if (glmDeviceController == null) {
                    Log.w(TAG, "Setup GLM Controller");
                    glmDeviceController = new GLMDeviceController(context, new OnDeviceMessageHandlerImpl(this));
                    glmDeviceController.init(connection, currentDevice);
                } else {
                    // controller already exists, destroy it first and set it up again
                    Log.w(TAG, "Destroy GLM Controller");
                    destroyDeviceController();
                    setupDeviceController();
                }
            }

        } else {
            destroyDeviceController();
        }
    }

    private void destroyDeviceController() {
        // At most one controller is destroyed per call, and the GLM controller goes first when
        // both exist.
        if (glmDeviceController != null) {
            //Destroy Controller
            glmDeviceController.destroy();
            glmDeviceController = null;
        } else if (gisDeviceController != null) {
            gisDeviceController.destroy();
            gisDeviceController = null;
        }
    }

    private BluetoothAdapter getBluetoothAdapter() throws BluetoothNotSupportedException {
        // Fetched fresh on each call; a null default adapter means the platform has no Bluetooth,
        // so the exception is thrown.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            throw new BluetoothNotSupportedException();
        }
        return btAdapter;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        Log.d(TAG, "onReceive: " + intent.getAction());
        String action = intent.getAction();

        // The device extra is read for every action and is null for adapter-level broadcasts.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (action == null) {
            return;
        }
        switch (action) {
            case BluetoothDevice.ACTION_FOUND:
                Log.w(TAG, "Broadcast ACTION_FOUND");
                break;

            case BluetoothDevice.ACTION_ACL_CONNECTED:
                Log.w(TAG, "Broadcast ACTION_ACL_CONNECTED");
                Log.e(TAG, "onReceive: currentDevice " + currentDevice);
                // Only the device being connected is forwarded, so listeners can get
                // onDeviceConnected both here and from STATE_CONNECTED.
                if (device != null && currentDevice != null && currentDevice.getDevice().getAddress().equals(device.getAddress())) {
                    btConnectedDevice.setName(currentDevice.getDisplayName());
                    btConnectedDevice.setMacAddress(currentDevice.getDevice().getAddress());

                    // Notify listeners
                    if (onBTDeviceListeners != null) {
                        for (OnBTDeviceListener listener : onBTDeviceListeners) {
                            listener.onDeviceConnected(currentDevice);
                        }
                    }
                }
                break;


            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                Log.w(TAG, "Broadcast ACTION_DISCOVERY_FINISHED");
                // The end of a Classic discovery also moves the collected devices into deviceList.
                updateDeviceList();
                break;

            case BluetoothAdapter.ACTION_STATE_CHANGED:
                Log.w(TAG, "Broadcast ACTION_STATE_CHANGED");
                // ERROR is used when the extra is missing; listeners get the raw adapter state,
                // not getConnectionState.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (onBTDeviceListeners != null) {
                    for (OnBTDeviceListener listener : onBTDeviceListeners) {
                        listener.connectivityStatusChanged(bluetoothState);
                    }
                }
                break;

            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                Log.w(TAG, "Broadcast ACTION_BOND_STATE_CHANGED");

                break;

            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                Log.w(TAG, "Broadcast ACTION_ACL_DISCONNECTED");
                // Matching uses currentAddress, so it still works after STATE_NONE has cleared
                // currentDevice; both controller values are then set to -1.
                if (device != null && device.getAddress().equals(currentAddress)) {
                    currentDevice = null;
                    if (glmDeviceController != null) {
                        glmDeviceController.setLastMeasurementMode(-1);
                        glmDeviceController.setReferenceLevel(-1);
                    }
                    // If device disconnected notify all listeners
                    if (onBTDeviceListeners != null) {
                        for (OnBTDeviceListener listener : onBTDeviceListeners) {
                            listener.onDeviceDisconnected();
                        }
                    }
                }
                // The list swap runs for every ACL disconnect, including those of unrelated
                // devices.
                updateDeviceList();
                break;
        }

    }

}
