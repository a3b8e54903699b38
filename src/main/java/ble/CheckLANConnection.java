/*
 * Runs one wired-LAN check on a Scorer device over BLE and reports the outcome through the
 * caller's CustomBLECallback. checkLANConnection starts a 30-second timeout and opens a GATT
 * connection. The GATT callbacks then discover services, find the two network checker
 * characteristics, write the current realm and read the result JSON five seconds later. The
 * outcome goes to processCallback, the single exit, which closes the GATT, stops the timer and
 * calls the caller; callbackProcessed makes any later outcome do nothing. That flag is never
 * reset, so an instance serves one check.
 */
package ble;

import amazon.AppHelper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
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
 * Checks the device's wired LAN over BLE: writes the realm to the network checker
 * characteristic, reads back the network check JSON and reports the result.
 */
public class CheckLANConnection
{
    /**
     * The same id is looked up in DeviceManager for the BLE peripheral and, on success, for the
     * Device passed to ScorerBLERead.
     */
    String rpiId = null;
    Context ctxt = null;
    /**
     * Both characteristics are found during service discovery; the write and read callbacks
     * compare incoming characteristics against their UUIDs.
     */
    BluetoothGattCharacteristic networkChecker = null;
    BluetoothGattCharacteristic networkCheckerWrite = null;

    CustomBLECallback callback = null;

    boolean isTimedOut = false;
    /**
     * Set once the caller has been told. Every GATT callback checks it, so events that arrive
     * after a timeout or an error are ignored.
     */
    boolean callbackProcessed = false;
    Timer mTimer = null;
    TimerTask timerTask = null;

    /**
     * Set only when connectGatt returns a connection; processCallback uses it to disconnect and
     * close.
     */
    BluetoothGatt gGatt = null;

    public CheckLANConnection(String rpi, Context ctxt, CustomBLECallback checkCallback)
    {
        rpiId = rpi;
        this.ctxt = ctxt;
        callback = checkCallback;
    }

    /**
     * Returns null when the device is unknown or has no peripheral. checkLANConnection then
     * returns false, and the timeout does the reporting.
     */
    private BluetoothDevice getBluetoothDevice(String deviceID)
    {
        BluetoothDevice bluetoothDevice = null;

        Device device = DeviceManager.getInstance().getDevice(deviceID);
        if (null != device && null != device.peripheral)
        {
            bluetoothDevice = device.peripheral.getDevice();
        }
        return bluetoothDevice;
    }

    synchronized void processCallback(BLEStatusObject object)
    {
        // The first of timeout, disconnect, error or result wins. The connection is closed and the
        // timer cancelled before the caller is told.
        if (!callbackProcessed) {
            if (null != gGatt)
            {
                gGatt.disconnect();
                gGatt.close();
            }
            // Never null here, since checkLANConnection creates the timer before any path can
            // reach this method.
            mTimer.cancel();
            callbackProcessed = true;
            callback.onCompletion(object);
        }
    }

    /**
     * Returns true only when connectGatt gave a connection; the check's outcome always arrives
     * later through the callback.
     */
    public boolean checkLANConnection()
    {
        boolean status = false;

        mTimer = new Timer();
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                isTimedOut = true;
                BLEStatusObject object = new BLEStatusObject(ErrorStringsEng.errScorerBLETimeOut, "", ErrorStringsEng.ScorerBLETimeOut);
                processCallback(object);
            }
        };

        // 30 seconds cover the whole exchange, including the five-second wait before the read.
        mTimer.schedule(timerTask, 30 * 1000);

        BluetoothDevice bluetoothDevice = getBluetoothDevice(rpiId);
        if (null != bluetoothDevice) {
            BluetoothGatt mGatt = bluetoothDevice.connectGatt(ctxt, false, new BluetoothGattCallback()
            {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
                {
                    super.onConnectionStateChange(gatt, status, newState);

                    if (! callbackProcessed) {
                        // A disconnect before any outcome reports errScorerBLEDisconnected. The
                        // disconnect that processCallback itself triggers is then ignored because
                        // callbackProcessed is already set.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            gatt.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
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

                        // The first service that offers each UUID supplies that characteristic, so
                        // the two may come from different services.
                        for (int i = 0; i < myServices.size(); i++) {
                            BluetoothGattService myPeriphalService = myServices.get(i);
                            if (networkChecker == null) {
                                networkChecker = myPeriphalService.getCharacteristic(DeviceManager.networkCheckerReadOnlyCharacteristicUUID);
                            }
                            if (networkCheckerWrite == null) {
                                networkCheckerWrite = myPeriphalService.getCharacteristic(DeviceManager.networkCheckerWriteOnlyCharacteristicUUID);
                            }
                        }
                        if (null != networkCheckerWrite && null != networkChecker) {
                            // The payload is the realm name's bytes in the platform charset;
                            // "dev", for example, is three bytes.
                            networkCheckerWrite.setValue(AppHelper.getRealm().getBytes());
                            // False means the write was not queued; otherwise the outcome arrives
                            // in onCharacteristicWrite.
                            if (!gatt.writeCharacteristic(networkCheckerWrite)) {
                                BLEStatusObject object = new BLEStatusObject(ErrorStringsEng.errScorerBLECommunicationBreak, "", ErrorStringsEng.ScorerBLECommunicationBreak);
                                processCallback(object);
                            }
                        } else {
                            BLEStatusObject object = new BLEStatusObject(ErrorStringsEng.errScorerBLEConnectionNotAvailable, "", ErrorStringsEng.ScorerBLEConnectionNotAvailable);
                            processCallback(object);
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                {
                    super.onCharacteristicWrite(gatt, characteristic, status);

                    if (! callbackProcessed) {
                        // Any completed write to this UUID, whatever its status, starts the
                        // five-second wait before the read.
                        if (characteristic.getUuid().toString().equalsIgnoreCase(networkCheckerWrite.getUuid().toString()))
                        {
                            // A one-shot timer for the delayed read; cancelling it inside its own
                            // task ends its thread after the task.
                            final Timer lTimer = new Timer();
                            final BluetoothGatt mGatt = gatt;
                            TimerTask lTimerTask = new TimerTask()
                            {
                                @Override
                                public void run() {
                                    lTimer.cancel();
                                    // False means the read was not queued; otherwise the value
                                    // arrives in onCharacteristicRead.
                                    if (!mGatt.readCharacteristic(networkChecker)) {
                                        BLEStatusObject object = new BLEStatusObject(ErrorStringsEng.errScorerBLEConnectionNotAvailable, "", ErrorStringsEng.ScorerBLEConnectionNotAvailable);
                                        processCallback(object);
                                    } else {
                                        Log.d("", "BLE NetChecker Read submitted successfully");
                                    }
                                }
                            };
                            // give the device time to check its network before reading the result
                            lTimer.schedule(lTimerTask, 5000);
                        }
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                {
                    super.onCharacteristicRead(gatt, characteristic, status);

                    if (! callbackProcessed) {
                        if (characteristic.getUuid().toString().equalsIgnoreCase(networkChecker.getUuid().toString()))
                        {
                            byte[] rawValue = characteristic.getValue();
                            String dataRead = new String(rawValue, StandardCharsets.UTF_8);
                            boolean isIPAvailable = false;

                            try
                            {
                                // Success needs a JSON object whose "result" string equals "ok",
                                // ignoring case, so {"result":"OK"} passes. Invalid JSON, a
                                // missing key or any other value gives
                                // errScorerNetworkNotAvailable, with the raw text as data.
                                JSONObject jsonObject = new JSONObject(dataRead);
                                String result = jsonObject.getString("result");
                                if (result.equalsIgnoreCase("ok")) {
                                    isIPAvailable = true;
                                }
                            } catch (Exception exp) {}

                            if (isIPAvailable)
                            {
                                BLEStatusObject object = new BLEStatusObject(0, dataRead, ErrorStringsEng.WiredLANConnectionSuccess);

                                Device device = DeviceManager.getInstance().getDevice(rpiId);
                                if (null != device) {
                                    // The raw JSON and the Device go to ScorerBLERead.NetChecker
                                    // before the caller hears of the success.
                                    ScorerBLERead.NetChecker(dataRead, device);
                                }
                                processCallback(object);
                            }
                            else
                            {
                                BLEStatusObject object = new BLEStatusObject(ErrorStringsEng.errScorerNetworkNotAvailable, dataRead, ErrorStringsEng.ScorerNetworkNotAvailable);
                                processCallback(object);
                            }
                        }
                    }
                }
            });

            // When connectGatt returns null, processCallback runs inside this call, so the caller
            // is told before false is returned.
            if (null != mGatt)
            {
                gGatt = mGatt;
                status = true;
            }
            else
            {
                BLEStatusObject object = new BLEStatusObject(-1, "", "Unable to connect to Scorer BLE Gatt");
                processCallback(object);
            }
        }
        return status;
    }
}
