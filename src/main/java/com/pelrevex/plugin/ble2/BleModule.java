/*
 * Exposes the FastBle BleManager singleton to uni-app JavaScript as a module. initBleSDK
 * configures the manager and sets a static initialization flag, and most other calls refuse to run
 * until that flag is set. The device calls (disconnect, read, readRssi, setMtu, write, notify,
 * stopNotify) each find a connected device by MAC address, and those that touch a characteristic
 * fall back to the UUIDs stored by initBleSDK when the request names none. Library callbacks are
 * turned into Result objects for the JS callback. startScan may pause behind a GPS settings screen
 * or a runtime permission request, parking its callback and options in static fields that
 * onActivityResult and onRequestPermissionsResult read to retry or fail the scan. All static state
 * is shared by every instance of the module.
 */
package com.pelrevex.plugin.ble2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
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
import com.pelrevex.plugin.ble2.model.Result;
import com.pelrevex.plugin.ble2.utils.ByteTool;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleModule extends UniModule {
    /**
     * Default service UUID for read, write, notify and stopNotify. initBleSDK may replace it with
     * a lowercased value, and a request's uuid_service overrides it for that one call.
     */
    private static String uuid_service_cha = "0000fee9-0000-1000-8000-00805f9b34fb";
    /**
     * Default characteristic for read. It starts equal to the write default, and initBleSDK can
     * set uuidRead and uuidWrite separately.
     */
    private static String uuid_read_cha = "d44bc439-abfd-45a2-b575-925416129600";
    private static String uuid_write_cha = "d44bc439-abfd-45a2-b575-925416129600";
    /**
     * Default characteristic for notify and stopNotify, used when a request has no
     * uuid_characteristic_notify.
     */
    private static String uuid_notify_cha = "d44bc439-abfd-45a2-b575-925416129601";
    /**
     * Set by initBleSDK and cleared by release. Methods that check it answer with a failed Result
     * while it is false.
     */
    private static boolean iniSDK;

    /**
     * Initializes the manager with the application context, then applies only the keys present in
     * the options. Absent keys leave the manager's current settings and the module's UUIDs
     * untouched. A null callback makes the call do nothing, and a null or empty object is rejected
     * before init, so at least one key must be sent.
     */
    @UniJSMethod
    public void initBleSDK(JSONObject jsonObject, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (jsonObject == null || jsonObject.isEmpty()) {
            callback.invoke(new Result(false, "请输入JSON参数"));
            return;
        }
        BleManager.getInstance().init((Application) mUniSDKInstance.getContext().getApplicationContext());

        if (jsonObject.containsKey("logEnable")) {
            BleManager.getInstance().enableLog(jsonObject.getBooleanValue("logEnable"));
        }

        if (jsonObject.containsKey("connectRetryCount")) {
            BleManager.getInstance().setReConnectCount(jsonObject.getIntValue("connectRetryCount"));
        }

        if (jsonObject.containsKey("connectTimeout")) {
            // The value is given in seconds and passed in milliseconds, for example 10 becomes
            // 10000.
            BleManager.getInstance().setConnectOverTime(jsonObject.getIntValue("connectTimeout") * 1000);
        }

        // Converted from seconds in the same way as connectTimeout, so 5 becomes 5000.
        if (jsonObject.containsKey("operateTimeout")) {
            BleManager.getInstance().setOperateTimeout(jsonObject.getIntValue("operateTimeout") * 1000);
        }

        // Passed on unchanged; write's onWriteSuccess later reports progress through current and
        // total.
        if (jsonObject.containsKey("splitWriteNum")) {
            BleManager.getInstance().setSplitWriteNum(jsonObject.getIntValue("splitWriteNum"));
        }

        // Stored lowercased. read, write, notify and stopNotify use it whenever a request has no
        // uuid_service.
        if (jsonObject.containsKey("uuidService")) {
            uuid_service_cha = jsonObject.getString("uuidService").toLowerCase();
        }

        if (jsonObject.containsKey("uuidWrite")) {
            uuid_write_cha = jsonObject.getString("uuidWrite").toLowerCase();
        }

        if (jsonObject.containsKey("uuidRead")) {
            uuid_read_cha = jsonObject.getString("uuidRead").toLowerCase();
        }

        if (jsonObject.containsKey("uuidNotify")) {
            uuid_notify_cha = jsonObject.getString("uuidNotify").toLowerCase();
        }
        // Set only after every option is applied, so an exception while applying options leaves
        // the flag unchanged.
        iniSDK = true;
        callback.invoke(new Result(true, "初始化成功"));
    }

    /**
     * Runs off the UI thread and returns its Result to JS directly instead of through a callback.
     * Once initialized, the first Result argument is true whether or not BLE is supported; the
     * answer is the third argument.
     */
    @UniJSMethod(uiThread = false)
    public Result isSupportBle() {
        if (!iniSDK) return new Result(false, "请先初始化");
        boolean isSupport = BleManager.getInstance().isSupportBle();

        if (isSupport) {
            return new Result(true, "支持BLE蓝牙", true);
        } else {
            return new Result(true, "不支持BLE蓝牙", false);
        }
    }

    /**
     * Same pattern as isSupportBle: success is true after initialization, and the third argument
     * tells whether the adapter is on.
     */
    @UniJSMethod(uiThread = false)
    public Result isBlueEnable() {
        if (!iniSDK) return new Result(false, "请先初始化");
        boolean isBlueEnable = BleManager.getInstance().isBlueEnable();
        if (isBlueEnable) {
            return new Result(true, "蓝牙已开启", true);
        } else {
            return new Result(true, "蓝牙未开启", false);
        }
    }

    /**
     * On Android 12 and above the BLUETOOTH_CONNECT runtime permission is needed first. If it is
     * missing, the request is made with REQUEST_CODE_OPEN and this method returns;
     * onRequestPermissionsResult calls it again once the permission is granted. The context is
     * cast to Activity, so the module must be hosted by one, and no result is reported to JS.
     */
    @UniJSMethod
    public void enableBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE_OPEN);
            return;
        }
        BleManager.getInstance().enableBluetooth();
    }

    /**
     * Request codes tell onRequestPermissionsResult and onActivityResult which pending action to
     * resume. REQUEST_CODE_OPEN pairs with enableBluetooth and REQUEST_CODE_CLOSE with
     * disableBluetooth.
     */
    public final static int REQUEST_CODE_OPEN = 0x407;
    public final static int REQUEST_CODE_CLOSE = 0x408;
    public final static int RESULT_CODE_OPEN = 0x40a;
    public final static int RESULT_CODE_CLOSE = 0x409;
    /**
     * Request code for the location settings screen opened by startScan, checked in
     * onActivityResult.
     */
    public final static int REQUEST_GPS = 0X4;

    /**
     * Mirror of enableBluetooth using REQUEST_CODE_CLOSE, so a granted permission re-enters this
     * method.
     */
    @UniJSMethod
    public void disableBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE_CLOSE);
            return;
        }
        BleManager.getInstance().disableBluetooth();
    }

    /**
     * Request code that startScan passes to hasPermission; a grant under this code replays the
     * scan.
     */
    public final static int REQUEST_CODE_SCANNING = 0x406;
    /**
     * Holds the scan request parked while waiting for GPS or permissions. Because it is static, a
     * newer startScan overwrites an older pending one, and both resume paths see the same pair.
     */
    private static UniJSCallback scanCallback;
    private static JSONObject scanOptions;

    /**
     * Checks run in this order: callback, initialization, BLE support, adapter on, location
     * enabled, runtime permissions. The last two may defer the scan. onActivityResult or
     * onRequestPermissionsResult then calls this method again with the stored options, so every
     * check repeats on the retry.
     */
    @UniJSMethod
    public void startScan(JSONObject jsonObject, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (!iniSDK) {
            callback.invoke(new Result(false, "请先初始化"));
            return;
        }
        if (!BleManager.getInstance().isSupportBle()) {
            callback.invoke(new Result(false, "不支持BLE"));
            return;
        }
        if (!BleManager.getInstance().isBlueEnable()) {
            callback.invoke(new Result(false, "蓝牙未开启"));
            return;
        }

        // Location must be on before permissions are checked. The positive button opens the system
        // location settings with REQUEST_GPS, and onActivityResult resumes from there.
        if (!isGpsOpen(mUniSDKInstance.getContext())) {
            scanCallback = callback;
            scanOptions = jsonObject;
            new AlertDialog.Builder(mUniSDKInstance.getContext()).setTitle("提示")
                    .setMessage("为了更精确的扫描到Bluetooth LE设备,请打开GPS定位")
                    .setPositiveButton("确定", (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_GPS);
                    }).setNegativeButton("取消", null).create().show();
            return;
        }

        // When hasPermission returns false it has already issued the request, and the outcome
        // arrives in onRequestPermissionsResult under REQUEST_CODE_SCANNING.
        if (!hasPermission(REQUEST_CODE_SCANNING)) {
            scanCallback = callback;
            scanOptions = jsonObject;
            return;
        }

        // The scan rule is rebuilt only when options are given; with null or empty options
        // initScanRule is not called here. The builder starts fresh each time, so keys left out of
        // a non-empty request take the builder's defaults rather than an earlier request's values.
        if (jsonObject != null && !jsonObject.isEmpty()) {
            BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();

            // Passed as given, with no seconds-to-milliseconds conversion like the one initBleSDK
            // applies to its timeouts.
            if (jsonObject.containsKey("timeout")) {
                builder.setScanTimeOut(jsonObject.getLongValue("timeout"));
            }

            // TextUtils.isEmpty is true for a missing key as well as an empty string, so either
            // case skips the MAC filter.
            if (!TextUtils.isEmpty(jsonObject.getString("mac"))) {
                builder.setDeviceMac(jsonObject.getString("mac"));
            }

            if (jsonObject.containsKey("autoConnect")) {
                builder.setAutoConnect(jsonObject.getBooleanValue("autoConnect"));
            }

            // Each entry is lowercased and parsed with UUID.fromString. A malformed string makes
            // it throw IllegalArgumentException, which ends the call before any scan starts.
            JSONArray jsonUuids = jsonObject.getJSONArray("uuids");
            if (jsonUuids != null && !jsonUuids.isEmpty()) {
                UUID[] uuids = new UUID[jsonUuids.size()];
                for (int i = 0; i < jsonUuids.size(); i++) {
                    uuids[i] = UUID.fromString(jsonUuids.getString(i).toLowerCase());
                }
                builder.setServiceUuids(uuids);
            }

            // Name filters. fuzzy is read with getBooleanValue, so an absent fuzzy flag gives
            // false.
            JSONArray jsonNames = jsonObject.getJSONArray("names");
            if (jsonNames != null && !jsonNames.isEmpty()) {
                String[] names = new String[jsonNames.size()];
                for (int i = 0; i < jsonNames.size(); i++) {
                    names[i] = jsonNames.getString(i);
                }
                builder.setDeviceName(jsonObject.getBooleanValue("fuzzy"), names);
            }

            BleManager.getInstance().initScanRule(builder.build());
        }

        // invokeAndKeepAlive lets one JS callback receive the whole sequence: onStart once,
        // onScanning once per reported device with convertDevice's fields, then onStop. The
        // finished list is not forwarded, so JS must collect the onScanning devices itself.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                callback.invokeAndKeepAlive(new Result(true, "onStart", success));
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                callback.invokeAndKeepAlive(new Result(true, "onScanning", convertDevice(bleDevice)));
            }

            @Override
            public void onScanFinished(List<BleDevice> list) {
                callback.invokeAndKeepAlive(new Result(true, "onStop"));
            }
        });
    }

    /**
     * Cancels only when the manager reports an active scan, so calling it while idle does nothing.
     */
    @UniJSMethod
    public void stopScan() {
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
    }

    /**
     * Starts a connection by MAC and keeps the callback alive for every connection event.
     * onConnectFail and onDisConnected also arrive with a true first argument, so JS tells the
     * outcomes apart by the message string.
     */
    @UniJSMethod
    public void connect(JSONObject jsonObject, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (!iniSDK) {
            callback.invoke(new Result(false, "请先初始化"));
            return;
        }

        if (jsonObject == null || jsonObject.isEmpty()) {
            callback.invoke(new Result(false, "请输入JSON参数"));
            return;
        }

        String macAddress = jsonObject.getString("macAddress");
        if (TextUtils.isEmpty(macAddress)) {
            callback.invoke(new Result(false, "请输入macAddress"));
            return;
        }

        BleManager.getInstance().connect(macAddress, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                callback.invokeAndKeepAlive(new Result(true, "onStartConnect"));
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException e) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("macAddress", bleDevice.getMac());
                jsonObject.put("name", bleDevice.getName());
                jsonObject.put("code", e.getCode());
                jsonObject.put("message", e.getDescription());
                callback.invokeAndKeepAlive(new Result(true, "onConnectFail", jsonObject));
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("macAddress", bleDevice.getMac());
                jsonObject.put("name", bleDevice.getName());
                jsonObject.put("status", status);

                // The GATT service list is turned into JSON. Each service has type and uuid, plus
                // a characters array when it has any characteristics.
                List<BluetoothGattService> bluetoothGattServices = bluetoothGatt.getServices();
                if (bluetoothGattServices != null && !bluetoothGattServices.isEmpty()) {

                    JSONArray services = new JSONArray();
                    for (BluetoothGattService service : bluetoothGattServices) {
                        JSONObject serviceObject = new JSONObject();
                        serviceObject.put("type", service.getType());
                        serviceObject.put("uuid", service.getUuid().toString());

                        if (service.getCharacteristics() != null && !service.getCharacteristics().isEmpty()) {

                            JSONArray characteristics = new JSONArray();
                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                JSONObject characteristicObject = new JSONObject();
                                int charaProp = characteristic.getProperties();

                                characteristicObject.put("uuid", characteristic.getUuid().toString());
                                // Flags come from the property bitmask. For example, 0x12 is
                                // PROPERTY_READ 0x02 plus PROPERTY_NOTIFY 0x10, which gives read
                                // and notify true and indicate and write false.
                                characteristicObject.put("read", (charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0);
                                characteristicObject.put("indicate", (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0);
                                characteristicObject.put("notify", (charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0);
                                // write is true for either write with response (0x08) or write
                                // without response (0x04).
                                characteristicObject.put("write", ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0));
                                // The raw bitmask is kept as well, so flags not broken out above
                                // are still available.
                                characteristicObject.put("property", characteristic.getProperties());
                                characteristics.add(characteristicObject);
                            }

                            serviceObject.put("characters", characteristics);
                        }
                        services.add(serviceObject);
                    }
                    jsonObject.put("services", services);
                }
                callback.invokeAndKeepAlive(new Result(true, "onConnectSuccess", jsonObject));
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("macAddress", bleDevice.getMac());
                jsonObject.put("name", bleDevice.getName());
                jsonObject.put("status", status);
                jsonObject.put("isActiveDisConnected", isActiveDisConnected);
                callback.invokeAndKeepAlive(new Result(true, "onDisConnected", jsonObject));
            }
        });
    }

    /**
     * Matches the MAC case-insensitively against the currently connected devices and answers as
     * soon as disconnect is requested. Any onDisConnected event goes to the callback that was
     * given to connect, not to this one.
     */
    @UniJSMethod
    public void disconnect(JSONObject jsonObject, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (!iniSDK) {
            callback.invoke(new Result(false, "请先初始化"));
            return;
        }

        if (jsonObject == null || jsonObject.isEmpty()) {
            callback.invoke(new Result(false, "请输入JSON参数"));
            return;
        }

        String macAddress = jsonObject.getString("macAddress");
        if (TextUtils.isEmpty(macAddress)) {
            callback.invoke(new Result(false, "请输入macAddress"));
            return;
        }

        // A null or empty connected list and a MAC that matches no entry produce two different
        // failure messages.
        List<BleDevice> connectedBles = BleManager.getInstance().getAllConnectedDevice();
        if (connectedBles == null || connectedBles.isEmpty()) {
            callback.invoke(new Result(false, "未找到已连接设备"));
            return;
        }

        BleDevice target = null;
        // The first case-insensitive match wins.
        for (BleDevice ble : connectedBles) {
            if (macAddress.equalsIgnoreCase(ble.getMac())) {
                target = ble;
                break;
            }
        }

        if (target == null) {
            callback.invoke(new Result(false, "该设备未连接"));
        } else {
            BleManager.getInstance().disconnect(target);
            callback.invoke(new Result(true, "已断开连接"));
        }
    }

    /**
     * Reads once. invoke, unlike invokeAndKeepAlive, ends the JS callback after the single success
     * or failure.
     */
    @UniJSMethod
    public void read(JSONObject jsonObject, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (!iniSDK) {
            callback.invoke(new Result(false, "请先初始化"));
            return;
        }

        if (jsonObject == null || jsonObject.isEmpty()) {
            callback.invoke(new Result(false, "请输入JSON参数"));
            return;
        }

        String macAddress = jsonObject.getString("macAddress");
        if (TextUtils.isEmpty(macAddress)) {
            callback.invoke(new Result(false, "请输入macAddress"));
            return;
        }

        List<BleDevice> connectedBles = BleManager.getInstance().getAllConnectedDevice();
        if (connectedBles == null || connectedBles.isEmpty()) {
            callback.invoke(new Result(false, "未找到已连接设备"));
            return;
        }

        BleDevice target = null;
        for (BleDevice ble : connectedBles) {
            if (macAddress.equalsIgnoreCase(ble.getMac())) {
                target = ble;
                break;
            }
        }

        if (target == null) {
            callback.invoke(new Result(false, "该设备未连接"));
            return;
        }

        // A per-request UUID takes priority; an absent or empty value falls back to the default
        // from initBleSDK.
        String suuid = jsonObject.getString("uuid_service");
        if (TextUtils.isEmpty(suuid)) {
            suuid = uuid_service_cha;
        }

        String cuuid = jsonObject.getString("uuid_characteristic_read");
        if (TextUtils.isEmpty(cuuid)) {
            cuuid = uuid_read_cha;
        }

        BleManager.getInstance().read(target, suuid, cuuid, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] bytes) {
                callback.invoke(new Result(true, "onReadSuccess", bytes));
            }

            @Override
            public void onReadFailure(BleException e) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", e.getCode());
                jsonObject.put("message", e.getDescription());
                callback.invoke(new Result(false, "onReadFailure", jsonObject));
            }
        });
    }

    /**
     * Uses the same device lookup as read, then reports the RSSI value once.
     */
    @UniJSMethod
    public void readRssi(JSONObject jsonObject, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (!iniSDK) {
            callback.invoke(new Result(false, "请先初始化"));
            return;
        }

        if (jsonObject == null || jsonObject.isEmpty()) {
            callback.invoke(new Result(false, "请输入JSON参数"));
            return;
        }

        String macAddress = jsonObject.getString("macAddress");
        if (TextUtils.isEmpty(macAddress)) {
            callback.invoke(new Result(false, "请输入macAddress"));
            return;
        }

        List<BleDevice> connectedBles = BleManager.getInstance().getAllConnectedDevice();
        if (connectedBles == null || connectedBles.isEmpty()) {
            callback.invoke(new Result(false, "未找到已连接设备"));
            return;
        }

        BleDevice target = null;
        for (BleDevice ble : connectedBles) {
            if (macAddress.equalsIgnoreCase(ble.getMac())) {
                target = ble;
                break;
            }
        }

        if (target == null) {
            callback.invoke(new Result(false, "该设备未连接"));
            return;
        }

        BleManager.getInstance().readRssi(target, new BleRssiCallback() {
            @Override
            public void onRssiFailure(BleException e) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", e.getCode());
                jsonObject.put("message", e.getDescription());
                callback.invoke(new Result(false, "onRssiFailure", jsonObject));
            }

            @Override
            public void onRssiSuccess(int rssi) {
                callback.invoke(new Result(true, "onRssiSuccess", rssi));
            }
        });
    }

    @UniJSMethod
    public void setMtu(JSONObject jsonObject, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (!iniSDK) {
            callback.invoke(new Result(false, "请先初始化"));
            return;
        }

        if (jsonObject == null || jsonObject.isEmpty()) {
            callback.invoke(new Result(false, "请输入JSON参数"));
            return;
        }

        String macAddress = jsonObject.getString("macAddress");
        if (TextUtils.isEmpty(macAddress)) {
            callback.invoke(new Result(false, "请输入macAddress"));
            return;
        }

        List<BleDevice> connectedBles = BleManager.getInstance().getAllConnectedDevice();
        if (connectedBles == null || connectedBles.isEmpty()) {
            callback.invoke(new Result(false, "未找到已连接设备"));
            return;
        }

        BleDevice target = null;
        for (BleDevice ble : connectedBles) {
            if (macAddress.equalsIgnoreCase(ble.getMac())) {
                target = ble;
                break;
            }
        }

        if (target == null) {
            callback.invoke(new Result(false, "该设备未连接"));
            return;
        }

        // getIntValue returns 0 when mtu is absent, and that 0 is passed to the manager unchanged.
        BleManager.getInstance().setMtu(target, jsonObject.getIntValue("mtu"), new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException e) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", e.getCode());
                jsonObject.put("message", e.getDescription());
                callback.invoke(new Result(false, "onSetMTUFailure", jsonObject));
            }

            @Override
            public void onMtuChanged(int mtu) {
                callback.invoke(new Result(true, "onMtuChanged", mtu));
            }
        });
    }

    /**
     * The payload comes from bytes if that array is non-empty, otherwise from hexStr, so bytes
     * wins when both are given.
     */
    @UniJSMethod
    public void write(JSONObject jsonObject, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (!iniSDK) {
            callback.invoke(new Result(false, "请先初始化"));
            return;
        }

        if (jsonObject == null || jsonObject.isEmpty()) {
            callback.invoke(new Result(false, "请输入JSON参数"));
            return;
        }

        String macAddress = jsonObject.getString("macAddress");
        if (TextUtils.isEmpty(macAddress)) {
            callback.invoke(new Result(false, "请输入macAddress"));
            return;
        }

        List<BleDevice> connectedBles = BleManager.getInstance().getAllConnectedDevice();
        if (connectedBles == null || connectedBles.isEmpty()) {
            callback.invoke(new Result(false, "未找到已连接设备"));
            return;
        }

        BleDevice target = null;
        for (BleDevice ble : connectedBles) {
            if (macAddress.equalsIgnoreCase(ble.getMac())) {
                target = ble;
                break;
            }
        }

        if (target == null) {
            callback.invoke(new Result(false, "该设备未连接"));
            return;
        }


        String suuid = jsonObject.getString("uuid_service");
        if (TextUtils.isEmpty(suuid)) {
            suuid = uuid_service_cha;
        }

        String cuuid = jsonObject.getString("uuid_characteristic_write");
        if (TextUtils.isEmpty(cuuid)) {
            cuuid = uuid_write_cha;
        }

        byte[] data;
        JSONArray bytes = jsonObject.getJSONArray("bytes");
        String hexStr = jsonObject.getString("hexStr");

        if (bytes != null && !bytes.isEmpty()) {
            data = new byte[bytes.size()];
            for (int i = 0; i < bytes.size(); i++) {
                // Each number is masked to its low 8 bits. For example, 255 and -1 both send 0xFF,
                // and 300 sends 0x2C (300 - 256 = 44).
                data[i] = (byte) (bytes.getShort(i) & 0XFF);
            }
        } else if (!TextUtils.isEmpty(hexStr)) {
            // A null or empty result from ByteTool.Hex2Bytes is treated as malformed input.
            data = ByteTool.Hex2Bytes(hexStr);
            if (data == null || data.length == 0) {
                callback.invoke(new Result(false, "hexStr格式不对"));
                return;
            }
        } else {
            callback.invoke(new Result(false, "请输入bytes或者hexStr"));
            return;
        }
        // Success keeps the callback alive because progress is reported through current and total,
        // which can arrive more than once when the data is split by splitWriteNum. A failure uses
        // invoke and ends the callback.
        BleManager.getInstance().write(target, suuid, cuuid, data, new BleWriteCallback() {

            @Override
            public void onWriteSuccess(int current, int total, byte[] bytes) {
                JSONObject jsonResult = new JSONObject();
                // Echoes the MAC from the request, not the device's own string, so its letter case
                // is the one the caller sent.
                jsonResult.put("macAddress", macAddress);
                jsonResult.put("current", current);
                jsonResult.put("total", total);
                callback.invokeAndKeepAlive(new Result(true, "onWriteSuccess", jsonResult));
            }

            @Override
            public void onWriteFailure(BleException e) {

                JSONObject jsonResult = new JSONObject();
                jsonResult.put("macAddress", macAddress);
                jsonResult.put("code", e.getCode());
                jsonResult.put("message", e.getDescription());
                callback.invoke(new Result(false, "onWriteFailure", jsonResult));
            }
        });
    }

    /**
     * Enables notifications and keeps the callback alive: onNotifySuccess, then
     * onCharacteristicChanged with the raw bytes of each change. Only a failure ends the callback.
     */
    @UniJSMethod
    public void notify(JSONObject jsonObject, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (!iniSDK) {
            callback.invoke(new Result(false, "请先初始化"));
            return;
        }

        if (jsonObject == null || jsonObject.isEmpty()) {
            callback.invoke(new Result(false, "请输入JSON参数"));
            return;
        }

        String macAddress = jsonObject.getString("macAddress");
        if (TextUtils.isEmpty(macAddress)) {
            callback.invoke(new Result(false, "请输入macAddress"));
            return;
        }

        List<BleDevice> connectedBles = BleManager.getInstance().getAllConnectedDevice();
        if (connectedBles == null || connectedBles.isEmpty()) {
            callback.invoke(new Result(false, "未找到已连接设备"));
            return;
        }

        BleDevice target = null;
        for (BleDevice ble : connectedBles) {
            if (macAddress.equalsIgnoreCase(ble.getMac())) {
                target = ble;
                break;
            }
        }

        if (target == null) {
            callback.invoke(new Result(false, "该设备未连接"));
            return;
        }

        String suuid = jsonObject.getString("uuid_service");
        if (TextUtils.isEmpty(suuid)) {
            suuid = uuid_service_cha;
        }

        String cuuid = jsonObject.getString("uuid_characteristic_notify");
        if (TextUtils.isEmpty(cuuid)) {
            cuuid = uuid_notify_cha;
        }

        BleManager.getInstance().notify(target, suuid, cuuid, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                callback.invokeAndKeepAlive(new Result(true, "onNotifySuccess"));
            }

            @Override
            public void onNotifyFailure(BleException e) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put("macAddress", macAddress);
                jsonResult.put("code", e.getCode());
                jsonResult.put("message", e.getDescription());
                callback.invoke(new Result(false, "onNotifyFailure", jsonResult));
            }

            @Override
            public void onCharacteristicChanged(byte[] bytes) {
                callback.invokeAndKeepAlive(new Result(true, "onCharacteristicChanged", bytes));
            }
        });
    }

    /**
     * Uses the same service and notify-characteristic fallback as notify, so the pair must match
     * the one notify enabled. Success is reported right after the call, without checking its
     * outcome.
     */
    @UniJSMethod
    public void stopNotify(JSONObject jsonObject, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (!iniSDK) {
            callback.invoke(new Result(false, "请先初始化"));
            return;
        }

        if (jsonObject == null || jsonObject.isEmpty()) {
            callback.invoke(new Result(false, "请输入JSON参数"));
            return;
        }

        String macAddress = jsonObject.getString("macAddress");
        if (TextUtils.isEmpty(macAddress)) {
            callback.invoke(new Result(false, "请输入macAddress"));
            return;
        }

        List<BleDevice> connectedBles = BleManager.getInstance().getAllConnectedDevice();
        if (connectedBles == null || connectedBles.isEmpty()) {
            callback.invoke(new Result(false, "未找到已连接设备"));
            return;
        }

        BleDevice target = null;
        for (BleDevice ble : connectedBles) {
            if (macAddress.equalsIgnoreCase(ble.getMac())) {
                target = ble;
                break;
            }
        }

        if (target == null) {
            callback.invoke(new Result(false, "该设备未连接"));
            return;
        }

        String suuid = jsonObject.getString("uuid_service");
        if (TextUtils.isEmpty(suuid)) {
            suuid = uuid_service_cha;
        }

        String cuuid = jsonObject.getString("uuid_characteristic_notify");
        if (TextUtils.isEmpty(cuuid)) {
            cuuid = uuid_notify_cha;
        }


        BleManager.getInstance().stopNotify(target, suuid, cuuid);
        callback.invoke(new Result(true, "stopNotify success"));

    }

    /**
     * Clears the initialization flag, disconnects every device and then destroys the manager.
     * After this, the flag-checking methods fail until initBleSDK runs again. The static default
     * UUIDs are not reset, so they carry into the next initialization unless it overrides them.
     */
    @UniJSMethod
    public void release() {
        iniSDK = false;
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }


    /**
     * Builds the per-device JSON sent with each onScanning event. bondState and type are the
     * integer constants of the underlying BluetoothDevice.
     */
    public static JSONObject convertDevice(BleDevice bleDevice) {
        JSONObject deviceJson = new JSONObject();
        deviceJson.put("name", bleDevice.getName());
        deviceJson.put("mac", bleDevice.getMac());
        deviceJson.put("rssi", bleDevice.getRssi());
        deviceJson.put("timestampNanos", bleDevice.getTimestampNanos());
        deviceJson.put("bondState", bleDevice.getDevice().getBondState());
        deviceJson.put("type", bleDevice.getDevice().getType());
        return deviceJson;
    }

    /**
     * Treats any location mode other than LOCATION_MODE_OFF as on. If the setting cannot be found,
     * it logs the exception and reports off, so startScan shows the GPS prompt.
     */
    public static boolean isGpsOpen(final Context context) {
        try {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Collects every missing permission, requests them all in one dialog under the given
     * requestCode and returns false; it returns true only when none are missing. On Android 12 and
     * above the three Bluetooth permissions are checked as well, while both location permissions
     * are checked on every version.
     */
    public boolean hasPermission(int requestCode) {

        List<String> permissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions.toArray(new String[]{}), requestCode);
            return false;
        }

        return true;
    }

    /**
     * Routes a permission outcome by its request code. granted stays true only if every entry is
     * granted, and an empty grantResults array also leaves it true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }


        if (requestCode == REQUEST_CODE_SCANNING) {
            if (granted) {
                // Replays the parked scan; startScan reruns all its checks with the stored options
                // and callback.
                startScan(scanOptions, scanCallback);
            } else {
                // On refusal, the parked callback gets one failure and is cleared, so a later
                // replay passes a null callback and startScan returns at once.
                if (scanCallback != null) {
                    scanCallback.invoke(new Result(false, "请同意权限"));
                    scanCallback = null;
                }
            }
        } else if (requestCode == REQUEST_CODE_CLOSE) {
            if (granted) {
                // Re-entering disableBluetooth checks the permission again before acting.
                disableBluetooth();
            } else {
                Toast.makeText(mUniSDKInstance.getContext(), "关闭蓝牙失败，权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CODE_OPEN) {
            if (granted) {
                enableBluetooth();
            } else {
                Toast.makeText(mUniSDKInstance.getContext(), "打开蓝牙失败，权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs when the location settings screen closes. resultCode is ignored and the location mode
     * is read again instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GPS) {
            if (!isGpsOpen(mUniSDKInstance.getContext())) {
                if (scanCallback != null) {
                    scanCallback.invoke(new Result(false, "为了更精确的扫描到Bluetooth LE设备,请打开GPS定位"));
                    scanCallback = null;
                }
            } else {
                // Location is now on, so the parked scan is replayed and goes on to the permission
                // check.
                startScan(scanOptions, scanCallback);
            }
        }
    }

}
