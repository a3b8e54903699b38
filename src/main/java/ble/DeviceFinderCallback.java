package ble;

import com.velrinia.Device;

/**
 * Callback used when initialising a DeviceFinder.
 */
public abstract class DeviceFinderCallback {
	abstract void onFindingDevice(Device device);
	abstract void onStopScan(DeviceFinderStatusObject statusObject);
}
