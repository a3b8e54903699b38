package ble;

import android.bluetooth.BluetoothAdapter;

import com.velrinia.AppTestBase;
import com.velrinia.Device;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ScorerDeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The BLE finder's scans, one after another, as the device list starts them. */
public class DeviceFinderTest extends AppTestBase {

    final List<String> stops = new ArrayList<String>();

    final DeviceFinderCallback callback = new DeviceFinderCallback() {
        @Override
        void onFindingDevice(Device device) {
        }

        @Override
        void onStopScan(DeviceFinderStatusObject status) {
            synchronized (stops) {
                stops.add(status.getStatusCode() + " " + status.getStatusMessage());
            }
        }
    };

    void waitStops(final int n) throws Exception {
        waitFor(n + " stops", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (stops) {
                    return stops.size() >= n;
                }
            }
        });
    }

    /** A scan that finds a device is in progress until its devices are checked; a second scan ends too. */
    @Test
    public void scansWithDeviceChecks() throws Exception {
        ScorerDeviceStandIn.add(app(), 41);
        DeviceFinderBLE finder = new DeviceFinderBLE(callback, app(), 1000, 500);
        for (int scan = 1; scan <= 2; scan++) {
            finder.startScan();
            assertTrue(finder.isScanInProgress());
            waitStops(scan);
            assertFalse(finder.isScanInProgress());
        }
    }

    /** A scan stopped before its time is not reported as a time-out, also after one that timed out. */
    @Test
    public void stopAfterATimedOutScan() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        DeviceFinderBLE finder = new DeviceFinderBLE(callback, app(), 200, 500);
        finder.startScan();
        waitStops(1);
        finder.startScan();
        finder.stopScan();
        waitStops(2);
        assertEquals("[504 Timeout, 200 BLE scan stop successful]", stops.toString());
        assertFalse(finder.isScanInProgress());
    }
}
