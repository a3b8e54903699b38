/*
 * Holds what the app knows about one peripheral, found over Bluetooth LE, the network, or both.
 * The GATT constructors read the device name from the connected BluetoothGatt. When given a
 * service, they also look up each characteristic by the UUIDs that DeviceManager holds. The other
 * constructors build entries from plain identifiers and leave every Bluetooth field null. Network
 * address, discovery flags, registration and loading state are filled in later through the
 * setters, so callers see a mix of set and default fields depending on which discovery path
 * reached the device.
 */
package com.velrinia;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class Device {
    /**
     * Null until a GATT constructor or setPeripheral supplies a connection.
     */
    public BluetoothGatt peripheral = null;
    public BluetoothDevice bluetoothDevice = null;
    /**
     * The characteristic fields below are resolved from this service only when
     * initializeCharatceristics runs.
     */
    BluetoothGattService service = null;
    /**
     * Each characteristic stays null until initializeCharatceristics finds it. A service that
     * lacks a given UUID leaves that field null, so check it before reading or writing.
     */
    BluetoothGattCharacteristic writeOnlyCharacteristic = null;
    BluetoothGattCharacteristic longDynamicReadOnlyCharacteristic = null;
    BluetoothGattCharacteristic networkCheckerReadOnlyCharacteristic = null;
    BluetoothGattCharacteristic networkCheckerWriteOnlyCharacteristic = null;
    BluetoothGattCharacteristic wifiCheckerWriteOnlyCharacteristic = null;
    BluetoothGattCharacteristic wifiCheckerReadOnlyCharacteristic = null;
    BluetoothGattCharacteristic deviceRegisterWriteOnlyCharacteristic = null;
    BluetoothGattCharacteristic deviceRegisterReadOnlyCharacteristic = null;
    BluetoothGattCharacteristic turnOffRaspiCharacteristic = null;
    BluetoothGattCharacteristic rebootRaspiCharacteristic = null;
    BluetoothGattCharacteristic bleMtuSizeCharacteristic = null;
    String name;
    String lid;
    String id;
    String vid;
    String ipAddress;
    String sccProtocol;
    String sccPort;
    String challengeCode;
    String swVersion;
    /**
     * Starts at -1 and changes only through setAvahiPort.
     */
    int avahiPort = -1;
    /**
     * All state flags start false and change only through their setters.
     */
    boolean isRegisterd = false;
    boolean isLoading = false;
    boolean awsiotCert = false;
    boolean isNetwork = false;
    String type = null;
    boolean isNetDiscovery = false;
    boolean isBLEDiscovery = false;

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getAvahiPort() {
        return avahiPort;
    }

    public void setAvahiPort(int avahiPort) {
        this.avahiPort = avahiPort;
    }

    public boolean isBLEDiscovery() {
        return isBLEDiscovery;
    }

    public void setBLEDiscovery(boolean BLEDiscovery) {
        isBLEDiscovery = BLEDiscovery;

    }

    /**
     * Leaves every field at its default, with strings and Bluetooth objects null, avahiPort -1 and
     * flags false.
     */
    public Device() {
    }

    /**
     * The peripheral must be non-null, because getDeviceName and getDeviceId call
     * peripheral.getDevice() and would throw a NullPointerException otherwise. lid starts as an
     * empty string rather than null.
     */
    public  Device(BluetoothGatt peripheral)
    {
        this.peripheral = peripheral;
        this.service = service;
        this.name = getDeviceName(peripheral);
        this.lid = "";
        this.id = getDeviceId(peripheral);
        // The lookup runs against whatever the service field holds at this point.
        initializeCharatceristics();
    }
    /**
     * Use this constructor when the GATT service is already discovered, so the characteristics are
     * resolved at construction.
     */
    public  Device(BluetoothGatt peripheral, BluetoothGattService service)
    {
        this.peripheral = peripheral;
        this.service = service;
        this.name = getDeviceName(peripheral);
        this.lid = "";
        this.id = getDeviceId(peripheral);
        // This must come after the service field is assigned; otherwise the null check inside
        // skips every lookup.
        initializeCharatceristics();
    }

    /**
     * Only identifiers are set, so peripheral, service and all characteristics stay null.
     */
    public Device(String id)
    {
        this.name = "";
        this.id = id;
        this.lid = "";
    }

    /**
     * Builds an entry from known identifiers with no Bluetooth link; ipAddress and the flags keep
     * their defaults.
     */
    public Device(String name, String id, String vid,String lid)
    {
        this.name = name;
        this.id = id;
        this.vid = vid;
        this.lid = lid;
    }


    public BluetoothGatt getPeripheral() {
        return peripheral;
    }

    public void setPeripheral(BluetoothGatt peripheral) {
        this.peripheral = peripheral;
    }

    public BluetoothGattService getService() {
        return service;
    }

    /**
     * Does not call initializeCharatceristics, so the characteristic fields keep whatever they
     * held before.
     */
    public void setService(BluetoothGattService service) {
        this.service = service;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getSccProtocol() {
        return sccProtocol;
    }

    public void setSccProtocol(String sccProtocol) {
        this.sccProtocol = sccProtocol;
    }

    public String getSccPort() {
        return sccPort;
    }

    public void setSccPort(String sccPort) {
        this.sccPort = sccPort;
    }

    public boolean isRegisterd() {
        return isRegisterd;
    }

    public void setRegisterd(boolean registerd) {
        isRegisterd = registerd;
    }


    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public boolean isAwsiotCert() {
        return awsiotCert;
    }

    public void setAwsiotCert(boolean awsiotCert) {
        this.awsiotCert = awsiotCert;
    }

    public boolean isNetwork() {
        return isNetwork;
    }
    public boolean isValidIpAvailable() {
        return ipAddress != null && ipAddress.length() != 0;

    }

    public void setNetwork(boolean network) {
        isNetwork = network;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getLid() {
        return lid;
    }

    public void setLid(String lid) {
        this.lid = lid;
    }

    public boolean isNetDiscovery() {
        return isNetDiscovery;
    }

    public void setNetDiscovery(boolean netDiscovery) {
        isNetDiscovery = netDiscovery;
    }

    public String getChallengeCode() {
        return challengeCode;
    }

    public void setChallengeCode(String challengeCode) {
        this.challengeCode = challengeCode;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }


    /**
     * Fills the characteristic fields by UUID from the current service. Each field becomes either
     * the matching characteristic or null.
     */
    void initializeCharatceristics() {
        // With no service, every characteristic field is left unchanged.
        if (service != null){
            //Write only characteristic
            writeOnlyCharacteristic = service.getCharacteristic(DeviceManager.writeOnlyCharacteristicUUID);
            //Read only characteristic
            longDynamicReadOnlyCharacteristic = service.getCharacteristic(DeviceManager.longDynamicReadOnlyCharacteristicUUID);
            //Network checker
            networkCheckerReadOnlyCharacteristic = service.getCharacteristic(DeviceManager.networkCheckerReadOnlyCharacteristicUUID);
            networkCheckerWriteOnlyCharacteristic = service.getCharacteristic(DeviceManager.networkCheckerWriteOnlyCharacteristicUUID);
            //Wifi checker
            wifiCheckerWriteOnlyCharacteristic = service.getCharacteristic(DeviceManager.wifiCheckerWriteOnlyCharacteristicUUID);
            wifiCheckerReadOnlyCharacteristic = service.getCharacteristic(DeviceManager.wifiCheckerReadOnlyCharacteristicUUID);
            //Register
            deviceRegisterWriteOnlyCharacteristic = service.getCharacteristic(DeviceManager.deviceRegisterWriteOnlyCharacteristicUUID);
            deviceRegisterReadOnlyCharacteristic = service.getCharacteristic(DeviceManager.deviceRegisterReadOnlyCharacteristicUUID);
            //Shutdown peripheral
            turnOffRaspiCharacteristic = service.getCharacteristic(DeviceManager.turnOffRaspiCharacteristicUUID);
            //Reboot peripheral
            rebootRaspiCharacteristic = service.getCharacteristic(DeviceManager.rebootRaspiCharacteristicUUID);
            //BLE MTU size
            bleMtuSizeCharacteristic = service.getCharacteristic(DeviceManager.bleMtuSizeCharacteristicUUID);

        }
    }

    /**
     * Uses the name reported by the BluetoothDevice behind this GATT connection.
     */
    String getDeviceName(BluetoothGatt peripheral) {
        return peripheral.getDevice().getName();
    }

    /**
     * Returns the same device name string that getDeviceName returns.
     */
    String getDeviceId(BluetoothGatt peripheral) {
        return peripheral.getDevice().getName();
    }

}
