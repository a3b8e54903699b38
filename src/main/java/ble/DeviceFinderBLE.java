/*
 * Scans for Bluetooth LE devices whose name contains a fixed marker, collects them in the shared
 * ScorerBLEDevicesContainer, and then uses the base class's post-processing phase to open GATT
 * connections to them. startScanInternal tears down an earlier scanner and callback, builds new
 * ones and starts the scan, and the base timer later calls stopScanInternal. If the container
 * holds at least one device, postScanProcessing connects to each one with its own
 * DeviceBLECallback. Failures to start come back as 404 statuses shown in a toast, and failures to
 * stop come back as 500.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.velrinia.DeviceManager;
import com.velrinia.R;

import java.util.List;

public class DeviceFinderBLE extends DeviceFinder {
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothLeScanner scanner = null;
	ScanCallback scanCallback = null;
	
	BluetoothGatt gGatt = null;
	Context ctxt = null;
	
	public DeviceFinderBLE(DeviceFinderCallback callback, Context context, int timerExpiry, int lPostProcessingTimeInterval) {
		super(callback, context, timerExpiry, lPostProcessingTimeInterval);
		this.ctxt = context;
	}

	@Override
	public DeviceFinderStatusObject startScanInternal() {
		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Device doesnt have a bluetooth adapter
        if (mBluetoothAdapter == null) {
            Toast.makeText(this.context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return new DeviceFinderStatusObject(404,  "",ctxt.getResources().getString(R.string.error_bluetooth_not_supported));
        }
        // Stops and discards the previous scanner and callback, so a scan that had been started
        // gets a fresh scanner and callback below.
        tearDown();
        if (scanner == null) {
			scanner = mBluetoothAdapter.getBluetoothLeScanner();
	        // getBluetoothLeScanner gives null when Bluetooth is off, and that case is reported as
	        // a 404 start failure.
	        if (scanner == null) {
	        	Toast.makeText(context, context.getResources().getString(R.string.turn_bluetooth_on), Toast.LENGTH_LONG).show();
	        	return  new DeviceFinderStatusObject(404,  "", "Bluetooth is OFF");
	        }
        }
        
		DeviceManager.getScanFilterList();
		
		new ScanSettings.Builder().build();
		
		if (scanCallback == null) {
		scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);
				BluetoothDevice device = result.getDevice();
				
				// Devices without a name are skipped, and the others are kept only if the
				// lower-cased name contains the lower-cased marker, so a name such as
				// "my_Scorer_RPi_2" is added.
				String tmpName = device.getName();
				if (tmpName == null)
					return;
				
				tmpName = tmpName.toLowerCase();
				String tmpUniqueName = "SCORER_RPI";
				tmpUniqueName = tmpUniqueName.toLowerCase();
				
				if(tmpName.contains(tmpUniqueName) == false) { 
					
					return;
				}
				
				ScorerBLEDevicesContainer scorerBLEDevicesContainer =  ScorerBLEDevicesContainer.getInstance(DeviceFinderBLE.this.context);
				scorerBLEDevicesContainer.addDevice(result.getDevice());
			}
			
			
			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				super.onBatchScanResults(results);
			}
			
			@Override
			public void onScanFailed(int errorCode) {
				// A failed scan ends through the base stopScan, so processStop and onStopScan run
				// as they do for a normal stop.
				super.onScanFailed(errorCode);
				DeviceFinderBLE.super.stopScan();
			}
		};
		}
		
		// The container is cleared before each scan so that isPostProcessingRequired and
		// startFindingScorerDevices see only the devices from this scan.
		ScorerBLEDevicesContainer scorerBLEDevicesContainer =  ScorerBLEDevicesContainer.getInstance(this.context);
		scorerBLEDevicesContainer.clearAllDevices();
		DeviceFinderStatusObject statusObject ;
		if (mBluetoothAdapter.isEnabled()) {
		
			scanner.startScan(scanCallback);
			statusObject = new DeviceFinderStatusObject(200, "", "BLE scan initiated");
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.turn_bluetooth_on), Toast.LENGTH_LONG).show();
			statusObject =  new DeviceFinderStatusObject(404,  "", "Bluetooth is OFF");
		}
		return statusObject;
	}
	/**
	 * Exceptions from stopping or flushing are printed and swallowed, so both references are still
	 * cleared.
	 */
	void tearDown() {
        if (scanCallback != null) {
        	if (scanner != null) { 
	        	try {
	        		 scanner.stopScan(scanCallback);
	        		 scanner.flushPendingScanResults(scanCallback);
	        	 } catch(Exception ex) {
	        		 ex.printStackTrace();
	        	 }
	        		scanner = null;
	        		scanCallback = null;
        	}
        }
    }

	@Override
	public DeviceFinderStatusObject stopScanInternal() {
		DeviceFinderStatusObject statusObject;
		// Any exception while stopping, including one raised when no scanner exists, becomes a 500
		// status instead of propagating.
		try {
			scanner.stopScan(scanCallback);
			scanner.flushPendingScanResults(scanCallback);
			statusObject = new DeviceFinderStatusObject(200, "", "BLE scan stop successful");
		} catch(Exception ex) {
			statusObject = new DeviceFinderStatusObject(500, "", "BLE scan stop failed");
		}
		return statusObject;
	}

	@Override
	public DeviceFinderStatusObject postScanProcessing() {
		// Always reports 200, so processStop schedules the post-processing timer once the
		// connections have been requested.
		startFindingScorerDevices();
		return new DeviceFinderStatusObject(200, "","Postprocessing in Progress");
	}
	
	public void startFindingScorerDevices() {
		ScorerBLEDevicesContainer scorerBLEDevicesContainer =  ScorerBLEDevicesContainer.getInstance(this.context);
		int size = scorerBLEDevicesContainer.numDevices();
		if (size > 0) {
			String msgToPrint = "BLE Scanner found " + size + " devices. Validating.. ";
			DeviceScanActivity.printStatusMessage(msgToPrint);
		}
		// Only the single GATT connection kept from the previous call is closed here.
		if (gGatt != null) {
			gGatt.disconnect();
            gGatt.close();
		}
		for (int i = 0; i < size; i++) {
			BluetoothDevice device = scorerBLEDevicesContainer.getDevice(i);
			// autoConnect is false, so a direct connection is requested; each device gets its own
			// DeviceBLECallback, and gGatt ends up holding the last non-null connection.
			BluetoothGatt mBluetoothGatt = device.connectGatt(context, false, new DeviceBLECallback());
			
			if (mBluetoothGatt == null) {
				Log.d("BLE", "Gatt to Device:" + device.getAddress() + " could not be connected");
				
			} else {
				Log.d("BLE", "Gatt to Device:" + device.getAddress() + " successfully connected");
				gGatt = mBluetoothGatt;
			}
		}
	}

	@Override
	public DeviceFinderStatusObject stopPostProcessInternal() {
		// Returns a fixed success status, which postProcessStop passes to onStopScan unless a
		// timeout has replaced it with 504.
		return new DeviceFinderStatusObject(200, "", "Postprocessing stopped");
	}
	@Override
	public boolean isPostProcessingRequired() {
		//check if list has one scorer device atleast
		
		ScorerBLEDevicesContainer scorerBLEDevicesContainer =  ScorerBLEDevicesContainer.getInstance(this.context);
		int size = scorerBLEDevicesContainer.numDevices();
		// With zero devices, processStop reports the stop at once and opens no GATT connections.
		return size > 0;
	}
}
