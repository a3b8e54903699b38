/*
 * Sends a Wi-Fi access point's encrypted supplicant data to a device over a new BLE GATT
 * connection and reports a single outcome to a CustomBLECallback. writeWiFiSettingsToDevice drops
 * the device's current peripheral link, starts a 30 second timeout and connects. The GATT
 * callbacks then run in a chain: connect, discover services, request an MTU sized to the payload,
 * write the payload, and report on the write. Every report, including the timeout, goes through
 * processCallback, which lets only the first one through, closes the connection and cancels the
 * timer.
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
import com.velrinia.WiFiAccessPoint;
import com.velrinia.WiFiAccessPointManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Each instance holds the state of one write attempt. That state is shared by the caller's thread,
 * the Timer thread and the thread that delivers GATT callbacks.
 */
public class WriteWiFiInfoByBLEv1  {
    BluetoothLeService bluetoothLeService;
    DeviceManager deviceManager;
    /**
     * Key passed to DeviceManager.getInstance().getDevice to find the peripheral whose device is
     * reconnected.
     */
    String rpiId=null;
    Context ctxt=null;
    /**
     * Both characteristics are filled in by onServicesDiscovered. Each keeps the first match found
     * across the discovered services.
     */
    BluetoothGattCharacteristic wifWrite=null;
    BluetoothGattCharacteristic wifiRead=null;
    boolean successfullWrite=false;

    WiFiAccessPoint wiFiAccessPoint=null;
    CustomBLECallback callback=null;
    TimerTask timerTask=null;
    Timer timer=null;
    BluetoothGatt gGatt=null;
    boolean isTimedOut=false;
    /**
     * Starts at 100 and is overwritten with the MTU reported to onMtuChanged.
     */
    int bytesToWrite=100;
    /**
     * Array handed to setValue before the write; onCharacteristicWrite compares the written value
     * against this reference.
     */
    byte[] lastWritten=null;
    /**
     * Never reset, so once an instance has reported, later GATT events and the timeout are
     * ignored.
     */
    boolean callbackProcessed=false;
    // String id represents connectedScorerId
    public WriteWiFiInfoByBLEv1(String id, Context context, CustomBLECallback cb){
        rpiId=id;
        ctxt=context;
        callback=cb;
    }

    /**
     * Synchronized so the timer thread and the GATT callback thread cannot both pass the flag
     * check and report twice. It needs timer to be set, so it is only reached after
     * writeWiFiSettingsToDevice found a device.
     */
    synchronized void processCallback(BLEStatusObject bleStatusObject){
        if(!callbackProcessed){
            // gGatt is only assigned after connectGatt returns, so a report before that skips the
            // close.
            if(gGatt!=null)
                gGatt.close();
            timer.cancel();
            callbackProcessed=true;
            callback.onCompletion(bleStatusObject);
        }

    }

    /**
     * Returns null when the id is unknown or the device has no peripheral; in that case nothing is
     * disconnected.
     */
    private BluetoothDevice getBluetoothDevice(String connectedScorerId){
        BluetoothDevice bluetoothDevice=null;
        Device dev=DeviceManager.getInstance().getDevice(connectedScorerId);
        if(dev!=null && dev.peripheral!=null) {
            dev.peripheral.disconnect();

            try {
                // Blocks the calling thread for one second after the disconnect before the device
                // is reused. An interruption is only printed and the method continues.
                Thread.sleep(1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            bluetoothDevice= dev.peripheral.getDevice();
        }

        return bluetoothDevice;
    }

    /**
     * A true result only means a device was found and connectGatt returned a connection. The real
     * outcome arrives later through the callback. On false no timer is started when the device
     * lookup failed, and no callback follows.
     */
    public boolean writeWiFiSettingsToDevice(final WiFiAccessPoint wiFiAccessPoint){
        boolean result=false;
        this.wiFiAccessPoint=wiFiAccessPoint;
        BluetoothDevice bluetoothDevice = getBluetoothDevice(rpiId);
        if( bluetoothDevice!=null) {
            timer=new Timer();
            timerTask= new TimerTask() {
                @Override
                public void run() {
                    isTimedOut=true;
                    BLEStatusObject bleStatusObject=new BLEStatusObject(
                            ErrorStringsEng.errScorerBLETimeOut,"",
                            ErrorStringsEng.ScorerBLETimeOut);
                    processCallback(bleStatusObject);
                }
            };
            // If nothing has reported within 30000 ms, the timer task reports the BLE timeout
            // status through processCallback.
            timer.schedule(timerTask, 30000);

            // autoConnect is false, so this makes a direct connection attempt rather than waiting
            // for the device to appear.
            BluetoothGatt bluetoothGatt = bluetoothDevice.connectGatt(ctxt, false, new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    if(!callbackProcessed) {
                        // Any disconnect before a report, including one during setup, ends the
                        // attempt with the connection-not-available status.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            gatt.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            BLEStatusObject bleStatusObject=new BLEStatusObject(
                                    ErrorStringsEng.errScorerBLEConnectionNotAvailable,"",
                                    ErrorStringsEng.ScorerBLEConnectionNotAvailable);
                            processCallback(bleStatusObject);
                            Log.i("", "Disconnected from GATT server.");
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    if(!callbackProcessed) {
                        List<BluetoothGattService> myServices = gatt.getServices();
                        // If no service offers the write characteristic, no MTU request is made
                        // and the attempt ends only by timeout or disconnect.
                        for (int k = 0; k < myServices.size(); k++) {
                            BluetoothGattService service = myServices.get(k);
                            if (wifWrite == null)
                                wifWrite = service.getCharacteristic(DeviceManager.writeOnlyCharacteristicUUID);
                            if (wifiRead == null)
                                wifiRead = service.getCharacteristic(DeviceManager.wifiCheckerReadOnlyCharacteristicUUID);
                        }

                        if (wifWrite != null) {

                            WiFiAccessPointManager wiFiAccessPointManager = WiFiAccessPointManager.getInstance();
                            byte[] supplicant_encrypted = wiFiAccessPointManager.createWpaSupplicantString_encrypted_data(wiFiAccessPoint);
                            // The payload is built here only to size the MTU. The 3 extra bytes
                            // cover the ATT write header, so a 180-byte payload requests an MTU of
                            // 183.
                            gatt.requestMtu(supplicant_encrypted.length + 3);
                        }
                    }

                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);

                    if(!callbackProcessed) {
                        if (wifiRead != null) {
                            // UUIDs are compared as case-insensitive strings, so reads of any
                            // other characteristic are ignored.
                            if (characteristic.getUuid().toString().equalsIgnoreCase(wifiRead.getUuid().toString())) {
                                String resultResponse = new String(characteristic.getValue(), StandardCharsets.UTF_8);
                                if(callback!=null) {
                                    int errorCode=-1;
                                    String errorMsg="failure";
                                    // Example: {"result":"OK"} gives code 0 and the success
                                    // message. Valid JSON whose result is anything else keeps -1
                                    // and "failure". Unparsable text or a missing "result" key
                                    // gives the network-not-available status. The raw response is
                                    // passed along in every case.
                                    try {
                                        JSONObject jsonObject = new JSONObject(resultResponse);
                                        if (jsonObject.getString("result").equalsIgnoreCase("ok")) {
                                            errorCode=0;
                                            errorMsg=ErrorStringsEng.WiFiLANConnectionSuccess;
                                        }
                                    } catch (Exception ex) {
                                        errorCode=ErrorStringsEng.errScorerWiFiNetworkNotAvailable;
                                        errorMsg=ErrorStringsEng.ScorerWiFiNetworkNotAvailable;
                                        ex.printStackTrace();
                                    }
                                    BLEStatusObject bleStatusObject=new BLEStatusObject(
                                            errorCode,resultResponse,errorMsg);
                                    processCallback(bleStatusObject);
                                }
                                Log.d("","");
                            }
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);

                    if(!callbackProcessed) {
                        if (characteristic.getUuid().toString().equalsIgnoreCase(wifWrite.getUuid().toString())) {
                            // The == test compares array identity, not contents. Success is
                            // reported only when getValue returns the same array object stored in
                            // lastWritten; any other array takes the communication-break branch.
                            if (characteristic.getValue() == lastWritten) {
                                successfullWrite = true;
                                BLEStatusObject bleStatusObject=new BLEStatusObject(0,new String(lastWritten, StandardCharsets.UTF_8),
                                        "success");
                                processCallback(bleStatusObject);
                            }
                            else{
                                BLEStatusObject bleStatusObject=new BLEStatusObject(
                                        ErrorStringsEng.errScorerBLECommunicationBreak,"",
                                        ErrorStringsEng.ScorerBLECommunicationBreak);
                                processCallback(bleStatusObject);
                            }
                        }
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
                    // This handler does not check callbackProcessed. The payload is rebuilt here
                    // and written in one characteristic write.
                    bytesToWrite = mtu;
                    WiFiAccessPointManager wiFiAccessPointManager = WiFiAccessPointManager.getInstance();
                    wiFiAccessPointManager.createWpaSupplicantString();
                    byte[] supplicant_encrypted = wiFiAccessPointManager.createWpaSupplicantString_encrypted_data(wiFiAccessPoint);
                    // On a failed MTU change nothing is written, so the attempt ends only by
                    // timeout or disconnect.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        wifWrite.setValue(supplicant_encrypted);
                        lastWritten = supplicant_encrypted;
                        gatt.writeCharacteristic(wifWrite);
                    }
                }
            });
            // If connectGatt returns null the method returns false, but the timer is already
            // scheduled, so the callback still receives the timeout status after 30 seconds.
            if(bluetoothGatt!=null) {
                gGatt=bluetoothGatt;
                result=true;
            }
        }
        return result;
    }
    /**
     * True only after the write callback matched lastWritten. The read-response path never sets
     * it.
     */
    public boolean getStatus(){
        return successfullWrite;
    }
}
