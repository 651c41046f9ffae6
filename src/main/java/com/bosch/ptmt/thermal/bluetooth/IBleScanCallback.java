/*
 * Callback that receives one IScanResult for each reported Bluetooth LE scan hit.
 */
package com.bosch.ptmt.thermal.bluetooth;

public interface IBleScanCallback {
    void onScanResult(IScanResult scanResult);
}
