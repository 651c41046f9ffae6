/*
 * Drives one GATT session through openConnection, the framework's callbacks and closeConnection,
 * and reports every state change to the observers. openConnection arms a main-thread timeout and
 * starts connectGatt. The callbacks then find the MT characteristic, switch on notifications and
 * call connected(), which disarms the timeout. Incoming notifications go straight to the data
 * observers. Outgoing frames are cut into chunks and queued in pendingWrites, and writeNext sends
 * one chunk per confirmed write. The pendingWrites list is also the lock for the writing flag, and
 * closeGatt empties it so chunks of an ended session are not sent into a later one.
 */
package com.bosch.ptmt.thermal.bluetooth.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.mtprotocol.glm100C.connection.MtAsyncConnection;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bluetooth Low Energy (GATT) connection to a measuring device. The device's MT service has one
 * characteristic: the app writes frames to it and the device notifies its frames on it. The
 * connection counts as made once notifications are on; if that does not happen within
 * CONNECT_TIMEOUT it ends in STATE_TIMEOUT.
 */
public class BLEConnection implements MtAsyncConnection {

    private static final String TAG = "BLEConnection";
    /**
     * After discovery the service and the characteristic are looked up by these two UUIDs; a
     * device without them ends in STATE_TIMEOUT.
     */
    static final UUID MT_SERVICE_UUID = UUID.fromString("b265219b-0269-48c1-ad3f-8160e8649a28");
    static final UUID MT_CHARACTERISTIC_UUID = UUID.fromString("b265219c-0269-48c1-ad3f-8160e8649a28");
    /**
     * Standard client characteristic configuration descriptor; writing the enable value to it asks
     * the device to send notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Milliseconds from openConnection until timeoutRunnable gives up if connected() has not run
     * by then.
     */
    private static final long CONNECT_TIMEOUT = 10000L;
    /** Bytes per write with the default ATT MTU. */
    private static final int CHUNK_SIZE = 20;

    private final MTBluetoothDevice device;
    private final Context context;
    private final CopyOnWriteArrayList<MTAsyncConnectionObserver> observers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<MTAsyncConnectionDataObserver> dataObservers = new CopyOnWriteArrayList<>();
    /**
     * Chunks waiting to be written, oldest first; the list is also the monitor that guards
     * writing, so a callback thread and a caller of write never both start a write.
     */
    private final LinkedList<byte[]> pendingWrites = new LinkedList<>();
    /**
     * Main-looper handler that only carries the connect timeout; removeCallbacks on it disarms the
     * timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the GATT callbacks, the main-thread timeout and callers read it and may run
     * on different threads.
     */
    private volatile int state = STATE_NONE;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    /**
     * True from handing a chunk to writeCharacteristic until its onCharacteristicWrite; read and
     * set only under pendingWrites.
     */
    private boolean writing;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The state check makes a late run do nothing once connected() or a close has moved
            // the state on.
            if (state == STATE_CONNECTING) {
                Log.w(TAG, "Connection timeout " + device);
                closeGatt();
                setState(STATE_TIMEOUT);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A link alone is not a connection: the state stays STATE_CONNECTING until services
            // are found and notifications are on. A connected report with a failing status matches
            // neither branch, so the timeout decides.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop while still connecting counts as a failed connect (STATE_TIMEOUT), a drop
                // after that as a plain close (STATE_NONE); the timeout is disarmed first.
                handler.removeCallbacks(timeoutRunnable);
                closeGatt();
                setState(state == STATE_CONNECTING ? STATE_TIMEOUT : STATE_NONE);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(MT_SERVICE_UUID);
            // A missing service and a missing characteristic both leave c null, so one check
            // covers them together with a failed discovery status.
            BluetoothGattCharacteristic c = service != null ? service.getCharacteristic(MT_CHARACTERISTIC_UUID) : null;
            if (status != BluetoothGatt.GATT_SUCCESS || c == null) {
                Log.w(TAG, "No MT service on " + device);
                closeGatt();
                setState(STATE_TIMEOUT);
                return;
            }
            characteristic = c;
            // Local delivery of notifications is switched on here; the descriptor write below asks
            // the device itself to send them.
            g.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG_UUID);
            // Without the configuration descriptor there is nothing to write, so the connection
            // counts as made at once.
            if (descriptor == null) {
                connected();
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Only a descriptor write while connecting completes the connection; one after a close
            // or after connecting changes nothing.
            if (state == STATE_CONNECTING) {
                connected();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Each notification goes whole to every data observer, as one call with its full
            // length.
            byte[] value = c.getValue();
            if (value != null) {
                for (MTAsyncConnectionDataObserver observer : dataObservers) {
                    observer.onDataReceived(value, value.length);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The flag is cleared whatever the status, so the queue moves on to the next chunk.
            synchronized (pendingWrites) {
                writing = false;
            }
            writeNext();
        }
    };

    public BLEConnection(MTBluetoothDevice device, Context context) {
        this.device = device;
        this.context = context;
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
        // Repeat calls while connecting or connected do nothing, so no second timeout or GATT
        // client is started.
        if (state == STATE_CONNECTING || state == STATE_CONNECTED) {
            return;
        }
        setState(STATE_CONNECTING);
        // The timeout is armed before connectGatt, so an attempt that never calls back still ends.
        handler.postDelayed(timeoutRunnable, CONNECT_TIMEOUT);
        // autoConnect false asks for a direct attempt; the returned client is kept for writes and
        // for closeGatt.
        gatt = device.getDevice().connectGatt(context, false, gattCallback);
    }

    @Override
    public void closeConnection() {
        // Observers hear of a close only if the connection was not already in STATE_NONE. The
        // state is set directly, not through setState, so the single notice comes after the GATT
        // client is released.
        boolean wasActive = state != STATE_NONE;
        handler.removeCallbacks(timeoutRunnable);
        state = STATE_NONE;
        closeGatt();
        if (wasActive) {
            notifyObservers();
        }
    }

    @Override
    public boolean write(byte[] data) {
        // Returns false without queuing when not connected; true means only that the chunks are
        // queued, not that they reached the device.
        if (!isOpen()) {
            return false;
        }
        synchronized (pendingWrites) {
            // E.g. a 45-byte frame becomes chunks of 20, 20 and 5 bytes (0..19, 20..39, 40..44);
            // an empty array queues nothing and still returns true.
            for (int i = 0; i < data.length; i += CHUNK_SIZE) {
                pendingWrites.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK_SIZE)));
            }
        }
        // Starts sending if no write is in flight; otherwise the chunks wait for
        // onCharacteristicWrite.
        writeNext();
        return true;
    }

    @Override
    public void addObserver(MTAsyncConnectionObserver observer) {
        // addIfAbsent keeps an observer from being registered, and so called, twice.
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

    private void connected() {
        handler.removeCallbacks(timeoutRunnable);
        setState(STATE_CONNECTED);
    }

    /**
     * GATT takes one write at a time; the next chunk goes out when the last one is confirmed.
     */
    private void writeNext() {
        byte[] chunk;
        BluetoothGatt g;
        BluetoothGattCharacteristic c;
        synchronized (pendingWrites) {
            // Copied into locals under the lock so the write below uses the values that passed the
            // null check.
            g = gatt;
            c = characteristic;
            if (writing || pendingWrites.isEmpty() || g == null || c == null) {
                return;
            }
            // Taking the chunk and setting writing in one locked step keeps a single chunk in
            // flight.
            chunk = pendingWrites.poll();
            writing = true;
        }
        c.setValue(chunk);
        // A refused write brings no onCharacteristicWrite, so the rest of the queue is dropped
        // rather than left behind a writing flag that would never clear.
        if (!g.writeCharacteristic(c)) {
            Log.e(TAG, "Write failed");
            synchronized (pendingWrites) {
                writing = false;
                pendingWrites.clear();
            }
        }
    }

    private void closeGatt() {
        // Queued chunks belong to the ending session and are dropped; writing is reset so a new
        // session can send.
        synchronized (pendingWrites) {
            pendingWrites.clear();
            writing = false;
        }
        if (gatt != null) {
            // gatt is nulled after close, so a second closeGatt, e.g. from a disconnect callback
            // after closeConnection, releases nothing twice.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        characteristic = null;
    }

    private void setState(int newState) {
        // Every change reaches all observers on whatever thread made it.
        state = newState;
        notifyObservers();
    }

    private void notifyObservers() {
        for (MTAsyncConnectionObserver observer : observers) {
            observer.onConnectionStateChanged(this);
        }
    }
}
