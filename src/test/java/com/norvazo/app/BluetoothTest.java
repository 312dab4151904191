package com.norvazo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import com.zenvelix.common.JSInterop.JSBluetooth;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** JSGenericBluetooth, which MainActivity registers, and the library's JSBluetooth for the lamp. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private MainActivity main;
    private BluetoothAdapter adapter;
    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

    @Before
    public void start() {
        main = Page.start();
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = main.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(device).setName("Lamp");
    }

    private void scanTheDevice() {
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        Page.idle();
    }

    @Test
    public void genericBluetoothIsAvailableReportsScannedDevicesAndIsNotConnectedBeforeAConnection() {
        assertEquals("App.system.callbackHandler(7, {ok:true});", Page.call(main, "JSGenericBluetooth", "{operation: 'isAvailable'}"));
        assertEquals("App.system.callbackHandler(7, false);", Page.call(main, "JSGenericBluetooth", "{operation: 'checkConnection', instanceId: 'lamp1'}"));
        assertEquals("App.system.callbackHandler(7, '0');", Page.call(main, "JSGenericBluetooth", "{operation: 'search', instanceId: 'lamp1', param: "
                + "{serviceUUID: '" + JSBluetooth.SERVICE_STRING + "', readCharacteristics: [], writeCharacteristics: []}}"));
        scanTheDevice();
        assertEquals("console.log('discoveredPeripheral:'+'lamp1'); App.system.bluetoothData('device', '00:11:22:33:44:55', 'Lamp', 'lamp1');", Page.answer(main));
        assertEquals("App.system.callbackHandler (7, false);", Page.call(main, "JSGenericBluetooth", "{operation: 'checkConnection', instanceId: 'lamp1'}"));
    }

    @Test
    public void theLampsPacketsReachThePage() {
        new JSBluetooth().add(main, main.mWebView);
        Page.call(main, "JSBluetooth", "{operation: 'search'}");
        scanTheDevice();
        assertEquals("App.system.bluetoothData('device', '00:11:22:33:44:55');", Page.answer(main));
        Page.call(main, "JSBluetooth", "{operation: 'connect', param: '00:11:22:33:44:55'}");
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic userData = new BluetoothGattCharacteristic(UUID.fromString(JSBluetooth.userDataUUID), 0, 0);

        userData.setValue(new byte[]{-1, -1, -1, -1, -1, 1, 80});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, userData);
        Page.idle();
        assertEquals("App.system.bluetoothData('lamp', 1, 80);", Page.answer(main));

        userData.setValue(new byte[]{0x20, 0x24, 0x12, 0x16});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, userData);
        Page.idle();
        assertEquals("App.system.bluetoothData('userData', [20,24,12,16]);", Page.answer(main));
    }
}
