/*
 * Connects to a scorer over BLE and starts a read of its turn-off characteristic; a read that
 * completes with GATT_SUCCESS is reported as a power-off success. turnOffRaspi schedules a
 * 20-second timeout, then the GATT callback moves through connect, service discovery and the read.
 * processCallback reports the first outcome to the CustomBLECallback, closes the GATT and cancels
 * the timer. callbackProcessed blocks any later report. No value is written, and the read's status
 * alone decides the result.
 */
package ble;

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

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PowerOffScorer {

    BluetoothLeService bluetoothLeService;

    String rpiId = null;
    Context ctxt = null;
    BluetoothGattCharacteristic turnOffCharacteristic = null;
    CustomBLECallback callback = null;
    boolean successfullWrite = false;
    boolean isTimedOut = true;

    boolean callbackProcessed = false;

    TimerTask timerTask = null;
    Timer timer = null;
    BluetoothGatt gGatt = null;
    /**
     * Set and read only through its accessors; turnOffRaspi finds its device through rpiId
     * instead.
     */
    BluetoothDevice bluetoothDevice = null;

    public PowerOffScorer(String deviceId, Context ctxt, CustomBLECallback callback)
    {
        this.rpiId = deviceId;
        this.ctxt = ctxt;
        this.callback = callback;
    }

    /**
     * Unlike the network check, this leaves the existing peripheral connection open and does not
     * wait before returning.
     */
    private BluetoothDevice getBluetoothDevice(String scorerId){
        //Getting the Scorer Via Bluetooth.
        Device scorer = DeviceManager.getInstance().getDevice(scorerId);
        if((scorer == null)||(scorer.peripheral == null)){
            return null;
        }
        return scorer.peripheral.getDevice();
    }

    public BluetoothDevice getBluetoothDevice(){

        return this.bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice device){
        this.bluetoothDevice = device;

    }



    /**
     * Returns whether the read request was started. turnOffCharacteristic must already be set by
     * service discovery.
     */
    public boolean turnOffPiReadCharacteristic(BluetoothGatt gatt) {
        boolean returnValue = false;
        if (gatt.readCharacteristic(this.turnOffCharacteristic)) {

            returnValue = true;
        } else {
            returnValue = false;
        }

        return returnValue;
    }


    /**
     * Synchronized so the timeout thread and GATT callbacks cannot both report. It closes without
     * calling disconnect first, and relies on turnOffRaspi having created timer.
     */
    synchronized void processCallback(BLEStatusObject obj){
        if(callbackProcessed){
            return;
        }
        if(gGatt != null){
            gGatt.close();
        }
        timer.cancel();
        callbackProcessed = true;
        callback.onCompletion(obj);
    }

    /**
     * The timer is scheduled before the device lookup. If the scorer is unknown, false is returned
     * now and a timeout report still follows after 20 seconds.
     */
    public boolean turnOffRaspi(){

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                isTimedOut = true;
                BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLETimeOut, "", ErrorStringsEng.ScorerBLETimeOut);
                processCallback(statusObject);
            }
        };
        timer.schedule(timerTask, 20000);
        BluetoothDevice device = getBluetoothDevice(this.rpiId);
        if (device != null) {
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
                        Log.i("", "Disconnected from GATT server.");
                        BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLEDisconnected, "", ErrorStringsEng.ScorerBLEDisconnected);
                        processCallback(statusObject);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    if(callbackProcessed){
                        return;
                    }

                    List<BluetoothGattService> myServices = gatt.getServices();
                    // Stops at the first service that exposes the turn-off characteristic.
                    for (int i = 0; i < myServices.size(); i++) {
                        BluetoothGattService service = myServices.get(i);
                        if(turnOffCharacteristic ==  null) {
                            turnOffCharacteristic = service.getCharacteristic(DeviceManager.turnOffRaspiCharacteristicUUID);
                            if(turnOffCharacteristic != null){
                                break;
                            }
                        }
                    }

                    if(turnOffCharacteristic != null) {
                        if(turnOffPiReadCharacteristic(gatt)) {

                            Log.d("", "BLE turn off Read submitted successfully");

                        }else{

                            BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerPiPowerOffFailed, "", ErrorStringsEng.ScorerPiPowerOffFailed);
                            processCallback(statusObject);

                        }
                    }else{
                        // A missing characteristic fails at once instead of waiting for the
                        // timeout.
                        BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerPiPowerOffFailed, "", ErrorStringsEng.ScorerPiPowerOffFailed);
                        processCallback(statusObject);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    if(callbackProcessed){
                        return;
                    }

                    // Success needs a matching UUID and GATT_SUCCESS; the returned value is not
                    // examined and the reported data is null.
                    if ((turnOffCharacteristic != null) && (characteristic.getUuid().toString().equalsIgnoreCase(turnOffCharacteristic.getUuid().toString())) && status == BluetoothGatt.GATT_SUCCESS) {
                        BLEStatusObject statusObject = new BLEStatusObject(0, null, ErrorStringsEng.ScorerPiPowerOffSuccess);
                        processCallback(statusObject);
                    }else{
                        BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerPiPowerOffFailed, null, ErrorStringsEng.ScorerPiPowerOffFailed);
                        processCallback(statusObject);
                    }

                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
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
            // When connectGatt returns null, the failure is reported immediately, which also
            // cancels the pending timeout.
            if (mGatt != null) {
                gGatt = mGatt;
                return true;

            }else{
                BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLEConnectionNotAvailable, "", ErrorStringsEng.ScorerBLEConnectionNotAvailable);
                processCallback(statusObject);
                return false;
            }
        }
        return false;
    }

    public boolean getStatus(){
        return successfullWrite;
    }

}
