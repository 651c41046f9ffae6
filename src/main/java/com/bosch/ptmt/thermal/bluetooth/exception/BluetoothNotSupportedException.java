package com.bosch.ptmt.thermal.bluetooth.exception;

/**
 * Thrown when the platform has no Bluetooth adapter.
 */
public class BluetoothNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public BluetoothNotSupportedException() {
        super("Bluetooth is not supported on this platform");
    }
}
