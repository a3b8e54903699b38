package ble;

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

	// called by ScorerBLECallback; nothing to do
	public static void test_transactions() {
	}
}
