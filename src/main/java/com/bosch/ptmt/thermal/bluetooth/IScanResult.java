/*
 * Minimal view of one scan hit: signal strength, device and raw advertisement bytes.
 */
package com.bosch.ptmt.thermal.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface IScanResult {
    int getRssi();
    BluetoothDevice getDevice();
    byte[] getRawScanRecord();
}
