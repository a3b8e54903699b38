package ble;

import android.util.Log;

import java.util.HashMap;

/**
 * Keeps the BLE transactions in progress, one for each characteristic UUID.
 */
public class BLETransactionManager {
	static BLETransactionManager manager = null;
	HashMap<String, BLETransactions> transactions = new HashMap<String, BLETransactions>();

	public static synchronized BLETransactionManager getInstance() {
		if (manager == null) {
			manager = new BLETransactionManager();
		}
		return manager;
	}

	public synchronized void addTransaction(String characteristicUUID, BLETransactions transaction) {
		transactions.put(characteristicUUID, transaction);
	}

	/**
	 * Splits a test payload into its parts and logs them.
	 */
	public static void test_transactions() {
		byte[] testData = new byte[250];
		for (int i = 0; i < testData.length; i++) {
			testData[i] = (byte) ('a' + (i % 26));
		}
		BLETransactions trans = new BLETransactions(null, testData);
		byte[] part = trans.getBytesToWrite();
		while (part.length > 0) {
			Log.d("BLE", "test_transactions: part of " + part.length + " bytes");
			part = trans.getBytesToWrite();
		}
	}
}
