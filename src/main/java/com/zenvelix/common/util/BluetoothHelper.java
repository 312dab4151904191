/*
 * Drives a Bluetooth LE central link: it scans for devices, connects to one of them by address,
 * subscribes to notifications on one service and sends byte writes through a queue. startScan
 * collects devices in a map keyed by address and stops after SCAN_PERIOD; connect stops the scan
 * and opens GATT. The callback chain then discovers services, writes notification descriptors one
 * at a time and reports connectedResult to the delegate after a short delay. Writes pass through
 * pendingMessages, so only one characteristic write is outstanding, and each successful write
 * sends the next. Notifications and reads reach the delegate as receivedValue.
 */
package com.zenvelix.common.util;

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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BluetoothHelper
{

    /**
     * Milliseconds, as postDelayed expects: 10000 ms is a 10 second scan.
     */
    public static final long SCAN_PERIOD = 10000;


    private BluetoothHelperDelegate delegate = null;
    private Activity activity = null;

    private UUID serviceUUID = null;
    /**
     * Stored lowercase because onServicesDiscovered compares them with lowercased characteristic
     * UUID strings.
     */
    private List<String> readCharacteristics = new ArrayList<>();
    private List<String> writeCharacteristics = new ArrayList<>();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothGatt mGatt;
    private ScanCallback mScanCallback;
    private boolean mConnected;
    /**
     * When true, the next startScan reports only devices that advertise serviceUUID.
     */
    private boolean filterService = false;

    /**
     * Set during service discovery; doWriteValue sends every value through it, and a null here
     * makes writes disconnect.
     */
    private BluetoothGattCharacteristic defaultWriteCharacteristic = null;
    /**
     * The head is the value in flight, or the value just sent; it is removed only when
     * onCharacteristicWrite reports success.
     */
    private LinkedList<byte[]> pendingMessages = new LinkedList<>();
    /**
     * Descriptors still to be written. The head is the write in flight: the device takes one
     * operation at a time, so each next one is written from onDescriptorWrite.
     */
    private LinkedList<BluetoothGattDescriptor> pendingDescriptors = new LinkedList<>();


    /**
     * Keyed by device address; each startScan replaces the map, and connect looks devices up in it
     * by the same key.
     */
    private Map<String,BluetoothDevice> mScanResults;
    private boolean mScanning;
    /**
     * Shared by the scan timeout and the delayed connection report, so stopScan cancels whichever
     * of them is pending.
     */
    private Handler mHandler;

    /**
     * connectedResult uses 0 for connected and 1 for failed or lost; searchResult gets 0 when a
     * scan starts.
     */
    public interface BluetoothHelperDelegate
    {
        void discoveredPeripheral(BluetoothHelper helper, BluetoothDevice device);
        void disconnectedPeripheral(BluetoothHelper helper, BluetoothDevice device);
        void connectedResult(BluetoothHelper helper, Integer result);
        void searchResult(BluetoothHelper helper, Integer result);
        void receivedValue(BluetoothHelper helper, String key, byte[] value);
    }

    /**
     * serviceUUID must be a valid UUID string, since UUID.fromString throws
     * IllegalArgumentException otherwise; both arrays must be non-null.
     */
    public BluetoothHelper(Activity activity, String serviceUUID, BluetoothHelperDelegate delegate,
                           String[] readCharacteristics, String writeCharacteristics[])
    {
        this.delegate = delegate;
        this.activity = activity;
        this.serviceUUID = UUID.fromString(serviceUUID);
        for (int i=0; i<readCharacteristics.length; i++)
        {
            this.readCharacteristics.add(readCharacteristics[i].toLowerCase());
        }
        for (int i=0; i<writeCharacteristics.length; i++)
        {
            this.writeCharacteristics.add(writeCharacteristics[i].toLowerCase());
        }
        // getAdapter returns null on a device without Bluetooth; stopScan checks for that case.
        BluetoothManager bluetoothManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Returns this for chaining; only scans started afterwards use the new setting.
     */
    public BluetoothHelper setFilterService(boolean filter)
    {
        this.filterService = filter;
        return this;
    }


    /**
     * Clears the flag at once, while the link itself drops later through onConnectionStateChange,
     * which closes the GATT client.
     */
    public void disconnect()
    {
        this.mConnected = false;
        if (this.mGatt != null)
        {
            this.mGatt.disconnect();
        }
    }

    /**
     * deviceKey must be an address collected by the latest startScan. autoConnect is false, so
     * this is a direct connection attempt.
     */
    public void connect(String deviceKey)
    {
        stopScan();
        BluetoothDevice device = mScanResults.get(deviceKey);
        this.mGatt = device.connectGatt(this.activity, false, new GattClientCallback());
    }

    public boolean checkConnection()
    {
        return mConnected;
    }

    private byte[] getPendingMessage()
    {
        if (this.pendingMessages.isEmpty())
        {
            return null;
        }
        return this.pendingMessages.removeFirst();
    }

    private void addPendingMessage(byte[] value)
    {
        this.pendingMessages.add(value);
    }

    /**
     * The string is converted to bytes and goes through the same queue as raw writes.
     */
    public boolean writeValue(String value)
    {
        return this.writeValue(StringUtils.bytesFromString(value));
    }

    /**
     * If the queue is empty the value is sent now; if that fails, false is returned and nothing is
     * queued. Otherwise it is appended: it becomes the in-flight head or waits behind it.
     * onCharacteristicWrite sends the rest in order.
     */
    public boolean writeValue(byte[] value)
    {
        if (this.pendingMessages.isEmpty())
        {
            //if there is nothing pending, do it now;
            if (!this.doWriteValue(value))
            {
                return false;
            }
            Log.d("bluetooth", "writtingValue: "+value);
        }
        else
        {
            Log.d("bluetooth", "addingValue: "+value);
        }
        addPendingMessage(value);
        return true;
    }

    /**
     * Sends directly, without touching the queue. Returns false when not connected, when there is
     * no write characteristic (this also disconnects) or when value is empty. Otherwise it returns
     * what writeCharacteristic returns, which only says that the write was started.
     */
    public boolean doWriteValue(byte[] value)
    {
        if(!this.mConnected)
        {
            return false;
        }

        BluetoothGattCharacteristic characteristic = this.defaultWriteCharacteristic;
        if (characteristic == null)
        {
            disconnect();
            return false;
        }
        if (value.length == 0)
        {
            return false;
        }
        characteristic.setValue(value);
        boolean result = this.mGatt.writeCharacteristic(characteristic);
        Log.d("bluetooth", "writeCharacteristicResult "+result);
        return result;
    }

    /**
     * Any open connection is dropped first, and results from earlier scans are discarded with the
     * old map.
     */
    public void startScan()
    {
        disconnect();
        mScanResults = new HashMap<>();
        mScanCallback = new BtleScanCallback(mScanResults);
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        List<ScanFilter> filters = new ArrayList<>();
        if (this.filterService)
        {
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(this.serviceUUID)).build();
            filters.add(scanFilter);
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
        // A Handler built without a Looper binds to the calling thread's Looper, so startScan must
        // run on a thread that has one, such as the main thread.
        mHandler = new Handler();
        mHandler.postDelayed(this::stopScan, SCAN_PERIOD);
        mScanning = true;

        this.delegate.searchResult(this, 0);
    }

    public void stopScan()
    {
        // The scanner is only told to stop while a scan is running and the adapter is on; the
        // fields are reset in every case.
        if (mScanning && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothLeScanner != null)
        {
            mBluetoothLeScanner.stopScan(mScanCallback);
            scanComplete();
        }
        mScanCallback = null;
        mScanning = false;
        // Drops the pending delayed stop, so it cannot stop a scan started later.
        if (mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
    }

    private void scanComplete()
    {
        Log.d("GLO_scan", "scan Results "+ mScanResults.size());
        if (mScanResults.isEmpty())
        {
            return;
        }

        for (String deviceAddr:mScanResults.keySet())
        {
            BluetoothDevice device = mScanResults.get(deviceAddr);

        }
    }

    public void notifyDisconnection(BluetoothDevice device)
    {
        this.delegate.disconnectedPeripheral(this, device);
    }

    /**
     * Only a lost connection is reported here, as connectedResult 1; success is reported from
     * onServicesDiscovered.
     */
    public void setConnected(boolean connected)
    {
        this.mConnected = connected;
        if(!this.mConnected)
            this.delegate.connectedResult(this, 1);
    }

    /**
     * Keeps the map it was created with, so late results from an old scan go into that map and not
     * into one made by a later startScan.
     */
    private class BtleScanCallback extends ScanCallback
    {

        private Map<String, BluetoothDevice> mScanResults;

        BtleScanCallback(Map<String, BluetoothDevice> scanResults)
        {
            mScanResults = scanResults;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            addScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            for (ScanResult result : results)
            {
                addScanResult(result);
            }
        }

        private void addScanResult(ScanResult result)
        {
            // Map updates and delegate calls happen on the UI thread. discoveredPeripheral fires
            // only the first time an address is seen, while later sightings just refresh the
            // stored device.
            activity.runOnUiThread(()->{
                BluetoothDevice device = result.getDevice();
                String deviceAddress = device.getAddress();
                Log.d("BH", "device Address:" + deviceAddress + "; "+ device.getName() + "; " + device.getUuids());
                if (!mScanResults.containsKey(deviceAddress))
                {
                    delegate.discoveredPeripheral(BluetoothHelper.this, device);
                }
                mScanResults.put(deviceAddress, device);
            });
        }

        @Override
        public void onScanFailed(int errorCode)
        {
        }
    }

    private class GattClientCallback extends BluetoothGattCallback
    {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);
            // Any status other than success ends the connection: the client is closed and
            // setConnected reports the failure.
            if (status == BluetoothGatt.GATT_FAILURE)
            {
                disconnect();
                gatt.close();
                setConnected(false);
                return;
            }
            else if (status != BluetoothGatt.GATT_SUCCESS)
            {
                disconnect();
                gatt.close();
                setConnected(false);
                return;
            }
            // Once connected, discovery continues in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                setConnected(true);
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // A disconnect is reported through disconnectedPeripheral, not through
                // connectedResult.
                notifyDisconnection(gatt.getDevice());
                // Releases the client that disconnected. A later connect creates a new mGatt.
                gatt.close();
                mConnected = false;
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);

            // A failed discovery returns without notifying the delegate.
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                return;
            }
            // Matches the service UUID ignoring case; null if the device lacks the service, which
            // ends the connection as failed.
            BluetoothGattService smartService = findService(gatt, serviceUUID.toString());
            if (smartService == null)
            {
                disconnect();
                setConnected(false);
                return;
            }
            Set<String> readCharsSet = new HashSet<String>(readCharacteristics);
            // Lowercased like the characteristic UUIDs compared against it.
            Set<String> writeCharsSet = new HashSet<String>(writeCharacteristics);
            List<BluetoothGattCharacteristic> characteristics = smartService.getCharacteristics();
            // A new subscription round: descriptors left from a dropped connection are not waited on.
            pendingDescriptors.clear();

            for (BluetoothGattCharacteristic characteristic: characteristics)
            {
                if (characteristic == null)
                    continue;
                String uuid = characteristic.getUuid().toString().toLowerCase();
                // Notifications are enabled on every characteristic of the service, not only on
                // the read ones.
                gatt.setCharacteristicNotification(characteristic, true);

                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor:descriptors)
                {
                    Log.d("BL", "subscribing to descriptor:" + descriptor.getUuid().toString() +" for characteristic:"+uuid);
                    // Every descriptor of the characteristic is queued with the
                    // enable-notification value.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    pendingDescriptors.add(descriptor);
                }
                // If several characteristics match, the last one in service order becomes the
                // write target.
                if (writeCharsSet.contains(uuid))
                {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    defaultWriteCharacteristic = characteristic;
                }
            }
            if (!pendingDescriptors.isEmpty())
            {
                // Starts the chain: only the head is written here, and onDescriptorWrite writes
                // the rest.
                gatt.writeDescriptor(pendingDescriptors.peekFirst());
            }
            // After 100 ms on the UI thread the delegate gets 0 if the link is still up and 1
            // otherwise; descriptor writes may still be running. Replacing mHandler means a
            // stopScan within that window cancels this report.
            activity.runOnUiThread(() ->
            {
                mHandler = new Handler();
                mHandler.postDelayed(() ->
                        delegate.connectedResult(BluetoothHelper.this, mConnected?0:1), 100);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d("bluetooth", "onCharacteristicWrite: "+status);
            // On success the head (the write just confirmed) is dropped and the next value is
            // sent; it stays at the head until its own confirmation. On failure the link is
            // dropped and the queue is kept.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                pendingMessages.removeFirst();
                if (pendingMessages.isEmpty())
                {
                    Log.d("bluetooth", "noMoreValues");
                }
                else
                {
                    byte[] value = pendingMessages.peekFirst();
                    doWriteValue(value);
                    Log.d("bluetooth", "writtingValueCallback: "+value);
                }
            }
            else
            {
                disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorWrite(gatt, descriptor, status);
            // The head is dropped whatever the status. For three descriptors A, B and C: A is
            // written at discovery, A's callback writes B, B's writes C, and C's empties the
            // queue.
            pendingDescriptors.pollFirst();
            if (!pendingDescriptors.isEmpty())
            {
                gatt.writeDescriptor(pendingDescriptors.peekFirst());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                readCharacteristic(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications and successful reads both reach the delegate in the same way.
            readCharacteristic(characteristic);
        }

        private void enableCharacteristicNotification(BluetoothGatt gatt,
                                                      BluetoothGattCharacteristic characteristic)
        {
            boolean characteristicWriteSuccess =
                    gatt.setCharacteristicNotification(characteristic, true);
        }

        private void readCharacteristic(BluetoothGattCharacteristic characteristic)
        {
            byte[] msg = characteristic.getValue();
            // UUID.toString gives lowercase hex, which becomes the key passed to receivedValue.
            String uuid = characteristic.getUuid().toString();
            delegate.receivedValue(BluetoothHelper.this, uuid, msg);
        }
    }

    /**
     * Returns the first discovered service whose UUID matches ignoring case, or null when there is
     * none.
     */
    private BluetoothGattService findService(BluetoothGatt gatt, String uuid)
    {
        for (BluetoothGattService service : gatt.getServices())
        {
            if (uuidMatches(service.getUuid().toString(), uuid))
            {
                return service;
            }
        }
        return null;
    }

    /**
     * True if any of values equals uuid ignoring case; false when values is empty.
     */
    private boolean uuidMatches(String uuid, String... values)
    {
        for (String val : values)
        {
            if (uuid.equalsIgnoreCase(val))
            {
                return true;
            }
        }
        return false;
    }
}
