/*
 * Replacement for the com.clj.fastble BLE library, which no registry reached here serves: written
 * from BleModule's calls; BleManager hands the work on to android.bluetooth.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public interface BleScanCallback {
    /** success is false when a scan is already running, and then nothing else follows. */
    void onScanStarted(boolean success);

    void onScanning(BleDevice bleDevice);

    void onScanFinished(List<BleDevice> scanResultList);
}
