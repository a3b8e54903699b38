/*
 * Runs one Bluetooth LE exchange with a device looked up by id, to learn whether it can join a
 * named Wi-Fi network and then whether it has network access, and reports a single result to a
 * CustomBLECallback. checkWifiConnection starts a 30-second timeout and connects. The GATT
 * callbacks then chain service discovery, an MTU request, a write of the Wi-Fi name, a read of the
 * Wi-Fi verdict, a write of the realm and a read of the network verdict, each started from a
 * one-shot Timer after a fixed pause. Every outcome, including the timeout, goes through
 * processCallback, which closes the connection and sets callbackProcessed so later events are
 * ignored. The fields are shared between the caller's thread, the GATT callback thread and the
 * timer threads.
 */
package ble;

import amazon.AppHelper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.ErrorStringsEng;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * An instance delivers at most one completion, because callbackProcessed is set once and never
 * cleared.
 */
public class CheckWifiConnection
{
    BluetoothLeService bluetoothLeService;
    /**
     * Id passed to DeviceManager to find the peripheral to connect to, and used again to find the
     * Device that receives the network-check reply.
     */
    String rpiId = null;
    Context ctxt = null;
    /**
     * Characteristic handles cached from the discovered services. Each comes from the first
     * service that exposes its UUID and is never replaced afterwards.
     */
    BluetoothGattCharacteristic wifiCheckerWrite = null;
    BluetoothGattCharacteristic wifiCheckerRead = null;

    BluetoothGattCharacteristic networkChecker = null;

    BluetoothGattCharacteristic networkCheckerWrite = null;

    /**
     * Receives the one completion object that processCallback hands over.
     */
    CustomBLECallback callback = null;

    /**
     * True when the GATT layer reported success for the Wi-Fi name write; read back through
     * getStatus.
     */
    boolean successfullWrite = false;
    boolean isTimedOut = true;
    /**
     * Set once processCallback has delivered a result. Each GATT callback checks it first, so
     * events that arrive after completion are dropped, such as the disconnect caused by closing.
     */
    boolean callbackProcessed = false;
    /**
     * Overall timeout timer for checkWifiConnection. processCallback cancels it, which also
     * discards the pending timeout task.
     */
    Timer timer = null;
    TimerTask timerTask = null;

    /**
     * Connection handle returned by connectGatt, kept so processCallback can disconnect and close
     * it.
     */
    BluetoothGatt gGatt = null;

    ///////////////////////////////////////
    // var's to suport reliable write
    byte [] reliableWrite = null;
    int reliableWriteIndex = 0;
    int bytesToWrite = 100;
    /**
     * Holds the bytes of the Wi-Fi name once its write has been submitted.
     */
    byte [] lastWritten = null;
    ///////////////////////////////////////
    boolean isTransactionInUse = false;
    /**
     * Set only through setBluetoothDevice. checkWifiConnection does its own lookup through
     * getBluetoothDevice(String) instead.
     */
    BluetoothDevice bluetoothDevice = null;

    /**
     * Stores the target id, the context used for connectGatt and the completion callback. No
     * connection is made until checkWifiConnection runs.
     */
    public CheckWifiConnection(String rpi, Context ctxt, CustomBLECallback checkCallback)
    {
        rpiId = rpi;
        this.ctxt = ctxt;
        callback = checkCallback;
    }

    /**
     * Returns null when DeviceManager has no entry for the id or the entry has no peripheral;
     * otherwise returns the peripheral's underlying Android device.
     */
    private BluetoothDevice getBluetoothDevice(String deviceID)
    {
        BluetoothDevice bluetoothDevice = null;

        Device device = DeviceManager.getInstance().getDevice(deviceID);
        if (null !=device && null != device.peripheral)
        {
            bluetoothDevice = device.peripheral.getDevice();
        }
        return bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Synchronized so the timeout thread, the timer threads and the GATT callback thread cannot
     * both pass the callbackProcessed check and report twice. It closes the connection, cancels
     * the 30-second timer and marks the transaction finished before it hands the result to the
     * callback.
     */
    synchronized void processCallback(BLEStatusObject object)
    {
        if (!callbackProcessed) {
            if (null != gGatt)
            {
                // Any disconnect event this causes comes back into processCallback, where the flag
                // set below stops a second report.
                gGatt.disconnect();
                gGatt.close();
            }
            timer.cancel();
            isTransactionInUse = false;
            callbackProcessed = true;
            callback.onCompletion(object);
        }
    }

    /**
     * Returns true only when connectGatt produced a handle; the actual verdict arrives later
     * through the callback. If no device is found, false is returned, and the timeout still
     * reports after 30 seconds because the timer is scheduled before the lookup. The fixed pauses
     * in the chain add up to 2+2+2+5+5 = 16 seconds, which leaves about 14 seconds of the budget
     * for the radio operations themselves.
     */
    public boolean checkWifiConnection(String wifiName)
    {
        boolean status = false;

        timer = new Timer();
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                isTimedOut = true;
                // Fires 30 seconds after the call unless processCallback has already cancelled the
                // timer.
                BLEStatusObject object = new BLEStatusObject(ErrorStringsEng.errScorerBLETimeOut, "", ErrorStringsEng.ScorerBLETimeOut);
                processCallback(object);
            }
        };

        // 30 * 1000 ms = 30 seconds for the whole exchange, from the connect to the final network
        // read.
        timer.schedule(timerTask,30*1000);

        BluetoothDevice bluetoothDevice = getBluetoothDevice(rpiId);
        if (null != bluetoothDevice) {
            // autoConnect false asks for a direct connection attempt. The anonymous callback below
            // drives every later step.
            BluetoothGatt mGatt = bluetoothDevice.connectGatt(ctxt,false,new BluetoothGattCallback()
            {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
                {
                    super.onConnectionStateChange(gatt, status, newState);

                    // Only the connected and disconnected states are handled. A disconnect before
                    // completion is reported as a BLE disconnect error.
                    if (! callbackProcessed) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            // Service discovery must finish before characteristics can be looked
                            // up; its result arrives in onServicesDiscovered.
                            gatt.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            isTransactionInUse = false;
                            Log.i("", "Disconnected from GATT server.");
                            BLEStatusObject object = new BLEStatusObject(ErrorStringsEng.errScorerBLEDisconnected, "", ErrorStringsEng.ScorerBLEDisconnected);
                            processCallback(object);
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status)
                {
                    super.onServicesDiscovered(gatt, status);

                    if (! callbackProcessed) {
                        List<BluetoothGattService> myServices = gatt.getServices();

                        // Scans every service and keeps the first match for each of the four
                        // UUIDs. A service that lacks one leaves it null for a later service to
                        // fill.
                        for (int i = 0; i < myServices.size(); i++) {
                            BluetoothGattService myPeriphalService = myServices.get(i);
                            if (wifiCheckerWrite == null) {
                                wifiCheckerWrite = myPeriphalService.getCharacteristic(DeviceManager.wifiCheckerWriteOnlyCharacteristicUUID);
                            }
                            if (wifiCheckerRead == null) {
                                wifiCheckerRead = myPeriphalService.getCharacteristic(DeviceManager.wifiCheckerReadOnlyCharacteristicUUID);
                            }
                            if (networkChecker == null) {
                                networkChecker = myPeriphalService.getCharacteristic(DeviceManager.networkCheckerReadOnlyCharacteristicUUID);
                            }

                            if (networkCheckerWrite == null) {
                                networkCheckerWrite = myPeriphalService.getCharacteristic(DeviceManager.networkCheckerWriteOnlyCharacteristicUUID);
                            }
                        }
                        // All four characteristics are required because the later steps write or
                        // read each of them. If any is missing, the run ends at once with
                        // connection-not-available.
                        if (null != wifiCheckerWrite && null != wifiCheckerRead && null != networkChecker && null != networkCheckerWrite) {
                            // request a larger MTU; the write continues in onMtuChanged
                            final BluetoothGatt mGatt = gatt;
                            // This local Timer shadows the timeout field, so cancelling it inside
                            // run only ends this one-shot delay thread. requestMtu(256) is sent
                            // after a 2-second pause.
                            final Timer timer = new Timer();
                            TimerTask lTimerTask = new TimerTask()
                            {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    mGatt.requestMtu(256);
                                }
                            };
                            timer.schedule(lTimerTask,2000);
                        } else {
                            BLEStatusObject object = new BLEStatusObject(ErrorStringsEng.errScorerBLEConnectionNotAvailable, "", ErrorStringsEng.ScorerBLEConnectionNotAvailable);
                            processCallback(object);
                        }
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    if (! callbackProcessed) {
                        // Replies are matched by UUID string, ignoring case, against the cached
                        // characteristics.
                        if (wifiCheckerRead != null && characteristic.getUuid().toString().equalsIgnoreCase(wifiCheckerRead.getUuid().toString())) {
                            String errorString = null;
                            // The Wi-Fi checker reply is UTF-8 JSON whose result field decides the
                            // branch. For example, {"result":"ok"} leads on to the network check,
                            // any other result value reports the Wi-Fi network as unavailable, and
                            // text that does not parse reports a communication break.
                            String dataRead = new String(characteristic.getValue(), StandardCharsets.UTF_8);

                            if (dataRead.length() > 0) {
                                try {
                                    JSONObject jsonObject = new JSONObject(dataRead);
                                    String result = jsonObject.getString("result");
                                    if (result.equalsIgnoreCase("ok")) {
                                        // After a 5-second pause the realm from AppHelper is
                                        // written to the network checker; the completion of that
                                        // write schedules the final read.
                                        final Timer lTimer = new Timer();
                                        final BluetoothGatt mGatt = gatt;
                                        TimerTask lTimerTask = new TimerTask() {
                                            @Override
                                            public void run() {
                                                lTimer.cancel();
                                                final BluetoothGattCharacteristic networkCheckCharact = networkCheckerWrite;
                                                networkCheckCharact.setValue(AppHelper.getRealm().getBytes());
                                                if (!mGatt.writeCharacteristic(networkCheckCharact)) {
                                                    BLEStatusObject object = new BLEStatusObject(ErrorStringsEng.errScorerBLEConnectionNotAvailable, "", ErrorStringsEng.ScorerBLEConnectionNotAvailable);
                                                    processCallback(object);
                                                } else {
                                                    Log.d("", "BLE NetChecker Read submitted successfully");
                                                }
                                            }
                                        };
                                        lTimer.schedule(lTimerTask, 5000);
                                    } else {
                                        errorString = ErrorStringsEng.ScorerWiFiNetworkNotAvailable;
                                        // The GATT status parameter is reused here to carry the
                                        // error code.
                                        status = ErrorStringsEng.errScorerWiFiNetworkNotAvailable;
                                    }
                                } catch (Exception exp) {
                                    errorString = ErrorStringsEng.ScorerBLECommunicationBreak;
                                    status = ErrorStringsEng.errScorerBLECommunicationBreak;
                                }
                            }
                            // Reports when the read itself failed or when an error code replaced
                            // the status above; if no message was set, the outcome defaults to a
                            // communication break. A successful read with an ok result falls
                            // through and leaves the scheduled write to continue. An empty reply
                            // with a successful status reports nothing here, so that run ends at
                            // the timeout.
                            if (status != BluetoothGatt.GATT_SUCCESS) {
                                if (null == errorString) {
                                    errorString = ErrorStringsEng.ScorerBLECommunicationBreak;
                                    status = ErrorStringsEng.errScorerBLECommunicationBreak;
                                }
                                BLEStatusObject object = new BLEStatusObject(status, dataRead, errorString);
                                processCallback(object);
                            }
                            Log.d("", "");
                        }
                        else if (networkChecker != null && characteristic.getUuid().toString().equalsIgnoreCase(networkChecker.getUuid().toString()))
                        {
                            String errorString = null;
                            boolean isIPAvailable = false;
                            // The network checker reply has three outcomes: a result of ok reports
                            // success with code 0, text that does not parse reports a
                            // communication break, and any other result reports the network as not
                            // available.
                            String dataRead = new String(characteristic.getValue(), StandardCharsets.UTF_8);

                            try
                            {
                                JSONObject jsonObject = new JSONObject(dataRead);
                                String result = jsonObject.getString("result");
                                if (result.equalsIgnoreCase("ok")) {
                                    isIPAvailable = true;
                                }
                            }catch (Exception exp){
                                errorString = ErrorStringsEng.ScorerBLECommunicationBreak;
                            }

                            Log.d("","");
                            if (isIPAvailable)
                            {
                                status = 0;
                                errorString = ErrorStringsEng.WiredLANConnectionSuccess;
                                BLEStatusObject object = new BLEStatusObject(status, dataRead, errorString);

                                // The raw reply is passed with the registered Device to
                                // ScorerBLERead.NetChecker before completion. If the id is no
                                // longer registered, that step is skipped but success is still
                                // reported.
                                Device device = DeviceManager.getInstance().getDevice(rpiId);
                                if (null != device) {
                                    ScorerBLERead.NetChecker(dataRead, device);
                                }
                                processCallback(object);
                            }
                            else if (null != errorString)
                            {
                                status = ErrorStringsEng.errScorerBLECommunicationBreak;
                                BLEStatusObject object = new BLEStatusObject(status, dataRead, errorString);
                                processCallback(object);
                            }
                            else
                            {
                                status = ErrorStringsEng.errScorerNetworkNotAvailable;
                                errorString = ErrorStringsEng.ScorerNetworkNotAvailable;
                                BLEStatusObject object = new BLEStatusObject(status, dataRead, errorString);
                                processCallback(object);
                            }
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                {
                    if (! callbackProcessed) {
                        if (wifiCheckerWrite != null && characteristic.getUuid().toString().equalsIgnoreCase(wifiCheckerWrite.getUuid().toString()))
                        {
                            // The read is scheduled whether or not the write succeeded; only
                            // getStatus exposes the write outcome.
                            successfullWrite = (status == BluetoothGatt.GATT_SUCCESS);
                            final Timer lTimer = new Timer();
                            final BluetoothGatt mGatt = gatt;
                            TimerTask lTimerTask = new TimerTask()
                            {
                                @Override
                                public void run() {
                                    lTimer.cancel();
                                    // readCharacteristic returning false means the request was not
                                    // queued, so the run ends with connection-not-available
                                    // instead of waiting for the timeout.
                                    if (!mGatt.readCharacteristic(wifiCheckerRead)) {
                                        BLEStatusObject object = new BLEStatusObject(ErrorStringsEng.errScorerBLEConnectionNotAvailable, "", ErrorStringsEng.ScorerBLEConnectionNotAvailable);
                                        processCallback(object);
                                    } else {
                                        Log.d("", "BLE wifiChecke Read submitted successfully");
                                    }
                                }
                            };
                            lTimer.schedule(lTimerTask, 2000);
                        }
                        else if (networkCheckerWrite != null && characteristic.getUuid().toString().equalsIgnoreCase(networkCheckerWrite.getUuid().toString()))
                        {
                            // As with the Wi-Fi write, the network checker read follows after 5
                            // seconds without checking the write status.
                            final Timer lTimer = new Timer();
                            final BluetoothGatt mGatt = gatt;
                            TimerTask lTimerTask = new TimerTask()
                            {
                                @Override
                                public void run() {
                                    lTimer.cancel();
                                    if (!mGatt.readCharacteristic(networkChecker)) {
                                        BLEStatusObject object = new BLEStatusObject(ErrorStringsEng.errScorerBLEConnectionNotAvailable, "", ErrorStringsEng.ScorerBLEConnectionNotAvailable);
                                        processCallback(object);
                                    } else {
                                        Log.d("", "BLE NetChecker Read submitted successfully");
                                    }
                                }
                            };
                            lTimer.schedule(lTimerTask, 5000);
                        }
                    }
                }

                // These overrides only defer to the base class; the flow uses no notifications,
                // descriptors, reliable writes or RSSI readings.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
                {
                    super.onCharacteristicChanged(gatt, characteristic);
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
                {
                    super.onDescriptorRead(gatt, descriptor, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
                {
                    super.onDescriptorWrite(gatt, descriptor, status);
                }

                @Override
                public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
                {
                    super.onReliableWriteCompleted(gatt, status);
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
                {
                    super.onReadRemoteRssi(gatt, rssi, status);
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
                {
                    // Only a successful MTU change continues the chain. On failure nothing is
                    // reported here, and the 30-second timer ends the run.
                    super.onMtuChanged(gatt, mtu, status);
                    final BluetoothGatt tempGatt = gatt;

                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        /**
                         * Good MTU has been set, now write the wifi name to the wifi checker
                         */
                        final Timer timer = new Timer();
                        TimerTask timerTask = new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                timer.cancel();
                                // MTU has been set, lets write to the characteristic
                                if (wifiCheckerWrite != null) {
                                    // The Wi-Fi name is written after a 2-second pause. The
                                    // requested MTU of 256 leaves room for up to 253 bytes of
                                    // value in one write if the peer accepts it.
                                    wifiCheckerWrite.setValue(wifiName.getBytes());
                                    if (!tempGatt.writeCharacteristic(wifiCheckerWrite)) {
                                        BLEStatusObject object = new BLEStatusObject(ErrorStringsEng.errScorerBLEConnectionNotAvailable, "", ErrorStringsEng.ScorerBLEConnectionNotAvailable);
                                        processCallback(object);
                                    } else {
                                        lastWritten = wifiName.getBytes();
                                    }
                                }
                                else
                                {
                                    BLEStatusObject object = new BLEStatusObject(ErrorStringsEng.errScorerBLEConnectionNotAvailable, "", ErrorStringsEng.ScorerBLEConnectionNotAvailable);
                                    processCallback(object);
                                }
                            }
                        };
                        timer.schedule(timerTask,2000);
                    }
                }
            });

            // A non-null handle marks the transaction in progress; processCallback or a disconnect
            // clears it.
            if(null != mGatt)
            {
                gGatt = mGatt;
                isTransactionInUse = true;
                status = true;
            }
            else
            {
                // connectGatt returned null, so the failure is reported at once with code -1.
                BLEStatusObject object = new BLEStatusObject(-1, "", "Unable to connect to Scorer BLE Gatt");
                processCallback(object);
            }
        }
        return status;
    }
    /**
     * True only after the GATT layer has confirmed the Wi-Fi name write.
     */
    public boolean getStatus()
    {
        return successfullWrite;
    }
    /**
     * True from a successful connectGatt until completion or disconnect.
     */
    public boolean isTransactionInProgress()
    {
        return isTransactionInUse;
    }
}
