/*
 * Connects to a scorer over BLE, writes the string from AppHelper.getRealm() to a write
 * characteristic, waits three seconds, then reads a read characteristic and passes its UTF-8 text
 * to ScorerBLERead.NetChecker. GetDeviceNetworkCharacteristic schedules a 15-second timeout and
 * opens the GATT connection. The anonymous BluetoothGattCallback then moves through connect,
 * service discovery, write and the delayed read. Once the connection is started, results reach the
 * caller only through processCallback, and callbackProcessed makes it fire at most once. The flag
 * is never reset, so an instance serves a single attempt.
 */
package ble;

import amazon.AppHelper;

import android.bluetooth.BluetoothDevice;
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
import com.velrinia.ErrorStringsEng;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the state of one network-check attempt, shared between the calling thread, the timer
 * threads and the GATT callback.
 */
public class GetNetworkCharacteristic {

    BluetoothLeService bluetoothLeService;
    DeviceManager deviceManager;

    String rpiId = null;
    Context ctxt = null;

    /**
     * Filled during service discovery with the first matching characteristic found in any service;
     * null if the device lacks it.
     */
    BluetoothGattCharacteristic networkCheckerRead = null;
    BluetoothGattCharacteristic  networkCheckerWrite = null;
    /**
     * Assigned only after connectGatt returns non-null; processCallback uses it to disconnect and
     * close the connection.
     */
    BluetoothGatt gGatt = null;
    boolean successfullWrite = false;
    CustomBLECallback callback = null;
    TimerTask timerTask = null;
    Timer timer = null;
    boolean isTimedOut = false;
    int bytesToWrite = 100;
    byte[] lastWritten = null;

    /**
     * Set once by processCallback; every GATT callback checks it first so late events after a
     * result or timeout are ignored.
     */
    boolean callbackProcessed = false;

    public GetNetworkCharacteristic(String deviceId, Context ctxt, CustomBLECallback callback)
    {
        this.rpiId = deviceId;
        this.ctxt = ctxt;
        this.callback = callback;
    }

    /**
     * Synchronized because the timeout task and the GATT callbacks run on different threads and
     * could both try to report. It assumes timer is non-null, so GetDeviceNetworkCharacteristic
     * must have run first.
     */
    synchronized void processCallback(BLEStatusObject obj){
        if(callbackProcessed){
            return;
        }
        if((gGatt != null)){
            gGatt.disconnect();
            gGatt.close();
        }
        timer.cancel();
        callbackProcessed = true;
        callback.onCompletion(obj);
    }
    /**
     * Looks the scorer up in the DeviceManager singleton and disconnects its existing GATT link
     * before returning the underlying BluetoothDevice. It returns null when the scorer or its
     * peripheral is unknown.
     */
    private BluetoothDevice getBluetoothDevice(String scorerId){
        //Getting the Scorer Via Bluetooth.
        Device scorer = DeviceManager.getInstance().getDevice(scorerId);
        if((scorer == null)||(scorer.peripheral == null)){
            return null;
        }
        scorer.peripheral.disconnect();
        // Blocks the calling thread for one second after the disconnect, before a new connection
        // is opened.
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scorer.peripheral.getDevice();
    }

    /**
     * Returns true only when a connection attempt was started, not when data was read; the actual
     * result arrives later through the callback. If connectGatt returns null, false is returned,
     * but the 15-second timer is already running and will still report a timeout.
     */
    public boolean GetDeviceNetworkCharacteristic(){
        BluetoothDevice device = getBluetoothDevice(rpiId);
        if(device == null){
            return false;
        }

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                isTimedOut = true;
                BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLETimeOut, "", ErrorStringsEng.ScorerBLETimeOut);
                processCallback(statusObject);
            }
        };

        // 15000 ms bounds the whole sequence, including the fixed 3-second wait before the read.
        timer.schedule(timerTask, 15000);

        // autoConnect is false, so this is a direct connection attempt rather than a background
        // reconnect.
        BluetoothGatt mGatt = device.connectGatt(ctxt, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if(callbackProcessed){
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices(); //Now Get the Service of the Raspberry Pi.
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLEConnectionNotAvailable, "", ErrorStringsEng.ScorerBLEConnectionNotAvailable);
                    processCallback(statusObject);
                    Log.i("", "Disconnected from GATT server.");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                if(callbackProcessed){
                    return;
                }
                List<BluetoothGattService> myServices = gatt.getServices();

                // The null checks keep the first match for each UUID, so later services cannot
                // overwrite a characteristic already found.
                for (int i = 0; i < myServices.size(); i++) {
                    BluetoothGattService service = myServices.get(i);
                    if(networkCheckerRead ==  null) {
                        networkCheckerRead = service.getCharacteristic(DeviceManager.networkCheckerReadOnlyCharacteristicUUID);
                    }

                    if(networkCheckerWrite ==  null) {
                        networkCheckerWrite = service.getCharacteristic(DeviceManager.networkCheckerWriteOnlyCharacteristicUUID);
                    }

                }

                // If no write characteristic was found, nothing is reported here and the attempt
                // ends only when the timeout fires.
                if(networkCheckerWrite != null) {
                    String stringToWrite = AppHelper.getRealm();
                    networkCheckerWrite.setValue(stringToWrite.getBytes());

                    // writeCharacteristic returns false when the request could not be started; the
                    // outcome of a started write comes in onCharacteristicWrite.
                    if(!gatt.writeCharacteristic(networkCheckerWrite)){
                        BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLECommunicationBreak, "", ErrorStringsEng.ScorerBLECommunicationBreak);
                        processCallback(statusObject);
                        gatt.disconnect();
                        gatt.close();
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                if(callbackProcessed){
                    return;
                }

                byte[] readCharacteristicValue = characteristic.getValue();

                if (readCharacteristicValue == null) {
                    BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLECommunicationBreak, "", ErrorStringsEng.ScorerBLECommunicationBreak);
                    processCallback(statusObject);
                    return;
                }
                // Decoded before the UUID check, but only used when the UUID matches the read
                // characteristic.
                String netCheckerData = new String(readCharacteristicValue, StandardCharsets.UTF_8);
                // UUIDs are compared as strings, ignoring case, against the characteristic found
                // in discovery.
                if ((networkCheckerRead != null) && (characteristic.getUuid().toString().equalsIgnoreCase(networkCheckerRead.getUuid().toString()))) {
                    String characteristicData = new String(characteristic.getValue(), StandardCharsets.UTF_8);
                    // A fresh Device, marked as found over BLE and not over the network, carries
                    // this gatt into NetChecker. The caller then gets code 0 with the raw text as
                    // data.
                    Device scorer = new Device();
                    Log.d("BLE", "onCharacteristicRead: calling NetChecker to parse network Characteristics");
                    scorer.setNetDiscovery(false);
                    scorer.setBLEDiscovery(true);
                    scorer.setPeripheral(gatt);
                    ScorerBLERead.NetChecker(netCheckerData, scorer);
                    BLEStatusObject statusObject = new BLEStatusObject(0, characteristicData, "success");
                    processCallback(statusObject);

                }else{
                    BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLECommunicationBreak, "", ErrorStringsEng.ScorerBLECommunicationBreak);
                    processCallback(statusObject);
                    return;
                }


            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                if(callbackProcessed){
                    return;
                }

                // networkCheckerWrite is non-null here because a write is only issued after it was
                // found.
                if ((characteristic.getUuid().toString().equalsIgnoreCase(networkCheckerWrite.getUuid().toString()))) {
                    byte[] valueWritten = characteristic.getValue();
                    String strValueWritten = null;
                    if(valueWritten != null){
                        strValueWritten = new String(valueWritten);
                    }
                    // Confirms that the written value matches the realm: for realm "abc", the
                    // characteristic must hold the bytes of "abc", decoded with the default
                    // charset, before the read is scheduled.
                    if(strValueWritten != null && strValueWritten.equals(AppHelper.getRealm())) {
                        // BLE WRITE successful.

                        final Timer timer = new Timer();


                        // Uses its own local Timer, which shadows the field, so the 3-second delay
                        // is separate from the overall timeout. The task cancels this timer after
                        // its single run.
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                // readCharacteristic returning false means the read could not be
                                // started; a started read completes in onCharacteristicRead.
                                if(!gatt.readCharacteristic(networkCheckerRead)){
                                    BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLECommunicationBreak, "", ErrorStringsEng.ScorerBLECommunicationBreak);
                                    processCallback(statusObject);
                                }

                            }
                        };

                        // Read the result after a short delay.
                        timer.schedule(timerTask, 3000);

                    }else{
                        BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLECommunicationBreak, "", ErrorStringsEng.ScorerBLECommunicationBreak);
                        processCallback(statusObject);
                    }
                }else{
                    BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLECommunicationBreak, "", ErrorStringsEng.ScorerBLECommunicationBreak);
                    processCallback(statusObject);

                }
            }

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
            }
        });

        if (mGatt != null) {
            gGatt = mGatt;
            return true;
        }
        else {
            return false;
        }
    }

    public boolean getStatus(){
        return successfullWrite;
    }
}
