/*
 * Shared GATT callback that drives a handshake with scorer peripherals, plus a manual test path.
 * After connecting it discovers services. For an address DeviceManager does not know yet, it
 * registers a Device for the first service that passes checkCharacteristics and writes the realm
 * to the network-checker characteristic. A confirmed realm write leads, after a 2 s pause, to a
 * network-checker read. That read's result sets the discovery flags, is parsed by ScorerBLERead,
 * and then closes the connection. Known addresses go instead to test_Scorer_ble, which issues one
 * request chosen by the static api value. Every characteristic read is also sent to the listeners
 * in ScorerBLECallbacksContainer.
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
import com.velrinia.WiFiAccessPointManager;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class ScorerBLECallback extends BluetoothGattCallback {


    // Selects which characteristic test_Scorer_ble exercises
    static int api = 7;
    Context context = null;

    BluetoothGatt mGatt = null;


    void setContext(Context ctxt) {
        this.context = ctxt;
    }


    /**
     * Registers a logging listener under "ACTIVITY1". Only the first registration under that key
     * is kept, so repeat calls leave the map unchanged. It then issues at most one request, chosen
     * by api; values 8, 9 and any other value send nothing. With api = 7 it starts a
     * device-register read, whose result returns through onCharacteristicRead.
     */
    public void test_Scorer_ble(Device device) {


        DeviceManager devMgr = DeviceManager.getInstance();


        BLETransactionManager.test_transactions();


        // The listener only logs the text passed to onWiFiReadCharacteristics.
        PerScorerBLECallbacks perScorerBLECallbacks = new PerScorerBLECallbacks() {
            @Override
            public void onWiFiReadCharacteristics(String message_str) {

                Log.d("", message_str);


            }
        };
        ScorerBLECallbacksContainer.AddPerScorerBLECallback("ACTIVITY1", perScorerBLECallbacks);


        if (api == 0) {
            // A fixed realm encoded with the platform default charset, whereas api 5 encodes its
            // text explicitly as UTF-8.
            String realm = "pub";
            byte[] message;
            message = realm.getBytes();
            devMgr.networkCheckerWriteCharastaristic(device, message);
        }


        if (api == 1) {
            devMgr.networkCheckerCharastaristic(device);
        }


        if (api == 2) {
            // Builds a test access point and its supplicant text, then writes the encrypted bytes
            // to the device's write characteristic.
            WiFiAccessPointManager wiFiAccessPointManager = WiFiAccessPointManager.getInstance();
            wiFiAccessPointManager.makeTestAccessPoint();
            wiFiAccessPointManager.createWpaSupplicantString();
            byte[] supplicant_encrypted = wiFiAccessPointManager.createWpaSupplicantString_encrypted_data();

            devMgr.writeToDeviceCharastaristic(device, supplicant_encrypted);
        }


        if (api == 3) {
            devMgr.readFromDeviceCharacteristic(device);
        }
        if (api == 4) {


            devMgr.bleMtuSizeCharacteristic(device);
        }


        if (api == 5) {


            String wifi_ssid = "bitskey";
            byte[] message = wifi_ssid.getBytes(Charset.forName("UTF-8"));

            devMgr.wifiCheckerWriteCharastaristic(device, message);
        }


        if (api == 6) {


            devMgr.wifiCheckerReadCharastaristic(device);
        }

        if (api == 7) {

            devMgr.deviceRegisterReadCharastaristic(device);

        }

        if (api == 8) {

        }
        if (api == 9) {

        }

    }


    /**
     * Current realm from AppHelper. onCharacteristicWrite compares the written value against it.
     */
    String getRealm() {
        return AppHelper.getRealm();

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        String name = gatt.getDevice().getName();


        DeviceManager devMgr = DeviceManager.getInstance();


        List<BluetoothGattService> myServices = gatt.getServices();


        // A lookup by MAC address decides the path: an unknown address gets first-time
        // registration, a known one gets the test path.
        Device tempDevice = devMgr.getBLEDeviceByAddress(gatt.getDevice().getAddress());
        if (tempDevice == null) {
            // If no service passes checkCharacteristics, nothing is registered and no write is
            // sent.
            for (int i = 0; i < myServices.size(); i++) {
                BluetoothGattService myService = myServices.get(i);

                if (devMgr.checkCharacteristics(myService)) {
                    Device myDevice = new Device(gatt, myService);

                    myDevice.bluetoothDevice = gatt.getDevice();
                    // Registering before the write means the write and read handlers, which look
                    // the device up by address, can find it.
                    devMgr.addBLEDeviceByAddress(gatt.getDevice().getAddress(), myDevice);

                    String realm = getRealm();


                    byte[] message;
                    message = realm.getBytes();
                    // The result of this write comes back in onCharacteristicWrite, which
                    // continues the handshake.
                    devMgr.networkCheckerWriteCharastaristic(myDevice, message);

                    // Returns right away so a second matching service cannot register the same
                    // address twice.
                    return;

                }
            }
        }
        else
        {
            // Known device: run the manual test request instead of the handshake.
            test_Scorer_ble(tempDevice);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);


        if (newState == BluetoothProfile.STATE_CONNECTED) {

            // The services arrive in onServicesDiscovered, which starts either registration or the
            // test request.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            Log.i("", "Disconnected from GATT server.");

        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        super.onCharacteristicRead(gatt, characteristic, status);

        // The UUID string is compared case-insensitively with DeviceManager's UUID strings in the
        // independent checks below.
        String uuidRead = characteristic.getUuid().toString();


        // A null value leaves the text null, and that null is passed unchanged to the listeners
        // and parsers.
        byte[] data = characteristic.getValue();
        String decryptedText = null;
        if (data != null) {
            Log.d("BLE", "onCharacteristicRead: Read some data successfull:"+uuidRead);
            decryptedText = new String(data, StandardCharsets.UTF_8);
        } else {
            Log.d("BLE", "onCharacteristicRead: No data read:"+uuidRead);
        }
        // Every registered listener receives every read, whatever its device or UUID, before the
        // UUID-specific handling below.
        ScorerBLECallbacksContainer.ProcessPerScorerBLECallback(uuidRead, decryptedText);


        String addr = gatt.getDevice().getAddress();
        DeviceManager devMgr = DeviceManager.getInstance();

        Device device = devMgr.getBLEDeviceByAddress(addr);


        if (uuidRead.equalsIgnoreCase(DeviceManager.longDynamicReadOnlyCharacteristicUUID_str)) {
            ScorerBLERead.ReadWiFiInformation(decryptedText, device);
        }

        // The network-checker read ends the handshake. Net discovery is switched off, then BLE
        // discovery on, the result is parsed, and the connection is disconnected and closed, so
        // this gatt cannot be used afterwards.
        if (uuidRead.equalsIgnoreCase(DeviceManager.networkCheckerReadOnlyCharacteristicUUID_str)) {
            Log.d("BLE", "onCharacteristicRead: calling NetChecker to parse network Characteristics");
            device.setNetDiscovery(false);
            try
            {
                // Pauses 3 milliseconds on the callback thread between the two flag changes.
                Thread.sleep(3);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            device.setBLEDiscovery(true);
            ScorerBLERead.NetChecker(decryptedText, device);
                gatt.disconnect();
                gatt.close();
        }

        if (uuidRead.equalsIgnoreCase(DeviceManager.wifiCheckerReadOnlyCharacteristicUUID_str)) {
            Log.d("BLE", "onCharacteristicRead: calling WifiChecker to parse wifi Characteristics");
            ScorerBLERead.WifiChecker(decryptedText, device);
        }


        if (uuidRead.equalsIgnoreCase(DeviceManager.deviceRegisterReadOnlyCharacteristicUUID_str)) {
            Log.d("BLE", "onCharacteristicRead: CheckIsDeviceRegistered..");
            ScorerBLERead.CheckIsDeviceRegistered(decryptedText, device);
        }

        // The turn-off, reboot and MTU reads get no handling here. RebootScorer handles its reboot
        // read through its own callback.
        if (uuidRead.equalsIgnoreCase(DeviceManager.turnOffRaspiCharacteristicUUID_str)) {


        }


        if (uuidRead.equalsIgnoreCase(DeviceManager.rebootRaspiCharacteristicUUID_str)) {

        }


        if (uuidRead.equalsIgnoreCase(DeviceManager.bleMtuSizeCharacteristicUUID_str)) {


        }


    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);


        String uuidWrite = characteristic.getUuid().toString();

        // After a write, the characteristic holds the value that was sent, so the code checks that
        // value against the realm.
        byte[] data = characteristic.getValue();

        String decryptedText = null;
        Log.d("BLE", "onCharacteristicWrite: called for uuid:"+uuidWrite);
        if ((data != null)) {
            decryptedText = new String(data, StandardCharsets.UTF_8);
            Log.d("BLE", "onCharacteristicWrite: Written successfully data:"+decryptedText);
        }


        String addr = gatt.getDevice().getAddress();
        DeviceManager devMgr = DeviceManager.getInstance();

        Device device = devMgr.getBLEDeviceByAddress(addr);


        if (uuidWrite.equalsIgnoreCase(DeviceManager.writeOnlyCharacteristicUUID_str)) {

        }


        if (uuidWrite.equalsIgnoreCase(DeviceManager.networkCheckerWriteOnlyCharacteristicUUID_str)) {


            // Continues only when three things hold: the write succeeded, a value is present, and
            // it matches the current realm case-insensitively. A realm that changes between the
            // write and this callback fails the check, which is logged as a failed write.
            if (status == BluetoothGatt.GATT_SUCCESS && decryptedText != null && decryptedText.equalsIgnoreCase(this.getRealm())) {


                try
                {
                    // Blocks this callback thread for 2000 ms before asking for the
                    // network-checker read. An interruption is swallowed and the code carries on.
                    Thread.sleep(2000);
                }catch (Exception e1)
                {

                }


                // The boolean only selects which log line is written. The read result arrives in
                // onCharacteristicRead.
                if(devMgr.networkCheckerCharastaristic(device))
                {
                    Log.d("BLE", "onCharacteristicWrite: calling networkCheckerCharastaristic;Success");
                }
                else
                {
                    Log.d("BLE", "onCharacteristicWrite: calling networkCheckerCharastaristic;Failed");
                }
            }
            else
            {
                Log.d("BLE", "onCharacteristicWrite: write failed for networkCheckerCharastaristic");
            }
        }

        // A wifi-checker write is always followed by its read, whatever the write status. The
        // answer goes to ScorerBLERead.WifiChecker.
        if (uuidWrite.equalsIgnoreCase(DeviceManager.wifiCheckerWriteOnlyCharacteristicUUID_str)) {
            devMgr.wifiCheckerReadCharastaristic(device);

        }

        // A device-register write is likewise followed by its read, which
        // ScorerBLERead.CheckIsDeviceRegistered parses.
        if (uuidWrite.equalsIgnoreCase(DeviceManager.deviceRegisterWriteOnlyCharacteristicUUID_str)) {
            devMgr.deviceRegisterReadCharastaristic(device);

        }


    }

    /**
     * The remaining events are not used and only call super.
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
    }


}
