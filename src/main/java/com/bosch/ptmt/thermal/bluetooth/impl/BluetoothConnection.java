/*
 * openConnection starts one thread per attempt that creates the RFCOMM socket for the serial port
 * UUID, connects it and then reads until the stream ends or fails, passing each read to the data
 * observers. closeConnection may come from any thread: it sets the state and closes the socket,
 * which ends a blocking connect or read on the worker. The state, socket and output stream are
 * volatile because the worker and callers share them; write uses the output stream on the caller's
 * thread.
 */
package com.bosch.ptmt.thermal.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.bosch.mtprotocol.glm100C.connection.MtAsyncConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Classic Bluetooth connection (RFCOMM, serial port profile) to a measuring device. The socket is
 * connected and then read on one background thread; a connect that fails ends in STATE_TIMEOUT,
 * a connection that drops or is closed ends in STATE_NONE.
 */
public class BluetoothConnection implements MtAsyncConnection {

    private static final String TAG = "BluetoothConnection";
    /**
     * Well-known serial port profile UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final CopyOnWriteArrayList<MTAsyncConnectionObserver> observers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<MTAsyncConnectionDataObserver> dataObservers = new CopyOnWriteArrayList<>();
    private volatile int state = STATE_NONE;
    private volatile BluetoothSocket socket;
    private volatile OutputStream outputStream;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isOpen() {
        return state == STATE_CONNECTED;
    }

    @Override
    public void openConnection() {
        // Repeat calls while connecting or connected start no second thread.
        if (state == STATE_CONNECTING || state == STATE_CONNECTED) {
            return;
        }
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead();
            }
        }, TAG).start();
    }

    private void connectAndRead() {
        InputStream inputStream;
        try {
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Published before connect() so closeConnection can close it and end a blocking
            // connect.
            socket = s;
            s.connect();
            inputStream = s.getInputStream();
            outputStream = s.getOutputStream();
        } catch (IOException e) {
            Log.w(TAG, "Connection to " + device.getAddress() + " failed: " + e.getMessage());
            closeSocket();
            // A failure caused by closeConnection leaves STATE_NONE as it is and reports nothing
            // more; only a failure of its own becomes STATE_TIMEOUT.
            if (state == STATE_CONNECTING) {
                setState(STATE_TIMEOUT);
            }
            return;
        }
        if (state != STATE_CONNECTING) {
            // closeConnection came first
            closeSocket();
            return;
        }
        setState(STATE_CONNECTED);
        // One buffer is reused for every read, so a data observer must copy what it keeps before
        // returning; only the first length bytes are valid.
        byte[] buffer = new byte[1024];
        try {
            int length;
            // read returns -1 at the end of the stream, which ends the loop just as a lost
            // connection does.
            while ((length = inputStream.read(buffer)) >= 0) {
                for (MTAsyncConnectionDataObserver observer : dataObservers) {
                    observer.onDataReceived(buffer, length);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Connection lost: " + e.getMessage());
        }
        closeSocket();
        // If closeConnection already set STATE_NONE and notified, no second notice is sent.
        if (state != STATE_NONE) {
            setState(STATE_NONE);
        }
    }

    @Override
    public void closeConnection() {
        boolean wasActive = state != STATE_NONE;
        // The state is set before the socket is closed, so the worker woken by the close sees
        // STATE_NONE and reports nothing again.
        state = STATE_NONE;
        closeSocket();
        if (wasActive) {
            notifyObservers();
        }
    }

    @Override
    public boolean write(byte[] data) {
        // The stream is read once into a local so the check and the write use the same one; a
        // write on a closed stream ends in the IOException branch with false.
        OutputStream stream = outputStream;
        if (!isOpen() || stream == null) {
            return false;
        }
        try {
            stream.write(data);
            stream.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Write failed", e);
            return false;
        }
    }

    @Override
    public void addObserver(MTAsyncConnectionObserver observer) {
        observers.addIfAbsent(observer);
    }

    @Override
    public void removeObserver(MTAsyncConnectionObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void addDataObserver(MTAsyncConnectionDataObserver observer) {
        dataObservers.addIfAbsent(observer);
    }

    @Override
    public void removeDataObserver(MTAsyncConnectionDataObserver observer) {
        dataObservers.remove(observer);
    }

    private void closeSocket() {
        BluetoothSocket s = socket;
        // Fields are cleared before the close, so a write after this point sees no stream and
        // returns false.
        socket = null;
        outputStream = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.d(TAG, "Closing the socket failed: " + e.getMessage());
            }
        }
    }

    private void setState(int newState) {
        state = newState;
        notifyObservers();
    }

    private void notifyObservers() {
        for (MTAsyncConnectionObserver observer : observers) {
            observer.onConnectionStateChanged(this);
        }
    }
}
