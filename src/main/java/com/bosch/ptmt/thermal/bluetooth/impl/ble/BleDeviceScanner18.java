/*
 * Scans through the old LE API: startScan and stopScan register and unregister one callback
 * object, and every hit goes through deliver. deliver applies the optional MT filter, wraps the
 * hit in an IScanResult and hands it to each registered handler. BleDeviceScanner21 reuses
 * deliver, the handler list and the filter flag, and replaces only how scanning starts and stops.
 */
package com.bosch.ptmt.thermal.bluetooth.impl.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.bosch.ptmt.thermal.bluetooth.IBleDeviceScanner;
import com.bosch.ptmt.thermal.bluetooth.IScanResult;
import com.bosch.ptmt.thermal.bluetooth.impl.BluetoothUtils;
import com.bosch.ptmt.thermal.bluetooth.impl.MTDeviceParserImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BLE scanner for API 18-20 (BluetoothAdapter.startLeScan). That API has no scan settings or
 * system filters, so setScanSettings and setSystemFilter have no effect here. With the MT filter
 * on, only hits that are connectable measuring devices, or carry a maker's name, are passed on.
 */
@SuppressWarnings("deprecation")
public class BleDeviceScanner18 implements IBleDeviceScanner {

    protected final BluetoothAdapter adapter;
    /**
     * Copy-on-write lets deliver iterate while handlers are added or removed from another thread,
     * and addIfAbsent keeps each handler in the list once.
     */
    private final CopyOnWriteArrayList<OnDeviceDiscoveredHandler> handlers = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a change made by enableMtFilter is seen by whichever thread runs deliver
     * for scan hits.
     */
    private volatile boolean mtFilter;

    /**
     * stopLeScan must receive the same callback instance that was passed to startLeScan, so that
     * instance is held in a field.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            deliver(device, rssi, scanRecord);
        }
    };

    public BleDeviceScanner18(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void addOnDeviceDiscoveredHandler(OnDeviceDiscoveredHandler handler) {
        handlers.addIfAbsent(handler);
    }

    @Override
    public void removeOnDeviceDiscoveredHandler(OnDeviceDiscoveredHandler handler) {
        handlers.remove(handler);
    }

    @Override
    public void enableMtFilter(boolean enable) {
        mtFilter = enable;
    }

    @Override
    public void setScanSettings(ScanSettings settings) {
    }

    @Override
    public void setSystemFilter(List<ScanFilter> filters) {
    }

    @Override
    public void startScan() {
        adapter.startLeScan(leScanCallback);
    }

    @Override
    public void stopScan() {
        adapter.stopLeScan(leScanCallback);
    }

    protected void deliver(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // A hit passes when the filter is off, when its manufacturer data sets the connectable
        // flag, or when BluetoothUtils.validateDeviceName accepts its name; for example, a hit
        // with no manufacturer data passes only on its name.
        if (mtFilter && !new MTDeviceParserImpl(device.getName(), scanRecord).isConnectable()
                && !BluetoothUtils.validateDeviceName(device.getName())) {
            return;
        }
        // The result holds the record array it was given, not a copy.
        IScanResult result = new IScanResult() {
            @Override
            public int getRssi() {
                return rssi;
            }

            @Override
            public BluetoothDevice getDevice() {
                return device;
            }

            @Override
            public byte[] getRawScanRecord() {
                return scanRecord;
            }
        };
        // Handlers run on the thread that delivered the hit, one after another, in the order they
        // were added.
        for (OnDeviceDiscoveredHandler handler : handlers) {
            handler.onDeviceDiscovered(result);
        }
    }
}
