/*
 * Keeps one shared registry of scorer devices and makes the BLE GATT calls to them. Devices found
 * over the network or over Bluetooth are merged by id into devices and devicesHashMap. Devices
 * from the Cognito dataset are kept apart in RegisteredDevices and RegistereddevicesHashMap, and
 * BLE devices are also indexed by address in bleDevAddrHashMap. Callers get the shared object from
 * getInstance and scan with getScanFilterList. They check a connected peripheral with
 * checkIfValidDevice or checkCharacteristics, then read or write the characteristic objects stored
 * on each Device through its peripheral. Each list and its map are changed together so that lookup
 * by id and iteration by index stay in step.
 */
package com.velrinia;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;
import android.util.Log;

import ble.BLETransactionManager;
import ble.BLETransactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DeviceManager {

    /**
     * The single shared instance; it stays null until the first getInstance call creates it.
     */
    static DeviceManager mgr = null;
    /**
     * Each string below is parsed once into the matching UUID field further down. The
     * reliable-write path in writeToDeviceCharastaristic registers its transaction under this
     * string form, not the UUID.
     */
    public static String writeOnlyCharacteristicUUID_str = "6AEEC29F-652D-4548-ADC1-A215A67E06D2";
    public static String longDynamicReadOnlyCharacteristicUUID_str= "411A4995-91F1-4375-A244-D15E939BA9E8";
    public static String networkCheckerReadOnlyCharacteristicUUID_str= "B79A5DD9-8A9D-4D4C-B95C-4B142D5D7166";
    public static String networkCheckerWriteOnlyCharacteristicUUID_str = "14B95EAA-AAE0-4345-801F-52738F02D2D0";
    public static String wifiCheckerWriteOnlyCharacteristicUUID_str = "99B4C5D0-804C-413D-B15B-8956AA82CCC8";
    public static String wifiCheckerReadOnlyCharacteristicUUID_str = "917AA504-3A09-4B34-B150-5625EC5B5BA9";
    public static String deviceRegisterWriteOnlyCharacteristicUUID_str = "56547FD0-AD71-4EDC-A7EF-7F5AA9F904E3";
    public static String deviceRegisterReadOnlyCharacteristicUUID_str = "594FEBEA-6E7D-452B-9A44-9A3E63CF24DA";
    public static String turnOffRaspiCharacteristicUUID_str = "6C1048C9-4A4C-4BC9-87B2-3D03E525C724";
    public static String rebootRaspiCharacteristicUUID_str = "61795307-B963-4F55-9664-332BB2075474";
    public static String bleMtuSizeCharacteristicUUID_str = "F978CC31-8333-414B-B9B7-E2AF7EBCCDB4";

    /**
     * These are parsed when the class loads, so a malformed string above would make
     * UUID.fromString throw and the class would fail to initialize.
     */
    public static UUID writeOnlyCharacteristicUUID = UUID.fromString(writeOnlyCharacteristicUUID_str);
    public static UUID longDynamicReadOnlyCharacteristicUUID = UUID.fromString(longDynamicReadOnlyCharacteristicUUID_str);
    public static UUID networkCheckerReadOnlyCharacteristicUUID = UUID.fromString(networkCheckerReadOnlyCharacteristicUUID_str);
    public static UUID networkCheckerWriteOnlyCharacteristicUUID = UUID.fromString(networkCheckerWriteOnlyCharacteristicUUID_str);
    public static UUID wifiCheckerWriteOnlyCharacteristicUUID = UUID.fromString(wifiCheckerWriteOnlyCharacteristicUUID_str);
    public static UUID wifiCheckerReadOnlyCharacteristicUUID = UUID.fromString(wifiCheckerReadOnlyCharacteristicUUID_str);
    public static UUID deviceRegisterWriteOnlyCharacteristicUUID = UUID.fromString(deviceRegisterWriteOnlyCharacteristicUUID_str);
    public static UUID deviceRegisterReadOnlyCharacteristicUUID = UUID.fromString(deviceRegisterReadOnlyCharacteristicUUID_str);
    public static UUID turnOffRaspiCharacteristicUUID = UUID.fromString(turnOffRaspiCharacteristicUUID_str);
    public static UUID rebootRaspiCharacteristicUUID = UUID.fromString(rebootRaspiCharacteristicUUID_str);
    public static UUID bleMtuSizeCharacteristicUUID = UUID.fromString(bleMtuSizeCharacteristicUUID_str);



    //This list of devices is updated to be a collection of network discovered devices and Bluertooth devices
    public List<Device> devices = new ArrayList<Device>();
    //hashmap of devices, key is the device id
    HashMap<String, Device> devicesHashMap = new HashMap<String, Device>();
    String ipAddress;

    /**
     * Set by GetRegisteredDeviceAsyncTask after it reads the Cognito dataset; it is false until
     * that task has run.
     */
    boolean  wasCognitoSyncSuccessfull = false;
    public boolean isWasCognitoSyncSuccessfull() {
        return wasCognitoSyncSuccessfull;
    }

    public void setWasCognitoSyncSuccessfull(boolean wasCognitoSyncSuccessfull) {
        this.wasCognitoSyncSuccessfull = wasCognitoSyncSuccessfull;
    }

    /**
     * Returns the live list itself, so callers see later adds and removals and can change it
     * without going through the map.
     */
    public java.util.List<Device> getRegisteredDevices() {
        return RegisteredDevices;
    }

    Device readingDevice;

    //Registered devices, loaded from the Cognito dataset
    public List<Device> RegisteredDevices = new ArrayList<Device>();
    //hashmap of registered devices, key is the device id
    HashMap<String, Device> RegistereddevicesHashMap = new HashMap<String, Device>();

    //hashmap of BLE devices, key is the address of ble device
    HashMap<String, Device> bleDevAddrHashMap = new HashMap<String, Device>();

    public static boolean writeOnlyCharacteristic_start = false;
    //Scanning filter params for BLE scanning
    public static List<ScanFilter> getScanFilterList() {
        // Builds one filter per characteristic UUID, eleven in all, each matching that UUID as an
        // advertised service UUID. A scan given a list of filters reports results that match any
        // one of them. A new list is built on every call.
        List<ScanFilter> scanFilterList = new ArrayList<ScanFilter>();
        ScanFilter flt2 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(writeOnlyCharacteristicUUID)).build();
        scanFilterList.add(flt2);
        ScanFilter flt3 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(longDynamicReadOnlyCharacteristicUUID)).build();
        scanFilterList.add(flt3);
        ScanFilter flt4 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(networkCheckerReadOnlyCharacteristicUUID)).build();
        scanFilterList.add(flt4);
        ScanFilter flt5 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(networkCheckerWriteOnlyCharacteristicUUID)).build();
        scanFilterList.add(flt5);
        ScanFilter flt6 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(wifiCheckerWriteOnlyCharacteristicUUID)).build();
        scanFilterList.add(flt6);
        ScanFilter flt7 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(wifiCheckerReadOnlyCharacteristicUUID)).build();
        scanFilterList.add(flt7);
        ScanFilter flt8 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(deviceRegisterWriteOnlyCharacteristicUUID)).build();
        scanFilterList.add(flt8);
        ScanFilter flt9 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(deviceRegisterReadOnlyCharacteristicUUID)).build();
        scanFilterList.add(flt9);
        ScanFilter flt10 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(turnOffRaspiCharacteristicUUID)).build();
        scanFilterList.add(flt10);
        ScanFilter flt11 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(rebootRaspiCharacteristicUUID)).build();
        scanFilterList.add(flt11);
        ScanFilter flt12 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(bleMtuSizeCharacteristicUUID)).build();
        scanFilterList.add(flt12);

        return scanFilterList;
    }

    /**
     * Creates the manager on the first call and returns that same object after that, so every
     * caller shares the lists and maps below.
     */
    public static DeviceManager getInstance() {
        if (mgr == null) {
            mgr = new DeviceManager();
        }
        return mgr;
    }




   /**
    * Looks up all eleven UUIDs in the service stored on the device and returns true only if every
    * one is present; any single missing characteristic gives false. device.service must be
    * non-null, or the first lookup throws.
    */
   public  boolean checkCharacteristics(Device device) {

        BluetoothGattCharacteristic myChar1 = device.service.getCharacteristic(writeOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar2 = device.service.getCharacteristic(longDynamicReadOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar3 = device.service.getCharacteristic(networkCheckerReadOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar4 = device.service.getCharacteristic(networkCheckerWriteOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar5 = device.service.getCharacteristic(wifiCheckerWriteOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar6 = device.service.getCharacteristic(wifiCheckerReadOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar7 = device.service.getCharacteristic(deviceRegisterWriteOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar8 = device.service.getCharacteristic(deviceRegisterReadOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar9 = device.service.getCharacteristic(turnOffRaspiCharacteristicUUID);
        BluetoothGattCharacteristic myChar10 = device.service.getCharacteristic(rebootRaspiCharacteristicUUID);
        BluetoothGattCharacteristic myChar11 = device.service.getCharacteristic(bleMtuSizeCharacteristicUUID);

        return ((myChar1 != null) && (myChar2 != null) && (myChar3 != null) && (myChar4 != null) && (myChar5 != null)
                && (myChar6 != null) && (myChar7 != null) && (myChar8 != null) && (myChar9 != null)
                && (myChar10 != null) && (myChar11 != null));
    }


    /**
     * Makes the same all-eleven check as the Device overload, but against a service passed in
     * directly.
     */
    public  boolean checkCharacteristics(BluetoothGattService myService) {

        BluetoothGattCharacteristic myChar1 = myService.getCharacteristic(writeOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar2 = myService.getCharacteristic(longDynamicReadOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar3 = myService.getCharacteristic(networkCheckerReadOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar4 = myService.getCharacteristic(networkCheckerWriteOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar5 = myService.getCharacteristic(wifiCheckerWriteOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar6 = myService.getCharacteristic(wifiCheckerReadOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar7 = myService.getCharacteristic(deviceRegisterWriteOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar8 = myService.getCharacteristic(deviceRegisterReadOnlyCharacteristicUUID);
        BluetoothGattCharacteristic myChar9 = myService.getCharacteristic(turnOffRaspiCharacteristicUUID);
        BluetoothGattCharacteristic myChar10 = myService.getCharacteristic(rebootRaspiCharacteristicUUID);
        BluetoothGattCharacteristic myChar11 = myService.getCharacteristic(bleMtuSizeCharacteristicUUID);

        return ((myChar1 != null) && (myChar2 != null) && (myChar3 != null) && (myChar4 != null) && (myChar5 != null)
                && (myChar6 != null) && (myChar7 != null) && (myChar8 != null) && (myChar9 != null)
                && (myChar10 != null) && (myChar11 != null));
    }




    /**
     * Asks the GATT for a service under each characteristic UUID and returns true only when all of
     * them are found. BluetoothGatt knows services only after service discovery has completed, so
     * a call made earlier returns false.
     */
    public boolean checkIfValidDevice (BluetoothGatt gatt) {
        BluetoothGattService writeOnlyService = gatt.getService(writeOnlyCharacteristicUUID);
        BluetoothGattService deviceService = gatt.getService(writeOnlyCharacteristicUUID);
        BluetoothGattService longDynamicReadOnlyService = gatt.getService(longDynamicReadOnlyCharacteristicUUID);
        BluetoothGattService networkCheckerReadOnlyService = gatt.getService(networkCheckerReadOnlyCharacteristicUUID);
        BluetoothGattService networkCheckerWriteOnlyService = gatt.getService(networkCheckerWriteOnlyCharacteristicUUID);
        BluetoothGattService wifiCheckerWriteOnlyService = gatt.getService(wifiCheckerWriteOnlyCharacteristicUUID);
        BluetoothGattService wifiCheckerReadOnlyService = gatt.getService(wifiCheckerReadOnlyCharacteristicUUID);
        BluetoothGattService deviceRegisterWriteOnlyService = gatt.getService(deviceRegisterWriteOnlyCharacteristicUUID);
        BluetoothGattService deviceRegisterReadOnlyService = gatt.getService(deviceRegisterReadOnlyCharacteristicUUID);
        BluetoothGattService turnOffRaspiService = gatt.getService(turnOffRaspiCharacteristicUUID);
        BluetoothGattService rebootRaspiService = gatt.getService(rebootRaspiCharacteristicUUID);
        BluetoothGattService bleMtuSizeService = gatt.getService(bleMtuSizeCharacteristicUUID);

        return ((deviceService != null) &&
                (writeOnlyService != null) &&
                (longDynamicReadOnlyService != null) &&
                (networkCheckerReadOnlyService != null) &&
                (networkCheckerWriteOnlyService != null) &&
                (wifiCheckerWriteOnlyService != null) &&
                (wifiCheckerReadOnlyService != null) &&
                (deviceRegisterWriteOnlyService != null) &&
                (deviceRegisterReadOnlyService != null) &&
                (turnOffRaspiService != null) &&
                (rebootRaspiService != null) &&
                (bleMtuSizeService != null)) ;
    }


    /**
     * Requests a read of the long dynamic characteristic. It returns false without reading when
     * the device, its peripheral or that characteristic is null. Otherwise it returns what
     * readCharacteristic reported, which says whether the read was started, not what value was
     * read.
     */
    public boolean readFromDeviceCharacteristic(Device device) {

        boolean result = false;
        if (device == null)
            return result;
        if (device.peripheral == null)
            return result;
        if (device.longDynamicReadOnlyCharacteristic == null)
            return result;
        boolean read = false;
        read  = device.peripheral.readCharacteristic(device.longDynamicReadOnlyCharacteristic);
        if (!read)
        {
            Log.d("BLE","readcharacteritic failed");
        }
        else
        {
            Log.d("BLE","readcharacteritic successful");
            result = true;
        }
        return result;


    }

    /**
     * Waits 900 ms, then requests a read of the network checker characteristic. If the request is
     * accepted, it waits another 900 ms and then returns true. An interrupted sleep is swallowed;
     * if the second sleep is interrupted, the result stays false even though the read was issued.
     * When the read succeeds, the calling thread is blocked for about 1.8 s.
     */
    public boolean networkCheckerCharastaristic(Device device){
        boolean result = false;
        try{
            Thread.sleep(900);
        }catch (Exception e){

        }

        if (device == null)
            return result;

        boolean read = false;
        read  = device.peripheral.readCharacteristic(device.networkCheckerReadOnlyCharacteristic);
        if (read)
        {
            try{
                Thread.sleep(900);
                result = true;
            }catch (Exception e){

            }
        }

        return result;
    }

    /**
     * Requests a read of the wifi checker characteristic. A null device is ignored, and nothing
     * reports back whether the request was accepted.
     */
    public void wifiCheckerReadCharastaristic(Device device){
        if (device == null)
            return ;

        boolean read = false;
        read  = device.peripheral.readCharacteristic(device.wifiCheckerReadOnlyCharacteristic);
    }
    /**
     * Requests a read of the device register characteristic, in the same way as the wifi checker
     * read above.
     */
    public void deviceRegisterReadCharastaristic(Device device){
        if (device == null)
            return ;

        boolean read = false;
        read  = device.peripheral.readCharacteristic(device.deviceRegisterReadOnlyCharacteristic);
    }

    /**
     * Issues a read, not a write, of the turn-off characteristic; a null device is ignored.
     */
    public void turnOffRaspiCharastaristic(Device device){
        if (device == null)
            return ;

        boolean read = false;
        read  = device.peripheral.readCharacteristic(device.turnOffRaspiCharacteristic);
    }

    /**
     * Issues a read, not a write, of the reboot characteristic; a null device is ignored.
     */
    public void rebootRaspiCharastaristic(Device device){
        if (device == null)
            return ;

        boolean read = false;
        read  = device.peripheral.readCharacteristic(device.rebootRaspiCharacteristic);
    }

    /**
     * Requests a read of the MTU size characteristic; a null device is ignored.
     */
    public void bleMtuSizeCharacteristic(Device device) {
        if (device == null)
            return;
        boolean read = false;
        read = device.peripheral.readCharacteristic(device.bleMtuSizeCharacteristic);
    }

    public int writeOnlyCharacteristic_bytes_written = 0;
    public int writeOnlyCharacteristic_total_bytes = 0;
    public byte[] writeOnlyCharacteristic_bytes = null;



    /**
     * Writes data to the device's write-only characteristic. The caller is blocked by 900 ms
     * sleeps before the write, between steps and after it. The method first asks for an MTU of
     * 250. If that request is refused and the payload is over 20 bytes, it sends through a
     * reliable-write transaction; otherwise it writes the whole array in one call. It returns true
     * only when the write call it made reports success.
     */
    public boolean writeToDeviceCharastaristic(Device device, byte[] data){
        boolean result = false;
        if (device == null)
            return result;
        BluetoothGattCharacteristic writeOnlyCharacteristic = device.writeOnlyCharacteristic;

        try{
            Thread.sleep(900);
        }catch (InterruptedException e){
            e.printStackTrace();
        }

        // The direct-write branch below is taken whenever this returns true, whatever MTU the link
        // later settles on.
        boolean mtu = device.peripheral.requestMtu(250);
        if (mtu)
        {
            Log.d("","Wow");
        }

        // Without a larger MTU, long payloads go through a reliable-write transaction
        if ((!mtu) && data.length>20) {
            // The bytes sent come from getBytesToWrite, not from data itself. The threshold of 20
            // is the default payload of one ATT write: the default 23-byte MTU less 3 bytes of
            // header.
            BLETransactions trans = new BLETransactions(device, data);
            byte[] data_to_send = trans.getBytesToWrite();
            // If beginReliableWrite refuses, nothing is sent and the method returns false.
            if (device.peripheral.beginReliableWrite()){
                writeOnlyCharacteristic.setValue(data_to_send);
                boolean val =  device.peripheral.writeCharacteristic(writeOnlyCharacteristic);
                if (val)
                {
                    BLETransactionManager transactionManager = BLETransactionManager.getInstance();
                    // The transaction is registered only after the first write is accepted, so a
                    // lookup by this key finds only transactions whose first write went out.
                    transactionManager.addTransaction(writeOnlyCharacteristicUUID_str, trans);
                    result = true;
                } else {
                    // Cancels the reliable-write session opened above so that it is not left
                    // pending after the failed write.
                    device.peripheral.abortReliableWrite();
                }
            }
        }
        else {

            try{
                Thread.sleep(900);
            }catch (InterruptedException e){
                e.printStackTrace();
            }


            // This path handles payloads of 20 bytes or less, and payloads of any size once the
            // MTU request was accepted. For example, a 12-byte payload comes here even when
            // requestMtu returned false.
            writeOnlyCharacteristic.setValue(data);
            boolean val = device.peripheral.writeCharacteristic(writeOnlyCharacteristic);
            if (val) {
                result = true;
            } else {
                // After a failed write, connect is called on the peripheral. If it returns true,
                // the same data is written once more; a second failure is only logged.
                boolean connected = device.peripheral.connect();
                if (connected)
                {
                    writeOnlyCharacteristic.setValue(data);
                    val = device.peripheral.writeCharacteristic(writeOnlyCharacteristic);
                    if (val) {
                        result = true;
                    }
                    else
                    {
                        Log.d("","Write failed even after connecting");
                    }

                }

            }
        }

        // This last pause runs on every path. A call therefore takes at least 2.7 s on the direct
        // path (three sleeps) and 1.8 s on the reliable-write path (two sleeps).
        try{
            Thread.sleep(900);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        return result;
    }



    /**
     * Sets data on the device's wifi checker write characteristic and writes it once, with no MTU
     * request, pause or retry; the write result is not passed back.
     */
    public void wifiCheckerWriteCharastaristic(Device device, byte [] data){
        if (device == null)
            return ;
        BluetoothGattCharacteristic wifiCheckerWriteOnlyCharacteristic = device.wifiCheckerWriteOnlyCharacteristic;
        wifiCheckerWriteOnlyCharacteristic.setValue(data);
        boolean val = device.peripheral.writeCharacteristic(wifiCheckerWriteOnlyCharacteristic);
    }

    /**
     * Writes data once to the network checker write characteristic, in the same way as the wifi
     * checker write above.
     */
    public void networkCheckerWriteCharastaristic(Device device, byte[] data){
        if (device == null)
            return ;
        BluetoothGattCharacteristic networkCheckerWriteOnlyCharacteristic = device.networkCheckerWriteOnlyCharacteristic;
        networkCheckerWriteOnlyCharacteristic.setValue(data);
        boolean val = device.peripheral.writeCharacteristic(networkCheckerWriteOnlyCharacteristic);
    }

    /**
     * Writes data once to the device register write characteristic, in the same way as the wifi
     * checker write above.
     */
    public void deviceRegisterCheckerWriteCharastaristic(Device device, byte[] data){
        if (device == null)
            return ;
        BluetoothGattCharacteristic deviceRegisterWriteOnlyCharacteristic = device.deviceRegisterWriteOnlyCharacteristic;
        deviceRegisterWriteOnlyCharacteristic.setValue(data);
        boolean val = device.peripheral.writeCharacteristic(deviceRegisterWriteOnlyCharacteristic);
    }




    // add default check for duplicate device
    public   boolean addNsdDevice(Device deviceToADd) {
        // Only a device with a new id is added, and it is marked as network-found. A null or empty
        // id returns false. An id that is already known also returns false, and the stored device
        // is left untouched.
        boolean result = false;
        String tempId = deviceToADd.id;
        if ((tempId == null) || (tempId.length() == 0)) {
            return false;
        }
        Device tempDev = devicesHashMap.get(tempId);
        if (tempDev == null) {
            result = true;   //first time encountering this device, so lets return true
            devices.add(deviceToADd);
            deviceToADd.setNetwork(true);
            devicesHashMap.put(tempId, deviceToADd);


        }

        return result;
    }


    /**
     * Removes the device from the map and the list together. For an unknown id the map returns
     * null, so the call returns null and changes nothing. The BLE address map is not touched.
     */
    public Device removeDevice(String id)
    {
        Device dev = devicesHashMap.remove(id);
        devices.remove(dev);
        return dev;
    }



    /**
     * Inserts or replaces a registered device keyed by id. It returns false for a null device or
     * an empty id and true otherwise. The method is synchronized with removeRegisteredDevice, so
     * the two never interleave on this manager.
     */
    public synchronized boolean addRegisteredDevice(Device deviceToADd) {
        boolean result = false;

        if (deviceToADd == null) {
            return result;
        }
        String tempId = deviceToADd.getId();
        if ((tempId == null) || (tempId.length() == 0)) {
            return false;
        }
        Device tempDev = RegistereddevicesHashMap.get(tempId);
        if (tempDev == null) {
            RegisteredDevices.add(deviceToADd);
            RegistereddevicesHashMap.put(tempId, deviceToADd);

        }
        else
        {
            // A replacement keeps the old entry's place in the list. For example, if id A is at
            // index 2, the new object for A goes into the map and back into index 2, so the list
            // order is unchanged.
            RegistereddevicesHashMap.remove(tempId);
            RegistereddevicesHashMap.put(tempId, deviceToADd);
            RegisteredDevices.set(RegisteredDevices.indexOf(tempDev), deviceToADd);
        }
        return true;
    }

    /**
     * Removes the device by id from the map and, if it was found, removes the same object from the
     * list. It returns true even when the id was not present, and false only for a null id.
     */
    public synchronized boolean removeRegisteredDevice(String deviceToRemoveId) {
        boolean result = false;

        if (deviceToRemoveId == null) {
            return result;
        }
        Device tempDev = null;
        tempDev = RegistereddevicesHashMap.remove(deviceToRemoveId);
        if (tempDev !=null)
        {
            //I have found the device, so lets go ahead  and remove it from the list as well
            RegisteredDevices.remove(tempDev);
        }

        return true;
    }

    /**
     * Merges a device into the discovered list by id. A new id is appended and returns true. A
     * known id returns false, and the stored object is updated in place from the incoming one, so
     * references held elsewhere see the changes.
     */
    public synchronized boolean addDevice(Device deviceToADd) {
        boolean result = false;
        String tempId = deviceToADd.id;
        if ((tempId == null) || (tempId.length() == 0)) {
            return false;
        }
        Device tempDev = devicesHashMap.get(tempId);
        if (tempDev == null) {
            result = true;   //first time encountering this device, so lets return true
            devices.add(deviceToADd);
            devicesHashMap.put(tempId, deviceToADd);

        }
        else
        {

            // When the stored entry came from neither discovery path, a network arrival copies the
            // address, port, protocol and software version and marks the entry as network-found. A
            // BLE arrival copies the port, protocol, software version, Bluetooth device and
            // peripheral. It keeps the old address if the new one is null or empty.
            if ((tempDev.isNetDiscovery() == false) &&
                  (tempDev.isBLEDiscovery() == false))
            {
                if (deviceToADd.isNetDiscovery() == true)
                {
                    tempDev.setIpAddress(deviceToADd.getIpAddress());
                    tempDev.setSccPort(deviceToADd.getSccPort());
                    tempDev.setSccProtocol(deviceToADd.getSccProtocol());
                    tempDev.setNetDiscovery(true);
                    tempDev.setSwVersion(deviceToADd.getSwVersion());
                }
                else
                {
                    if (deviceToADd.isBLEDiscovery == true)
                    {
                        if (deviceToADd.getIpAddress()!=null && deviceToADd.getIpAddress().length()>0) {
                            tempDev.setIpAddress(deviceToADd.getIpAddress());
                        }
                        tempDev.setSccPort(deviceToADd.getSccPort());
                        tempDev.setSccProtocol(deviceToADd.getSccProtocol());
                        tempDev.setSwVersion(deviceToADd.getSwVersion());
                        tempDev.setBluetoothDevice(deviceToADd.getBluetoothDevice());
                        tempDev.setPeripheral(deviceToADd.getPeripheral());
                    }
                }

            }
            else
            {
                // When the stored entry was found one way and the new one the other way, only the
                // missing link is taken over: a peripheral for a network entry, or an address for
                // a BLE entry. Other combinations change nothing.
                if ((tempDev.isNetDiscovery()) && (deviceToADd.isBLEDiscovery()))
                {
                     tempDev.setPeripheral(deviceToADd.getPeripheral());
                }
                else
                {
                    if ((tempDev.isBLEDiscovery()) && (deviceToADd.isNetDiscovery()))
                    {
                        tempDev.setIpAddress(deviceToADd.getIpAddress());
                    }
                }
            }
        }


        return result;
    }

    /**
     * Searches only the discovered devices, not the registered ones.
     */
    public Device getDevice(String deviceId) {
        return devicesHashMap.get(deviceId);
    }

    public int getDivicesCount() {
        return devices.size();
    }

    /**
     * Clears the discovered list and both of its lookup maps; registered devices are kept.
     */
    public void removeAllDevices() {
        devices.clear();
        devicesHashMap.clear();
        bleDevAddrHashMap.clear();
    }

    /**
     * Returns null for an index past the end. With 3 devices, index 3 gives 3 < 4, so the result
     * is null. A negative index still reaches devices.get and throws.
     */
    public Device getDeviceByIndex(int index) {
        return (devices.size() < index+1) ? null : devices.get(index);
    }



    public Device getBLEDeviceByAddress(String addr){
        return bleDevAddrHashMap.get(addr);
    }

    /**
     * Stores the first device seen at each address and returns true. A later device at the same
     * address is ignored and false is returned, so the map keeps the first object.
     */
    public boolean addBLEDeviceByAddress(String addr, Device deviceToADd){

        boolean result = true;

        Device tempDev = bleDevAddrHashMap.get(addr);
        if (tempDev == null) {
            result = true;   //first time encountering this device, so lets return true
            bleDevAddrHashMap.put(addr, deviceToADd);
        }
        else
        {

            result = false;
        }
        return result;
    }


}
