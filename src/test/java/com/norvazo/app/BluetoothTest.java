/*
 * Drives the page's Bluetooth calls against Robolectric's Bluetooth shadows. It covers
 * JSGenericBluetooth, addressed per instanceId, and the library's JSBluetooth, which is added by
 * hand where a test needs it. Each test starts with Bluetooth LE present, fine location granted,
 * the adapter on, and one device named "Bob's lamp" that scanTheDevice reports to every running
 * scan. Connections advance by calling the GATT callback the code registered, with the values a
 * device would report. Every answer to the page is compared as exact text.
 */
package com.norvazo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zenvelix.common.JSInterop.JSBluetooth;
import com.zenvelix.common.util.BluetoothHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** JSGenericBluetooth, which MainActivity registers, and the library's JSBluetooth for the lamp. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private MainActivity main;
    private BluetoothAdapter adapter;
    /**
     * One device serves all tests, so each new connection adds another BluetoothGatt to its
     * shadow.
     */
    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

    @Before
    public void start() {
        main = Page.start();
        // LE support and an enabled adapter are set up front;
        // isAvailableAnswersWhyBluetoothCannotBeUsed takes each away again to get its two
        // refusals.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = main.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The apostrophe in the name checks that the page receives it escaped.
        shadowOf(device).setName("Bob's lamp");
    }

    private void scanTheDevice() {
        // Every scan callback registered at that moment gets the result, with signal strength -50
        // and no scan record.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        Page.idle();
    }

    @Test
    public void genericBluetoothIsAvailableReportsScannedDevicesAndIsNotConnectedBeforeAConnection() {
        // Only 'isAvailable' answers as an object with ok. checkConnection answers a bare boolean,
        // and search answers the string '0', the same code a successful connect gives.
        assertEquals("App.system.callbackHandler(7, {ok:true});", Page.call(main, "JSGenericBluetooth", "{operation: 'isAvailable'}"));
        assertEquals("App.system.callbackHandler(7, false);", Page.call(main, "JSGenericBluetooth", "{operation: 'checkConnection', instanceId: 'lamp1'}"));
        assertEquals("App.system.callbackHandler(7, '0');", Page.call(main, "JSGenericBluetooth", "{operation: 'search', instanceId: 'lamp1', param: "
                + "{serviceUUID: '" + JSBluetooth.SERVICE_STRING + "', readCharacteristics: [], writeCharacteristics: []}}"));
        scanTheDevice();
        // The scanned device is reported with its address, its name with the quote escaped, and
        // the instanceId that searched for it.
        assertEquals("console.log('discoveredPeripheral:'+'lamp1'); App.system.bluetoothData('device', '00:11:22:33:44:55', 'Bob\\'s lamp', 'lamp1');", Page.answer(main));
        // Finding a device is not a connection, so the answer stays false. Its text differs in
        // spacing from the answer before the search, and the exact text is what gets compared.
        assertEquals("App.system.callbackHandler (7, false);", Page.call(main, "JSGenericBluetooth", "{operation: 'checkConnection', instanceId: 'lamp1'}"));
    }

    @Test
    public void theLampsPacketsReachThePage() {
        // Registers the library's JSBluetooth on the main activity's web view, where MainActivity
        // itself registers only the generic handler.
        new JSBluetooth().add(main, main.mWebView);
        Page.call(main, "JSBluetooth", "{operation: 'search'}");
        scanTheDevice();
        // JSBluetooth reports a found device by its address only, unlike JSGenericBluetooth.
        assertEquals("App.system.bluetoothData('device', '00:11:22:33:44:55');", Page.answer(main));
        Page.call(main, "JSBluetooth", "{operation: 'connect', param: '00:11:22:33:44:55'}");
        // The shadow records each connectGatt call; the first is the one just made.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Properties and permissions are 0, because only the UUID decides how a change is read.
        BluetoothGattCharacteristic userData = new BluetoothGattCharacteristic(UUID.fromString(JSBluetooth.userDataUUID), 0, 0);

        // A seven-byte packet that must reach the page as a 'lamp' reading of 1, 80, its last two
        // bytes.
        userData.setValue(new byte[]{-1, -1, -1, -1, -1, 1, 80});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, userData);
        Page.idle();
        assertEquals("App.system.bluetoothData('lamp', 1, 80);", Page.answer(main));

        // Each of these five bytes appears as its two hex digits in the 'userData' answer, so 0x20
        // becomes 20 and 0x85 becomes 85.
        userData.setValue(new byte[]{0x20, 0x24, 0x12, 0x16, (byte) 0x85});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, userData);
        Page.idle();
        assertEquals("App.system.bluetoothData('userData', [20,24,12,16,85]);", Page.answer(main));
    }

    @Test
    public void isAvailableAnswersWhyBluetoothCannotBeUsed() {
        // With the adapter off, isAvailable asks the user to switch Bluetooth on and waits for
        // that result.
        shadowOf(adapter).setEnabled(false);
        Page.handler(main, "JSGenericBluetooth").call("{messageId: 7, data: {operation: 'isAvailable'}}");
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Refusing the request answers the call's id 7 with the reason 'not_enabled'.
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        Page.idle();
        assertEquals("App.system.callbackHandler(7,{ok:false, reason:'not_enabled'});", Page.answer(main));

        // Without LE support the answer comes at once, with no enable request in between.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals("App.system.callbackHandler(7,{ok:false, reason:'not_supported'});", Page.call(main, "JSGenericBluetooth", "{operation: 'isAvailable'}"));
    }

    /**
     * Searches for one service with one write characteristic under instanceId 'scale', lets the
     * device be found, and connects with message id 8. It returns the newest BluetoothGatt, so a
     * second call in a test gets the fresh connection rather than a closed one.
     */
    private BluetoothGatt searchAndConnect(String service, String write) {
        Page.call(main, "JSGenericBluetooth", "{operation: 'search', instanceId: 'scale', param: "
                + "{serviceUUID: '" + service + "', readCharacteristics: [], writeCharacteristics: ['" + write + "']}}");
        scanTheDevice();
        Page.handler(main, "JSGenericBluetooth").call("{messageId: 8, data: {operation: 'connect', instanceId: 'scale', param: '00:11:22:33:44:55'}}");
        Page.idle();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void genericBluetoothConnectsWritesInTurnReceivesDataAndDisconnects() {
        // In lower case, the form UUID.toString prints.
        String service = JSBluetooth.SERVICE_STRING.toLowerCase();
        String write = "0000aaaa-0000-1000-8000-00805f9b34fb";
        BluetoothGatt gatt = searchAndConnect(service, write);
        // Refused before the connection, so it does not stay queued ahead of the later writes.
        Page.handler(main, "JSGenericBluetooth").call("{messageId: 9, data: {operation: 'writeValue', instanceId: 'scale', param: [0]}}");
        // The service the device reports after discovery holds the writable characteristic and the
        // battery one, each with the descriptor the code writes to when it subscribes.
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writable = new BluetoothGattCharacteristic(UUID.fromString(write),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(UUID.fromString(JSBluetooth.batteryUUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        for (BluetoothGattCharacteristic characteristic : List.of(writable, battery)) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            gattService.addCharacteristic(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(gattService);
        // The code's own callback, kept before it is replaced below so that every confirmation
        // still reaches it.
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();

        // One operation at a time: the next waits until the device confirms the last, which the
        // shadow would confirm at once, so the confirmation is handed on as a device would, later.
        List<Object> sent = new ArrayList<>();
        Handler later = new Handler(Looper.getMainLooper());
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                sent.add(d.getCharacteristic().getUuid());
                later.post(() -> callback.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                sent.add(c.getValue());
                later.post(() -> callback.onCharacteristicWrite(g, c, status));
            }
        });
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // Right after discovery only the first subscription has gone out; the battery one waits
        // for the first one's confirmation.
        assertEquals(List.of(writable.getUuid()), sent);
        // Running the main looper delivers the held-back confirmation. That lets the second
        // subscription go out and completes the connect, which answers '0' for id 8.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of(writable.getUuid(), battery.getUuid()), sent);
        assertEquals("App.system.callbackHandler(8, '0');", Page.answer(main));

        sent.clear();
        // Two writes in a row, so the second must wait for the first one's confirmation.
        Page.handler(main, "JSGenericBluetooth").call("{messageId: 9, data: {operation: 'writeValue', instanceId: 'scale', param: [1, 2]}}");
        Page.handler(main, "JSGenericBluetooth").call("{messageId: 9, data: {operation: 'writeValue', instanceId: 'scale', param: [3]}}");
        // Only the first write goes out before the looper runs.
        assertEquals(1, sent.size());
        Page.idle();
        assertArrayEquals(new byte[]{1, 2}, (byte[]) sent.get(0));
        // Once confirmed, both writes have gone out whole and in the order they were asked for.
        assertArrayEquals(new byte[]{3}, (byte[]) sent.get(1));

        // A change notification on the writable characteristic. Its bytes 1 and -1 reach the page
        // as 0x01 and 0xff, together with the characteristic's UUID and the instanceId.
        writable.setValue(new byte[]{1, -1});
        callback.onCharacteristicChanged(gatt, writable);
        Page.idle();
        assertEquals("App.system.bluetoothData('data', '" + write + "', [0x01,0xff], 'scale');", Page.answer(main));
        // Connected now, with the spacing that the connected answer uses.
        assertEquals("App.system.callbackHandler (7, true);", Page.call(main, "JSGenericBluetooth", "{operation: 'checkConnection', instanceId: 'scale'}"));

        Page.call(main, "JSGenericBluetooth", "{operation: 'disconnect', instanceId: 'scale'}");
        // After disconnect the same instance answers false again.
        assertEquals("App.system.callbackHandler(7, false);", Page.call(main, "JSGenericBluetooth", "{operation: 'checkConnection', instanceId: 'scale'}"));
    }

    @Test
    public void aConnectionThatFailsOrFindsNoServiceAnswersOne() {
        BluetoothGatt gatt = searchAndConnect(JSBluetooth.SERVICE_STRING, JSBluetooth.commandUUID);
        // A non-success status with a disconnected state is a failed connection: id 8 is answered
        // '1' and the GATT is closed.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        Page.idle();
        assertEquals("App.system.callbackHandler(8, '1');", Page.answer(main));
        assertTrue(shadowOf(gatt).isClosed());

        // A second connection to the same device; searchAndConnect returns this new GATT.
        gatt = searchAndConnect(JSBluetooth.SERVICE_STRING, JSBluetooth.commandUUID);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Discovery succeeds, but the device offers no service because none was added, so this
        // connect also ends with '1'.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        Page.idle();
        assertEquals("App.system.callbackHandler(8, '1');", Page.answer(main));
    }

    @Test
    public void aScanStartedAgainAfterAStopRunsItsWholePeriod() {
        JSBluetooth lamp = new JSBluetooth();
        lamp.add(main, main.mWebView);
        // A scan helper for the library's service that reports to the lamp handler, with no read
        // or write characteristics.
        BluetoothHelper helper = new BluetoothHelper(main, JSBluetooth.SERVICE_STRING, lamp, new String[0], new String[0]);
        helper.startScan();
        helper.stopScan();
        // Five seconds pass with the first scan stopped, so any timer that scan left is still
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        helper.startScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Eleven seconds after the first start and six after the second, the second scan must
        // still have its callback registered, so the first scan's period must not have ended it.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }
}
