package ble;

/**
 * The BLE service handle that the BLE transaction classes hold a field of; no member of it is used.
 */
public class BluetoothLeService {
}
