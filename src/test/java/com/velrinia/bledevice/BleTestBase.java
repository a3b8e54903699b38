/*
 * Shared setup for the BLE tests. Before each test it resets the app's static singletons. It then
 * offers steps that sign a user in, wait for a ScorerDeviceStandIn to appear in DeviceManager with
 * a GATT peripheral, and drive the first row of the device list, its long-press and its menus.
 * Waiting is done by polling: waitFor from AppTestBase, or waitLong here for limits long enough
 * for BLE time-outs.
 */
package com.velrinia.bledevice;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.velrinia.AWSCognitoManager;
import com.velrinia.AppTestBase;
import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.R;
import com.velrinia.SignedIn;
import com.velrinia.WiFiAccessPointManager;
import com.velrinia.camera.ConnectNetwork;
import com.velrinia.camera.MenuConnectDevice;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import amazon.AppHelper;
import ble.DeviceScanActivity;
import nsd.NsdHelper;
import standin.PhoneBluetoothDeviceShadow;
import standin.ScorerDeviceStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** BLE device jobs: a stand-in device found on the list, its row, long-press, dialogs. */
@Config(shadows = PhoneBluetoothDeviceShadow.class)
public abstract class BleTestBase extends AppTestBase {

    /** The app's statics outlive Robolectric's per-test reset: each test starts as a new process. */
    @Before
    public void freshProcess() {
        // "dev" is the realm the BLE tests later expect a device to receive.
        AppHelper.setRealm("dev");
        AWSCognitoManager.reinit();
        // Each singleton field is set to null by its private name, so the last test's state is
        // dropped; ReflectionHelpers throws if a field is renamed.
        ReflectionHelpers.setStaticField(CognitoSyncManager.class, "local", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "mgr", null);
        ReflectionHelpers.setStaticField(NsdHelper.class, "nsdHelper", null);
        ReflectionHelpers.setStaticField(WiFiAccessPointManager.class, "mgr", null);
        DeviceScanActivity.isScanningInProgress = false;
    }

    /** The user signs in from the launcher; the list shows the stand-in device found over BLE. */
    static DeviceScanActivity signInAndFind(String userId, final ScorerDeviceStandIn scorer, final boolean registered)
            throws Exception {
        final Activity login = launch();
        type(login, R.id.editTextUserId, userId);
        type(login, R.id.editTextUserPassword, SignedIn.PASSWORD);
        click(login, R.id.buttonLogIn);
        // The list screen's start is only peeked at, so next() can still take that intent.
        waitFor("the device list", started(login));
        DeviceScanActivity list = next(login, DeviceScanActivity.class);
        waitFor(scorer + " over BLE", new Callable<Boolean>() {
            public Boolean call() {
                Device device = device(scorer);
                // registered is matched exactly, so a device seen with the other registration
                // state keeps the wait going until it times out.
                return device != null && device.getPeripheral() != null && device.isRegisterd() == registered;
            }
        });
        return list;
    }

    /** Device n (its own number: the cloud stand-in keeps registrations for the whole run) found by a new user. */
    static DeviceScanActivity findDevice(int n) throws Exception {
        // A fresh account each time means the device is expected to be unregistered.
        return signInAndFind(SignedIn.createAccount(), ScorerDeviceStandIn.add(app(), n), false);
    }

    static Device device(ScorerDeviceStandIn scorer) {
        return DeviceManager.getInstance().getDevice(scorer.physicalId());
    }

    static ListView rows(Activity list) {
        return (ListView) list.findViewById(R.id.scanned_list_view);
    }

    static void longPress(DeviceScanActivity list) {
        ListView rows = rows(list);
        // Calls the listener directly on row 0, so only the first listed device is pressed.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        idle();
    }

    static ConnectNetwork connectNetwork(DeviceScanActivity list) {
        ListView rows = rows(list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        idle();
        MenuConnectDevice menu = next(list, MenuConnectDevice.class);
        click(menu, R.id.connect_to_network);
        return next(menu, ConnectNetwork.class);
    }

    static void clickDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        idle();
    }

    static void waitDialog(final String text) throws Exception {
        try {
            waitFor("a dialog " + text, new Callable<Boolean>() {
                public Boolean call() {
                    return dialogText().contains(text);
                }
            });
        } catch (AssertionError e) {
            // On time-out the failure message gets the dialog text then shown, to tell what came
            // up instead.
            throw new AssertionError(e.getMessage() + ", shown: " + dialogText());
        }
    }

    static Callable<Boolean> started(final Activity from) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        };
    }

    /** waitFor with a longer limit, for the BLE time-outs. */
    static void waitLong(String what, long millis, Callable<Boolean> condition) throws Exception {
        // Example: millis 40000 gives about 400 passes of idle() and a 100 ms sleep; the condition
        // is checked before the deadline on each pass, so it is still tried after the limit before
        // fail.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(100);
        }
    }
}
