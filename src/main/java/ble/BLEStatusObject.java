package ble;

/**
 * Result of a BLE transaction with a Scorer device: the status code (0 on success),
 * the data read from the device and the message to show.
 */
public class BLEStatusObject {
	int statusCode = -1;
	String data = null;
	String statusMesg = null;

	public BLEStatusObject(int statusCode, String data, String statusMesg) {
		this.statusCode = statusCode;
		this.data = data;
		this.statusMesg = statusMesg;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMesg;
	}

	public String getErrorStr() {
		return "Error code:" + statusCode;
	}
}
