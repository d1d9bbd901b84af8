/*
 * Replacement for the com.clj.fastble BLE library, which no registry reached here serves: written
 * from BleModule's calls; BleManager hands the work on to android.bluetooth.
 */
package com.clj.fastble.scan;

import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.List;
import java.util.UUID;

public class BleScanRuleConfig {
    private UUID[] serviceUuids;
    private String[] deviceNames;
    private String deviceMac;
    private boolean autoConnect;
    private boolean fuzzy;
    private long scanTimeOut = 10000;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /**
     * A result passes when it has the MAC (any case), when its name equals one of the names, or
     * contains one when fuzzy, and when it advertises one of the service UUIDs; an unset part
     * lets every result pass.
     */
    public boolean matches(ScanResult result) {
        if (deviceMac != null && !deviceMac.equalsIgnoreCase(result.getDevice().getAddress())) {
            return false;
        }
        if (deviceNames != null) {
            String name = result.getDevice().getName();
            boolean named = false;
            for (String deviceName : deviceNames) {
                named |= name != null && (fuzzy ? name.contains(deviceName) : name.equals(deviceName));
            }
            if (!named) {
                return false;
            }
        }
        if (serviceUuids != null) {
            List<ParcelUuid> advertised = result.getScanRecord() == null ? null : result.getScanRecord().getServiceUuids();
            for (UUID uuid : serviceUuids) {
                if (advertised != null && advertised.contains(new ParcelUuid(uuid))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            config.deviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
