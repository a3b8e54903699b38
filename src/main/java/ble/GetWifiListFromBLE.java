/*
 * Connects to a registered device's GATT server and finds the first service that has the long
 * dynamic read-only characteristic. It reads that characteristic once, passes the UTF-8 text to
 * ScorerBLERead and asks the Wi-Fi list screen to refresh. The work runs as a chain of GATT
 * callbacks: connect, then discover services, then read, then disconnect and close.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.velrinia.Device;
import com.velrinia.DeviceManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import wifi.WifiList;

/**
 * Reads the Wi-Fi settings stored on the device (its wpa_supplicant) over BLE
 * and hands them to the Wi-Fi list screen.
 */
public class GetWifiListFromBLE {

	public static void readWifiList(String deviceId, Context ctxt) {
		final Device device = DeviceManager.getInstance().getDevice(deviceId);
		// autoConnect is false, so a direct connection attempt is made now rather than waiting for
		// the device to become available.
		device.peripheral.getDevice().connectGatt(ctxt, false, new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				super.onConnectionStateChange(gatt, status, newState);
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					Log.i("", "Disconnected from GATT server.");
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				super.onServicesDiscovered(gatt, status);
				BluetoothGattCharacteristic wifiInfoRead = null;
				List<BluetoothGattService> myServices = gatt.getServices();
				// The loop stops at the first service that has the characteristic; a null from
				// getCharacteristic means that service lacks it.
				for (int i = 0; i < myServices.size() && wifiInfoRead == null; i++) {
					wifiInfoRead = myServices.get(i).getCharacteristic(DeviceManager.longDynamicReadOnlyCharacteristicUUID);
				}
				// The link is closed here only when nothing can be read; once a read has started,
				// onCharacteristicRead closes it.
				if (wifiInfoRead == null || !gatt.readCharacteristic(wifiInfoRead)) {
					Log.d("BLE", "GetWifiListFromBLE: Wi-Fi information could not be read");
					gatt.disconnect();
					gatt.close();
				}
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				super.onCharacteristicRead(gatt, characteristic, status);
				byte[] rawValue = characteristic.getValue();
				// The UUID's string form is compared ignoring case with the stored string, so
				// letter case cannot cause a mismatch.
				if (rawValue != null && characteristic.getUuid().toString().equalsIgnoreCase(DeviceManager.longDynamicReadOnlyCharacteristicUUID_str)) {
					ScorerBLERead.ReadWiFiInformation(new String(rawValue, StandardCharsets.UTF_8), device);
					WifiList.updateWifiListOnGUI();
				}
				gatt.disconnect();
				gatt.close();
			}
		});
	}
}
