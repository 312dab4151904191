/*
 * Exposes Bluetooth LE to the page as independent sessions keyed by data.instanceId, where each
 * session chooses its own service and characteristics when it searches. doCall checks for LE
 * support and finds or creates the BluetoothOperations for the id. It then runs the shared
 * enable-then-location permission chain before calling that session's sendCommand. Each session
 * owns one BluetoothHelper and acts as its delegate, so scan, connect and data events come back
 * tagged with the session's instanceId through App.system.bluetoothData. Replies to requests go to
 * App.system.callbackHandler by messageId.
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

import com.zenvelix.common.util.BluetoothHelper;
import com.zenvelix.common.util.Func;
import com.zenvelix.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSGenericBluetooth extends JSHandler {
    /**
     * Request codes used to route the enable-Bluetooth result and the permission result back to
     * their subscribed callbacks.
     */
    private static int REQUEST_ENABLE_BT = 213;
    private static int REQUEST_FINE_LOCATION = 214;
    /**
     * Sessions live as long as this handler does. disconnect clears a session's helper but never
     * removes the session from this map.
     */
    private Map<String, BluetoothOperations> instances = new HashMap<>();

    /**
     * Example: {messageId: 3, data: {operation: 'writeValue', instanceId: 'a', param: [1, 2]}}
     * creates session 'a' on first use. Because that session has no helper yet, writeValue returns
     * without a reply.
     */
    public String doCall(String message) throws Exception {
        JSONObject obj = new JSONObject(message);
        int messageId = (int) obj.get("messageId");

        JSONObject data = obj.getJSONObject("data");
        String command = data.getString("operation");

        String instanceId = data.optString("instanceId");
        if (instanceId == null) {
            jsCall("App.system.callbackHandler(" + messageId + ",{ok:false, reason:'instanceId_invalid'});");
            return null;
        }
        // isAvailable is answered before any session is looked up or created.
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

        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            jsCall("App.system.callbackHandler(" + messageId + ",{\"ok\":false});");
            return null;
        }

        // The session is created here, before the permission chain runs, so it exists even when
        // permissions are later refused.
        final BluetoothOperations instance = getInstance(instanceId);

        // checkConnection on a session without a helper answers false right away, with no prompts.
        if (command.equals("checkConnection") && !instance.isReady()) {
            jsCall("App.system.callbackHandler(" + messageId + ", false);");
            return null;
        }

        // When the adapter is on and location is already granted, the session's sendCommand runs
        // synchronously inside this call.
        verifyPermissions(ok -> {
            if ((boolean) ok) {
                instance.sendCommand(messageId, command, data);
            } else {
                jsCall("App.system.callbackHandler(" + messageId + ",{\"ok\":false});");
            }
            return null;
        });
        return null;
    }

    /**
     * Creates one session per id on first use. Repeated ids return the same object, so its helper
     * and stored callback ids persist across calls.
     */
    private BluetoothOperations getInstance(String instanceId) {
        BluetoothOperations instance = instances.get(instanceId);
        if (instance == null) {
            instance = new BluetoothOperations(instanceId);
            instances.put(instanceId, instance);
        }
        return instance;
    }

    /**
     * Per-session state: a helper plus the last search and connect messageIds. Every event it
     * forwards carries instanceId so the page can tell sessions apart.
     */
    private class BluetoothOperations implements BluetoothHelper.BluetoothHelperDelegate {
        private BluetoothHelper bluetooth = null;
        private int lastBluetoothSearchCallback = 0;
        private int lastBluetoothConnectCallback = 0;
        private String instanceId = null;
        public BluetoothOperations(String instanceId) {
            this.instanceId = instanceId;
        }

        /**
         * True from a search until a disconnect. It says a helper exists, not that a device is
         * connected.
         */
        public boolean isReady() {
            return bluetooth != null;
        }
        public void sendCommand(int messageId, String command, JSONObject param) {
            try {
                JSONObject parameters = null;
                // search expects param to be an object with serviceUUID, readCharacteristics and
                // writeCharacteristics, plus an optional filterService flag that defaults to
                // false. A missing required field throws and is answered with {"ok":false}.
                if (command.equals("search")) {
                    lastBluetoothSearchCallback = messageId;
                    if (bluetooth != null)
                        bluetooth.disconnect();

                    parameters = param.getJSONObject("param");
                    bluetooth = new BluetoothHelper(activity, parameters.getString("serviceUUID"), this,  getCharacteristicsFromParam(parameters, "readCharacteristics"), getCharacteristicsFromParam(parameters, "writeCharacteristics"));

                    // Optionally only report scanned devices that advertise the service UUID
                    bluetooth.setFilterService(parameters.optBoolean("filterService", false));

                    bluetooth.startScan();
                } else if (command.equals("connect")) {
                    // connect before any search on this session answers '1'.
                    if (bluetooth == null) {
                        jsCall("App.system.callbackHandler(" + messageId + ", '1');");
                        return;
                    }

                    lastBluetoothConnectCallback = messageId;
                    String address = param.getString("param");
                    bluetooth.connect(address);
                } else if (command.equals("disconnect")) {
                    if (bluetooth == null)
                        return;

                    // Clearing the helper makes isReady false, so a later checkConnection answers
                    // false early in doCall.
                    bluetooth.disconnect();
                    bluetooth = null;

                } else if (command.equals("writeValue")) {
                    if (bluetooth == null) return;

                    JSONArray innerData = param.getJSONArray("param");
                    byte[] value = new byte[innerData.length()];
                    for (int i = 0; i < value.length; i++) {
                        // getInt throws on a non-numeric element, and the catch below then answers
                        // with {"ok":false}.
                        value[i] = (byte) innerData.getInt(i);
                    }
                    bluetooth.writeValue( value);
                } else if (command.equals("checkConnection")) {
                    boolean isConnected = false;
                    if (bluetooth != null) {
                        isConnected = bluetooth.checkConnection();
                    }

                    jsCall("App.system.callbackHandler (" + messageId + ", " + (isConnected ? "true" : "false") + ");");

                }
            } catch (Exception err) {
                // Errors are reported against the request's messageId so the page's pending
                // callback resolves.
                err.printStackTrace();
                jsCall("App.system.callbackHandler(" + messageId + ",{\"ok\":false});");
            }
        }

        /**
         * Copies the named JSON array into a String[]. An empty array gives a zero-length result,
         * and a missing field throws JSONException into sendCommand's catch.
         */
        private String[] getCharacteristicsFromParam(JSONObject parameters, String field) throws JSONException {
            JSONArray array = parameters.getJSONArray(field);
            String[] characteristics = new String[array.length()];
            for (int i = 0; i < characteristics.length; i++) {
                characteristics[i] = array.getString(i);
            }
            return characteristics;
        }


        /**
         * Every characteristic's bytes are forwarded without interpretation. The converted string
         * is inserted unquoted as the third argument, so it must already form a valid JavaScript
         * expression.
         */
        @Override
        public void receivedValue(BluetoothHelper bluetoothHelper, String uuid,byte[]  value) {
            String jsonStr = StringUtils.byteArrayToJSONString(value);
            jsCall("App.system.bluetoothData('data', '" + uuid + "', " + jsonStr+ ", '" + instanceId + "');");
        }

        /**
         * status goes back as a quoted string to this session's last connect messageId.
         */
        @Override
        public void connectedResult(BluetoothHelper bluetoothHelper, Integer status) {
            jsCall("App.system.callbackHandler(" + lastBluetoothConnectCallback + ", '" + status + "');");
        }

        /**
         * Scan completion goes back as a quoted status string to this session's last search
         * messageId.
         */
        @Override
        public void searchResult(BluetoothHelper bluetoothHelper, Integer status) {
            jsCall("App.system.callbackHandler(" + lastBluetoothSearchCallback + ", '" + status + "');");
        }

        /**
         * getName may return null, and String.valueOf then turns it into the text "null", which
         * the page receives as a name.
         */
        @Override
        public void discoveredPeripheral(BluetoothHelper bluetoothHelper, BluetoothDevice peripheral) {
            String address = peripheral.getAddress();
            // The advertised name comes from the remote device, so escape it for the JS string literal
            String name = String.valueOf(peripheral.getName()).replace("\\", "\\\\").replace("'", "\\'");

            // The console.log runs before the device event in the same script string.
            jsCall("console.log('discoveredPeripheral:'+'"+ instanceId + "'); App.system.bluetoothData('device', '" + address + "', '" + name + "', '" + instanceId + "');");
        }

        /**
         * null fills the name slot so the arguments line up with the 'device' event's order.
         */
        @Override
        public void disconnectedPeripheral(BluetoothHelper bluetoothHelper, BluetoothDevice peripheral) {
            String address = peripheral.getAddress();

            jsCall("App.system.bluetoothData('disconnection', '" + address + "',null, '" + instanceId + "');");
        }
    }

    /**
     * The same enable-then-location chain as the single-device handler. finish gets false as soon
     * as the adapter request is not RESULT_OK.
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
     * Reports RESULT_OK at once when the adapter is on. Otherwise it subscribes finish before
     * starting the system enable request, so the result code reaches it.
     */
    private void requestBluetoothEnable(Func finish) {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            finish.call(Activity.RESULT_OK);
            return;
        }
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.subscribe(REQUEST_ENABLE_BT, finish);
        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }
    /**
     * Answers synchronously when the platform or an existing grant already allows location. Only
     * otherwise does it wait on a request.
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
     * The subscriber maps PERMISSION_GRANTED to true and everything else to false. It is
     * registered before requestPermissions is called.
     */
    private void requestLocationPermission(Func finish) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish.call(true);
            return;//Return true because location access is automatically allowed at install on pre API Level 23
        }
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
