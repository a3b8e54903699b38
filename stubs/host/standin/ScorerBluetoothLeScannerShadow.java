/*
 * Stand-in host part (not app code): Robolectric shadow of android.bluetooth.le.BluetoothLeScanner.
 * While a scan runs, every stand-in Scorer device that is on (ScorerDeviceStandIn) is reported to the
 * scan's ScanCallback.onScanResult, posted to the main looper like the real stack's results; a device
 * added during the scan is reported then. Results go only to scans still running when they arrive.
 * The app's startScan(callback) reaches the startScan below through the framework (no filters).
 * Otherwise Robolectric's ShadowBluetoothLeScanner behaviour.
 * Registered in src/test/resources/robolectric.properties.
 */
package standin;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(BluetoothLeScanner.class)
public class ScorerBluetoothLeScannerShadow extends ShadowBluetoothLeScanner {

    /**
     * Running scans: callback -> the test environment it was started in (one left over from an earlier
     * test is ignored).
     */
    static final Map<ScanCallback, Object> scans = new LinkedHashMap<ScanCallback, Object>();

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        synchronized (scans) {
            scans.put(callback, ScorerDeviceStandIn.environment());
        }
        for (ScorerDeviceStandIn device : ScorerDeviceStandIn.all()) {
            report(device, callback);
        }
    }

    @Implementation
    @Override
    protected void stopScan(ScanCallback callback) {
        super.stopScan(callback);
        synchronized (scans) {
            scans.remove(callback);
        }
    }

    /** Nothing is held back: results are delivered as they come. */
    @Implementation
    protected void flushPendingScanResults(ScanCallback callback) {
    }

    /** A device came on: running scans see it. */
    static void advertise(ScorerDeviceStandIn device) {
        List<ScanCallback> running;
        synchronized (scans) {
            running = new ArrayList<ScanCallback>(scans.keySet());
        }
        for (ScanCallback callback : running) {
            report(device, callback);
        }
    }

    static void clear() {
        synchronized (scans) {
            scans.clear();
        }
    }

    private static void report(final ScorerDeviceStandIn device, final ScanCallback callback) {
        ScorerDeviceStandIn.post(new Runnable() {
            @Override
            public void run() {
                synchronized (scans) {
                    if (!scans.containsKey(callback) || scans.get(callback) != ScorerDeviceStandIn.environment()) {
                        return;
                    }
                }
                if (!device.isReachable()) {
                    return;
                }
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, device.scanResult());
            }
        });
    }
}
