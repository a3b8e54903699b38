/*
 * Carries a status code, a data string and a message from the finders to
 * DeviceFinderCallback.onStopScan, and treats only code 200 as success.
 */
package ble;

public class DeviceFinderStatusObject {
	int statusCode = -1;
	String data = null;
	String statusMesg = null;
	public DeviceFinderStatusObject (int statusCode, String data, String statusMesg) {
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
	
	public String getData() {
		return data;
	}
	
	/**
	 * Codes such as 404, 500 and 504 all count as failure, and a failed start makes startScan
	 * disable post-processing.
	 */
	boolean isSuccessFull() {
		return statusCode == 200;
	}
	
	void markStatusAsSuccess() {
		statusCode = 200;
	}
	
	void markStatusAsError(int status) {
		statusCode = status;
	}
}
