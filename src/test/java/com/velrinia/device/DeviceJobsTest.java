/*
 * Runs device jobs end to end from the launcher against ScorerDeviceStandIn devices and the cloud
 * calls counted by cloudCalls. Rows are matched as text: id or name, address or "disconnected",
 * "registered" when so, and tags for how the device was found. Registration and removal go row
 * tap, menu screen, button, then a result dialog closed by tapDialog. restartAndSignIn checks what
 * the list reads back for the account.
 */
package com.velrinia.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.velrinia.AWSCognitoManager;
import com.velrinia.R;
import com.velrinia.SignedIn;
import com.velrinia.camera.DeviceRegistration;
import com.velrinia.camera.MenuConnectDevice;
import com.velrinia.camera.OpenManagementConsole;
import com.velrinia.camera.OpenScorerCamera;
import com.velrinia.camera.RemoveRegisteredDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import amazon.AppHelper;
import ble.DeviceScanActivity;
import standin.ScorerDeviceStandIn;
import urls.URLs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs from the launcher: the list, registering, removing. */
public class DeviceJobsTest extends DeviceTestBase {

    /** Without Wi-Fi the LAN scan says so and BLE finds the device; a pull on the list rescans the LAN. */
    @Test
    public void listShowsDevicesFoundOverBleAndLan() throws Exception {
        ScorerDeviceStandIn one = ScorerDeviceStandIn.add(app(), 1);
        // Mobile data only: sign-in shows the turn-on-Wi-Fi toast, and the row still carries both
        // the [BLE] and [WIFI] tags.
        setMobileData();
        DeviceScanActivity scan = signIn();
        assertTrue(ShadowToast.showedToast(string(R.string.turn_on_wifi_for_scan)));
        waitRow(scan, one.physicalId() + "|" + one.ethAddress() + " [BLE] [WIFI]");

        ScorerDeviceStandIn two = ScorerDeviceStandIn.add(app(), 2);
        // The refresh is issued only once the first scan has ended.
        waitFor("the first scan to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !DeviceScanActivity.isScanningInProgress;
            }
        });
        pullToRefresh(scan);
        waitRow(scan, two.physicalId() + "|" + two.ethAddress() + " [WIFI]");
        // After the rescan the first device keeps only its [WIFI] tag.
        assertRows(scan, one.physicalId() + "|" + one.ethAddress() + " [WIFI]");
    }

    /** Register from the list; camera control and console; registered after a restart; an API error. */
    @Test
    public void registerDevice() throws Exception {
        ScorerDeviceStandIn device = ScorerDeviceStandIn.add(app(), 21);
        String id = device.physicalId();
        // Port 20001 on the eth address is the camera URL expected both in the web view and in the
        // browser intent.
        String cameraUrl = "http://" + device.ethAddress() + ":20001";
        DeviceScanActivity scan = signIn();
        String userId = AppHelper.getCurrUser();
        waitRow(scan, id + "|" + device.ethAddress() + " [WIFI]");

        // On mobile data the registration click gives the Wi-Fi toast and opens nothing.
        setMobileData();
        MenuConnectDevice menu = startRegistration(scan, id);
        assertEquals(string(R.string.check_wifi_connectivity), ShadowToast.getTextOfLatestToast());
        setWifi(true);
        // Counted before and after: the click must add exactly one POST.
        int posts = cloudCalls("POST /dev/scorer/devices/ -> 200");
        click(menu, R.id.device_registration);
        waitDialog(string(R.string.dev_reg_completed));
        assertEquals(posts + 1, cloudCalls("POST /dev/scorer/devices/ -> 200"));
        tapDialog();
        Intent done = shadowOf(menu).getNextStartedActivity();
        assertEquals(DeviceRegistration.class.getName(), done.getComponent().getClassName());
        assertRows(scan, id + "|" + device.ethAddress() + "|registered [WIFI]");

        // no browser on the phone: the app's own web views (the screen is opened again for each button)
        DeviceRegistration registration = Robolectric.buildActivity(DeviceRegistration.class, done).setup().get();
        click(registration, R.id.open_scorer_camera_control);
        OpenScorerCamera camera = next(registration, OpenScorerCamera.class);
        assertEquals(cameraUrl, shadowOf((WebView) camera.findViewById(R.id.web_scorer_camera)).getLastLoadedUrl());
        registration = Robolectric.buildActivity(DeviceRegistration.class, done).setup().get();
        click(registration, R.id.open_scorer_management_control);
        OpenManagementConsole console = next(registration, OpenManagementConsole.class);
        assertEquals(URLs.SCORER_MANAGEMENT_URL_DEV,
                shadowOf((WebView) console.findViewById(R.id.web_management_console)).getLastLoadedUrl());
        // with a browser: the camera control page opens in it
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "a.browser";
        browser.activityInfo.name = "a.browser.Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(cameraUrl)), browser);
        registration = Robolectric.buildActivity(DeviceRegistration.class, done).setup().get();
        click(registration, R.id.open_scorer_camera_control);
        Intent opened = shadowOf(registration).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + cameraUrl, opened.getAction() + " " + opened.getDataString());

        // the device is off; after a restart the list reads it back from the dataset
        ScorerDeviceStandIn.reset();
        scan = restartAndSignIn(userId);
        waitRow(scan, id + "|disconnected|registered");

        // another account can not register the device: the cloud's error code is shown
        ScorerDeviceStandIn.add(app(), 21);
        scan = restartAndSignIn(SignedIn.createAccount());
        waitRow(scan, id + "|" + device.ethAddress() + " [WIFI]");
        startRegistration(scan, id);
        waitDialog(string(R.string.registration_failed));
        // The dialog text is the assertion message, so a failure shows what was displayed.
        assertTrue(dialogText(), dialogText().contains("Error code:4009"));
    }

    /** Remove a registered device; gone also after a restart; a stream can not be removed. */
    @Test
    public void removeRegisteredDevice() throws Exception {
        ScorerDeviceStandIn device = ScorerDeviceStandIn.add(app(), 22);
        String id = device.physicalId();
        DeviceScanActivity scan = signIn();
        String userId = AppHelper.getCurrUser();
        // a stream of the account, registered elsewhere (e.g. on the management console)
        assertTrue(AWSCognitoManager.getInstance(app()).cognitoDatasetSynchronize("{\"device_list\":[{\"name\":"
                + "\"Stream camera\",\"id\":\"stream-1\",\"vid\":\"v1\",\"lid\":\"l1\",\"type\":\"stream\"}]}"));
        waitRow(scan, id + "|" + device.ethAddress() + " [WIFI]");
        startRegistration(scan, id);
        waitDialog(string(R.string.dev_reg_completed));
        tapDialog();
        assertRows(scan, id + "|" + device.ethAddress() + "|registered [WIFI]");

        tapRow(scan, id);
        RemoveRegisteredDevice remove = next(scan, RemoveRegisteredDevice.class);
        click(remove, R.id.remove_registered_device);
        assertTrue(dialogText().contains(string(R.string.remove_registered_device_confermation)));
        // DELETE calls are counted before the confirm button, which must add exactly one.
        int deletes = cloudCalls("DELETE /dev/scorer/devices/");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitDialog(string(R.string.device_removed_success));
        assertEquals(deletes + 1, cloudCalls("DELETE /dev/scorer/devices/"));
        tapDialog();
        assertTrue(remove.isFinishing());
        assertFalse(rows(scan).contains(id));

        scan = restartAndSignIn(userId);
        // After the restart the stream is read back, and the removed device shows with no
        // "registered" part.
        waitRow(scan, "Stream camera|disconnected|registered");
        waitRow(scan, id + "|" + device.ethAddress() + " [WIFI]");
        tapRow(scan, "Stream camera");
        // A stream row gives a toast and starts no activity.
        assertEquals("This device can not be unregistered", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    /** Taps the unregistered device, then "Device registration"; returns the menu screen. */
    static MenuConnectDevice startRegistration(DeviceScanActivity scan, String id) {
        tapRow(scan, id);
        MenuConnectDevice menu = next(scan, MenuConnectDevice.class);
        // The click itself starts registration; callers then wait for the result dialog or, on
        // mobile data, check the toast.
        click(menu, R.id.device_registration);
        return menu;
    }

    /** Taps the success / failure dialog on top, which closes it. */
    static void tapDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg).performClick();
        idle();
    }

    static void waitDialog(final String text) throws Exception {
        try {
            waitFor("a dialog showing " + text, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return dialogText().contains(text);
                }
            });
        } catch (AssertionError e) {
            // Same polling as BleTestBase.waitDialog with its own wording; on time-out the message
            // adds the dialog text then shown.
            throw new AssertionError(e.getMessage() + ", shown: " + dialogText());
        }
    }
}
