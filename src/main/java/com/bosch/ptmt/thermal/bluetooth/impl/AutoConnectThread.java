package com.bosch.ptmt.thermal.bluetooth.impl;

import android.util.Log;

import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.exception.BluetoothNotSupportedException;

/**
 * Connects the manager to a remembered device in the background. While reconnect is set and the
 * manager is not connected, it asks the manager to connect, then waits until a state callback
 * sets reconnect again (after a timeout or a lost connection). setRunning(false) ends the thread.
 */
public class AutoConnectThread extends Thread {

    private static final String TAG = "AutoConnectThread";
    private static final long HEART_BEAT_PERIOD = 1000L;

    private final IBTDeviceManager deviceManager;
    private final MTBluetoothDevice device;
    private volatile boolean reconnect = true;
    private volatile boolean running = true;

    public AutoConnectThread(IBTDeviceManager deviceManager, MTBluetoothDevice device) {
        super("AutoConnectThread");
        this.deviceManager = deviceManager;
        this.device = device;
        setDaemon(true);
    }

    public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    public void setRunning(boolean running) {
        this.running = running;
        if (!running) {
            interrupt();
        }
    }

    @Override
    public void run() {
        while (running) {
            if (reconnect && !deviceManager.isConnected()) {
                // One attempt per arming; the manager's state callback re-arms on failure.
                reconnect = false;
                Log.d(TAG, "Connecting to " + device);
                try {
                    deviceManager.connect(device);
                } catch (BluetoothNotSupportedException e) {
                    Log.e(TAG, "BluetoothNotSupportedException ", e);
                    running = false;
                }
            }
            try {
                Thread.sleep(HEART_BEAT_PERIOD);
            } catch (InterruptedException e) {
                // setRunning(false) interrupts the wait; the loop condition decides.
            }
        }
    }
}
