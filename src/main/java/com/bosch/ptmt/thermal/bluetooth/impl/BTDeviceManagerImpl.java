/*
 * Tracks Bluetooth discovery, the active connection and a per-device controller, acting both as a
 * broadcast receiver for adapter and device intents and as the observer of the current
 * BluetoothConnection. The constructor registers the receiver on a context. connect opens a
 * connection and schedules a delayed fallback to auto connect. Found devices flow from onReceive
 * into a pending list that replaces the visible list when a discovery round finishes or a device
 * disconnects. Connection state callbacks build or tear down a GIS or GLM controller and then
 * notify listeners. The fields connection, currentDevice, currentAddress and discoverDevices are
 * shared by the broadcast, main-looper and connection callbacks.
 */
package com.bosch.ptmt.thermal.bluetooth.impl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.mtprotocol.glm100C.connection.MtAsyncConnection;
import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.exception.BluetoothNotSupportedException;
import com.bosch.ptmt.thermal.model.device.BluetoothConnectedDevice;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages the bluetooth connection with the MT devices
 */
public class BTDeviceManagerImpl extends BroadcastReceiver implements MtAsyncConnection.MTAsyncConnectionObserver, IBTDeviceManager {

	private static final String TAG = "BTDeviceManager";

	/**
	 * request bluetooth activation default request id
	 */
	public static final int REQUEST_ENABLE_BT = 3;

	/**
	 * deviceList is the list handed to listeners. discDevList collects the current discovery
	 * round, and updateDeviceList moves it into deviceList.
	 */
	private ArrayList<MTBluetoothDevice> deviceList = new ArrayList<MTBluetoothDevice>();
	private ArrayList<MTBluetoothDevice> discDevList = new ArrayList<MTBluetoothDevice>();

	/**
	 * Set by startDiscovery and cleared by cancelDiscovery. While it is set, each
	 * ACTION_DISCOVERY_FINISHED publishes the results and starts another round, and connect's
	 * delayed retry is skipped.
	 */
	private boolean discoverDevices;

	private AutoConnectThread autoConnectThread;

	/**
	 * MAC address of the device last passed to connect. ACL and bond intents are matched against
	 * it, and disconnect clears it.
	 */
	private String currentAddress;

	private MTBluetoothDevice currentDevice;

	private Context context;

	private GLMDeviceController glmDeviceController;
	private GISDeviceController gisDeviceController;
	private BluetoothConnection connection;
	private CopyOnWriteArrayList<OnBTDeviceListener> onBTDeviceListeners;
	/**
	 * Holds the name and MAC of the chosen device. Unlike currentDevice, disconnect does not clear
	 * it.
	 */
	private BluetoothConnectedDevice btConnectedDevice;

	public static IBTDeviceManager newInstance(Context pContext) {
		return new BTDeviceManagerImpl(pContext);
	}

	/**
	 * register stores the context and subscribes to broadcasts first, because
	 * onConnectionStateChanged ignores every callback while context is null.
	 */
	public BTDeviceManagerImpl(Context context) {
		register(context);
		btConnectedDevice = new BluetoothConnectedDevice();
	}

	/**
	 * The list is created lazily, so every notification loop checks it for null.
	 * CopyOnWriteArrayList lets a listener add or remove listeners during a loop without a
	 * ConcurrentModificationException.
	 */
	public void addOnBTDeviceListener(OnBTDeviceListener listener) {
		if (onBTDeviceListeners == null) {
			onBTDeviceListeners = new CopyOnWriteArrayList<OnBTDeviceListener>();
		}
		onBTDeviceListeners.add(listener);
	}

	/**
	 * cancel the current bluetooth search for MT bluetooth devices
	 */
	@Override
	public void cancelDiscovery() {
		Log.d(TAG, "Stop Discovery");
		// The flag is cleared first, so a discovery-finished broadcast arriving later does not
		// start a new round.
		discoverDevices = false;

		try {
			if (isBluetoothSupported() && isBluetoothEnabled()) {
				getBluetoothAdapter().cancelDiscovery();
			}
		} catch (BluetoothNotSupportedException e) {
			Log.e(TAG, "BluetoothNotSupportedException ", e);
		}
	}

	/**
	 * try to connect to a given bluetooth device
	 * @param mtDevice
	 * @return 
	 */
	@Override
	public boolean connect( final MTBluetoothDevice mtDevice ) throws BluetoothNotSupportedException {
		// disconnect clears the old connection, currentDevice and currentAddress before they are
		// set again. cancelDiscovery also clears discoverDevices. The method returns true as soon
		// as the connection is opening; the real outcome arrives later through
		// onConnectionStateChanged.
		disconnect();
		cancelDiscovery();
		btConnectedDevice.setName(mtDevice.getDisplayName());
		btConnectedDevice.setMacAddress(mtDevice.getDevice().getAddress());
		currentAddress = mtDevice.getDevice().getAddress();
		currentDevice = mtDevice;

		connection = new BluetoothConnection(mtDevice.getDevice());
		// Captures this attempt, so the delayed task can tell whether a later connect or
		// disconnect replaced it.
		final BluetoothConnection pendingConnection = connection;
		// The observer is added before openConnection, so state changes raised while opening can
		// reach onConnectionStateChanged.
		connection.addObserver(this);
		connection.openConnection();

		// Drops any running auto connect thread before the delayed check below may start a new
		// one.
		stopAutoConnect();

		// Restart auto connect after 5 seconds if still not connected
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Runs on the main looper 5000 ms after connect; it restarts auto connect only if
				// this connection is still the current one, the link is still not up and no
				// discovery was started in between, since startDiscovery sets discoverDevices and
				// cancelDiscovery clears it.
				if (connection == pendingConnection && !isConnected() && !discoverDevices) {
					Log.w(TAG, "Restart auto connect automatically");
					try {
						// startAutoConnect builds a fresh MTBluetoothDevice from this address and
						// display name and starts a new thread.
						startAutoConnect(mtDevice.getDevice().getAddress(), mtDevice.getDisplayName());
					}
					catch (BluetoothNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
		}, 5000);
		
		return true;
	}

	/**
	 * disconnect the previous bluetooth connection
	 */
	@Override
	public void disconnect() {

		// The connection is closed before the observer is removed, so state changes raised by
		// closing can still reach onConnectionStateChanged.
		if (connection != null) {
			connection.closeConnection();
			//check for concurrent modification
			synchronized (this) {
				if (connection != null) {
					connection.removeObserver(this);
				}
			}
			// With connection null, isConnected is false and the connected-device getters return
			// "" or null.
			connection = null;
			currentDevice = null;
			currentAddress = null;
		}
	}

	/**
	 * request bluetooth activation
	 */
	@Override
	public boolean enableBluetooth( Activity activity ) throws BluetoothNotSupportedException {
		// Returns false while the system enable prompt is shown. The user's answer arrives in the
		// activity's onActivityResult with request code REQUEST_ENABLE_BT (3).
		if (!getBluetoothAdapter().isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * get current connected device name
	 * @return
	 */
	@Override
	public String getConnectedDeviceName() {
		// Both checks are needed. currentDevice can be set while the link is down, and
		// ACL_DISCONNECTED clears currentDevice while the connection may still report connected.
		if (isConnected() && currentDevice != null) {
			return currentDevice.getDisplayName();
		}
		return "";
	}

	/**
	 * get current connected device address
	 * @return
	 */
	@Override
	public String getConnectedDeviceAddress() {
		if (isConnected() && currentDevice != null) {
			return currentDevice.getDevice().getAddress();
		}
		return "";
	}

	/**
	 * get current connected bluetooth device
	 * @return
	 */
	@Override
	public MTBluetoothDevice getConnectedMTBluetoothDevice() {
		if (isConnected() && currentDevice != null) {
			return currentDevice;
		}
		return null;
	}

	/**
	 * get current bluetooth connection
	 * @return
	 */
	private BluetoothConnection getConnection() {
		return connection;
	}

	@Override
	public int getConnectionState() {
		// A missing or disabled adapter gives STATE_OFF. Otherwise the connection's own state is
		// returned, or STATE_ON when there is no connection, as after disconnect.
		if (!isBluetoothEnabled()) {
			return BluetoothAdapter.STATE_OFF;
		}

		if (connection != null) {
			return connection.getState();
		}

		return BluetoothAdapter.STATE_ON;
	}

	/**
	 * get current device list found in the scan
	 * @return - the found device list
	 */
	@Override
	public ArrayList<MTBluetoothDevice> getDeviceList() {
		// Returns the live list, so callers see later clears and updates.
		return deviceList;
	}

	@Override
	public void clearLastKnownDevice() {
	}

	/**
	 * clear devices list
	 */
	@Override
	public void clearDeviceList() {
		deviceList.clear();
		discDevList.clear();
	}

	/**
	 * get top bluetooth status message
	 * @return - status message
	 */
	@Override
	public String getStatusText() {
		try {
			// Checks run in order: powered off, then not connected, then connected, with the
			// device name filled into the format string.
			if (!getBluetoothAdapter().isEnabled()) {
				return context.getString(R.string.bluetooth_is_powered_off);
			} else if (!isConnected()) {
				return context.getString(R.string.tablet_not_connected_to_glm);
			} else {
				return String.format(context.getString(R.string.tablet_connected_to), getConnectedDeviceName());
			}
		} catch (BluetoothNotSupportedException e) {
			Log.e(TAG, "BluetoothNotSupportedException ", e);
			return context.getString(R.string.no_bluetooth_support_for_this_platform);
		}
	}

	/**
	 * check if bluetooth is enabled
	 * @return
	 */
	@Override
	public boolean isBluetoothEnabled() {
		try {
			return getBluetoothAdapter().isEnabled();
		} catch (BluetoothNotSupportedException e) {
			Log.e(TAG, "BluetoothNotSupportedException ", e);
			return false;
		}
	}

	/**
	 * check if bluetooth is supported by the platform
	 * @return
	 */
	@Override
	public boolean isBluetoothSupported() {
		// Unlike getBluetoothAdapter, this returns false instead of throwing.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null;
	}

	/**
	 * check if there is some bluetooth device connected
	 * @return
	 */
	@Override
	public boolean isConnected() {
		return connection != null && connection.getState() == BluetoothAdapter.STATE_CONNECTED;
	}

	/**
	 * Callback for BT connection changes
	 */
	@Override
	public void onConnectionStateChanged( MtAsyncConnection mtAsyncConnection ) {
		// context is null after unregister, so callbacks that arrive then are dropped.
		if (context == null || mtAsyncConnection == null) {
			return;
		}

		int state = mtAsyncConnection.getState();

		// Controller setup or teardown runs only for these three states, and it runs before
		// listeners hear onDeviceConnected, so they can already use getGLMDeviceController. Other
		// states only produce connectivityStatusChanged.
		if (state == BluetoothAdapter.STATE_DISCONNECTED || state == BluetoothAdapter.STATE_CONNECTED || state == BluetoothAdapter.STATE_DISCONNECTING) {
			setupDeviceController();
			onConnectionStateChanged(state == BluetoothAdapter.STATE_CONNECTED);
		}
		if (onBTDeviceListeners != null) {
			for (OnBTDeviceListener listener : onBTDeviceListeners) {
				// Reports getConnectionState, not the callback's state. For example, a callback
				// from a connection that disconnect already dropped reports STATE_ON, because
				// connection is now null.
				listener.connectivityStatusChanged(getConnectionState());
			}
		}

		Log.d(TAG, "onConnectionStateChanged: " + mtAsyncConnection.getState());
	}

	/**
	 * Handler for BT intents: found, state changed etc
	 */
	@Override
	public void onReceive( Context pContext, Intent intent ) {
		if (intent == null) {
			return;
		}

		Log.d(TAG, "onReceive: " + intent.getAction());

		String action = intent.getAction();
		BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Device intents without a device, or whose device has no name, end here.
		MTBluetoothDevice btBoschDevice = null;
		if (btDevice != null && btDevice.getName() != null) {
			btBoschDevice = new MTBluetoothDevice(btDevice, btDevice.getName());
		} else if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && !BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			return;
		}

		// Only ACTION_STATE_CHANGED and ACTION_DISCOVERY_FINISHED can reach here without a named
		// device, and neither case reads btDevice. ACTION_ACL_DISCONNECT_REQUESTED is registered
		// but has no case, so it only gets logged.
		switch (action) {
			case BluetoothDevice.ACTION_FOUND:
				Log.e(TAG, "Device found: " + btDevice.getName());
				// A device passing any of the three name checks is shown at once through
				// addDevice, which notifies listeners, and is also kept in discDevList for the
				// next publish.
				if (BluetoothUtils.validateGLM100Name(btBoschDevice)) {
					if (!deviceList.contains(btBoschDevice)) {
						addDevice(btBoschDevice);
					}
				}
				if (BluetoothUtils.validateGLM50Name(btBoschDevice)) {
					if (!deviceList.contains(btBoschDevice)) {
						addDevice(btBoschDevice);
					}
				}
				if (BluetoothUtils.validateGISName(btBoschDevice)) {
					if (!deviceList.contains(btBoschDevice)) {
						addDevice(btBoschDevice);
					}
				}
				// addDiscDevice also requires "bosch" in the lower-cased name. A device can
				// therefore appear in deviceList now and be dropped at the next updateDeviceList.
				if (BluetoothUtils.validateGLM100Name(btBoschDevice)) {
					addDiscDevice(btBoschDevice);
				}
				if (BluetoothUtils.validateGLM50Name(btBoschDevice)) {
					addDiscDevice(btBoschDevice);
				}
				if (BluetoothUtils.validateGISName(btBoschDevice)) {
					addDiscDevice(btBoschDevice);
				}
				break;

			case BluetoothDevice.ACTION_ACL_CONNECTED:
				if (btDevice != null && btDevice.getAddress().equals(currentAddress)) {
					// Only an ACL connection with the current address becomes currentDevice.
					currentDevice = btBoschDevice;
					btConnectedDevice.setName(currentDevice.getDisplayName());
					btConnectedDevice.setMacAddress(currentDevice.getDevice().getAddress());
					if (onBTDeviceListeners != null) {
						for (OnBTDeviceListener listener : onBTDeviceListeners) {
							listener.onDeviceConnected(currentDevice);
						}
					}
				}
				break;

			case BluetoothAdapter.ACTION_STATE_CHANGED:
				// Listeners receive BluetoothAdapter.ERROR when the intent has no state extra.
				int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (onBTDeviceListeners != null) {
					for (OnBTDeviceListener listener : onBTDeviceListeners) {
						listener.connectivityStatusChanged(newState);
					}
				}
				break;

			case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
				// When the current address finishes bonding, connect runs again: it disconnects,
				// sets currentAddress back to the same address and reopens.
				int bondState = btDevice.getBondState();
				if (currentAddress != null && currentAddress.equals(btDevice.getAddress()) && bondState == BluetoothDevice.BOND_BONDED) {
					try {
						connect(btBoschDevice);
					}
					catch (BluetoothNotSupportedException e) {
						Log.e(TAG, "BluetoothNotSupportedException ", e);
					}
				}
				break;

			case BluetoothDevice.ACTION_ACL_DISCONNECTED:
				// Only currentDevice is cleared. connection and currentAddress stay, so a later
				// ACL_CONNECTED or bond event for the same address still matches.
				if (btDevice != null && btDevice.getAddress().equals(currentAddress)) {
					currentDevice = null;

					if (glmDeviceController != null) {
						// -1 resets the controller's remembered measurement mode and reference
						// level for the next connection.
						glmDeviceController.setLastMeasurementMode(-1);
						glmDeviceController.setReferenceLevel(-1);
					}

					if (onBTDeviceListeners != null) {
						for (OnBTDeviceListener listener : onBTDeviceListeners) {
							listener.onDeviceDisconnected();
						}
					}
				}
				// Runs for the disconnect of any named device, current or not, and publishes and
				// empties the pending discovery list.
				updateDeviceList();
				break;

			case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
				// Keeps discovery running in a loop: each finished round publishes its results and
				// starts the next, until cancelDiscovery clears the flag.
				if (discoverDevices) {
					try {
						updateDeviceList();
						startDiscovery();
					}
					catch (BluetoothNotSupportedException e) {
						Log.e(TAG, "BluetoothNotSupportedException ", e);
					}
				}
				break;
		}
	}

	/**
	 * Replaces rather than merges. For example, deviceList [A, B] with discDevList [B] becomes
	 * [B]. If the round found nothing, listeners get an empty list.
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

	private void addDiscDevice(MTBluetoothDevice btDevice) {
		if (btDevice != null && validateDeviceName(btDevice.getDevice())) {
			if (!discDevList.contains(btDevice)) {
				discDevList.add(btDevice);
			}
		}
	}

	private boolean validateDeviceName(BluetoothDevice device) {
		// Lower-cases with the default locale before looking for "bosch".
		return device.getName() != null && device.getName().toLowerCase(Locale.getDefault()).contains("bosch");
	}

	@Override
	public boolean pairDevice(BluetoothDevice device) {
		Method method;
		Boolean bonded = null;
		try {
			Log.d("pairDevice()", "Start Pairing...");
			method = device.getClass().getMethod("createBond", new Class<?>[0]);
			bonded = (Boolean) method.invoke(device, new Object[0]);
			Log.d("pairDevice()", "Pairing finished.");
		} catch (Exception e) {
			Log.e("pairDevice()", e.getMessage());
		}
		return bonded != null && bonded;
	}
	
	/**
	 * register the bluetooth listener for MT bluetooth devices connection/disconnection and device discovery on a given context
	 * @param context
	 */
	@Override
	public void register(Context context) {
		// unregister first stops auto connect, discovery and the connection, and releases the
		// previous context's receiver. On the first call context is null, so only the stopping
		// steps run.
		unregister();

		this.context = context;

		// The same receiver is registered seven times, once per action. The single
		// unregisterReceiver call in unregister removes all of them.
		context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
		context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	/**
	 * remove device listener
	 * @param listener
	 */
	@Override
	public void removeOnBTDeviceListener(OnBTDeviceListener listener) {
		if (onBTDeviceListeners == null) {
			return;
		}
		onBTDeviceListeners.remove(listener);
	}

	/**
	 * start auto connect to a bluetooth device by address and name
	 * @param address
	 * @param name
	 */
	@Override
	public boolean startAutoConnect( String address, String name ) throws BluetoothNotSupportedException {
		Log.e(TAG, " startAutoConnect --deviceAddress  " + address + " --deviceName" + name);
		Log.d(TAG, "Stop Auto Reconnect before starting it again");
		// Stops any existing thread first, so at most one auto connect thread is referenced. An
		// empty address or name then returns false with no thread running.
		stopAutoConnect();

		if (address == null || address.equals("")) {
			return false;
		}

		BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(address);

		if (device == null || name == null || name.equals("")) {
			return false;
		}

		// The thread receives this manager. stopAutoConnect only calls setReconnect(false) on it
		// and drops the reference.
		autoConnectThread = new AutoConnectThread(this, new MTBluetoothDevice(device, name));
		autoConnectThread.start();
		return true;
	}

	/**
	 * start discovery for bluetooth devices
	 * @return
	 */
	@Override
	public boolean startDiscovery() throws BluetoothNotSupportedException {
		Log.e(TAG, " startDiscovery -- discoverDevices " + discoverDevices);

		// The flag is set before the isDiscovering check, so a scan that is already running also
		// joins the restart loop when it finishes.
		discoverDevices = true;

		// check if already discovering
		if (getBluetoothAdapter().isDiscovering()) {
			return true;
		}

		// The lists are cleared only when a new scan actually starts.
		deviceList.clear();
		discDevList.clear();

		// Returns the adapter's result. When it is false, discoverDevices stays set.
		return getBluetoothAdapter().startDiscovery();
	}

	/**
	 * stop auto connect
	 */
	@Override
	public void stopAutoConnect() {
		Log.w(TAG, "Stop Auto Re-Connect; Thread is " + (autoConnectThread == null ? "NULL" : "existing"));
		if (autoConnectThread != null) {
			autoConnectThread.setReconnect(false);
			autoConnectThread = null;
		}
	}

	/**
	 * unregister the bluetooth listener
	 */
	@Override
	public void unregister() {
		Log.d(TAG, "Stop Auto Reconnect when unregister Manager");
		stopAutoConnect();
		// Order: auto connect, then discovery, then connection are stopped before the receiver is
		// removed and context is cleared.
		cancelDiscovery();
		disconnect();

		if (context != null) {
			context.unregisterReceiver(this);
			context = null;
		}
	}

	@Override
	public CopyOnWriteArrayList<OnBTDeviceListener> getOnDeviceListeners() {
		return onBTDeviceListeners;
	}

	/**
	 * add a bluetooth device to the device list
	 * @param btDevice
	 */
	private void addDevice(MTBluetoothDevice btDevice) {
		// Listeners are notified only when the device is actually added.
		if (btDevice == null || deviceList.contains(btDevice)) {
			return;
		}

		deviceList.add(btDevice);
		if (onBTDeviceListeners != null) {
			for (OnBTDeviceListener listener : onBTDeviceListeners) {
				listener.onDeviceListChanged(deviceList);
			}
		}
	}

	/**
	 * Destroys at most one controller per call, GLM first. setupDeviceController relies on this:
	 * it calls itself after each destroy until the controller it needs is null.
	 */
	private void destroyDeviceController() {
		if (glmDeviceController != null) {
			glmDeviceController.destroy();
			glmDeviceController = null;
		} else if (gisDeviceController != null) {
			gisDeviceController.destroy();
			gisDeviceController = null;
		}
	}

	/**
	 * get the default bluetooth adapter
	 * @return
	 * @throws BluetoothNotSupportedException
	 */
	private BluetoothAdapter getBluetoothAdapter() throws BluetoothNotSupportedException {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter == null) {
			throw new BluetoothNotSupportedException();
		}

		return bluetoothAdapter;
	}

	/**
	 * true is sent as onDeviceConnected with currentDevice, and false as onDeviceDisconnected, to
	 * every listener.
	 */
	private void onConnectionStateChanged( boolean isConnected ) {
		if (onBTDeviceListeners != null) {
			for (OnBTDeviceListener listener : onBTDeviceListeners) {
				if (isConnected) {
					listener.onDeviceConnected(currentDevice);
				} else {
					listener.onDeviceDisconnected();
				}
			}
		}
	}

	/**
	 * initialize a device controller based on a bluetooth production type
	 */
	private void setupDeviceController() {

		// The controller type comes from validateGISName; any other connected device gets a GLM
		// controller. An existing controller is destroyed and rebuilt for the current connection.
		// For example, with a GIS device and both controllers set, the first pass destroys GLM,
		// the second destroys GIS and the third creates GIS.
		if (isConnected() && currentDevice != null) {
			if (BluetoothUtils.validateGISName(currentDevice)) {
				if (gisDeviceController == null) {
					gisDeviceController = new GISDeviceController(context, new OnDeviceMessageHandlerImpl(this));
					gisDeviceController.init(getConnection(), currentDevice);
				} else {
					destroyDeviceController();
					setupDeviceController();
				}
			} else {
				if (glmDeviceController == null) {
					glmDeviceController = new GLMDeviceController(context, new OnDeviceMessageHandlerImpl(this));
					glmDeviceController.init(getConnection(), currentDevice);
				} else {
					destroyDeviceController();
					setupDeviceController();
				}
			}
		} else {
			destroyDeviceController();
		}

	}

	public GLMDeviceController getGLMDeviceController() {
		return glmDeviceController;
	}

	@Override
	public Set<BluetoothDevice> getBondedDevices() throws BluetoothNotSupportedException {
		return null;
	}
}
