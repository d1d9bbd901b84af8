/*
 * Replacement for the com.clj.fastble BLE library, which no registry reached here serves: written
 * from BleModule's calls; BleManager hands the work on to android.bluetooth.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public interface BleWriteCallback {
    /** current counts the packets from 1 to total; justWrite is the packet sent. */
    void onWriteSuccess(int current, int total, byte[] justWrite);

    void onWriteFailure(BleException exception);
}
