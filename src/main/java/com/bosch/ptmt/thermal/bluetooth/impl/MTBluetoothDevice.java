package com.bosch.ptmt.thermal.bluetooth.impl;

import android.bluetooth.BluetoothDevice;

/**
 * A measuring device found or remembered by the app: the Bluetooth device and the name shown for
 * it. Two instances for the same MAC address are equal, so device lists hold each device once.
 */
public class MTBluetoothDevice {

    private final BluetoothDevice device;
    private final String displayName;

    public MTBluetoothDevice(BluetoothDevice device, String displayName) {
        this.device = device;
        this.displayName = displayName;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MTBluetoothDevice
                && device.getAddress().equals(((MTBluetoothDevice) o).device.getAddress());
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }

    @Override
    public String toString() {
        return displayName + " (" + device.getAddress() + ")";
    }
}
