package com.bosch.ptmt.thermal.bluetooth.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.mtprotocol.MtFrame;
import com.bosch.mtprotocol.glm100C.MtFrameConstants;
import com.bosch.mtprotocol.glm100C.connection.MtAsyncConnection;
import com.bosch.mtprotocol.glm100C.frame.MtFrameByteReader;
import com.bosch.mtprotocol.glm100C.frame.MtFrameByteWriter;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.frame.MtResponseFrame;
import com.bosch.ptmt.thermal.bluetooth.OnDeviceMessageHandler;

import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Frame exchange with a connected device, shared by the GLM and GIS controllers. The app sends
 * one request at a time and reads the next frame as its response; while no request is open, a
 * frame from the device is a request of its own (e.g. a new measurement), which is answered in
 * the format it asks for. A response that does not come within RESPONSE_TIMEOUT, or that fails
 * its checksum, ends the request with onRequestFailed.
 */
public abstract class MTDeviceController implements MtAsyncConnection.MTAsyncConnectionDataObserver, MtFrameConstants {

    private static final String TAG = "MTDeviceController";
    private static final long RESPONSE_TIMEOUT = 3000L;

    protected final Context context;
    protected final OnDeviceMessageHandler messageHandler;
    protected MtAsyncConnection connection;
    protected MTBluetoothDevice btDevice;

    private final LinkedList<MtRequestFrame> queue = new LinkedList<>();
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final MtFrameByteReader requestReader = new MtFrameByteReader();
    private MtRequestFrame openRequest;
    private MtFrameByteReader responseReader;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            MtRequestFrame failed;
            synchronized (MTDeviceController.this) {
                failed = openRequest;
                openRequest = null;
            }
            if (failed != null) {
                Log.w(TAG, "No response to command " + failed.getCommand());
                onRequestFailed(failed);
                sendNext();
            }
        }
    };

    protected MTDeviceController(Context context, OnDeviceMessageHandler messageHandler) {
        this.context = context;
        this.messageHandler = messageHandler;
    }

    public void init(MtAsyncConnection connection, MTBluetoothDevice device) {
        this.connection = connection;
        this.btDevice = device;
        connection.addDataObserver(this);
        onInit();
    }

    public void destroy() {
        if (connection != null) {
            connection.removeDataObserver(this);
        }
        timeoutHandler.removeCallbacks(timeoutRunnable);
        synchronized (this) {
            queue.clear();
            openRequest = null;
        }
    }

    public MTBluetoothDevice getBTDevice() {
        return btDevice;
    }

    /**
     * Whether a request is open or waiting to be sent.
     */
    protected synchronized boolean isBusy() {
        return openRequest != null || !queue.isEmpty();
    }

    protected void send(MtRequestFrame frame) {
        synchronized (this) {
            queue.add(frame);
            if (openRequest != null) {
                return;
            }
        }
        sendNext();
    }

    private void sendNext() {
        MtRequestFrame next;
        synchronized (this) {
            if (openRequest != null || queue.isEmpty()) {
                return;
            }
            next = queue.poll();
            openRequest = next;
            responseReader = new MtFrameByteReader(next);
        }
        timeoutHandler.postDelayed(timeoutRunnable, RESPONSE_TIMEOUT);
        if (connection == null || !connection.write(toBytes(next))) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            synchronized (this) {
                openRequest = null;
            }
            onRequestFailed(next);
            sendNext();
        }
    }

    @Override
    public void onDataReceived(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            MtRequestFrame answered;
            MtFrame frame = null;
            boolean refused = false;
            synchronized (this) {
                answered = openRequest;
                try {
                    frame = (answered != null ? responseReader : requestReader).read(data[i]);
                } catch (StreamCorruptedException e) {
                    Log.w(TAG, "Frame refused: " + e.getMessage());
                    refused = true;
                }
                if (frame == null && !refused) {
                    continue;
                }
                if (answered != null) {
                    openRequest = null;
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }
            }
            if (refused) {
                // A refused request from the device gets no answer, so the device repeats it.
                if (answered != null) {
                    onRequestFailed(answered);
                    sendNext();
                }
            } else if (answered != null) {
                handleResponse(answered, (MtResponseFrame) frame);
                sendNext();
            } else {
                MtRequestFrame request = (MtRequestFrame) frame;
                int status = onDeviceRequest(request) ? STATUS_SUCCESS : STATUS_UNKNOWN_COMMAND;
                connection.write(toBytes(new MtResponseFrame(status,
                        request.getFrameMode().ui2ResponseFrameFormat.getValue(), request.getCommand(), null)));
            }
        }
    }

    private void handleResponse(MtRequestFrame request, MtResponseFrame response) {
        if (response.getStatusByte().getValue() != STATUS_SUCCESS) {
            Log.w(TAG, "Command " + request.getCommand() + " answered with status " + response.getStatusByte().getValue());
            onRequestFailed(request);
            return;
        }
        try {
            onResponse(request, response);
        } catch (RuntimeException e) {
            // a payload shorter than its message
            Log.e(TAG, "Response to command " + request.getCommand() + " not readable", e);
            onRequestFailed(request);
        }
    }

    private static byte[] toBytes(MtFrame frame) {
        int payload = frame instanceof MtRequestFrame ? ((MtRequestFrame) frame).getPayloadData().length
                : ((MtResponseFrame) frame).getPayloadData().length;
        byte[] buffer = new byte[payload + 8];
        int length = new MtFrameByteWriter(frame).write(buffer);
        return Arrays.copyOf(buffer, length);
    }

    /** Called once the controller is bound to its connection. */
    protected abstract void onInit();

    /** The successful response to request. */
    protected abstract void onResponse(MtRequestFrame request, MtResponseFrame response);

    /** A request that got no answer, a refused answer or an error status. */
    protected abstract void onRequestFailed(MtRequestFrame request);

    /** A request from the device; returns whether the command is known. */
    protected abstract boolean onDeviceRequest(MtRequestFrame request);
}
