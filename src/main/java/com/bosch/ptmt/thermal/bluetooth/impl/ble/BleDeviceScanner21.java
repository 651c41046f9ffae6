/*
 * Scans through BluetoothLeScanner and keeps the parent's filtering and delivery, with every hit
 * going through deliver. The stored settings and system filters are read only in startScan, so a
 * change applies from the next start and not to a scan already running.
 */
package com.bosch.ptmt.thermal.bluetooth.impl.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import java.util.List;

/**
 * BLE scanner for API 21 and later (BluetoothLeScanner), which applies the scan settings and
 * system filters it is given.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleDeviceScanner21 extends BleDeviceScanner18 {

    private ScanSettings scanSettings;
    private List<ScanFilter> systemFilters;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A hit without a scan record is delivered with a null record; the parser then finds
            // no fields, so with the MT filter on such a hit passes only by its name.
            deliver(result.getDevice(), result.getRssi(),
                    result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched hits are passed on one at a time, as if each had been reported alone.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    };

    public BleDeviceScanner21(BluetoothAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setScanSettings(ScanSettings settings) {
        scanSettings = settings;
    }

    @Override
    public void setSystemFilter(List<ScanFilter> filters) {
        systemFilters = filters;
    }

    @Override
    public void startScan() {
        // getBluetoothLeScanner returns null while Bluetooth is off; start and stop then do
        // nothing and report no error.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            // Null filters mean no system filtering, and without stored settings the builder's
            // default settings are used.
            scanner.startScan(systemFilters, scanSettings != null ? scanSettings : new ScanSettings.Builder().build(), scanCallback);
        }
    }

    @Override
    public void stopScan() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
