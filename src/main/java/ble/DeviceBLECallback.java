/*
 * Asks a connected device for its network status over GATT and hands the reply to
 * ScorerBLERead.NetChecker. Once connected, the services are discovered, the two network checker
 * characteristics are cached and the services are checked with DeviceManager. After 2 seconds an
 * MTU of 256 is requested, 2 seconds after that the realm is written, and 4 seconds after the
 * matching write completion the result is read. A failed step, and any characteristic read, ends
 * with disconnect and close. A disconnect before the read is done leads to up to three reconnect
 * attempts.
 */
package ble;

import amazon.AppHelper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.velrinia.Device;
import com.velrinia.DeviceManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceBLECallback extends BluetoothGattCallback {

    static int api = 7;
    Context context = null;
    BluetoothGattCharacteristic networkCheckWriteCharacteric = null;
    BluetoothGattCharacteristic networkCheckReadCharacteric = null;
    boolean isNetworkWriteDone = false;
    boolean isNetworkReadDone = false;
    boolean isMtuSetDone = false;
    int totalRetries = 0;

    /**
     * totalRetries is never reset, so the instance makes at most three connect calls over its
     * lifetime. For example, if connect returns false each time on the first disconnect, the loop
     * runs three times, and later disconnects make no attempt.
     */
    void processDisconnect(BluetoothGatt gatt)
    {
        while ((! isNetworkReadDone) && (totalRetries < 3))
        {
            totalRetries++;
            if (gatt.connect())
                break;
        }
    }

    void setContext(Context ctxt) {
        this.context = ctxt;
    }

    /**
     * The realm is both the value written and the value that onCharacteristicWrite compares the
     * echoed value against.
     */
    String getRealm()
    {
        return AppHelper.getRealm();
    }

    /**
     * Returns false without touching gatt when the read characteristic was not discovered;
     * otherwise returns whether the read request was queued.
     */
    public boolean networkCheckerReadCharacteristic(BluetoothGatt gatt)
    {
        boolean status = false;
        if (networkCheckReadCharacteric == null)
            return status;

        status = gatt.readCharacteristic(networkCheckReadCharacteric);

        return status;
    }

    /**
     * Unlike the read helper, this expects networkCheckWriteCharacteric to be set.
     * onServicesDiscovered ensures that before the MTU step that leads here.
     */
    public boolean networkCheckerWriteCharacteristic(BluetoothGatt gatt)
    {
        boolean status = false;
        // lets write the network check info now
        final BluetoothGattCharacteristic networkCheckCharact = networkCheckWriteCharacteric;
        networkCheckCharact.setValue(getRealm().getBytes());
        if (gatt.writeCharacteristic(networkCheckCharact)) {
            status = true;
        }
        return status;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        boolean isValidDevice = false;
        List<BluetoothGattService> myServices = gatt.getServices();

        for (int i = 0; i < myServices.size(); i++) {
            myServices.get(i).getUuid();
        }
        for (int i = 0; i < myServices.size(); i++) {
            myServices.get(i).getUuid();
            BluetoothGattService service = myServices.get(i);
            if (networkCheckWriteCharacteric == null) {
                networkCheckWriteCharacteric = service.getCharacteristic(DeviceManager.networkCheckerWriteOnlyCharacteristicUUID);
            }
            if (networkCheckReadCharacteric == null) {
                networkCheckReadCharacteric= service.getCharacteristic(DeviceManager.networkCheckerReadOnlyCharacteristicUUID);
            }
            // One service accepted by DeviceManager.checkCharacteristics is enough to mark the
            // device valid.
            if (DeviceManager.getInstance().checkCharacteristics(service)) {
                isValidDevice = true;
            }

        }
        // Both a recognised service and the write characteristic are needed to continue; otherwise
        // the connection is dropped at once. The read characteristic may still be null, and the
        // read helper handles that case.
        if ((isValidDevice) && (null != networkCheckWriteCharacteric)) {
            /*
             * requestMtu is an asynchronous function
             * onMtuChanged() is called when this function is called.
             * gatt.writeCharacteristic is called from onMtuChanged Call back
             */
            final BluetoothGatt mGatt = gatt;
            // The delayed MTU request runs on a one-shot Timer that cancels itself inside run, so
            // its thread ends.
            final Timer timer = new Timer();
            TimerTask lTimerTask = new TimerTask()
            {
                @Override
                public void run() {
                    timer.cancel();
                    mGatt.requestMtu(256);
                }
            };
            timer.schedule(lTimerTask, 2000);
        } else {
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // get characteristics
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i("", "Disconnected from GATT server.");
            processDisconnect(gatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        // Any read, successful or not, ends the connection below. Only a non-null value from the
        // network checker read UUID is parsed.
        String uuid = characteristic.getUuid().toString();
        byte []rawValue = characteristic.getValue();
        String value = null;
        if (null != rawValue) {
            Log.d("BLE", "onCharacteristicRead: Read some data successfull:" + uuid);
            value = new String(rawValue, StandardCharsets.UTF_8);
        }
        else
        {
            Log.d("BLE", "Network Characteristics failed:" + uuid);
        }
        if (uuid.equalsIgnoreCase(DeviceManager.networkCheckerReadOnlyCharacteristicUUID_str) && null != rawValue)
        {
            // The parsed result goes to a fresh Device that is marked as found by BLE rather than
            // by network discovery, with this gatt passed to setPeripheral.
            Device device = new Device();
            Log.d("BLE", "onCharacteristicRead: calling NetChecker to parse network Characteristics");
            device.setNetDiscovery(false);
            device.setBLEDiscovery(true);
            device.setPeripheral(gatt);
            ScorerBLERead.NetChecker(value, device);
            // Setting this stops processDisconnect from trying to reconnect after the close below.
            isNetworkReadDone = true;
        }
        gatt.disconnect();
        gatt.close();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        String uuid = characteristic.getUuid().toString();

        byte []rawValue = characteristic.getValue();
        String value = null;
        if (null != rawValue) {
            // The written value is taken back from the characteristic and compared with the realm,
            // ignoring case. Only a match schedules the read.
            value = new String(rawValue);
        }

        final BluetoothGatt mGatt = gatt;

        Log.d("BLE", "onCharacteristicWrite: called for uuid:" + uuid);

        if (uuid.equalsIgnoreCase(DeviceManager.networkCheckerWriteOnlyCharacteristicUUID_str) && null != value && value.equalsIgnoreCase(getRealm())) {
            final Timer timer = new Timer();
            TimerTask lTimerTask = new TimerTask()
            {
                @Override
                public void run() {
                    timer.cancel();
                    // lets read the network check result now
                    if (! networkCheckerReadCharacteristic(mGatt)) {
                        mGatt.disconnect();
                        mGatt.close();
                    }
                }
            };
            // Pauses 4000 ms before reading the result. A read that cannot be queued drops the
            // connection.
            timer.schedule(lTimerTask, 4000);
        }

    }


    /**
     * These overrides only defer to the base class.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        final BluetoothGatt mGatt = gatt;

        // A failed MTU request ends the connection. On success the realm write follows after 2
        // seconds, and a write that cannot be queued also drops the connection.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            //MTU has been set so lets write to the characteristic
            // wait 2 seconds
            final Timer timer = new Timer();
            TimerTask lTimerTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    // lets write the network check info now
                    if (! networkCheckerWriteCharacteristic(mGatt)) {
                        mGatt.disconnect();
                        mGatt.close();
                    }
                }
            };
            timer.schedule(lTimerTask, 2000);
        } else {
            gatt.disconnect();
            gatt.close();
        }
    }
}
