/*
 * Bridges web-page requests to one Bluetooth LE peripheral with a fixed service and a fixed set of
 * characteristics, and pushes device events back into the page by running JavaScript. doCall
 * parses a JSON message carrying messageId and data.operation and checks for LE support. It then
 * runs verifyPermissions, which first gets the adapter enabled and then gets location permission,
 * before sendCommand acts on the one shared BluetoothHelper. Replies go to
 * App.system.callbackHandler keyed by messageId. Later results from the helper arrive through the
 * delegate methods and are matched to the most recent search or connect messageId, while battery,
 * lamp and user-data notifications go to App.system.bluetoothData.
 */
package com.zenvelix.common.JSInterop;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.zenvelix.common.util.BluetoothHelper;
import com.zenvelix.common.util.Func;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JSBluetooth extends JSHandler implements BluetoothHelper.BluetoothHelperDelegate{
    /**
     * The one helper shared by all commands. It is null until a search runs and again after a
     * disconnect, and most commands then return without any reply.
     */
    private BluetoothHelper bluetooth = null;
    /**
     * messageId of the most recent search. searchResult answers this id, so a newer search takes
     * over the reply that an older scan would have received.
     */
    private int lastBluetoothSearchCallback = 0;
    /**
     * messageId of the most recent connect, read by connectedResult whenever the helper reports
     * back.
     */
    private int lastBluetoothConnectCallback = 0;

    /**
     * Service UUID given to every BluetoothHelper this class creates, together with the read and
     * write characteristic lists below.
     */
    public static String SERVICE_STRING = "EDFEC62E-9910-0BAC-5241-D8BDA6932A2F";
    public static String batteryUUID = "15005991-B131-3396-014C-664C9867B917";
    public static String userDataUUID = "772AE377-B3D2-4F8E-4042-5481D1E0098C";
    public static String controlUUID = "2D86686A-53DC-25B3-0C4A-F0E10C8DEE20";
    /**
     * commandUUID is the same string as controlUUID, so writeCharacteristics names the control
     * characteristic.
     */
    public static String commandUUID = controlUUID;

    public static String[] readCharacteristics = {userDataUUID, batteryUUID};
    public static String[] writeCharacteristics = {commandUUID};
    /**
     * Request codes used both to subscribe a callback on the activity and to start the matching
     * request, so the result is routed back to that callback.
     */
    private static int REQUEST_ENABLE_BT = 213;
    private static int REQUEST_FINE_LOCATION = 214;

    public JSBluetooth(){
    }

    /**
     * Always returns null, because every answer goes out later through jsCall. Example:
     * {messageId: 7, data: {operation: 'lampOn'}} passes the LE check and the permission chain,
     * and then sendCommand writes LT.
     */
    public String doCall(String message) throws Exception {
        JSONObject obj = new JSONObject(message);
        int messageId = (int)obj.get("messageId");

        JSONObject data = obj.getJSONObject("data");
        String command = data.getString("operation");

        // isAvailable only reports whether LE exists and whether the permission chain succeeds. It
        // never creates or touches the helper.
        if (command.equals("isAvailable")) {

            if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                jsCall("App.system.callbackHandler(" + messageId + ",{ok:false, reason:'not_supported'});");
                return null;
            }
            verifyPermissions(ok -> {
                if ((boolean) ok) {
                    jsCall("App.system.callbackHandler(" + messageId + ", {ok:true});");
                } else {
                    jsCall("App.system.callbackHandler(" + messageId + ",{ok:false, reason:'not_enabled'});");
                }
                return null;
            });


            return null;
        }

        // Every other operation gets a bare {"ok":false} when the device lacks LE support.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            jsCall("App.system.callbackHandler(" + messageId + ",{\"ok\":false});");
            return null;
        }


        // checkConnection with no helper answers false right away, without the enable and
        // permission prompts.
        if (command.equals("checkConnection") && bluetooth == null) {
            jsCall("App.system.callbackHandler(" + messageId + ", false);");
            return null;
        }

        // Every command reruns the whole permission chain. When the adapter is on and location is
        // already granted, the callback runs synchronously, so sendCommand executes inside this
        // call.
        verifyPermissions(ok -> {
            if ((boolean) ok) {
                sendCommand(messageId, command, data);
            } else {
                jsCall("App.system.callbackHandler(" + messageId + ",{\"ok\":false});");
            }
            return null;
        });
        return null;
    }

    /**
     * Dispatches one operation against the shared helper. Any exception, including a missing param
     * field, is printed and answered with {"ok":false}. An unknown operation falls through and
     * gets no reply.
     */
    private void sendCommand(int messageId, String command, JSONObject param) {
        try {
            String serviceUUID = SERVICE_STRING;
            // search disconnects and throws away any existing helper, then builds a fresh one, so
            // each search starts without a previous link.
            if (command.equals("search")) {
                lastBluetoothSearchCallback = messageId;
                if (bluetooth != null)
                    bluetooth.disconnect();

                bluetooth = new BluetoothHelper(activity, serviceUUID, this, readCharacteristics, writeCharacteristics);

                // Only report scanned devices that advertise the service UUID
                bluetooth.setFilterService(true);

                bluetooth.startScan();
            } else if (command.equals("connect")) {
                // connect before any search answers '1' and never reaches the helper.
                if (bluetooth == null) {
                    jsCall("App.system.callbackHandler(" + messageId + ", '1');");
                    return;
                }

                // Stored before connecting so that connectedResult, which may fire later, answers
                // this message.
                lastBluetoothConnectCallback = messageId;
                // param carries a peripheral address previously announced through a 'device'
                // event.
                String address = param.getString("param");
                bluetooth.connect(address);
            } else if (command.equals("disconnect")) {
                if (bluetooth == null)
                    return;

                // Clearing the reference after disconnect makes later commands behave as they do
                // before any search.
                bluetooth.disconnect();
                bluetooth = null;

            } else if (command.equals("lampOn")) {
                if (bluetooth == null)
                    return;
                bluetooth.writeValue("LT");
            } else if (command.equals("lampOff")) {
                if (bluetooth == null)
                    return;
                bluetooth.writeValue("LP");
            } else if (command.equals("batteryReadingStop")) {
                if (bluetooth == null)
                    return;
                bluetooth.writeValue("BP");
            } else if (command.equals("batteryReadingStart")) {
                if (bluetooth == null)
                    return;
                bluetooth.writeValue("BT");
            } else if (command.equals("getUserData")) {
                if (bluetooth == null)
                    return;
                bluetooth.writeValue("RD");
            } else if (command.equals("sync")) {
                if (bluetooth == null)
                    return;

                // sync writes the caller-supplied param string unchanged.
                String sync = param.getString("param");
                bluetooth.writeValue(sync);
            } else if (command.equals("checkConnection")) {
                boolean isConnected = false;
                if (bluetooth != null) {
                    // Unlike doCall's early exit, this path asks the helper for the actual link
                    // status.
                    isConnected = bluetooth.checkConnection();
                }

                jsCall("App.system.callbackHandler (" + messageId + ", "  + (isConnected?"true":"false") + ");");

            }
        } catch (Exception err) {
            // Errors are reported against the same messageId so the page's pending callback still
            // resolves.
            err.printStackTrace();
            jsCall("App.system.callbackHandler(" + messageId + ",{\"ok\":false});");
        }
    }


    /**
     * Routes notifications by characteristic UUID, ignoring case. Values from any other
     * characteristic are dropped.
     */
    @Override
    public void receivedValue(BluetoothHelper bluetoothHelper, String uuid,byte[]  value) {
        if (uuid.equalsIgnoreCase(JSBluetooth.batteryUUID)) {
            // Only the first byte is sent, as a signed Java byte in the range -128 to 127.
            jsCall("App.system.bluetoothData('battery', " + value[0] + ");");
        } else if (uuid.equalsIgnoreCase(JSBluetooth.userDataUUID)) {

            // Five leading 0xFF bytes mark a lamp status packet
            boolean first5Equal0xFF = value[0] == -1 && value[1] == - 1 && value[2] == -1 && value[3] == -1 && value[4] == -1;
            // Bytes 0 to 4 are always read first, so a userData value needs at least five bytes. A
            // lamp packet additionally needs bytes 5 and 6, which are sent as two signed numbers.
            if (first5Equal0xFF) {
                jsCall("App.system.bluetoothData('lamp', " + value[5] + ", " + value[6] + ");");
            } else {
                // Any other userData packet is converted byte by byte and sent as a JavaScript
                // number array.
                List list = new ArrayList();

                // The high nibble is masked after the shift, so negative bytes convert as well.
                // Nibbles above 9 are not rejected, so 0x9F (-97) gives 9*10+15 = 105.
                for (int i = 0; i < value.length; i++) {
                   // Each byte's two hex digits are read as a decimal number, e.g. 0x24 gives 24.
                   list.add((value[i] >> 4 & 0x0f) * 10 + (value[i] & 0x0f));
                }


                // Each Integer is joined with commas, so bytes 0x24 and 0x10 become "24,10" inside
                // the array literal.
                String absData = TextUtils.join(",", list);
                jsCall("App.system.bluetoothData('userData', [" + absData + "]);");
            }
        }
    }

    /**
     * status is wrapped in quotes, so the page receives it as a string.
     */
    @Override
    public void connectedResult(BluetoothHelper bluetoothHelper, Integer status) {
        jsCall("App.system.callbackHandler(" + lastBluetoothConnectCallback + ", '" + status + "');");
    }

    /**
     * Scan completion is reported as a quoted status string to the last search's messageId.
     */
    @Override
    public void searchResult(BluetoothHelper bluetoothHelper, Integer status) {
        jsCall("App.system.callbackHandler(" + lastBluetoothSearchCallback + ", '" + status + "');");
    }

    /**
     * Each found device is announced by address only. The page passes that address back as param
     * in connect.
     */
    @Override
    public void discoveredPeripheral(BluetoothHelper bluetoothHelper, BluetoothDevice peripheral) {
        jsCall("App.system.bluetoothData('device', '" + peripheral.getAddress() + "');");
    }

    /**
     * A dropped link is announced by address, with no messageId attached.
     */
    @Override
    public void disconnectedPeripheral(BluetoothHelper bluetoothHelper, BluetoothDevice peripheral) {
        jsCall("App.system.bluetoothData('disconnection', '" + peripheral.getAddress() + "');");
    }

    /**
     * Runs the adapter step and then the location step. finish receives true only when both
     * succeed, and false as soon as the adapter request returns anything but RESULT_OK.
     */
    private void verifyPermissions(Func finish) {
        requestBluetoothEnable(ok -> {
            if (((int) ok) == Activity.RESULT_OK) {
                hasLocationPermissions(finish);
            } else {
                finish.call(false);
            }
            return null;
        });
    }

    /**
     * Calls finish with RESULT_OK immediately when the adapter is on. Otherwise, including when
     * there is no adapter, it asks the system to enable Bluetooth and lets the activity deliver
     * the result code to finish.
     */
    private void requestBluetoothEnable(Func finish) {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            finish.call(Activity.RESULT_OK);
            return;
        }
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The subscription is registered before the request starts, so the callback is in place
        // when the result comes back.
        activity.subscribe(REQUEST_ENABLE_BT, finish);
        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Before API 23, or when the permission is already held, finish runs synchronously with true.
     * Only otherwise does it wait on a permission request.
     */
    private void hasLocationPermissions(Func finish) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//Version code 23. Check if user is on pre or post installation and handle permission accordingly.
            finish.call(true);
            return;//Return true because location access is automatically allowed at install on pre API Level 23
        } else {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                finish.call(true);
                return;//user has granted us permission to access location services so return true.
            } else {
                requestLocationPermission(finish);
                return;
            }
        }
    }

    /**
     * Repeats the caller's SDK check so the method also holds when called on its own.
     */
    private void requestLocationPermission(Func finish) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish.call(true);
            return;//Return true because location access is automatically allowed at install on pre API Level 23
        }
        // The subscriber receives one int. Anything other than PERMISSION_GRANTED becomes false,
        // and it is registered before requestPermissions so no result is missed.
        activity.subscribe(REQUEST_FINE_LOCATION, result -> {
            if (((int) result) == PackageManager.PERMISSION_GRANTED) {
                finish.call(true);
            } else {
                finish.call(false);
            }
            return null;
        });
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
    }
}
