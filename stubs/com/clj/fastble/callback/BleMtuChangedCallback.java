/*
 * Replacement for the com.clj.fastble BLE library, which no registry reached here serves: written
 * from BleModule's calls; BleManager hands the work on to android.bluetooth.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public interface BleMtuChangedCallback {
    void onSetMTUFailure(BleException exception);

    void onMtuChanged(int mtu);
}
