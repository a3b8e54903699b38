/*
 * Checks two screens reached from a found device. The long-press dialog is opened, the device is
 * then removed from DeviceManager, and each menu button must act on nothing: no dialog text, no
 * clipboard entry, no new activity. The Wi-Fi list opens on an empty scan and must fill in when
 * the scan-results broadcast arrives; tapping a network opens WifiModify with its SSID filled in.
 */
package com.velrinia.bledevice;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.R;
import com.velrinia.camera.ConnectNetwork;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import ble.DeviceScanActivity;
import standin.ScorerDeviceStandIn;
import standin.StartApp;
import wifi.WifiList;
import wifi.WifiModify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The long-press menu of a device that left the list; the phone's Wi-Fi scan as it ends. */
public class DeviceMenuScreensTest extends BleTestBase {

    @Test
    public void longPressMenuOfADeviceNoLongerListed() throws Exception {
        DeviceScanActivity list = findDevice(64);
        String id = ScorerDeviceStandIn.get(64).physicalId();
        Device device = DeviceManager.getInstance().getDevice(id);

        longPress(list);
        // Removed after the dialog opens, so the button's handler finds no device for the row.
        DeviceManager.getInstance().removeDevice(id);
        clickDialog(R.id.copy_url);
        assertEquals("", dialogText());
        assertFalse(((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());

        // Put back so the second button can be tried the same way.
        DeviceManager.getInstance().addDevice(device);
        longPress(list);
        DeviceManager.getInstance().removeDevice(id);
        clickDialog(R.id.scorer_camera_control);
        assertEquals("", dialogText());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void wifiListShowsTheScanWhenItEnds() throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // An empty scan first, so any rows seen later come from the broadcast.
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        ConnectNetwork network = connectNetwork(findDevice(65));
        click(network, R.id.connect_wifi);
        WifiList wifiList = next(network, WifiList.class);
        ListView networks = (ListView) wifiList.findViewById(R.id.lvWifiDetails);
        assertEquals("", StartApp.texts(networks));

        shadowOf(wifi).setScanResults(Arrays.asList(BleDeviceJobsTest.accessPoint("HomeNet")));
        // Only after this broadcast is the list expected to show the network.
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        assertEquals("HomeNet\n", StartApp.texts(networks));
        networks.performItemClick(networks.getChildAt(0), 0, 0);
        idle();
        assertEquals("HomeNet", ((EditText) next(wifiList, WifiModify.class).findViewById(R.id.modify_ssid)).getText().toString());
    }
}
