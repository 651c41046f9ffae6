package com.bosch.ptmt.thermal.bluetooth;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;
import com.bosch.ptmt.thermal.model.device.DeviceSettings;
import com.bosch.ptmt.thermal.model.device.MTSyncContainer;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.ThermoMeasurement;

/**
 * callback listener for device messages from device
 */
public interface OnDeviceMessageHandler {


	/**
	 * 10%, 20%, 30%, ..
	 *
	 * @param percent - percent of data transferred
	 */
	void onGISPictureSegment(int percent);

	/**
	 * Called when a measurement is received from IR sensor.
	 *
	 * @param container The {@link MTSyncContainer} received
	 */
	void onSyncContainerReceived(MTSyncContainer container);

	/**
	 * Called when IR sensor detects that a job has been enqueued in his queue.
	 *
	 * @param currentProgress Current progress
	 * @param maxSize         Total number of segments
	 * @param segmentsLeft    Remaining queue size in segments
	 */
	void onSyncHistoryProgress(int currentProgress, int maxSize, int segmentsLeft);

	/**
	 * Called when date/time was set on the IR sensor and current default settings received.
	 * @param settings - {@link DeviceSettings} settings received back from device
	 */
	void onSettingsReceived(DeviceSettings settings);

	/**
	 * Called after settings were updated on the sensor.
	 * @param simpleMessage {@link SimpleMessage} message received back after settings are updated, returns progress status
	 */
	void onSettingsUpdated(SimpleMessage simpleMessage);

	/**
	 * Called when an error is received from the device.
	 * @param errorMsg message what error is received from device
	 */
	void onError(String errorMsg);
	/**
	 * Called on whole picture received from device
	 * @param measurement {@link ThermoMeasurement} measurement received from device
	 * @param imageData byte array containing picture
	 */
	void onGISPictureReceived(ThermoMeasurement measurement, byte[] imageData);

	/**
	 * Called when a thermal measurement has been created.
	 *
	 * @param measurement created thermal measurement
	 */
	void onGISMeasurementCreated(ThermoMeasurement measurement);

	/**
	 * Called when a distance measurement has been created.
	 *
	 * @param measurement created distance measurement
	 * @param createdOnServer creation flag
	 */
	void onGLMMeasurementCreated(DistanceMeasurement measurement,
			boolean createdOnServer);

	/**
	 * Is called on GLM measurement finished - status returned.
	 */
	void onGLMMeasurementFinished();

	/**
	 * Called when GLM download started
	 */
	void onGLMDownloadStarted();

	/**
	 * Called when GLM download cancelled
	 * @param cancelType results whether is there error, or download is cancelled by user
	 */
	void onDownloadCancelled(int cancelType);

	/**
	 * Called when status change
	 * @param statusType status of device
	 */
	void onDownloadStatusChanged(int statusType);
}
