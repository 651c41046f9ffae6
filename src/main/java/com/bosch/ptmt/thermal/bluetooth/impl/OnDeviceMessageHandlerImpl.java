/*
 * Each callback fans its arguments out unchanged to the listeners the device manager holds at that
 * moment: picture progress, GIS pictures and measurements, GLM measurements and download start and
 * end reach listeners, while sync containers, history progress, settings, errors and a finished
 * GLM measurement only go to the log. A download's end reaches listeners as syncFinished by two
 * routes, a cancel of any type or a status change to the finished value, so listeners cannot tell
 * the two apart.
 */
package com.bosch.ptmt.thermal.bluetooth.impl;

import android.util.Log;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;
import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.OnDeviceMessageHandler;
import com.bosch.ptmt.thermal.model.device.DeviceSettings;
import com.bosch.ptmt.thermal.model.device.MTSyncContainer;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.ThermoMeasurement;

import java.util.Collections;
import java.util.List;

/**
 * Passes the device controllers' messages on to the manager's OnBTDeviceListeners. Messages no
 * listener method stands for are logged.
 */
public class OnDeviceMessageHandlerImpl implements OnDeviceMessageHandler {

    private static final String TAG = "OnDeviceMessageHandler";
    /**
     * The only status value that onDownloadStatusChanged passes on; every other value is dropped
     * without a log entry.
     */
    private static final int DOWNLOAD_FINISHED = 2;

    private final IBTDeviceManager deviceManager;

    public OnDeviceMessageHandlerImpl(IBTDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    /**
     * The listeners, or an empty list before the first one was added.
     */
    private List<IBTDeviceManager.OnBTDeviceListener> listeners() {
        // Fetched on every dispatch and never kept, so a listener added or removed on the manager
        // is seen by the next message; the null check lets each loop below run without its own
        // guard.
        List<IBTDeviceManager.OnBTDeviceListener> listeners = deviceManager.getOnDeviceListeners();
        return listeners != null ? listeners : Collections.<IBTDeviceManager.OnBTDeviceListener>emptyList();
    }

    @Override
    public void onGISPictureSegment(int percent) {
        for (IBTDeviceManager.OnBTDeviceListener listener : listeners()) {
            listener.onGISPictureProgress(percent);
        }
    }

    @Override
    public void onSyncContainerReceived(MTSyncContainer container) {
        // Nothing of the container reaches listeners; only its mode and laser state are logged,
        // and the container must not be null.
        Log.d(TAG, "Sync container: mode " + container.getMode() + ", laser " + container.getLaserOn());
    }

    @Override
    public void onSyncHistoryProgress(int currentProgress, int maxSize, int segmentsLeft) {
        // segmentsLeft is not used; progress reaches only the log and never the listeners.
        Log.d(TAG, "History " + currentProgress + "/" + maxSize);
    }

    @Override
    public void onSettingsReceived(DeviceSettings settings) {
        Log.d(TAG, "Settings received, unit " + settings.getMeasurementUnit());
    }

    @Override
    public void onSettingsUpdated(SimpleMessage simpleMessage) {
        Log.d(TAG, "Settings updated: " + simpleMessage.getValue());
    }

    @Override
    public void onError(String errorMsg) {
        Log.e(TAG, errorMsg);
    }

    @Override
    public void onGISPictureReceived(ThermoMeasurement measurement, byte[] imageData) {
        for (IBTDeviceManager.OnBTDeviceListener listener : listeners()) {
            listener.didReceiveGISPicture(measurement, imageData);
        }
    }

    @Override
    public void onGISMeasurementCreated(ThermoMeasurement measurement) {
        for (IBTDeviceManager.OnBTDeviceListener listener : listeners()) {
            listener.didReceiveGISMeasurement(measurement);
        }
    }

    @Override
    public void onGLMMeasurementCreated(DistanceMeasurement measurement, boolean createdOnServer) {
        for (IBTDeviceManager.OnBTDeviceListener listener : listeners()) {
            listener.didReceiveGLMMeasurement(measurement, createdOnServer);
        }
    }

    @Override
    public void onGLMMeasurementFinished() {
        // Not forwarded: listeners learn of a GLM measurement only through
        // didReceiveGLMMeasurement in onGLMMeasurementCreated.
        Log.d(TAG, "GLM measurement finished");
    }

    @Override
    public void onGLMDownloadStarted() {
        for (IBTDeviceManager.OnBTDeviceListener listener : listeners()) {
            // Pairs with the syncFinished sent by onDownloadCancelled or by a finished status in
            // onDownloadStatusChanged.
            listener.syncStarted();
        }
    }

    @Override
    public void onDownloadCancelled(int cancelType) {
        // cancelType is not looked at: every kind of cancel ends the sync for listeners in the
        // same way that a finished download does.
        for (IBTDeviceManager.OnBTDeviceListener listener : listeners()) {
            listener.syncFinished();
        }
    }

    @Override
    public void onDownloadStatusChanged(int statusType) {
        if (statusType == DOWNLOAD_FINISHED) {
            for (IBTDeviceManager.OnBTDeviceListener listener : listeners()) {
                listener.syncFinished();
            }
        }
    }
}
