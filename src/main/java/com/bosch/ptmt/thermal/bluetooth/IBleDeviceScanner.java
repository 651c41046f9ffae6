/*
 * Contract for a Bluetooth LE scanner that reports each discovered device to its registered
 * handlers as an IScanResult. Callers may set scan settings, system filters and the MT filter
 * before starting or stopping a scan.
 */
package com.bosch.ptmt.thermal.bluetooth;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.List;

public interface IBleDeviceScanner {

    interface OnDeviceDiscoveredHandler {
        void onDeviceDiscovered(IScanResult result);
    }

    void addOnDeviceDiscoveredHandler(final OnDeviceDiscoveredHandler handler);
    void removeOnDeviceDiscoveredHandler(final OnDeviceDiscoveredHandler handler);
    void enableMtFilter(boolean enable);
    void setScanSettings(ScanSettings settings);
    void setSystemFilter(List<ScanFilter> filters);
    void startScan();
    void stopScan();
}
