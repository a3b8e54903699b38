/*
 * Drives the BLE job classes directly against devices placed in DeviceManager by known(), with
 * Result collecting each job's completion as "code message". The jobs report on their own, so
 * Result.await polls through waitLong until a status arrives. Alongside, the access point list's
 * wpa_supplicant text is built, encrypted and parsed back. In timeOuts all five jobs are started
 * before any result is awaited, so the waits overlap.
 */
package com.velrinia.bledevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.ErrorStringsEng;
import com.velrinia.ScorerEncrptionAlgo;
import com.velrinia.WiFiAccessPoint;
import com.velrinia.WiFiAccessPointManager;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import ble.BLEStatusObject;
import ble.CheckLANConnection;
import ble.CheckWifiConnection;
import ble.CustomBLECallback;
import ble.PowerOffScorer;
import ble.RebootScorer;
import ble.WriteWiFiInfoByBLEv1;
import standin.ScorerDeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What the BLE jobs rest on: the wpa_supplicant text, the connection checks' results, the time-outs. */
public class BleRulesTest extends BleTestBase {

    /**
     * The text Result.text() gives for a BLE time-out: the error code, a space, then the message.
     */
    static final String TIMEOUT = ErrorStringsEng.errScorerBLETimeOut + " " + ErrorStringsEng.ScorerBLETimeOut;

    /**
     * Access points built here carry no proto, pairwise or auth_alg, and the created text then
     * leaves those lines out, as the Cafe entry in wpaSupplicantTextAndParse shows.
     */
    static WiFiAccessPoint accessPoint(String ssid, String psk, String keyMgmt) {
        WiFiAccessPoint wifi = new WiFiAccessPoint();
        wifi.setSsid(ssid);
        wifi.setPsk(psk);
        wifi.setKey_mgmt(keyMgmt);
        return wifi;
    }

    /** The result a BLE transaction reports, as "code message". */
    static class Result extends CustomBLECallback {
        /**
         * volatile because onCompletion may be called from a thread other than the one polling in
         * await; null means no result yet.
         */
        volatile BLEStatusObject status = null;

        @Override
        public void onCompletion(BLEStatusObject obj) {
            status = obj;
        }

        String text() {
            return status == null ? null : status.getStatusCode() + " " + status.getStatusMessage();
        }

        /**
         * Returns the text once a status is set; if millis pass first, waitLong fails the test
         * instead.
         */
        String await(long millis) throws Exception {
            waitLong("a BLE result", millis, new Callable<Boolean>() {
                public Boolean call() {
                    return status != null;
                }
            });
            return text();
        }
    }

    /** The device as the list holds it after a BLE scan: its id and a closed GATT to it, no address yet. */
    static Device known(String id, android.bluetooth.BluetoothDevice bluetoothDevice) {
        Device device = new Device(id);
        // Closed at once: only the link object is kept, so the list holds a peripheral as after a
        // scan, with no open connection.
        BluetoothGatt gatt = bluetoothDevice.connectGatt(app(), false, new BluetoothGattCallback() { });
        gatt.close();
        device.setPeripheral(gatt);
        // The jobs below are given only this id, and DeviceManager is where the device is listed
        // under it.
        DeviceManager.getInstance().addDevice(device);
        return device;
    }

    static Device known(ScorerDeviceStandIn scorer) {
        return known(scorer.physicalId(), scorer.bluetoothDevice());
    }

    @Test
    public void wpaSupplicantTextAndParse() throws Exception {
        WiFiAccessPointManager manager = new WiFiAccessPointManager();
        WiFiAccessPoint office = accessPoint("Office", "secret", "WPA-PSK");
        office.setProto("RSN");
        office.setPairwise("CCMP");
        office.setAuth_alg("OPEN");
        manager.wifiAccessPoints.add(office);
        manager.wifiAccessPoints.add(accessPoint("Cafe", "", "NONE"));
        // Fields come out tab-indented in a fixed order, ssid, psk, proto, key_mgmt, pairwise,
        // auth_alg; the Cafe entry with an empty psk gets no psk line.
        String officeText = "network={\n\tssid=\"Office\"\n\tpsk=\"secret\"\n\tproto=RSN\n\tkey_mgmt=WPA-PSK\n"
                + "\tpairwise=CCMP\n\tauth_alg=OPEN\n}\n";
        String text = officeText + "network={\n\tssid=\"Cafe\"\n\tkey_mgmt=NONE\n}\n";
        assertEquals(text, manager.createWpaSupplicantString());

        // written over BLE: AES/CBC under the shared key, Base64; no IV goes with it, so its first block is lost
        String sent = new String(manager.createWpaSupplicantString_encrypted_data(office), StandardCharsets.UTF_8);
        // With a 16-byte AES block lost, only officeText from character 16 onward can be matched,
        // hence endsWith.
        assertTrue(ScorerEncrptionAlgo.decryptData(sent).endsWith(officeText.substring(16)));

        // Header lines outside network blocks are skipped, four-space indents read like tabs, and
        // psk "a=b" keeps its second '='.
        String conf = "ctrl_interface=DIR=/var/run/wpa_supplicant GROUP=netdev\nupdate_config=1\n\n"
                + "network={\n    ssid=\"Home Net\"\n    psk=\"a=b\"\n    key_mgmt=WPA-PSK\n}\n" + text;
        WiFiAccessPointManager read = new WiFiAccessPointManager();
        // parseWpaSupplicantConf returns the first network it reads.
        WiFiAccessPoint first = read.parseWpaSupplicantConf(conf);
        assertEquals("Home Net|a=b|WPA-PSK", first.getSsid() + "|" + first.getPsk() + "|" + first.getKey_mgmt());
        // A second parse adds to the networks already read, so the output lists Home Net before
        // Office and Cafe.
        read.parseWpaSupplicantConf(text);
        assertEquals("network={\n\tssid=\"Home Net\"\n\tpsk=\"a=b\"\n\tkey_mgmt=WPA-PSK\n}\n" + text,
                read.createWpaSupplicantString());
        // Text with no network block gives null.
        assertNull(read.parseWpaSupplicantConf("update_config=1\n"));
    }

    @Test
    public void connectionCheckResults() throws Exception {
        ScorerDeviceStandIn wired = ScorerDeviceStandIn.add(app(), 21);
        Device lanDevice = known(wired);
        Result lan = new Result();
        // A wired device answers the LAN check with code 0; the check also writes the realm and
        // fills in the device's address and software version.
        new CheckLANConnection(lanDevice.getId(), app(), lan).checkLANConnection();
        assertEquals("0 " + ErrorStringsEng.WiredLANConnectionSuccess, lan.await(20000));
        assertEquals("dev", wired.realmWritten());
        assertEquals(wired.ethAddress() + " 1.0.0", lanDevice.getIpAddress() + " " + lanDevice.getSwVersion());

        // Once the device is switched off, the same check reports a disconnect rather than a
        // time-out.
        wired.switchOff();
        Result off = new Result();
        new CheckLANConnection(lanDevice.getId(), app(), off).checkLANConnection();
        assertEquals(ErrorStringsEng.errScorerBLEDisconnected + " " + ErrorStringsEng.ScorerBLEDisconnected, off.await(20000));

        ScorerDeviceStandIn wireless = ScorerDeviceStandIn.add(app(), 22);
        wireless.setWired(false);
        Device wifiDevice = known(wireless);
        Result write = new Result();
        // The Wi-Fi device gets its settings written first; the check then names that network and
        // takes the device's address from its wlan side.
        new WriteWiFiInfoByBLEv1(wifiDevice.getId(), app(), write).writeWiFiSettingsToDevice(accessPoint("Office", "pw", "WPA-PSK"));
        assertEquals("0 success", write.await(20000));
        Result wifi = new Result();
        new CheckWifiConnection(wifiDevice.getId(), app(), wifi).checkWifiConnection("Office");
        assertEquals("0 " + ErrorStringsEng.WiFiLANConnectionSuccess, wifi.await(25000));
        assertEquals("Office", wireless.lastCheckedSsid());
        assertEquals(wireless.wlanAddress(), wifiDevice.getIpAddress());
    }

    @Test
    public void timeOuts() throws Exception {
        ScorerDeviceStandIn scorer = ScorerDeviceStandIn.add(app(), 23);
        // a device out of reach: the GATT connection to it never answers
        Device silent = known("silent", BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        // All five jobs start before any is awaited, so their time-outs run side by side.
        Result reboot = new Result(), powerOff = new Result(), lan = new Result(), write = new Result(), wifi = new Result();
        new RebootScorer(silent.getId(), app(), reboot).rebootPi();
        new PowerOffScorer(silent.getId(), app(), powerOff).turnOffRaspi();
        new CheckLANConnection(silent.getId(), app(), lan).checkLANConnection();
        new WriteWiFiInfoByBLEv1(silent.getId(), app(), write).writeWiFiSettingsToDevice(accessPoint("Office", "pw", "WPA-PSK"));
        // a Wi-Fi check that the device answers "ng" (no such network stored) reports the Wi-Fi failure
        new CheckWifiConnection(known(scorer).getId(), app(), wifi).checkWifiConnection("Nowhere");

        // Reboot is awaited first with the long limit; power-off started at the same moment, so
        // one more second is enough.
        assertEquals(TIMEOUT, reboot.await(25000));
        assertEquals(TIMEOUT, powerOff.await(1000));
        // Not awaited: by the time reboot has timed out, the Wi-Fi check has already answered.
        assertEquals(ErrorStringsEng.errScorerWiFiNetworkNotAvailable + " " + ErrorStringsEng.ScorerWiFiNetworkNotAvailable,
                wifi.text());
        // The LAN check and the Wi-Fi write have still not timed out when reboot and power-off
        // have, so their limit is longer; both are awaited next.
        assertEquals("nullnull", lan.text() + write.text());
        assertEquals(TIMEOUT, lan.await(15000));
        assertEquals(TIMEOUT, write.await(1000));
        assertEquals("Nowhere", scorer.lastCheckedSsid());
    }
}
