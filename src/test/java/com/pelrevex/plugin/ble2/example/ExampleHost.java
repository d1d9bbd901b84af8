/*
 * The example: it does the uni-app host's part for BleModule and no more, under Robolectric, whose
 * Bluetooth shadows play one powered-on adapter and one advertising peripheral. It reads the app's
 * plug-in registration, creates the module with an Activity as its context, calls its methods as a
 * page would, routes the permission and activity results back and prints each callback's JSON.
 * Run it with: mvn -q test -Dtest=ExampleHost
 */
package com.pelrevex.plugin.ble2.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Also a runnable demo: run() drives one full session and prints every answer, while the static
 * helpers serve BleModuleTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Upper case because Android's getRemoteDevice accepts only addresses with upper-case hex
     * digits and throws IllegalArgumentException otherwise.
     */
    public static final String MAC = "C4:7F:51:00:00:01";
    /**
     * The 16-bit UUID 0xFEE9 placed in the Bluetooth base UUID, so the 16-bit entry in the
     * advertisement below expands to this value.
     */
    public static final UUID SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
    /**
     * READ, NOTIFY and WRITE are added to the service in this order, which the test reads as
     * characteristic indices 0, 1 and 2.
     */
    public static final UUID READ = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
    public static final UUID NOTIFY = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");
    public static final UUID WRITE = UUID.fromString("d44bc439-abfd-45a2-b575-925416129602");

    /**
     * Sets up the adapter (on, with BLE), location (on) and the peripheral, which advertises the
     * service and, when connected, offers a readable, a notifying and a writable characteristic.
     */
    public static BluetoothDevice peripheral(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        read.setValue(new byte[]{0x48, 0x69});
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.setValue(new byte[]{0x01});
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which is written
        // to turn notifications on or off. Only NOTIFY has one.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Pelrevex-Demo");
        // Runs on each connectGatt to this device: it offers the service for discovery, allows
        // notifications and reports the connection. Other addresses get no interceptor and never
        // connect.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            shadowOf(gatt).notifyConnection(MAC);
        });
        // Advertising data: the complete list of 16-bit service UUIDs, holding 0xFEE9.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, 3, (byte) 0xE9, (byte) 0xFE});
        // The shadow scanner hands this result, with RSSI -60, to each scan that starts.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -60, 1000L));
        return device;
    }

    /** The peripheral sends value from its notifying characteristic. */
    public static void sendNotification(BluetoothDevice device, byte[] value) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Uses the newest GATT, so a notification reaches the most recent connection when there
        // have been several.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        // The value is set on the characteristic as well, for a callback that reads it from there
        // instead of from the value argument.
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /** Creates the module that the app's registration names, with the Activity as its context. */
    public static UniModule load(Activity activity) throws Exception {
        // Reads the app's assets/dcloud_uniplugins.json and takes the first plugin of the first
        // native plugin entry, so a file that names the module elsewhere would load the wrong
        // class.
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject plugin = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
            UniModule module = (UniModule) Class.forName(plugin.getString("class")).getConstructor().newInstance();
            // The module gets its Activity through this instance, as it would from the host.
            module.mUniSDKInstance = new UniSDKInstance(activity);
            return module;
        }
    }

    /** Calls the module's page method name, as a page does. */
    public static Object call(UniModule module, String name, Object... args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            // A page method must match on name, the UniJSMethod annotation and argument count. The
            // first method that matches is invoked, and any exception it throws arrives wrapped in
            // InvocationTargetException.
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class) && method.getParameterCount() == args.length) {
                return method.invoke(module, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Hands the Activity's last permission request to the module, answered as given. */
    public static void answerPermissions(Activity activity, UniModule module, boolean grant) {
        // Assumes a request was made. getLastRequestedPermission gives null when none was, and
        // request.requestedPermissions then throws NullPointerException.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The grant is applied to the shadow before the module hears of it, so when the module
            // checks the permissions again they pass.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static UniJSCallback printer(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // Prints each answer as "name -> JSON", giving one line per callback invocation.
                System.out.println(name + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    private static void page(UniModule module, String name, String json) throws Exception {
        call(module, name, JSON.parseObject(json), printer(name));
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothDevice device = peripheral(activity);
        UniModule module = load(activity);
        String mac = "{\"macAddress\":\"" + MAC + "\"}";

        page(module, "initBleSDK", "{\"logEnable\":true,\"splitWriteNum\":20}");
        // isSupportBle and isBlueEnable return their Result directly rather than through a
        // callback, so their answers are printed by hand.
        printer("isSupportBle").invoke(call(module, "isSupportBle"));
        printer("isBlueEnable").invoke(call(module, "isBlueEnable"));
        page(module, "startScan", "{\"timeout\":3000}");
        // Nothing was granted in run(), so startScan has asked for permissions. The grant lets the
        // scan start.
        answerPermissions(activity, module, true);
        // Three seconds is the scan's timeout, so the scan has stopped before connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page(module, "connect", mac);
        page(module, "read", mac);
        // With splitWriteNum 20 these three bytes go out as one packet.
        page(module, "write", "{\"macAddress\":\"" + MAC + "\",\"uuid_characteristic_write\":\"" + WRITE + "\",\"hexStr\":\"0102AB\"}");
        page(module, "notify", mac);
        sendNotification(device, new byte[]{0x10, 0x20});
        page(module, "readRssi", mac);
        page(module, "setMtu", "{\"macAddress\":\"" + MAC + "\",\"mtu\":185}");
        page(module, "stopNotify", mac);
        page(module, "disconnect", mac);
        call(module, "stopScan");
        call(module, "release");
    }
}
