/*
 * Process-wide singleton that tracks scanned BluetoothDevices in two address-deduplicated
 * collections, all devices and valid devices. Each collection is a list kept in first-seen order
 * alongside a map keyed by address. It also holds references to known characteristics, filled in
 * from a single service by StoreCharacteristics. getInstance creates the instance lazily and
 * replaces its context on every call. The index getters return null for an index past the end.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.velrinia.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScorerBLEDevicesContainer {


    static ScorerBLEDevicesContainer scorerBLEDevicesContainer = null;

    /**
     * Kept in step with map: a device is appended only when map lacks its address, so list
     * positions follow first-seen order.
     */
    List<BluetoothDevice> allBLEDevices = new ArrayList<>();

    /**
     * Kept in step with Validmap in the same way, and read by index through getValidDevice.
     */
    List<BluetoothDevice> ValidBLEDevices = new ArrayList<>();
    HashMap<String, BluetoothDevice> map = new HashMap<>();
    HashMap<String, BluetoothDevice> Validmap = new HashMap<>();

    Context context = null;

    boolean isNotInitialized = false;

    public BluetoothGattCharacteristic writeOnlyCharacteristic = null;


    public BluetoothGattCharacteristic longDynamicReadOnlyCharacteristic = null;


    public BluetoothGattCharacteristic networkCheckerWriteOnlyCharacteristic = null;
    public BluetoothGattCharacteristic networkCheckerReadOnlyCharacteristic = null;


    public BluetoothGattCharacteristic wifiCheckerWriteOnlyCharacteristic = null;
    public BluetoothGattCharacteristic wifiCheckerReadOnlyCharacteristic = null;


    public BluetoothGattCharacteristic deviceRegisterWriteOnlyCharacteristic = null;
    public BluetoothGattCharacteristic deviceRegisterReadOnlyCharacteristic = null;


    public BluetoothGattCharacteristic turnOffRaspiCharacteristic = null;


    public BluetoothGattCharacteristic rebootRaspiCharacteristic = null;


    public BluetoothGattCharacteristic bleMtuSizeCharacteristic = null;


    /**
     * Overwrites every field on each call. getCharacteristic returns null for a UUID the service
     * lacks, so values from an earlier service can be replaced by null. It returns true in every
     * case.
     */
    public boolean StoreCharacteristics(BluetoothGattService myService) {
        writeOnlyCharacteristic = myService.getCharacteristic(DeviceManager.writeOnlyCharacteristicUUID);


        longDynamicReadOnlyCharacteristic = myService.getCharacteristic(DeviceManager.longDynamicReadOnlyCharacteristicUUID);


        networkCheckerReadOnlyCharacteristic = myService.getCharacteristic(DeviceManager.networkCheckerReadOnlyCharacteristicUUID);
        networkCheckerWriteOnlyCharacteristic = myService.getCharacteristic(DeviceManager.networkCheckerWriteOnlyCharacteristicUUID);

        wifiCheckerWriteOnlyCharacteristic = myService.getCharacteristic(DeviceManager.wifiCheckerWriteOnlyCharacteristicUUID);
        wifiCheckerReadOnlyCharacteristic = myService.getCharacteristic(DeviceManager.wifiCheckerReadOnlyCharacteristicUUID);


        deviceRegisterWriteOnlyCharacteristic = myService.getCharacteristic(DeviceManager.deviceRegisterWriteOnlyCharacteristicUUID);
        deviceRegisterReadOnlyCharacteristic = myService.getCharacteristic(DeviceManager.deviceRegisterReadOnlyCharacteristicUUID);


        turnOffRaspiCharacteristic = myService.getCharacteristic(DeviceManager.turnOffRaspiCharacteristicUUID);


        rebootRaspiCharacteristic = myService.getCharacteristic(DeviceManager.rebootRaspiCharacteristicUUID);

        bleMtuSizeCharacteristic = myService.getCharacteristic(DeviceManager.bleMtuSizeCharacteristicUUID);

        return true;
    }


    /**
     * Synchronized, so only one instance is ever created. Each call sets the context, so the most
     * recent caller's context replaces earlier ones.
     */
    public static synchronized ScorerBLEDevicesContainer getInstance(Context ctxt) {
        if (scorerBLEDevicesContainer == null) {
            scorerBLEDevicesContainer = new ScorerBLEDevicesContainer();
        }
        scorerBLEDevicesContainer.setContext(ctxt);
        scorerBLEDevicesContainer.initialize();

        return scorerBLEDevicesContainer;
    }

    private void initialize() {

    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Clears all four collections together so the lists and maps stay consistent.
     */
    public void clearAllDevices() {
        allBLEDevices.clear();
        map.clear();
        Validmap.clear();
        ValidBLEDevices.clear();
    }

    /**
     * Counts distinct addresses, which equals ValidBLEDevices.size() because the list and map
     * change only together.
     */
    public int numValidDevices() {
        return this.Validmap.size();
    }

    public void addValidDevice(BluetoothDevice device) {

        if (device != null) {

            String name = device.getName();
            String addr = device.getAddress();


                // Deduplicates by address. For example, adding the same address twice keeps the
                // first object, and the count stays at 1.
                if (Validmap.get(addr) == null) {
                    Validmap.put(addr, device);
                    ValidBLEDevices.add(device);

                }

        }
    }


    BluetoothDevice getValidDevice(int index) {
        BluetoothDevice retDevice = null;

        // An index at or past the size gives null. A negative index reaches List.get, which throws
        // IndexOutOfBoundsException.
        if (index >= ValidBLEDevices.size()) {
            retDevice = null;
        } else {
            retDevice = ValidBLEDevices.get(index);
        }

        return retDevice;
    }


    public int numDevices() {
        return this.map.size();
    }

    public void addDevice(BluetoothDevice device) {

        // Null devices are ignored.
        if (device != null) {

            String name = device.getName();
            String addr = device.getAddress();


            // Same rule as addValidDevice: the first object seen for an address is kept, and later
            // ones are not added.
            if (map.get(addr) == null) {
                allBLEDevices.add(device);
                map.put(addr, device);
            }

        }
    }

    BluetoothDevice getDevice(int index) {
        BluetoothDevice retDevice = null;

        // Same bounds rule as getValidDevice: too large gives null, negative throws.
        if (index >= allBLEDevices.size()) {
            retDevice = null;
        } else {
            retDevice = allBLEDevices.get(index);
        }

        return retDevice;
    }


}
