/*
 * Walks each BLE device job from the device list through its screens against a separate
 * ScorerDeviceStandIn device: the long-press menu (copy URL, camera control, power off, reboot),
 * the Wi-Fi screens that list, edit, add and check networks, and the wired LAN check. Each test
 * gives its device its own number and later looks it up or adds it again by that number. toast
 * builds a condition to wait on the latest toast, and accessPoint builds a scan result for the
 * emulated Wi-Fi manager, which BleCommandsTest also uses.
 */
package com.velrinia.bledevice;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.velrinia.ErrorStringsEng;
import com.velrinia.R;
import com.velrinia.SignedIn;
import com.velrinia.camera.ConnectNetwork;
import com.velrinia.camera.ConnectionRegisterDevice;
import com.velrinia.camera.DeviceRegistration;
import com.velrinia.camera.MenuConnectDevice;
import com.velrinia.camera.OpenScorerCamera;
import com.velrinia.camera.WiredLan;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import ble.DeviceScanActivity;
import standin.ScorerDeviceStandIn;
import standin.StartApp;
import wifi.WifiAdd;
import wifi.WifiList;
import wifi.WifiModify;
import wifi.WifiSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The BLE device jobs (long-press menu, Wi-Fi settings, wired LAN check) from the launcher through the screens, each against its own stand-in device. */
public class BleDeviceJobsTest extends BleTestBase {

    static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is compared, so an earlier toast with the same text no
                // longer counts once another has followed.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    @Test
    public void longPressMenu() throws Exception {
        final ScorerDeviceStandIn scorer = ScorerDeviceStandIn.add(app(), 12);
        String user = SignedIn.createAccount();
        final DeviceScanActivity list = signInAndFind(user, scorer, false);
        String id = scorer.physicalId();
        // The camera URL is the device's Ethernet address on port 20001, the form that is copied
        // and loaded below.
        String url = "http://" + scorer.ethAddress() + ":20001";

        longPress(list);
        // Before registration the menu shows the id, version 1.0.0, copy, camera control and
        // cancel, without power off or reboot.
        assertEquals(id + "\n1.0.0\nCopy camera URL\nCamera control\nCancel\n", dialogText());
        clickDialog(R.id.copy_url);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.url_copied), ShadowToast.getTextOfLatestToast());

        longPress(list);
        clickDialog(R.id.scorer_camera_control);
        // With no browser able to open the URL, camera control opens the in-app WebView screen on
        // it.
        OpenScorerCamera camera = next(list, OpenScorerCamera.class);
        assertEquals(url, shadowOf((WebView) camera.findViewById(R.id.web_scorer_camera)).getLastLoadedUrl());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.applicationInfo.packageName = "org.example.browser";
        // Once an activity resolves ACTION_VIEW for the URL, the same menu entry sends the URL to
        // it instead.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        longPress(list);
        clickDialog(R.id.scorer_camera_control);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + url, view.getAction() + " " + view.getDataString());

        // registered as the app does it: tap, MenuConnectDevice, registration
        rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
        idle();
        click(next(list, MenuConnectDevice.class), R.id.device_registration);
        waitDialog(string(R.string.dev_reg_completed));

        // Switched off after registration: the menu now lists Power off and Reboot, and power off
        // fails with the disconnected toast while the row stays.
        scorer.switchOff();
        longPress(list);
        assertEquals(id + "\n1.0.0\nCopy camera URL\nCamera control\nPower off\nReboot\nCancel\n", dialogText());
        clickDialog(R.id.dialog_poweroff);
        waitFor("the failure toast", toast(ErrorStringsEng.ScorerBLEDisconnected));
        assertEquals(1, rows(list).getCount());

        // Adding number 12 again brings the device back; the reboot then succeeds and removes its
        // row from the list.
        ScorerDeviceStandIn.add(app(), 12);
        longPress(list);
        clickDialog(R.id.dialog_reboot);
        waitFor("the reboot", new Callable<Boolean>() {
            public Boolean call() {
                return scorer.rebootCount() == 1 && rows(list).getCount() == 0;
            }
        });

        ScorerDeviceStandIn.add(app(), 12);
        // Signing in again finds the restarted device; power off then succeeds, counted once, and
        // its row is removed.
        DeviceScanActivity again = signInAndFind(user, scorer, true);
        longPress(again);
        clickDialog(R.id.dialog_poweroff);
        waitFor("the power off toast", toast(ErrorStringsEng.ScorerPiPowerOffSuccess));
        assertEquals(1, scorer.powerOffCount());
        assertEquals(0, rows(again).getCount());
    }

    static ScanResult accessPoint(String ssid) {
        // Only the SSID is set, which is what the network list shows.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    @Test
    public void wifiSettings() throws Exception {
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(accessPoint("HomeNet"), accessPoint("Office")));
        ConnectNetwork network = connectNetwork(findDevice(13));
        ScorerDeviceStandIn scorer = ScorerDeviceStandIn.get(13);
        click(network, R.id.connect_wifi);
        WifiList wifiList = next(network, WifiList.class);
        ListView networks = (ListView) wifiList.findViewById(R.id.lvWifiDetails);
        // The networks appear in scan order, one per row.
        assertEquals("HomeNet\nOffice\n", StartApp.texts(networks));

        // Picking the second row opens the editor with Office filled in.
        networks.performItemClick(networks.getChildAt(1), 1, 1);
        idle();
        final WifiModify modify = next(wifiList, WifiModify.class);
        assertEquals("Office", ((EditText) modify.findViewById(R.id.modify_ssid)).getText().toString());
        type(modify, R.id.modify_pwd, "secret123");
        // With Bluetooth disabled the save shows a toast and starts nothing; after enabling, the
        // same save writes the settings and opens WifiSetting.
        BluetoothAdapter.getDefaultAdapter().disable();
        click(modify, R.id.modify);
        assertEquals(string(R.string.ble_not_availble), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(modify).peekNextStartedActivity());
        BluetoothAdapter.getDefaultAdapter().enable();
        click(modify, R.id.modify);
        waitFor("the Wi-Fi settings written", started(modify));
        next(modify, WifiSetting.class);
        // A network with a password is stored with key_mgmt WPA-PSK.
        assertEquals("network={\n\tssid=\"Office\"\n\tpsk=\"secret123\"\n\tkey_mgmt=WPA-PSK\n}\n",
                scorer.storedWifi());

        shadowOf(wifiList).clickMenuItem(R.id.menu_add);
        final WifiAdd add = next(wifiList, WifiAdd.class);
        type(add, R.id.ssid, "Hidden");
        ((Spinner) add.findViewById(R.id.key_mgmt)).setSelection(1);
        click(add, R.id.wifi_add);
        waitFor("the Wi-Fi settings written", started(add));
        WifiSetting setting = next(add, WifiSetting.class);
        assertEquals("network={\n\tssid=\"Hidden\"\n\tkey_mgmt=NONE\n}\n", scorer.storedWifi());

        // With the device off the check reports the disconnected message and error code 503; after
        // number 13 is added again it succeeds, and the device last checked the SSID Hidden.
        scorer.switchOff();
        click(setting, R.id.wifi_check_connection);
        waitDialog("Error code:");
        assertEquals(ErrorStringsEng.ScorerBLEDisconnected + "\nError code:503\n", dialogText());
        clickDialog(R.id.dialog_layout);
        ScorerDeviceStandIn.add(app(), 13);
        click(setting, R.id.wifi_check_connection);
        waitDialog(ErrorStringsEng.WiFiLANConnectionSuccess);
        assertEquals("Hidden", scorer.lastCheckedSsid());

        clickDialog(R.id.dialog_layout);
        // Closing the success dialog moves on to device registration.
        ConnectionRegisterDevice register = next(setting, ConnectionRegisterDevice.class);
        click(register, R.id.register);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitDialog(string(R.string.dev_reg_completed));
        clickDialog(R.id.dialog_layout);
        next(register, DeviceRegistration.class);
    }

    @Test
    public void wiredLan() throws Exception {
        DeviceScanActivity list = findDevice(14);
        ConnectNetwork network = connectNetwork(list);
        ScorerDeviceStandIn scorer = ScorerDeviceStandIn.get(14);
        // With no wired link the check reports the network-not-available message and error code
        // 505; once wired it succeeds.
        scorer.setWired(false);
        click(network, R.id.connect_wired_lan);
        WiredLan wired = next(network, WiredLan.class);
        click(wired, R.id.check_connection);
        waitDialog("Error code:");
        assertEquals(ErrorStringsEng.ScorerNetworkNotAvailable + "\nError code:505\n", dialogText());
        clickDialog(R.id.dialog_layout);

        scorer.setWired(true);
        click(wired, R.id.check_connection);
        waitDialog(ErrorStringsEng.WiredLANConnectionSuccess);
        // A successful wired check stores the device's Ethernet address, and the list row then
        // shows the id and that address.
        assertEquals(scorer.ethAddress(), device(scorer).getIpAddress());
        assertEquals(scorer.physicalId() + "\n" + scorer.ethAddress() + "\n",
                StartApp.texts(rows(list).getAdapter().getView(0, null, rows(list))));
        clickDialog(R.id.dialog_layout);
        next(wired, ConnectionRegisterDevice.class);
    }
}
