/*
 * Checks that the BLE commands the app sends to a ScorerDeviceStandIn device close every GATT
 * connection they open and that the device acted on them. connections lists the closed or open
 * state of each GATT connection made to a device from a given index on, and closed wraps that as a
 * condition to wait for. The first test covers reboot and the Wi-Fi write and check screens,
 * including a write while the device is off; the second calls the network read and Wi-Fi write
 * classes directly.
 */
package com.velrinia.bledevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.velrinia.ErrorStringsEng;
import com.velrinia.R;
import com.velrinia.WiFiAccessPointManager;
import com.velrinia.SignedIn;
import com.velrinia.camera.ConnectNetwork;
import com.velrinia.camera.MenuConnectDevice;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ble.DeviceScanActivity;
import ble.GetNetworkCharacteristic;
import ble.WriteWiFiInfoByBLE;
import standin.ScorerDeviceStandIn;
import wifi.WifiList;
import wifi.WifiModify;
import wifi.WifiSetting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The BLE commands end their GATT connections and report what the device answered. */
public class BleCommandsTest extends BleTestBase {

    /** The app's GATT connections to the device from the from-th on: "closed " or "open " each. */
    static String connections(BluetoothDevice device, int from) {
        // Robolectric keeps every GATT connection made to the device in order, so starting from
        // the size taken before a command isolates that command's connections.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        StringBuilder states = new StringBuilder();
        for (int i = from; i < gatts.size(); i++) {
            // Example: two new connections, the first closed and the second still open, give
            // "closed open ".
            states.append(((ShadowBluetoothGatt) Shadow.extract(gatts.get(i))).isClosed() ? "closed " : "open ");
        }
        return states.toString();
    }

    static Callable<Boolean> closed(final BluetoothDevice device, final int from, final String states) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // An exact match is needed, so an extra or still-open connection keeps the
                // condition false.
                return connections(device, from).equals(states);
            }
        };
    }

    @Test
    public void rebootAndWifiCommandsCloseTheirConnections() throws Exception {
        final ScorerDeviceStandIn scorer = ScorerDeviceStandIn.add(app(), 150);
        DeviceScanActivity list = signInAndFind(SignedIn.createAccount(), scorer, false);
        rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
        idle();
        // Registration comes first because the long-press menu offers reboot only for a registered
        // device, as BleDeviceJobsTest shows.
        click(next(list, MenuConnectDevice.class), R.id.device_registration);
        waitDialog(string(R.string.dev_reg_completed));
        BluetoothDevice rebooted = device(scorer).getPeripheral().getDevice();
        // Connections made before this point belong to earlier steps and are skipped.
        int from = shadowOf(rebooted).getBluetoothGatts().size();
        longPress(list);
        clickDialog(R.id.dialog_reboot);
        waitFor("the reboot", new Callable<Boolean>() {
            public Boolean call() {
                return scorer.rebootCount() == 1;
            }
        });
        // Exactly one new connection, and it must be closed.
        waitFor("the reboot connection closed", closed(rebooted, from, "closed "));

        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(BleDeviceJobsTest.accessPoint("Office")));
        ConnectNetwork network = connectNetwork(findDevice(151));
        ScorerDeviceStandIn wifi = ScorerDeviceStandIn.get(151);
        BluetoothDevice bluetooth = device(wifi).getPeripheral().getDevice();
        click(network, R.id.connect_wifi);
        WifiList wifiList = next(network, WifiList.class);
        ListView networks = (ListView) wifiList.findViewById(R.id.lvWifiDetails);
        networks.performItemClick(networks.getChildAt(0), 0, 0);
        idle();
        WifiModify modify = next(wifiList, WifiModify.class);
        type(modify, R.id.modify_pwd, "secret123");
        from = shadowOf(bluetooth).getBluetoothGatts().size();
        // The device is switched off before the write, so the BLE attempt fails with the
        // not-available message.
        wifi.switchOff();
        click(modify, R.id.modify);
        waitDialog(ErrorStringsEng.ScorerBLEConnectionNotAvailable);
        // Even the failed attempt leaves one connection, and it is closed.
        assertEquals("closed ", connections(bluetooth, from));
        clickDialog(R.id.dialog_layout);

        // Adding the device again with the same number brings it back for the retry.
        ScorerDeviceStandIn.add(app(), 151);
        click(modify, R.id.modify);
        waitFor("the Wi-Fi settings written", started(modify));
        WifiSetting setting = next(modify, WifiSetting.class);
        click(setting, R.id.wifi_check_connection);
        waitDialog(ErrorStringsEng.WiFiLANConnectionSuccess);
        // Counted from before the failed attempt: that attempt, the write and the connection check
        // give three connections, all closed.
        assertEquals("closed closed closed ", connections(bluetooth, from));
    }

    @Test
    public void networkReadAndWiFiWriteEnd() throws Exception {
        ScorerDeviceStandIn scorer = ScorerDeviceStandIn.add(app(), 152);
        String id = BleRulesTest.known(scorer).getId();
        BluetoothDevice bluetooth = device(scorer).getPeripheral().getDevice();
        BleRulesTest.Result network = new BleRulesTest.Result();
        new GetNetworkCharacteristic(id, app(), network).GetDeviceNetworkCharacteristic();
        assertEquals("0 success", network.await(12000));

        int from = shadowOf(bluetooth).getBluetoothGatts().size();
        // The write sends the access points held by WiFiAccessPointManager, so one entry is added
        // first.
        WiFiAccessPointManager.getInstance().wifiAccessPoints.add(BleRulesTest.accessPoint("Office", "pw", "WPA-PSK"));
        WriteWiFiInfoByBLE write = new WriteWiFiInfoByBLE(id, app());
        write.writeWiFiSettingsToDevice();
        waitLong("the Wi-Fi write done", 10000, closed(bluetooth, from, "closed "));
        // The device stores a wpa_supplicant-style network block: ssid and psk quoted, key_mgmt
        // bare.
        assertEquals("network={\n\tssid=\"Office\"\n\tpsk=\"pw\"\n\tkey_mgmt=WPA-PSK\n}\n", scorer.storedWifi());
        int stored = 0;
        // Counts the device's log lines to show the settings were stored once, not written twice.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ScorerDeviceStandIn")) {
            stored += item.msg.contains("stored Wi-Fi settings") ? 1 : 0;
        }
        assertEquals(1, stored);
    }
}
