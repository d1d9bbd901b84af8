/*
 * Exercises BleModule's page methods under Robolectric, where ExampleHost supplies a powered-on
 * adapter, location and one advertising peripheral, and loads the module the way the host does.
 * setUp builds these in a fixed order (Activity, peripheral, granted permissions, module), and
 * tearDown releases the module after each test. Every page call goes through call(), which parses
 * the JSON options and passes them with a fresh Page. The Page keeps each Result, so a test can
 * compare the whole sequence of messages a call produced. Delayed work on the main looper runs
 * only when idle() advances its clock, which is how tests make a scan end or a try time out.
 */
package com.pelrevex.plugin.ble2;

import static com.pelrevex.plugin.ble2.example.ExampleHost.MAC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.ble2.example.ExampleHost;
import com.pelrevex.plugin.ble2.model.Result;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {
    /**
     * Uses the peripheral's upper-case address. Tests that need a device the module does not know,
     * or that check case handling, build their own JSON instead.
     */
    private static final String MAC_JSON = "{\"macAddress\":\"" + MAC + "\"}";
    /**
     * setUp grants all of these, so most tests never see a prompt. Tests about prompts deny all of
     * them, or only BLUETOOTH_CONNECT.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * One second of scanning. The scan test idles exactly 1000 ms to reach onStop.
     */
    private static final String SCAN = "{\"timeout\":1000}";
    /**
     * Page methods that take a macAddress and need a connected device. Two tests loop over them to
     * check that each one refuses in the same way.
     */
    private static final String[] MAC_JOBS = {"disconnect", "read", "readRssi", "setMtu", "write", "notify", "stopNotify"};

    /**
     * Rebuilt in setUp for every test, so no test sees another's Activity, device or module.
     */
    private Activity activity;
    private BluetoothDevice device;
    private BluetoothAdapter adapter;
    private BleModule module;

    /** A page's callback: keeps every answer. */
    private static class Page implements UniJSCallback {
        /**
         * Holds results in call order. invoke casts to Result, so an answer of any other type
         * throws ClassCastException here.
         */
        final List<Result> results = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            results.add((Result) data);
        }

        /**
         * Callbacks that report many events land in the same list as one-shot answers, so a scan's
         * onStart, onScanning and onStop can be read back as one sequence.
         */
        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        /**
         * Joins with commas, so "onStart,onScanning" means exactly those two answers in that
         * order. With no answers it gives "", which the location test relies on.
         */
        String messages() {
            List<String> messages = new ArrayList<>();
            for (Result result : results) {
                messages.add(result.message);
            }
            return String.join(",", messages);
        }

        /**
         * Throws IndexOutOfBoundsException when no answer has arrived, so tests call it only after
         * a call that is expected to answer.
         */
        Result last() {
            return results.get(results.size() - 1);
        }
    }

    /**
     * The peripheral is set up before the module is loaded, so the adapter, BLE feature and
     * location are already on when the module first looks at them. Permissions are granted before
     * any call.
     */
    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        device = ExampleHost.peripheral(activity);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        module = (BleModule) ExampleHost.load(activity);
    }

    /**
     * Release ends any scan or connection, so nothing carries over into the next test's fresh
     * module.
     */
    @After
    public void tearDown() {
        module.release();
    }

    /**
     * ExampleHost.call looks for the annotated method with two parameters, so name must be a page
     * method that takes options and a callback.
     */
    private Page call(String name, String json) throws Exception {
        Page page = new Page();
        ExampleHost.call(module, name, JSON.parseObject(json), page);
        return page;
    }

    private Page init(String json) throws Exception {
        return call("initBleSDK", json);
    }

    /**
     * splitWriteNum 2 matters to the write tests. "0102aB" is three bytes, which go out as packets
     * {01,02} and {AB}, giving two onWriteSuccess answers, the last with current 2.
     */
    private Page connect() throws Exception {
        init("{\"splitWriteNum\":2,\"uuidRead\":\"" + ExampleHost.READ + "\",\"uuidWrite\":\"" + ExampleHost.WRITE
                + "\",\"uuidNotify\":\"" + ExampleHost.NOTIFY + "\"}");
        return call("connect", MAC_JSON);
    }

    /**
     * Takes the first GATT the device opened, which is right only while the test has made a single
     * connection attempt to MAC.
     */
    private BluetoothGatt gatt() {
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /**
     * Moves the main looper's fake clock ahead, running every posted runnable that falls due
     * within millis, such as a scan stop or a connect or operate timeout.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void initBleSDKRefusesAnEmptyObjectAndOpensTheGate() throws Exception {
        // "{}" is refused as if no options were given, and that failed init leaves isSupportBle
        // still refusing.
        assertEquals("请输入JSON参数", init("{}").last().message);
        assertEquals("请先初始化", module.isSupportBle().message);
        assertEquals("初始化成功", init("{\"logEnable\":false}").last().message);
        assertTrue(module.isSupportBle().success);
    }

    @Test
    public void isSupportBleAnswersInData() throws Exception {
        init("{\"logEnable\":false}");
        assertEquals(true, module.isSupportBle().data);
        // Turning off the BLE feature still gives success true. Support is reported in data, not
        // as a failed call.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Result result = module.isSupportBle();
        assertTrue(result.success);
        assertEquals(false, result.data);
    }

    @Test
    public void isBlueEnableAnswersInData() throws Exception {
        assertEquals("请先初始化", module.isBlueEnable().message);
        init("{\"logEnable\":false}");
        assertEquals(true, module.isBlueEnable().data);
        shadowOf(adapter).setEnabled(false);
        assertEquals(false, module.isBlueEnable().data);
    }

    @Test
    public void enableAndDisableBluetoothAskConnectPermissionThenRetryOrToast() throws Exception {
        init("{\"logEnable\":false}");
        // Bluetooth is switched off first so the enable step below has a visible effect.
        module.disableBluetooth();
        assertFalse(adapter.isEnabled());
        askConnect(module::enableBluetooth, BleModule.REQUEST_CODE_OPEN, "打开蓝牙失败，权限被拒绝");
        assertTrue(adapter.isEnabled());
        askConnect(module::disableBluetooth, BleModule.REQUEST_CODE_CLOSE, "关闭蓝牙失败，权限被拒绝");
        assertFalse(adapter.isEnabled());
    }

    /** Runs job without BLUETOOTH_CONNECT: it asks under code, a denial shows toast, a grant runs it again. */
    private void askConnect(Runnable job, int code, String toast) {
        // Only CONNECT is denied; the scan and location permissions stay granted from setUp.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        job.run();
        // The request code tells the module which job to retry: REQUEST_CODE_OPEN for enable,
        // REQUEST_CODE_CLOSE for disable.
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        ExampleHost.answerPermissions(activity, module, false);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // This grant makes the module run job again, which is why the caller sees the adapter
        // state change after this returns.
        ExampleHost.answerPermissions(activity, module, true);
    }

    @Test
    public void startScanReportsStartEachDeviceAndStop() throws Exception {
        init("{\"logEnable\":false}");
        Page page = call("startScan", SCAN);
        // onStart and onScanning come before any idling: the shadow scanner delivers the
        // peripheral's result as soon as the scan starts. Only onStop waits for the timeout.
        assertEquals("onStart,onScanning", page.messages());
        assertEquals(MAC, ((JSONObject) page.last().data).getString("mac"));
        idle(1000);
        assertEquals("onStart,onScanning,onStop", page.messages());
    }

    @Test
    public void startScanRefusesBeforeInitWithoutBleOrWithTheAdapterOff() throws Exception {
        assertEquals("请先初始化", call("startScan", SCAN).last().message);
        init("{\"logEnable\":false}");
        shadowOf(adapter).setEnabled(false);
        // The adapter is off while BLE is still supported, which gives the adapter message.
        assertEquals("蓝牙未开启", call("startScan", SCAN).last().message);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // The adapter is still off here, yet the BLE message wins, so the support check runs
        // before the adapter check.
        assertEquals("不支持BLE", call("startScan", SCAN).last().message);
    }

    @Test
    public void startScanBuildsItsRuleFromTheOptions() throws Exception {
        init("{\"logEnable\":false}");
        // The name rule is fuzzy, so "Demo" matches "Pelrevex-Demo". The upper-case UUID matches
        // the advertised 0xFEE9, and the lower-case MAC matches the upper-case address, so these
        // comparisons ignore case.
        String[] finds = {"{\"names\":[\"Demo\"],\"fuzzy\":true}", "{\"uuids\":[\"0000FEE9-0000-1000-8000-00805F9B34FB\"]}", "{\"mac\":\"" + MAC.toLowerCase() + "\"}"};
        // Each miss differs from a find in one way: the name match is exact, the service is
        // another one, or the address belongs to another device.
        String[] misses = {"{\"names\":[\"Demo\"]}", "{\"uuids\":[\"0000180d-0000-1000-8000-00805f9b34fb\"]}", "{\"mac\":\"C4:7F:51:00:00:09\"}"};
        for (String rule : finds) {
            assertEquals(rule, "onStart,onScanning", call("startScan", rule).messages());
            // Stops each scan before the next one, which would otherwise start while the first is
            // still running.
            module.stopScan();
        }
        for (String rule : misses) {
            assertEquals(rule, "onStart", call("startScan", rule).messages());
            module.stopScan();
        }
    }

    @Test
    public void startScanWithLocationOffAsksForItAndResumesFromTheSettings() throws Exception {
        init("{\"logEnable\":false}");
        LocationManager location = activity.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(false);
        Page page = call("startScan", SCAN);
        // No callback has run yet. The module is waiting for the user's answer in the dialog.
        assertEquals("", page.messages());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted, which starts the location settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Location is still off, so coming back from settings fails the scan with the GPS message.
        module.onActivityResult(BleModule.REQUEST_GPS, Activity.RESULT_CANCELED, null);
        assertEquals("为了更精确的扫描到Bluetooth LE设备,请打开GPS定位", page.last().message);

        page = call("startScan", SCAN);
        shadowOf(location).setLocationEnabled(true);
        // The result code is still RESULT_CANCELED, yet the scan goes ahead. The module decides by
        // whether location is now on, not by the result code.
        module.onActivityResult(BleModule.REQUEST_GPS, Activity.RESULT_CANCELED, null);
        assertEquals("onStart,onScanning", page.messages());
    }

    @Test
    public void startScanAsksMissingPermissionsThenResumesOrFails() throws Exception {
        init("{\"logEnable\":false}");
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        Page page = call("startScan", SCAN);
        assertEquals(BleModule.REQUEST_CODE_SCANNING, shadowOf(activity).getLastRequestedPermission().requestCode);
        ExampleHost.answerPermissions(activity, module, false);
        // A denial ends the call with one failure message and no scan events.
        assertEquals("请同意权限", page.messages());

        // The permissions are still denied, so this call asks again, and the grant below lets the
        // scan run.
        page = call("startScan", SCAN);
        ExampleHost.answerPermissions(activity, module, true);
        assertEquals("onStart,onScanning", page.messages());
    }

    @Test
    public void stopScanCancelsOnlyARunningScan() throws Exception {
        init("{\"logEnable\":false}");
        Page page = call("startScan", "{\"timeout\":60000}");
        module.stopScan();
        // The second stop finds nothing running, so onStop appears only once.
        module.stopScan();
        assertEquals("onStart,onScanning,onStop", page.messages());
    }

    @Test
    public void connectListsServicesThenReportsTheDisconnection() throws Exception {
        Page page = connect();
        assertEquals("onStartConnect,onConnectSuccess", page.messages());
        JSONObject service = ((JSONObject) page.last().data).getJSONArray("services").getJSONObject(0);
        assertEquals(ExampleHost.SERVICE.toString(), service.getString("uuid"));
        JSONArray characters = service.getJSONArray("characters");
        // Index 1 is NOTIFY and index 2 is WRITE, following the order in which ExampleHost added
        // read, notify and write to the service.
        assertEquals(ExampleHost.NOTIFY.toString(), characters.getJSONObject(1).getString("uuid"));
        assertTrue(characters.getJSONObject(1).getBooleanValue("notify"));
        assertTrue(characters.getJSONObject(2).getBooleanValue("write"));

        // The peripheral drops the link itself, so isActiveDisConnected is false.
        shadowOf(gatt()).notifyDisconnection(MAC);
        assertEquals("onDisConnected", page.last().message);
        assertFalse(((JSONObject) page.last().data).getBooleanValue("isActiveDisConnected"));
    }

    @Test
    public void connectRetriesThenFailsAfterTheTimeoutsFromInit() throws Exception {
        // One retry, so two tries in all. With connectTimeout 1 the first try has not failed after
        // 1000 ms, and the second has failed by 2000 ms, which fits a one-second timeout per try.
        init("{\"connectRetryCount\":1,\"connectTimeout\":1}");
        // This address has no connection interceptor, so its GATT never reports a connection and
        // every try times out.
        String silent = "C4:7F:51:00:00:02";
        Page page = call("connect", "{\"macAddress\":\"" + silent + "\"}");
        idle(1000);
        assertEquals("onStartConnect", page.messages());
        idle(1000);
        assertEquals("onStartConnect,onConnectFail", page.messages());
        // Two GATTs for the silent device: the first try and the one retry.
        assertEquals(2, shadowOf(adapter.getRemoteDevice(silent)).getBluetoothGatts().size());
    }

    @Test
    public void jobsWithAMacAddressRefuseWithoutAConnectedDevice() throws Exception {
        for (String job : MAC_JOBS) {
            assertEquals(job, "请先初始化", call(job, MAC_JSON).last().message);
        }
        init("{\"logEnable\":false}");
        for (String job : MAC_JOBS) {
            // The refusals come in this order: not initialised, then empty options, then a missing
            // macAddress (the mtu key keeps the object non-empty), then no connected device.
            assertEquals(job, "请输入JSON参数", call(job, "{}").last().message);
            assertEquals(job, "请输入macAddress", call(job, "{\"mtu\":23}").last().message);
            assertEquals(job, "未找到已连接设备", call(job, MAC_JSON).last().message);
        }
        connect();
        for (String job : MAC_JOBS) {
            // Once a device is connected, an address outside the connected list gets a different
            // message from the one given when nothing is connected.
            assertEquals(job, "该设备未连接", call(job, "{\"macAddress\":\"C4:7F:51:00:00:09\"}").last().message);
        }
    }

    @Test
    public void disconnectAnswersAndTheConnectCallbackHearsIt() throws Exception {
        Page connection = connect();
        // The lower-case address still finds the connection made with the upper-case one.
        assertEquals("已断开连接", call("disconnect", "{\"macAddress\":\"" + MAC.toLowerCase() + "\"}").last().message);
        assertEquals("onDisConnected", connection.last().message);
        // This disconnect was asked for by the page, so the connect callback reports it as active.
        assertTrue(((JSONObject) connection.last().data).getBooleanValue("isActiveDisConnected"));
        assertEquals("未找到已连接设备", call("read", MAC_JSON).last().message);
    }

    @Test
    public void readAnswersTheBytes() throws Exception {
        connect();
        Result result = call("read", MAC_JSON).last();
        assertEquals("onReadSuccess", result.message);
        assertArrayEquals(new byte[]{0x48, 0x69}, (byte[]) result.data);
    }

    @Test
    public void uuidsFallBackToThoseSetByInit() throws Exception {
        connect();
        // Init after connect replaces the default read UUID without dropping the connection. The
        // UUID is given in upper case, and read now returns NOTIFY's value 0x01.
        init("{\"uuidRead\":\"" + ExampleHost.NOTIFY.toString().toUpperCase() + "\"}");
        assertArrayEquals(new byte[]{0x01}, (byte[]) call("read", MAC_JSON).last().data);
        // A read UUID passed in the call's options wins over the one set by init.
        String read = "{\"macAddress\":\"" + MAC + "\",\"uuid_characteristic_read\":\"" + ExampleHost.READ + "\"}";
        assertArrayEquals(new byte[]{0x48, 0x69}, (byte[]) call("read", read).last().data);
        init("{\"uuidNotify\":\"" + ExampleHost.READ + "\"}");
        // READ has no client configuration descriptor, so enabling notifications on it fails.
        assertEquals("onNotifyFailure", call("notify", MAC_JSON).last().message);
    }

    @Test
    public void readRssiAnswersTheDevicesRssi() throws Exception {
        connect();
        // The shadow GATT answers the RSSI read with this value.
        shadowOf(gatt()).setRssi(-42);
        Result result = call("readRssi", MAC_JSON).last();
        assertEquals("onRssiSuccess", result.message);
        assertEquals(-42, result.data);
    }

    @Test
    public void setMtuAnswersTheMtuOrItsOwnFailure() throws Exception {
        connect();
        // operateTimeout 1 lets the 1000 ms idle below reach the request timeout, if it counts in
        // seconds as connectTimeout appears to.
        init("{\"operateTimeout\":1}");
        String mtu = "{\"macAddress\":\"" + MAC + "\",\"mtu\":185}";
        assertEquals(185, call("setMtu", mtu).last().data);
        // An empty callback swallows the MTU answer, so the request can only end by timing out.
        shadowOf(gatt()).setGattCallback(new BluetoothGattCallback() {
        });
        Page page = call("setMtu", mtu);
        idle(1000);
        assertEquals("onSetMTUFailure", page.messages());
    }

    @Test
    public void writeSendsOnePacketPerSplit() throws Exception {
        connect();
        Page page = call("write", "{\"macAddress\":\"" + MAC + "\",\"hexStr\":\"0102aB\"}");
        assertEquals("onWriteSuccess,onWriteSuccess", page.messages());
        assertEquals(2, ((JSONObject) page.last().data).getIntValue("current"));
        assertArrayEquals(new byte[]{(byte) 0xAB}, shadowOf(gatt()).getLatestWrittenBytes());
    }

    @Test
    public void writeTakesBytesFirstKeepsTheirLow8BitsAndRefusesABadHexStr() throws Exception {
        connect();
        // bytes is used when both bytes and hexStr are given. 511 (0x1FF) keeps 0xFF, which is -1,
        // and 256 (0x100) keeps 0x00.
        call("write", "{\"macAddress\":\"" + MAC + "\",\"bytes\":[511,256],\"hexStr\":\"00\"}");
        assertArrayEquals(new byte[]{-1, 0}, shadowOf(gatt()).getLatestWrittenBytes());
        // "0G" has a character that is not a hex digit and "ABC" has an odd length.
        // ByteTool.Hex2Bytes returns null for both.
        for (String hexStr : new String[]{"0G", "ABC"}) {
            String json = "{\"macAddress\":\"" + MAC + "\",\"hexStr\":\"" + hexStr + "\"}";
            assertEquals(hexStr, "hexStr格式不对", call("write", json).last().message);
        }
        assertEquals("请输入bytes或者hexStr", call("write", MAC_JSON).last().message);
    }

    @Test
    public void notifyForwardsEachValueUntilStopNotify() throws Exception {
        connect();
        Page page = call("notify", MAC_JSON);
        ExampleHost.sendNotification(device, new byte[]{0x10});
        assertEquals("onNotifySuccess,onCharacteristicChanged", page.messages());
        assertArrayEquals(new byte[]{0x10}, (byte[]) page.last().data);

        assertEquals("stopNotify success", call("stopNotify", MAC_JSON).last().message);
        ExampleHost.sendNotification(device, new byte[]{0x11});
        // After stopNotify the second value is not forwarded: only onNotifySuccess and the first
        // change remain.
        assertEquals(2, page.results.size());
    }

    @Test
    public void releaseDisconnectsAndEveryJobRefusesUntilInitAgain() throws Exception {
        Page connection = connect();
        module.release();
        // Release ends the connection, and the connect callback still hears the disconnection.
        assertEquals("onDisConnected", connection.last().message);
        assertEquals("请先初始化", module.isBlueEnable().message);
        assertEquals("请先初始化", call("startScan", SCAN).last().message);
        assertEquals("请先初始化", call("connect", MAC_JSON).last().message);
        for (String job : MAC_JOBS) {
            assertEquals(job, "请先初始化", call(job, MAC_JSON).last().message);
        }
        // A new init makes the module usable again after release.
        init("{\"logEnable\":false}");
        assertTrue(module.isBlueEnable().success);
    }
}
