/*
 * Replacement for the com.clj.fastble BLE library, which no registry reached here serves: written
 * from BleModule's calls; BleManager hands the work on to android.bluetooth.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * No cap on connected devices here, unlike FastBle's setMaxConnectCount limit.
     */
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private final Runnable scanTimeout = this::cancelScan;
    private Application context;
    private BluetoothAdapter adapter;
    private boolean logEnable;
    private int reConnectCount;
    private long connectOverTime = 10000;
    private long operateTimeout = 5000;
    private int splitWriteNum = 20;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private Runnable stopScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        logEnable = enable;
        return this;
    }

    public BleManager setReConnectCount(int count) {
        reConnectCount = count;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(long timeout) {
        operateTimeout = timeout;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        if (num > 0) {
            splitWriteNum = num;
        }
        return this;
    }

    public boolean isSupportBle() {
        return adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        adapter.enable();
    }

    public void disableBluetooth() {
        adapter.disable();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    /**
     * Reports each device that passes the scan rule once, and stops after the rule's timeout or
     * on cancelScan.
     */
    public void scan(BleScanCallback callback) {
        if (scanState == BleScanState.STATE_SCANNING) {
            callback.onScanStarted(false);
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        Map<String, BleDevice> found = new LinkedHashMap<>();
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String mac = result.getDevice().getAddress();
                if (scanRule.matches(result) && !found.containsKey(mac)) {
                    BleDevice bleDevice = new BleDevice(result.getDevice(), result.getRssi(), result.getTimestampNanos());
                    found.put(mac, bleDevice);
                    log("found " + mac);
                    callback.onScanning(bleDevice);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed " + errorCode);
                cancelScan();
            }
        };
        stopScan = () -> {
            scanner.stopScan(scanCallback);
            callback.onScanFinished(new ArrayList<>(found.values()));
        };
        scanState = BleScanState.STATE_SCANNING;
        callback.onScanStarted(true);
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        // Scans with no filters and applies the rule in onScanResult, whereas FastBle passes the
        // rule's service UUIDs to BluetoothAdapter.startLeScan.
        scanner.startScan(null, new ScanSettings.Builder().build(), scanCallback);
    }

    public void cancelScan() {
        if (scanState == BleScanState.STATE_SCANNING) {
            handler.removeCallbacks(scanTimeout);
            scanState = BleScanState.STATE_IDLE;
            stopScan.run();
        }
    }

    /**
     * Tries reConnectCount more times when a try fails or outlasts the connect timeout, then
     * reports onConnectFail.
     */
    public void connect(String mac, BleGattCallback callback) {
        BluetoothDevice device = adapter.getRemoteDevice(mac.toUpperCase(Locale.ROOT));
        callback.onStartConnect();
        new Connection(new BleDevice(device, 0, 0), callback).open(reConnectCount);
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            devices.add(connection.device);
        }
        return devices;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.active = true;
            connection.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            disconnect(connection.device);
        }
    }

    public void destroy() {
        cancelScan();
        for (Connection connection : connections.values()) {
            connection.gatt.close();
        }
        connections.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, BleReadCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection.find(uuidService, uuidRead, callback);
        if (characteristic != null) {
            connection.request("read", callback, () -> connection.gatt.readCharacteristic(characteristic));
        }
    }

    /** Sends data in packets of splitWriteNum bytes, each after the previous one is confirmed. */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection.find(uuidService, uuidWrite, callback);
        if (characteristic != null) {
            connection.write(characteristic, data, 1, callback);
        }
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection.find(uuidService, uuidNotify, callback);
        if (characteristic != null) {
            connection.setNotify(characteristic, callback);
        }
    }

    public void stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection.find(uuidService, uuidNotify, null);
        if (characteristic != null) {
            connection.setNotify(characteristic, null);
        }
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        connection.request("rssi", callback, () -> connection.gatt.readRemoteRssi());
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        connection.request("mtu", callback, () -> connection.gatt.requestMtu(mtu));
    }

    private void log(String message) {
        if (logEnable) {
            Log.d("BleManager", message);
        }
    }

    private static void fail(Object callback, BleException exception) {
        if (callback instanceof BleReadCallback) {
            ((BleReadCallback) callback).onReadFailure(exception);
        } else if (callback instanceof BleWriteCallback) {
            ((BleWriteCallback) callback).onWriteFailure(exception);
        } else if (callback instanceof BleNotifyCallback) {
            ((BleNotifyCallback) callback).onNotifyFailure(exception);
        } else if (callback instanceof BleRssiCallback) {
            ((BleRssiCallback) callback).onRssiFailure(exception);
        } else if (callback instanceof BleMtuChangedCallback) {
            ((BleMtuChangedCallback) callback).onSetMTUFailure(exception);
        }
    }

    /** One device's GATT connection; Android's answers arrive here and go on to the waiting callback. */
    private final class Connection extends BluetoothGattCallback {
        private final BleDevice device;
        private final BleGattCallback callback;
        private final Map<String, Object> waiting = new HashMap<>();
        private final Map<UUID, BleNotifyCallback> notifying = new HashMap<>();
        private final Runnable connectTimeout = () -> failTry(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
        private BluetoothGatt gatt;
        private int triesLeft;
        private boolean connected;
        private boolean active;
        private Runnable written;

        private Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        private void open(int retries) {
            triesLeft = retries;
            handler.postDelayed(connectTimeout, connectOverTime);
            gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), this, BluetoothDevice.TRANSPORT_LE);
        }

        private void failTry(BleException exception) {
            handler.removeCallbacks(connectTimeout);
            gatt.close();
            log("connect failed: " + exception.getDescription());
            if (triesLeft > 0) {
                // Retries at once, where FastBle waits its reconnect interval (setReConnectCount's
                // second argument) between tries.
                open(triesLeft - 1);
            } else {
                callback.onConnectFail(device, exception);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            this.gatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
                connected = false;
                connections.remove(device.getMac());
                gatt.close();
                callback.onDisConnected(active, device, gatt, status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                failTry(gattError(status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failTry(gattError(status));
                return;
            }
            handler.removeCallbacks(connectTimeout);
            connected = true;
            connections.put(device.getMac(), this);
            callback.onConnectSuccess(device, gatt, status);
        }

        private BluetoothGattCharacteristic find(String uuidService, String uuidCharacteristic, Object callback) {
            BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
            if (characteristic == null) {
                fail(callback, new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not found"));
            }
            return characteristic;
        }

        /** Parks callback under key until Android answers; the operate timeout fails it. */
        private void request(String key, Object callback, BooleanSupplier call) {
            waiting.put(key, callback);
            handler.postDelayed(() -> {
                if (waiting.remove(key, callback)) {
                    fail(callback, new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
                }
            }, operateTimeout);
            if (!call.getAsBoolean() && waiting.remove(key, callback)) {
                fail(callback, new BleException(BleException.ERROR_CODE_OTHER, "gatt " + key + " request failed"));
            }
        }

        /** The callback waiting under key, or null when none waits or the status failed it. */
        private Object answer(String key, int status) {
            Object callback = waiting.remove(key);
            if (callback != null && status != BluetoothGatt.GATT_SUCCESS) {
                fail(callback, gattError(status));
                return null;
            }
            return callback;
        }

        private BleException gattError(int status) {
            return new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status);
        }

        private void write(BluetoothGattCharacteristic characteristic, byte[] data, int current, BleWriteCallback callback) {
            int total = (data.length + splitWriteNum - 1) / splitWriteNum;
            byte[] packet = Arrays.copyOfRange(data, (current - 1) * splitWriteNum, Math.min(data.length, current * splitWriteNum));
            written = () -> {
                callback.onWriteSuccess(current, total, packet);
                if (current < total) {
                    write(characteristic, data, current + 1, callback);
                }
            };
            characteristic.setValue(packet);
            request("write", callback, () -> gatt.writeCharacteristic(characteristic));
        }

        /** Turns notifications on for callback, or off when it is null, here and on the device. */
        private void setNotify(BluetoothGattCharacteristic characteristic, BleNotifyCallback callback) {
            notifying.remove(characteristic.getUuid());
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            if (!gatt.setCharacteristicNotification(characteristic, callback != null) || descriptor == null) {
                fail(callback, new BleException(BleException.ERROR_CODE_OTHER, "gatt setCharacteristicNotification fail"));
                return;
            }
            descriptor.setValue(callback != null ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            request("notify", callback, () -> gatt.writeDescriptor(descriptor));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleReadCallback callback = (BleReadCallback) answer("read", status);
            if (callback != null) {
                callback.onReadSuccess(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (answer("write", status) != null) {
                written.run();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback callback = (BleNotifyCallback) answer("notify", status);
            if (callback != null) {
                notifying.put(descriptor.getCharacteristic().getUuid(), callback);
                callback.onNotifySuccess();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback callback = notifying.get(characteristic.getUuid());
            if (callback != null) {
                callback.onCharacteristicChanged(characteristic.getValue());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BleRssiCallback callback = (BleRssiCallback) answer("rssi", status);
            if (callback != null) {
                callback.onRssiSuccess(rssi);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BleMtuChangedCallback callback = (BleMtuChangedCallback) answer("mtu", status);
            if (callback != null) {
                callback.onMtuChanged(mtu);
            }
        }
    }
}
