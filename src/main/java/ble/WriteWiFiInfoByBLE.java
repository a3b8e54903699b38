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
import com.velrinia.WiFiAccessPointManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class WriteWiFiInfoByBLE {
    String rpiId = null;
    Context ctxt = null;
    BluetoothLeService bluetoothLeService;
    DeviceManager deviceManager;

    BluetoothGattCharacteristic wifWrite = null;
    BluetoothGattCharacteristic wifiRead = null;

    boolean successfullWrite = false;
    byte[] reliableWrite = null;
    int reliableWriteIndex = 0;
    int bytesToWrite = 100;
    byte lastWritten[] = null;

    boolean isTransactionInUse = false;

    public WriteWiFiInfoByBLE(final String rpiId, Context context){
        this.rpiId = rpiId;
        this.ctxt = context;
    }

    // looks up the Bluetooth device of a known device by its id
    private BluetoothDevice getBluetoothDevice(String id)
    {
        DeviceManager devManager = DeviceManager.getInstance();
        Device tempDevice = devManager.getDevice(id);
        BluetoothDevice bluetoothDevice = null;

        if(tempDevice != null && tempDevice.peripheral != null)
        {
            bluetoothDevice = tempDevice.peripheral.getDevice();
        }

        return bluetoothDevice;
    }

    /**
     * Connects and writes a character service
     * @return True if successfully started writing process otherwise false
     */
    public boolean writeWiFiSettingsToDevice() {
        BluetoothDevice device = getBluetoothDevice(this.rpiId);
        BluetoothGatt gatt = null;
        boolean bToReturn = false;

        if(device != null) {



            gatt = device.connectGatt(this.ctxt, false, new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                    super.onConnectionStateChange(gatt, status, newState);

                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Attempts to discover services after successful connection.
                        gatt.discoverServices();

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        isTransactionInUse = false;
                        gatt.close();
                        Log.i("", "Disconnected from GATT server.");
                    }

                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {


                    super.onServicesDiscovered(gatt, status);
                    List<BluetoothGattService> myServices = gatt.getServices();
                    for (int i = 0; i < myServices.size(); i++) {
                        BluetoothGattService service = myServices.get(i);
                        if (wifWrite == null) {
                            wifWrite = service.getCharacteristic(DeviceManager.writeOnlyCharacteristicUUID);
                        }
                        if(wifiRead == null) {
                            wifiRead = service.getCharacteristic(DeviceManager.wifiCheckerReadOnlyCharacteristicUUID);
                        }
                    }

                    if(wifWrite!=null) {

                        WiFiAccessPointManager wifiMgr      = WiFiAccessPointManager.getInstance();
                        byte[] supplicant_encrypted         = wifiMgr.createWpaSupplicantString_encrypted_data();

                        // Request an MTU that holds the payload and the 3 byte ATT header
                        gatt.requestMtu(supplicant_encrypted.length + 3);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);

                    // checks wifiRead characteristic is not null so there is no read errors on the device
                    // obtains the string based on encoding
                    if(wifiRead != null && characteristic.getUuid().toString().equalsIgnoreCase(wifiRead.getUuid().toString()))
                    {
                        new String(characteristic.getValue(), StandardCharsets.UTF_8);
                        Log.d("", "");
                        isTransactionInUse = false;
                        gatt.close();
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);

                    boolean isReliableWrite = false;
                    if(reliableWrite!=null)
                    {
                        isReliableWrite = true;
                    }

                    if(isReliableWrite)
                    {
                        // checks if the characteristic is the same
                        if(characteristic.getUuid().toString().equalsIgnoreCase(wifWrite.getUuid().toString()))
                        {
                            // checks if the write is the same as the last write, if not cancel it
                            if(!(characteristic.getValue() == lastWritten))
                            {
                                // cancels current write
                                gatt.abortReliableWrite();
                            }
                            else
                            {
                                // checks if the data is all written
                                int bytes_remainining = reliableWrite.length - reliableWriteIndex;
                                if(bytes_remainining == 0)
                                {
                                    // executes reliable write if everything has been written
                                    if(!gatt.executeReliableWrite())
                                    {
                                        // ends the write operation
                                        isTransactionInUse = false;
                                        gatt.close();
                                    }

                                }
                                else
                                {
                                    // CASE 1: more things need to be written
                                    // Determines what to write
                                    int length  = bytesToWrite;
                                    if(length > bytes_remainining)
                                    {
                                        length      = bytes_remainining;
                                    }
                                    byte[] data = new byte[length];
                                    System.arraycopy(reliableWrite,reliableWriteIndex, data,0, data.length);

                                    // increments current leading byte of data
                                    reliableWriteIndex += length;

                                    // writes the data to the destination
                                    wifWrite.setValue(data);
                                    lastWritten = data;
                                    gatt.writeCharacteristic(wifWrite);
                                }
                            }
                        }
                    }
                    else
                    {
                        // checks if the characteristic is the same
                        if(characteristic.getUuid().toString().equalsIgnoreCase(wifWrite.getUuid().toString()))
                        {
                            //  check that the data that we're trying to write is the data that is being worked with
                            if(characteristic.getValue() == lastWritten)
                            {
                                // set write as successful
                                successfullWrite = true;

                                // start reading from the device
                                gatt.readCharacteristic(wifiRead);
                            }
                            else
                            {
                                // in some other transaction state
                                isTransactionInUse = false;
                                gatt.close();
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
                    isTransactionInUse = false;
                    gatt.close();
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    super.onReadRemoteRssi(gatt, rssi, status);
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);

                    /// Sets the number of bytes to write
                    bytesToWrite = mtu;

                    // Gets the encrypted supplicant data
                    WiFiAccessPointManager wifiMgr = WiFiAccessPointManager.getInstance();
                    wifiMgr.createWpaSupplicantString();
                    byte[] supplicant_encrypted = wifiMgr.createWpaSupplicantString_encrypted_data();

                    // CASE 1: Mtu should be used
                    if(status == BluetoothGatt.GATT_SUCCESS && supplicant_encrypted.length <= mtu - 3)
                    {
                        wifWrite.setValue(supplicant_encrypted);
                        lastWritten = supplicant_encrypted;
                        gatt.writeCharacteristic(wifWrite);
                    }
                    // CASE 2: an error occured
                    else if(status != BluetoothGatt.GATT_SUCCESS)
                    {
                        // cancels the write transaction
                        isTransactionInUse = false;
                        gatt.close();
                    }
                    // CASE 3: we should use reliable write
                    else if(status == BluetoothGatt.GATT_SUCCESS)
                    {
                        // Reliable write
                        reliableWrite                   = supplicant_encrypted;
                        int length                      = bytesToWrite;
                        if(reliableWrite.length < bytesToWrite)
                        {
                            length  = reliableWrite.length;
                        }
                        byte[] data                     = new byte[length];
                        System.arraycopy(reliableWrite, 0, data, 0, data.length);

                        // begins reliable write that executes when the last send transmission has been checked for integrity
                        gatt.beginReliableWrite();

                        // writes the characteristic
                        wifWrite.setValue(data);
                        lastWritten = data;
                        gatt.writeCharacteristic(wifWrite);

                        // track offset as we write to the characteristics
                        reliableWriteIndex = length;
                    }

                }
            });



            if(gatt != null)
            {
                isTransactionInUse = true;
                bToReturn = true;
            }

        }
        return bToReturn;
    }

    /**
     * Returns true if the transaction is good, otherwise it
     * returns false;
     * @return true if the all instructions were successful
     */
    public boolean getStatus()
    {
        return successfullWrite;
    }

    /**
     * Returns true if there is a transaction in progress
     * @return true if a transaction is in progress
     */
    public boolean isTransactionInProgress()
    {
        return isTransactionInUse;
    }
}
