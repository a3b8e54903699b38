package ble;

import com.velrinia.Device;

/**
 * A long payload written to a device in parts (reliable write): each call of
 * getBytesToWrite() gives the next part, an empty array when all is written.
 */
public class BLETransactions {
	Device device = null;
	byte[] reliableWrite = null;
	int reliableWriteIndex = 0;
	int bytesToWrite = 100;

	public BLETransactions(Device device, byte[] data) {
		this.device = device;
		this.reliableWrite = data;
	}

	public synchronized byte[] getBytesToWrite() {
		int remaining = reliableWrite.length - reliableWriteIndex;
		int count = remaining < bytesToWrite ? remaining : bytesToWrite;
		byte[] part = new byte[count];
		System.arraycopy(reliableWrite, reliableWriteIndex, part, 0, count);
		reliableWriteIndex += count;
		return part;
	}
}
