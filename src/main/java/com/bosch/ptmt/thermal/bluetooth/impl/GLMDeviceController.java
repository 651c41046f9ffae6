/*
 * onResponse handles answers to the controller's own requests, onRequestFailed requests that
 * failed, and onDeviceRequest frames the device sends by itself. State reports from either path go
 * through onContainer, which keeps the latest state, mode and references in volatile fields and
 * broadcasts the report. The history download is a chain: startHistorySync or retryHistorySync
 * sets historySyncRunning, each item answer requests the next index until it passes historySize,
 * and a failed request or cancelHistorySync stops it by clearing the flag. Broadcasts carry
 * setPackage, so only the app's own package receives them.
 */
package com.bosch.ptmt.thermal.bluetooth.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.frame.MtResponseFrame;
import com.bosch.mtprotocol.glm100C.message.OutputMessage;
import com.bosch.mtprotocol.glm100C.message.SimpleMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCInputMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCOutputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncInputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;
import com.bosch.ptmt.thermal.bluetooth.OnDeviceMessageHandler;
import com.bosch.ptmt.thermal.model.device.MTSyncContainer;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;

import java.util.Date;

/**
 * Talks to a connected GLM laser measure. EDC devices (GLM50, GLM120) speak the EDC messages,
 * the GLM100 the sync messages. Every state or measurement the device reports becomes an
 * MTSyncContainer (broadcast as SYNC_CONTAINER_RECEIVED); one the device sends by itself with a
 * result becomes a DistanceMeasurement for the message handler. The history download fetches
 * the device's stored measurements one by one and reports its progress in
 * GLM_HISTORY_DOWNLOAD_STATUS broadcasts (DOWNLOAD_STATUS 1 progress, 2 done, 3 failed at
 * CURRENT_INDEX).
 */
public class GLMDeviceController extends MTDeviceController {

    private static final String TAG = "GLMDeviceController";
    private static final int DOWNLOAD_PROGRESS = 1;
    private static final int DOWNLOAD_FINISHED = 2;
    private static final int DOWNLOAD_FAILED = 3;
    /**
     * Codes passed to onDownloadCancelled: 0 when the user stopped the download, 1 when a request
     * failed.
     */
    private static final int CANCELLED_BY_USER = 0;
    private static final int CANCELLED_BY_ERROR = 1;

    private volatile MTSyncContainer lastSyncContainer;
    /**
     * -1 until a report with a nonzero mode arrives or setLastMeasurementMode is called;
     * referenceLevel stays -1 until the first report.
     */
    private volatile int lastMeasurementMode = -1;
    private volatile int referenceLevel = -1;
    private volatile int angleReference;
    /**
     * historySize is the last index to fetch and historyIndex the one requested last; the request
     * chain reads and moves both.
     */
    private volatile int historySize;
    private volatile int historyIndex;
    private volatile boolean historySyncRunning;
    /**
     * Set between notifyDataSyncStarted and notifyDataSyncFinished; while set, isReady is false.
     */
    private volatile boolean dataSyncing;

    public GLMDeviceController(Context context, OnDeviceMessageHandler messageHandler) {
        super(context, messageHandler);
    }

    /**
     * The device's sync is switched on, an EDC device's in normal mode, the GLM100's in its
     * current mode; either answers with its state.
     */
    @Override
    protected void onInit() {
        // The model is told from the display name, so a device with no name gets the sync message.
        if (BluetoothUtils.validateEDCDevice(btDevice)) {
            EDCOutputMessage message = new EDCOutputMessage();
            message.setSyncControl(1);
            sendCommand(message);
        } else {
            SyncOutputMessage message = new SyncOutputMessage();
            message.setSyncControl(1);
            sendCommand(message);
        }
    }

    public void sendCommand(OutputMessage message) {
        send(message.toFrame());
    }

    public boolean isReady() {
        // Ready means open and idle: no history download, no data sync and nothing that isBusy
        // reports.
        return connection != null && connection.isOpen() && !historySyncRunning && !dataSyncing && !isBusy();
    }

    public MTSyncContainer getLastSyncContainer() {
        return lastSyncContainer;
    }

    public int getLastMeasurementMode() {
        return lastMeasurementMode;
    }

    public void setLastMeasurementMode(int lastMeasurementMode) {
        this.lastMeasurementMode = lastMeasurementMode;
    }

    public int getReferenceLevel() {
        return referenceLevel;
    }

    public void setReferenceLevel(int referenceLevel) {
        this.referenceLevel = referenceLevel;
    }

    public int getAngleReference() {
        return angleReference;
    }

    /**
     * Number of measurements stored on the device: the list index of its last state for the
     * GLM100, the count of the last download for EDC devices.
     */
    public int getHistorySize() {
        // For EDC devices this is 0 until a count answer arrives.
        if (BluetoothUtils.validateEDCDevice(btDevice)) {
            return historySize;
        }
        return lastSyncContainer != null ? lastSyncContainer.getMeasListIndex() : 0;
    }

    /**
     * EDC devices are first asked for their count, which is broadcast as
     * GLM_50_COUNT_OF_HISTORY_ITEMS; then the entries are fetched from index 1.
     */
    public void startHistorySync() {
        // Set before the request so its answer is handled as part of a running download.
        historySyncRunning = true;
        if (BluetoothUtils.validateEDCDevice(btDevice)) {
            sendCommand(new SimpleMessage(CMD_GET_HISTORY_COUNT, 0));
        } else {
            // For the GLM100 the size comes from the last state report; with none yet it is 0, and
            // requestHistoryItem(1) ends at once with DOWNLOAD_FINISHED.
            historySize = getHistorySize();
            requestHistoryItem(1);
        }
    }

    /**
     * Resumes from an index such as the CURRENT_INDEX of a DOWNLOAD_FAILED broadcast; historySize
     * keeps its earlier value.
     */
    public void retryHistorySync(int index) {
        historySyncRunning = true;
        requestHistoryItem(index);
    }

    public void cancelHistorySync() {
        // With the flag cleared, an item answer still in flight is ignored and no further item is
        // requested.
        historySyncRunning = false;
        messageHandler.onDownloadCancelled(CANCELLED_BY_USER);
    }

    public void notifyDataSyncStarted() {
        dataSyncing = true;
        messageHandler.onGLMDownloadStarted();
    }

    public void notifyDataSyncFinished() {
        dataSyncing = false;
        messageHandler.onDownloadStatusChanged(DOWNLOAD_FINISHED);
    }

    private void requestHistoryItem(int index) {
        historyIndex = index;
        // An index past the last item ends the download: with historySize 3, indexes 1, 2 and 3
        // are requested and index 4 broadcasts DOWNLOAD_FINISHED with index 4.
        if (index > historySize) {
            historySyncRunning = false;
            broadcastDownloadStatus(DOWNLOAD_FINISHED, index);
            return;
        }
        sendCommand(new SimpleMessage(CMD_GET_HISTORY_ITEM, index));
    }

    @Override
    protected void onResponse(MtRequestFrame request, MtResponseFrame response) {
        // The command of the request, not the answer, decides how the payload is read.
        byte[] payload = response.getPayloadData();
        switch (request.getCommand()) {
            case CMD_SYNC_OUTPUT:
                onContainer(new MTSyncContainer(new SyncInputMessage(payload)), false);
                break;
            case CMD_EDC_OUTPUT:
                onContainer(new MTSyncContainer(new EDCInputMessage(payload)), false);
                break;
            case CMD_GET_HISTORY_COUNT:
                // The count is broadcast even when no download is running; the chain starts only
                // if one is running and the device has at least one item. With a count of 0 the
                // download just stops, without a DOWNLOAD_FINISHED broadcast.
                historySize = new SimpleMessage(CMD_GET_HISTORY_COUNT, payload).getValue();
                Intent count = new Intent("GLM_50_COUNT_OF_HISTORY_ITEMS");
                count.putExtra("GLM_50_HISTORY_ITEMS", historySize);
                broadcast(count);
                if (historySyncRunning && historySize > 0) {
                    requestHistoryItem(1);
                } else {
                    historySyncRunning = false;
                }
                break;
            case CMD_GET_HISTORY_ITEM:
                // An answer that arrives after a cancel or failure is ignored and starts no
                // further request.
                if (!historySyncRunning) {
                    break;
                }
                // History entries are read with the same message type as the state reports of the
                // device's family.
                MTSyncContainer item = BluetoothUtils.validateEDCDevice(btDevice)
                        ? new MTSyncContainer(new EDCInputMessage(payload))
                        : new MTSyncContainer(new SyncInputMessage(payload));
                // An entry without a result gives no measurement but still counts as progress;
                // false marks a downloaded measurement, where onContainer passes true for a live
                // one.
                DistanceMeasurement measurement = toMeasurement(item);
                if (measurement != null) {
                    messageHandler.onGLMMeasurementCreated(measurement, false);
                }
                // Passes the index, the total and the number left: at index 2 of 5, 3 remain.
                messageHandler.onSyncHistoryProgress(historyIndex, historySize, historySize - historyIndex);
                broadcastDownloadStatus(DOWNLOAD_PROGRESS, historyIndex);
                // Next index from historyIndex, which requestHistoryItem set when this item was
                // asked for.
                requestHistoryItem(historyIndex + 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRequestFailed(MtRequestFrame request) {
        byte command = request.getCommand();
        // A failure during a running download ends it with DOWNLOAD_FAILED at the index that
        // failed; the same commands outside a download, and all others, go to onError.
        if (historySyncRunning && (command == CMD_GET_HISTORY_ITEM || command == CMD_GET_HISTORY_COUNT)) {
            historySyncRunning = false;
            broadcastDownloadStatus(DOWNLOAD_FAILED, historyIndex);
            messageHandler.onDownloadCancelled(CANCELLED_BY_ERROR);
        } else {
            messageHandler.onError("The device did not answer command " + command);
        }
    }

    @Override
    protected boolean onDeviceRequest(MtRequestFrame request) {
        // True for the two report commands handled here; any other command returns false.
        if (request.getCommand() == CMD_EDC_INPUT) {
            onContainer(new MTSyncContainer(new EDCInputMessage(request.getPayloadData())), true);
            return true;
        } else if (request.getCommand() == CMD_SYNC_INPUT) {
            onContainer(new MTSyncContainer(new SyncInputMessage(request.getPayloadData())), true);
            return true;
        }
        return false;
    }

    /**
     * Keeps the device's state; a report the device sent by itself that carries a result is a
     * new measurement.
     */
    private void onContainer(MTSyncContainer container, boolean fromDevice) {
        lastSyncContainer = container;
        // A report with mode 0 keeps the last known mode.
        if (container.getMode() != 0) {
            lastMeasurementMode = container.getMode();
        }
        referenceLevel = container.getDistReference();
        angleReference = container.getAngleReference();
        Intent intent = new Intent("SYNC_CONTAINER_RECEIVED");
        intent.putExtra("SYNC_CONTAINER", container);
        broadcast(intent);
        messageHandler.onSyncContainerReceived(container);

        // Only reports the device sent by itself become live measurements; answers to this
        // controller's requests just update the state.
        DistanceMeasurement measurement = fromDevice ? toMeasurement(container) : null;
        if (measurement != null) {
            Log.d(TAG, "Measurement " + measurement.getResultType() + ": " + measurement.getResultValue());
            messageHandler.onGLMMeasurementCreated(measurement, true);
            messageHandler.onGLMMeasurementFinished();
            Intent created = new Intent("GLM_MEASUEMENT_CREATED");
            created.putExtra("MEASUREMENT_ID", measurement.getId());
            broadcast(created);
        }
    }

    /**
     * A container with a measurement kind and a result; its distances become the components.
     */
    private static DistanceMeasurement toMeasurement(MTSyncContainer container) {
        // Mode 0, a zero result or any error means no finished measurement, so null.
        if (container.getMode() == 0 || container.getResult() == 0f || container.getErrors() != 0) {
            return null;
        }
        // One timestamp serves as the id, the creation date and every time field.
        long now = System.currentTimeMillis();
        DistanceMeasurement measurement = new DistanceMeasurement();
        measurement.setId(now);
        measurement.setCreatedDate(new Date(now));
        measurement.setResultType(container.getMode());
        measurement.setResultValue(container.getResult());
        measurement.setResultTimestamp(now);
        measurement.setResultManual(false);
        // Only nonzero distances are filled in as components, each with type 1; e.g. distances
        // 2.0, 3.0 and 0 fill components 1 and 2 only.
        if (container.getDistance1() != 0f) {
            measurement.setType1(1);
            measurement.setValue1(container.getDistance1());
            measurement.setTimestamp1(now);
        }
        if (container.getDistance2() != 0f) {
            measurement.setType2(1);
            measurement.setValue2(container.getDistance2());
            measurement.setTimestamp2(now);
        }
        if (container.getDistance3() != 0f) {
            measurement.setType3(1);
            measurement.setValue3(container.getDistance3());
            measurement.setTimestamp3(now);
        }
        return measurement;
    }

    private void broadcastDownloadStatus(int status, int index) {
        Intent intent = new Intent("GLM_HISTORY_DOWNLOAD_STATUS");
        intent.putExtra("DOWNLOAD_STATUS", status);
        // DOWNLOAD_PROGRESS and CURRENT_INDEX both carry the index; DOWNLOAD_TOTAL is historySize
        // at the time of sending.
        intent.putExtra("DOWNLOAD_PROGRESS", index);
        intent.putExtra("DOWNLOAD_TOTAL", historySize);
        intent.putExtra("CURRENT_INDEX", index);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Without a context nothing is broadcast.
        if (context != null) {
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
