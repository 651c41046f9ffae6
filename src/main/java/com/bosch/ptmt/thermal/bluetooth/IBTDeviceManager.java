package com.bosch.ptmt.thermal.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bosch.ptmt.thermal.bluetooth.exception.BluetoothNotSupportedException;
import com.bosch.ptmt.thermal.bluetooth.impl.GLMDeviceController;
import com.bosch.ptmt.thermal.bluetooth.impl.MTBluetoothDevice;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.ThermoMeasurement;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Interface which describes the communication between Measuring Modules (MMs)
 * and the app
 */
public interface IBTDeviceManager {

	/**
	 * Callback listener for bluetooth device
	 */
	interface OnBTDeviceListener {
		/**
		 * Called after device connected.
		 */
		void onDeviceConnected(final MTBluetoothDevice device);

		/**
		 * Called after device disconnected.
		 */
		void onDeviceDisconnected();

		/**
		 * Called when device list changed.
		 */
		void onDeviceListChanged(final ArrayList<MTBluetoothDevice> deviceList);

		/**
		 * Called when GLM measurement result has been received from device.
		 */
		void onMeasurementResult(final DistanceMeasurement distanceMeasurement);

		/**
		 * Called when data transfer started (GIS).
		 */
		void syncStarted();

		/**
		 * Called when data transfer finished (GIS).
		 */
		void syncFinished();

		/**
		 * Called when a connectivity state has been changed.
		 * 
		 * @param reason
		 *            reason for changed state
		 */
		void connectivityStatusChanged(int reason);

		/**
		 * Called when GIS picture is received from device.
		 * @param thermoMeasurement {@link ThermoMeasurement} measurement received from device
		 * @param data byte data contains jpg picture
		 */
		void didReceiveGISPicture(ThermoMeasurement thermoMeasurement, byte[] data);

		/**
		 *
		 * @param count - number of bytes received
		 */
        void onGISPictureProgress(int count);

		/**
		 * Called when GIS measurement is received from device.
		 * @param thermoMeasurement {@link ThermoMeasurement} measurement from device
		 */
		void didReceiveGISMeasurement(ThermoMeasurement thermoMeasurement);

		/**
		 * Called when GLM measurement is received from device.
		 * @param distanceMeasurement {@link DistanceMeasurement}
		 * @param status boolean received status true if notification of status is properly received
		 */
		void didReceiveGLMMeasurement(DistanceMeasurement distanceMeasurement,
				boolean status);
	}

	/**
	 * Register IBTDeviceManager on <code>BluetoothGattService</code>.
	 * 
	 * @param context
	 */
	void register(Context context);

	/**
	 * Unregister IBTDeviceManager from bluetooth service
	 */
	void unregister();

	/**
	 * Check whether bluetooth adapter enabled or not.
	 * 
	 * @return bluetooth state
	 */
	boolean isBluetoothEnabled();

	/**
	 * Check whether bluetooth adapter support or not.
	 * 
	 * @return bluetooth state
	 */
	boolean isBluetoothSupported();

	/**
	 * Enable bluetooth adapter. If user doesn't allow bluetooth enabling, this
	 * method returns <code>false</code>.
	 * 
	 * @param activity
	 *            uses activity for displaying request intent for
	 *            bluetooth adapter on.
	 * @return result of enabling bluetooth adapter. If user doesn't allow
	 *         bluetooth enabling, this method will return <code>false</code>.
	 * @throws BluetoothNotSupportedException
	 *             bluetooth not supported on device
	 */
	boolean enableBluetooth(final Activity activity)
			throws BluetoothNotSupportedException;

	/**
	 * Register listener for device manager events
	 * 
	 * @param listener
	 *            OnBTDeviceListener
	 */
	void addOnBTDeviceListener(final OnBTDeviceListener listener);

	/**
	 *
	 * @return list of bluetooth listeners
	 */
	CopyOnWriteArrayList<OnBTDeviceListener> getOnDeviceListeners();

	/**
	 *
	 * @return list of available devices found
	 */
	ArrayList<MTBluetoothDevice> getDeviceList();

	/**
	 * Remove <code>OnBTDeviceListener</code> from internal list.
	 * 
	 * @param listener
	 *            OnBTDeviceListener for removing
	 */
	void removeOnBTDeviceListener(final OnBTDeviceListener listener);

	/**
	 * Start discovery for bluetooth devices. This method also calls cancel
	 * discovery if discovery is already started.
	 * 
	 * @return result of discovery operation
	 * @throws BluetoothNotSupportedException
	 *             exception is thrown, when bluetooth adapter doesn't not exist
	 *             on current device
	 */
	boolean startDiscovery() throws BluetoothNotSupportedException;

	/**
	 * Clear internal list of discovered devices.
	 * 
	 */
	void clearDeviceList();

	/**
	 * Cancel discovery
	 */
	void cancelDiscovery();

	/**
	 * Get bonded devices
	 * 
	 * @return bonded devices
	 * @throws BluetoothNotSupportedException
	 *             exception is thrown, when bluetooth adapter doesn't not exist
	 *             on current device
	 */
	Set<BluetoothDevice> getBondedDevices()
			throws BluetoothNotSupportedException;

	/**
	 * Check connectivity state of device.
	 * 
	 * @return <code>true</code> if device is connected, otherwise
	 *         <code>false</code>
	 */
	boolean isConnected();

	/**
	 * Get connected device name
	 * 
	 * @return device name
	 */
	String getConnectedDeviceName();

	/**
	 * Get connected device hardware address
	 * 
	 * @return connected device hardware address
	 */
	String getConnectedDeviceAddress();

	/**
	 * Get current connection state
	 * 
	 * @return connection state
	 */
	int getConnectionState();

	/**
	 * Connect to device with current bluetooth address
	 * 
	 * @return whether profile connected, otherwise <code>false</code>
	 * @throws BluetoothNotSupportedException
	 *             exception, when bluetooth is not supported
	 */
	boolean connect(final MTBluetoothDevice device) throws BluetoothNotSupportedException;

	/**
	 * Disconnect profile
	 */
	void disconnect();

	/**
	 * Create bonding with device.
	 * 
	 * @param btDevice
	 *            the device to which bonding should be created.
	 * @return whether created bonding or not
	 */
	boolean pairDevice(final BluetoothDevice btDevice);

	/**
	 * Set device for auto connection.
	 * 
	 * @param lastDeviceAddress
	 *            specify last known device mac address
	 * @param lastDeviceName
	 *            specify last known device name
	 * @return result of autoconnect
	 * @throws BluetoothNotSupportedException
	 *             not supported exception
	 */
	boolean startAutoConnect(final String lastDeviceAddress,
			final String lastDeviceName) throws BluetoothNotSupportedException;

	/**
	 * Stop auto connection to device.
	 */
	void stopAutoConnect();

	/**
	 * Get connected <code>MTBluetoothDevice</code>. Returns
	 * <code>null</code> if device is not connected.
	 * 
	 * @return connected device
	 */
	MTBluetoothDevice getConnectedMTBluetoothDevice();

	/**
	 * Clear last known <code>BluetoothDevice</code>.
	 */
	void clearLastKnownDevice();

	/**
	 * Get current connection status.
	 * 
	 * @return string status
	 */
	String getStatusText();

    /**
     * Sends request to application to get GLM100C controller
     * @return GLMDeviceController
     */
	GLMDeviceController getGLMDeviceController();
}
