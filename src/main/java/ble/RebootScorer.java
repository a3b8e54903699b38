/*
 * Asks one peripheral to reboot over BLE and reports a single outcome to a CustomBLECallback.
 * rebootPi schedules a 20 second timeout and looks up the peripheral through DeviceManager by id.
 * It then opens a GATT connection whose callback runs this chain: connected, discover services,
 * find the reboot characteristic, then read it. A successful read of that characteristic is
 * reported as reboot success. Every path, including timeout, disconnect, a missing characteristic
 * and a refused read, ends in the synchronized processCallback, which closes the connection,
 * cancels the timer and notifies the caller once. Every handler checks the shared
 * callbackProcessed latch first.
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

public class RebootScorer {

    BluetoothLeService bluetoothLeService;
    /**
     * Key passed to DeviceManager.getDevice to find the peripheral to reboot.
     */
    String rpiId = null;
    Context ctxt = null;
    /**
     * Set during service discovery to the first matching characteristic found, and compared by
     * UUID in onCharacteristicRead.
     */
    BluetoothGattCharacteristic rebootCharacteristic = null;
    /**
     * Receives exactly one BLEStatusObject, delivered from processCallback.
     */
    CustomBLECallback callback = null;
    boolean successfullWrite = false;
    boolean isTimedOut = true;
    /**
     * Latch set by processCallback. Each GATT handler tests it first, so events that arrive after
     * the result are dropped.
     */
    boolean callbackProcessed = false;
    TimerTask timerTask = null;
    Timer timer = null;
    /**
     * Connection handle kept so processCallback can close it; stays null when connectGatt returned
     * null.
     */
    BluetoothGatt gGatt = null;
    /**
     * Only the accessor methods use this field. rebootPi looks the device up itself through the
     * private getBluetoothDevice(String).
     */
    BluetoothDevice bluetoothDevice = null;

    public RebootScorer(String id, Context context, CustomBLECallback cb) {
        this.rpiId = id;
        ctxt = context;
        callback = cb;
    }


    /**
     * Returns null when DeviceManager has no entry for the id or the entry has no peripheral. The
     * local variable shadows the field of the same name.
     */
    private BluetoothDevice getBluetoothDevice(String rpiId) {
        BluetoothDevice bluetoothDevice = null;


        Device mDevice = null;
        DeviceManager devMgr = DeviceManager.getInstance();
        mDevice = devMgr.getDevice(rpiId);
        if (mDevice != null) {
            if (mDevice.peripheral != null) {
                bluetoothDevice = mDevice.peripheral.getDevice();
            }
        }
        return bluetoothDevice;

    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Only queues an asynchronous read. It returns false when the stack will not start it, and the
     * value arrives later in onCharacteristicRead.
     */
    public boolean rebootPiReadCharacteristic(BluetoothGatt gatt) {
        return gatt.readCharacteristic(rebootCharacteristic);
    }

    // Reports only the first result; later timeouts or GATT events are ignored
    synchronized void processCallback(BLEStatusObject statusObject) {

        // The method is synchronized and checks the flag, so a timer thread and a GATT callback
        // thread that finish together still produce a single report. The flag is set before
        // onCompletion runs, so any call that onCompletion makes back into this method is ignored.
        if (callbackProcessed == false) {
            if (gGatt != null) {
                gGatt.close();
            }
            // Relies on rebootPi having created the timer before any result can be reported.
            timer.cancel();
            callbackProcessed = true;
            callback.onCompletion(statusObject);
        }


    }


    /**
     * Returns true only when connectGatt returned a handle; the outcome itself arrives later
     * through the callback. If no device is found it returns false without reporting anything at
     * once, but the timer is already scheduled, so ScorerBLETimeOut is reported after 20 s.
     */
    public boolean rebootPi() {
        boolean result = false;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Reports a timeout through processCallback. If another result was already
                // reported, processCallback discards this one.
                isTimedOut = true;
                BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLETimeOut, "", ErrorStringsEng.ScorerBLETimeOut);
                processCallback(statusObject);
            }
        };
        // 20000 ms, that is 20 s, covers connecting, service discovery and the read together, not
        // each step separately.
        timer.schedule(timerTask, 20000);
        final BluetoothDevice bluetoothDevice = getBluetoothDevice(rpiId);
        if (bluetoothDevice != null) {
            // autoConnect is false, so this is a direct connection attempt rather than a
            // background wait for the device.
            BluetoothGatt gatt = bluetoothDevice.connectGatt(ctxt, false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    if (callbackProcessed == false) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {

                            // Discovery completes asynchronously in onServicesDiscovered below.
                            gatt.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                            Log.i("", "Disconnected from GATT server.");


                            // A disconnect before any result is reported as a failure. A
                            // disconnect caused by processCallback closing the connection arrives
                            // after the latch is set, so it is ignored.
                            BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLEDisconnected, "", ErrorStringsEng.ScorerBLEDisconnected);
                            processCallback(statusObject);

                        }
                    }
                }


                //////////////////////////////////////////////////////////////////////////////////////////////////////////////
                // New services discovered
                ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    if (callbackProcessed == false) {
                        List<BluetoothGattService> myServices = gatt.getServices();
                        // Scans services in order and stops at the first one that has the
                        // characteristic. For example, with services [A, B, C] where only B has
                        // it, the loop breaks at i = 1 and never looks at C.
                        for (int i = 0; i < myServices.size(); i++) {
                            BluetoothGattService myService = myServices.get(i);

                            if (rebootCharacteristic == null) {
                                rebootCharacteristic = myService.getCharacteristic(DeviceManager.rebootRaspiCharacteristicUUID);
                                if (rebootCharacteristic != null) {
                                    break;
                                }
                            }
                        }
                        if (rebootCharacteristic != null) {
                            // A refused read fails at once. Otherwise the flow waits for
                            // onCharacteristicRead or the timeout.
                            if (rebootPiReadCharacteristic(gatt) == false) {
                                BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerPiRebootOffFailed, "", ErrorStringsEng.ScorerPiRebootOffFailed);
                                processCallback(statusObject);

                            }

                        } else {

                            // No service exposes the reboot characteristic, so the request ends as
                            // a failure without a read.
                            BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerPiRebootOffFailed, "", ErrorStringsEng.ScorerPiRebootOffFailed);
                            processCallback(statusObject);

                        }
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    if (callbackProcessed == false) {

                        // Stays null, so the status object carries a null payload here, where the
                        // other paths pass "".
                        String result = null;
                        int error_code_processCallback;
                        String message_processCallback;
                        // Success needs the UUID strings to match case-insensitively and
                        // GATT_SUCCESS. The bytes that were read are never inspected.
                        if ((rebootCharacteristic != null) && (characteristic.getUuid().toString().equalsIgnoreCase(rebootCharacteristic.getUuid().toString())) && status == BluetoothGatt.GATT_SUCCESS) {

                            // Error code 0 marks success for the caller.
                            error_code_processCallback = 0;
                            message_processCallback = ErrorStringsEng.ScorerPiRebootSuccess;
                            BLEStatusObject statusObject = new BLEStatusObject(error_code_processCallback, result, message_processCallback);
                            processCallback(statusObject);
                        } else {
                            error_code_processCallback = ErrorStringsEng.errScorerPiRebootOffFailed;
                            message_processCallback = ErrorStringsEng.ScorerPiRebootOffFailed;

                            BLEStatusObject statusObject = new BLEStatusObject(error_code_processCallback, result, message_processCallback);
                            processCallback(statusObject);
                        }
                    }

                }

                // The write, notification, descriptor, reliable-write, RSSI and MTU events play no
                // part in the reboot flow and only call super.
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


            if (gatt != null) {
                gGatt = gatt;
                result = true;

            } else {
                // connectGatt gave no handle, so the failure is reported at once, which also
                // cancels the pending timeout.
                BLEStatusObject statusObject = new BLEStatusObject(ErrorStringsEng.errScorerBLEConnectionNotAvailable, "", ErrorStringsEng.ScorerBLEConnectionNotAvailable);
                processCallback(statusObject);

            }

        }
        return result;

    }

    public boolean getStatus() {
        return this.successfullWrite;
    }


}
