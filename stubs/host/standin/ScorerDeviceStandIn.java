/*
 * Stand-in for a Scorer camera device (host side, not app code). A real device is a small Linux box
 * with Bluetooth LE; here each stand-in device lives in the test JVM and is reached only through the
 * Android APIs the app uses, by way of three small Robolectric shadows in this folder:
 *   - ScorerBluetoothLeScannerShadow: BluetoothLeScanner.startScan delivers a scan result named
 *     SCORER_RPI_<n> for every device that is on;
 *   - ScorerBluetoothGattShadow: BluetoothDevice.connectGatt to such a device connects, discovers one
 *     GATT service holding the 11 characteristics whose UUIDs DeviceManager lists, and answers reads
 *     and writes from the device state below (network check JSON for the realm written, Wi-Fi check
 *     result for the SSID written, the stored wpa_supplicant text, power off and reboot);
 *   - ScorerNsdManagerShadow: NsdManager.discoverServices finds the device's service (type of
 *     nsd.NsdHelper) and resolveService gives its address, port and TXT attributes.
 * All callbacks are posted to the main looper, as the real stacks deliver them asynchronously.
 * The shadows are registered in src/test/resources/robolectric.properties.
 *
 * Use:  ScorerDeviceStandIn.add(context, 1)  makes device 1 present (and switches the phone's Bluetooth
 *       on and puts the phone on Wi-Fi, the LAN the device is on);
 *       ScorerDeviceStandIn.get(1).switchOff() switches device 1 off at the device (add brings it back);
 *       ScorerDeviceStandIn.reset()          forgets every device (call it between tests).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.velrinia.DeviceManager;
import com.velrinia.ScorerEncrptionAlgo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ScorerDeviceStandIn {

    static final String TAG = "ScorerDeviceStandIn";

    public static final String NAME_PREFIX = "SCORER_RPI_";
    /** The GATT service of the device (it is also advertised). */
    public static final UUID SERVICE_UUID = DeviceManager.writeOnlyCharacteristicUUID;
    public static final String SCC_PROTOCOL = "http";
    public static final int SCC_PORT = 20001;
    public static final String SW_VERSION = "1.0.0";
    /** Largest ATT MTU the device accepts (BlueZ default). */
    public static final int MAX_MTU = 517;

    static final Map<Integer, ScorerDeviceStandIn> devices = new LinkedHashMap<Integer, ScorerDeviceStandIn>();

    // ---- identity ----
    final int index;
    final String name;
    final String address;
    final String physicalId;
    final String virtualId;

    // ---- state ----
    boolean on = false;
    volatile boolean discarded = false;
    boolean wired = true;
    String realm = null;
    String storedWifi = null;
    String storedSsid = null;
    List<String> storedSsids = new ArrayList<String>();
    String lastCheckedSsid = null;
    int powerOffs = 0;
    int reboots = 0;
    boolean announced = false;
    final List<ScorerBluetoothGattShadow> connections = new ArrayList<ScorerBluetoothGattShadow>();

    ScorerDeviceStandIn(int n) {
        index = n;
        name = NAME_PREFIX + n;
        address = String.format("B8:27:EB:5C:%02X:%02X", (n >> 8) & 0xFF, n & 0xFF);
        physicalId = String.format("000000005c0e%04x", n);
        virtualId = String.format("vs%08d", n);
    }

    // =====================================================================================
    // static API for tests and the start command
    // =====================================================================================

    /**
     * Makes device n present: it advertises over BLE and announces itself on the LAN (NSD).
     * A device that was powered off or rebooted comes back with what it stored. Also switches the
     * phone's Bluetooth on and makes Wi-Fi the phone's active network.
     */
    public static ScorerDeviceStandIn add(Context context, int n) {
        if (n < 1 || n > 254) {
            throw new IllegalArgumentException("device index 1..254: " + n);
        }
        phoneReady(context);
        ScorerDeviceStandIn device;
        synchronized (devices) {
            device = devices.get(n);
            if (device == null) {
                device = new ScorerDeviceStandIn(n);
                devices.put(n, device);
            }
        }
        synchronized (device) {
            device.on = true;
        }
        Log.d(TAG, "device " + device.name + " on, " + device.address + ", id " + device.physicalId);
        ScorerBluetoothLeScannerShadow.advertise(device);
        device.updateAnnouncement();
        return device;
    }

    /** Forgets every device and every scan / discovery in progress (call between tests). */
    public static void reset() {
        synchronized (devices) {
            for (ScorerDeviceStandIn device : devices.values()) {
                synchronized (device) {
                    device.on = false;
                    device.discarded = true;
                    device.connections.clear();
                }
            }
            devices.clear();
        }
        ScorerBluetoothLeScannerShadow.clear();
        ScorerNsdManagerShadow.clear();
    }

    /** Device n, or null if it was never added since the last reset. */
    public static ScorerDeviceStandIn get(int n) {
        synchronized (devices) {
            return devices.get(n);
        }
    }

    public static List<ScorerDeviceStandIn> all() {
        synchronized (devices) {
            return new ArrayList<ScorerDeviceStandIn>(devices.values());
        }
    }

    static ScorerDeviceStandIn byServiceName(String serviceName) {
        synchronized (devices) {
            for (ScorerDeviceStandIn device : devices.values()) {
                if (device.name.equals(serviceName)) {
                    return device;
                }
            }
        }
        return null;
    }

    static void phoneReady(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        if (adapter != null) {
            ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowConnectivity = Shadow.extract(connectivity);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowConnectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowConnectivity.setActiveNetworkInfo(wifi);
    }

    /** Identifies the current test's Android environment. */
    static Object environment() {
        return RuntimeEnvironment.getApplication();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // =====================================================================================
    // accessors for tests
    // =====================================================================================

    public String physicalId() { return physicalId; }
    /** eth0 address (wired LAN). */
    public String ethAddress() { return "127.0.0." + index; }
    /** wlan0 address once a Wi-Fi network is stored. */
    public String wlanAddress() { return "127.0.1." + index; }

    /** The address the device is reached at on the LAN (eth0 first, then wlan0), or null. */
    public synchronized String ipAddress() {
        if (wired) {
            return ethAddress();
        }
        if (storedSsid != null) {
            return wlanAddress();
        }
        return null;
    }

    public synchronized int powerOffCount() { return powerOffs; }
    public synchronized int rebootCount() { return reboots; }
    /** The realm last written to the network checker, or null. */
    public synchronized String realmWritten() { return realm; }
    /** The stored wpa_supplicant text (what the long read characteristic gives back), or null. */
    public synchronized String storedWifi() { return storedWifi; }
    /** The SSID last written to the Wi-Fi checker, or null. */
    public synchronized String lastCheckedSsid() { return lastCheckedSsid; }

    /** Plugs / unplugs the device's LAN cable (eth0). Default: plugged. */
    public void setWired(boolean plugged) {
        synchronized (this) {
            wired = plugged;
        }
        updateAnnouncement();
    }

    /** The network check JSON the device answers now. */
    public synchronized String networkCheckJson() {
        StringBuilder ips = new StringBuilder();
        if (wired) {
            ips.append("\"eth0:").append(ethAddress()).append('"');
        }
        if (storedSsid != null) {
            if (ips.length() > 0) {
                ips.append(',');
            }
            ips.append("\"wlan0:").append(wlanAddress()).append('"');
        }
        boolean ok = realm != null && realm.length() > 0 && ips.length() > 0;
        return "{\"result\":\"" + (ok ? "ok" : "ng") + "\""
                + ",\"ip_addresses\":[" + ips + "]"
                + ",\"physical_id\":\"" + physicalId + "\""
                + ",\"virtual_id\":\"" + virtualId + "\""
                + ",\"scc_protocol\":\"" + SCC_PROTOCOL + "\""
                + ",\"scc_port\":\"" + SCC_PORT + "\""
                + ",\"sw_version\":\"" + SW_VERSION + "\""
                + ",\"awsiot_cert\":\"ok\"}";
    }

    /** The Wi-Fi check JSON the device answers now: ok when the SSID checked is a stored network's. */
    public synchronized String wifiCheckJson() {
        boolean ok = lastCheckedSsid != null && storedSsids.contains(lastCheckedSsid);
        return "{\"result\":\"" + (ok ? "ok" : "ng") + "\"}";
    }

    @Override
    public String toString() {
        return name + " (" + address + ", " + physicalId + ")";
    }

    // =====================================================================================
    // BLE side
    // =====================================================================================

    /** The BluetoothDevice the phone sees for this device; connectGatt to it reaches this device. */
    public BluetoothDevice bluetoothDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        final ScorerDeviceStandIn self = this;
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                ScorerBluetoothGattShadow gattShadow = Shadow.extract(gatt);
                gattShadow.bind(self);
                gattShadow.startConnecting();
            }
        });
        return device;
    }

    /** A scan result as the phone gets it: advertised name and service UUID. */
    ScanResult scanResult() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(ScanRecord.DATA_TYPE_FLAGS);
        adv.write(0x06);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        adv.write(nameBytes.length + 1);
        adv.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
        adv.write(nameBytes, 0, nameBytes.length);
        // scan response: the 128-bit service UUID, little endian
        adv.write(17);
        adv.write(ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE);
        long lsb = SERVICE_UUID.getLeastSignificantBits();
        long msb = SERVICE_UUID.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            adv.write((int) (lsb >>> (8 * i)) & 0xFF);
        }
        for (int i = 0; i < 8; i++) {
            adv.write((int) (msb >>> (8 * i)) & 0xFF);
        }
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        return new ScanResult(bluetoothDevice(), record, -52, SystemClock.elapsedRealtimeNanos());
    }

    /** A fresh copy of the device's GATT service, as one connection discovers it. */
    static BluetoothGattService newService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int readPerm = BluetoothGattCharacteristic.PERMISSION_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int writePerm = BluetoothGattCharacteristic.PERMISSION_WRITE;
        service.addCharacteristic(new BluetoothGattCharacteristic(DeviceManager.writeOnlyCharacteristicUUID, write, writePerm));
        service.addCharacteristic(new BluetoothGattCharacteristic(DeviceManager.longDynamicReadOnlyCharacteristicUUID, read, readPerm));
        service.addCharacteristic(new BluetoothGattCharacteristic(DeviceManager.networkCheckerReadOnlyCharacteristicUUID, read, readPerm));
        service.addCharacteristic(new BluetoothGattCharacteristic(DeviceManager.networkCheckerWriteOnlyCharacteristicUUID, write, writePerm));
        service.addCharacteristic(new BluetoothGattCharacteristic(DeviceManager.wifiCheckerWriteOnlyCharacteristicUUID, write, writePerm));
        service.addCharacteristic(new BluetoothGattCharacteristic(DeviceManager.wifiCheckerReadOnlyCharacteristicUUID, read, readPerm));
        service.addCharacteristic(new BluetoothGattCharacteristic(DeviceManager.deviceRegisterWriteOnlyCharacteristicUUID, write, writePerm));
        service.addCharacteristic(new BluetoothGattCharacteristic(DeviceManager.deviceRegisterReadOnlyCharacteristicUUID, read, readPerm));
        service.addCharacteristic(new BluetoothGattCharacteristic(DeviceManager.turnOffRaspiCharacteristicUUID, read, readPerm));
        service.addCharacteristic(new BluetoothGattCharacteristic(DeviceManager.rebootRaspiCharacteristicUUID, read, readPerm));
        service.addCharacteristic(new BluetoothGattCharacteristic(DeviceManager.bleMtuSizeCharacteristicUUID, read, readPerm));
        return service;
    }

    synchronized boolean isReachable() {
        return on && !discarded;
    }

    synchronized void connected(ScorerBluetoothGattShadow connection) {
        if (!connections.contains(connection)) {
            connections.add(connection);
        }
    }

    synchronized void closed(ScorerBluetoothGattShadow connection) {
        connections.remove(connection);
    }

    /** Answers a read of characteristic uuid; null when the device does not answer. */
    byte[] read(UUID uuid) {
        String text;
        synchronized (this) {
            if (!on || discarded) {
                return null;
            }
            if (uuid.equals(DeviceManager.longDynamicReadOnlyCharacteristicUUID)) {
                text = storedWifi == null ? "" : storedWifi;
            } else if (uuid.equals(DeviceManager.networkCheckerReadOnlyCharacteristicUUID)) {
                text = networkCheckJson();
            } else if (uuid.equals(DeviceManager.wifiCheckerReadOnlyCharacteristicUUID)) {
                text = wifiCheckJson();
            } else if (uuid.equals(DeviceManager.turnOffRaspiCharacteristicUUID)
                    || uuid.equals(DeviceManager.rebootRaspiCharacteristicUUID)) {
                text = "{\"result\":\"ok\"}";
            } else {
                return null;
            }
        }
        Log.d(TAG, name + " read " + uuid + ": " + text);
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Whether reading uuid powers the device down (after the answer has gone out). */
    static boolean isPowerDown(UUID uuid) {
        return uuid.equals(DeviceManager.turnOffRaspiCharacteristicUUID)
                || uuid.equals(DeviceManager.rebootRaspiCharacteristicUUID);
    }

    /** Takes a write of characteristic uuid; returns the GATT status. */
    int write(UUID uuid, byte[] value) {
        boolean networkChanged = false;
        synchronized (this) {
            if (!on || discarded) {
                return BluetoothGatt.GATT_FAILURE;
            }
            String text = new String(value, StandardCharsets.UTF_8);
            if (uuid.equals(DeviceManager.writeOnlyCharacteristicUUID)) {
                String conf = decodeSupplicant(value);
                if (conf == null) {
                    Log.d(TAG, name + " could not read the Wi-Fi settings written (" + value.length + " bytes)");
                } else {
                    boolean hadWifi = storedSsid != null;
                    storedWifi = conf;
                    storedSsids = ssidsOf(conf);
                    storedSsid = storedSsids.isEmpty() ? null : storedSsids.get(0);
                    networkChanged = hadWifi != (storedSsid != null);
                    Log.d(TAG, name + " stored Wi-Fi settings for SSID " + storedSsid);
                }
            } else if (uuid.equals(DeviceManager.networkCheckerWriteOnlyCharacteristicUUID)) {
                realm = text;
                Log.d(TAG, name + " network check for realm " + realm);
            } else if (uuid.equals(DeviceManager.wifiCheckerWriteOnlyCharacteristicUUID)) {
                lastCheckedSsid = text;
                Log.d(TAG, name + " Wi-Fi check for SSID " + text);
            } else {
                return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            }
        }
        if (networkChanged) {
            updateAnnouncement();
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** Switched off at the device (not over BLE): it drops its connections and goes silent until added again. */
    public void switchOff() {
        List<ScorerBluetoothGattShadow> open;
        synchronized (this) {
            on = false;
            open = new ArrayList<ScorerBluetoothGattShadow>(connections);
        }
        Log.d(TAG, name + " switched off");
        for (ScorerBluetoothGattShadow connection : open) {
            connection.linkLost();
        }
        updateAnnouncement();
    }

    /** Power off (reboot false) or reboot: the device drops its connections and goes silent until added again. */
    void powerDown(boolean reboot) {
        synchronized (this) {
            if (!on) {
                return;
            }
            if (reboot) {
                reboots++;
            } else {
                powerOffs++;
            }
        }
        Log.d(TAG, name + (reboot ? " rebooting" : " powering off"));
        switchOff();
    }

    // =====================================================================================
    // NSD side
    // =====================================================================================

    /** Whether the device is announced on the LAN now: on, and with an address. */
    synchronized boolean isOnLan() {
        return on && !discarded && ipAddress() != null;
    }

    void updateAnnouncement() {
        boolean now = isOnLan();
        boolean before;
        synchronized (this) {
            before = announced;
            announced = now;
        }
        if (now && !before) {
            ScorerNsdManagerShadow.announce(this);
        } else if (!now && before) {
            ScorerNsdManagerShadow.withdraw(this);
        }
    }

    /** The service as discovery finds it (name and type only). */
    NsdServiceInfo foundInfo(String serviceType) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(serviceType);
        return info;
    }

    /** The service as resolving gives it: address, port and TXT attributes. */
    synchronized NsdServiceInfo resolvedInfo(String serviceType) {
        NsdServiceInfo info = foundInfo(serviceType);
        String ip = ipAddress();
        try {
            String[] parts = ip.split("\\.");
            byte[] raw = new byte[4];
            for (int i = 0; i < 4; i++) {
                raw[i] = (byte) Integer.parseInt(parts[i]);
            }
            info.setHost(InetAddress.getByAddress(raw));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        info.setPort(SCC_PORT);
        info.setAttribute("physical_id", physicalId);
        info.setAttribute("virtual_id", virtualId);
        info.setAttribute("scc_protocol", SCC_PROTOCOL);
        info.setAttribute("scc_port", String.valueOf(SCC_PORT));
        info.setAttribute("sw_version", SW_VERSION);
        return info;
    }

    // =====================================================================================
    // Wi-Fi settings written by the app
    // =====================================================================================

    static final Pattern SSID = Pattern.compile("(?m)^[ \\t]*ssid[ \\t]*=[ \\t]*(\"([^\"\\n]*)\"|([^\\s]+))");

    static List<String> ssidsOf(String conf) {
        List<String> ssids = new ArrayList<String>();
        Matcher m = SSID.matcher(conf);
        while (m.find()) {
            ssids.add(m.group(2) != null ? m.group(2) : m.group(3));
        }
        return ssids;
    }

    static boolean looksLikeConf(String text) {
        return text != null && SSID.matcher(text).find();
    }

    /**
     * The wpa_supplicant text in what the app wrote: Base64 text of AES/CBC with the app's shared key
     * (ScorerEncrptionAlgo.keyStr).
     */
    static String decodeSupplicant(byte[] written) {
        String text = new String(written, StandardCharsets.UTF_8);
        byte[] cipherText;
        try {
            cipherText = Base64.getMimeDecoder().decode(text.trim());
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
        return decrypt(cipherText);
    }

    /**
     * The app's cipher text carries no IV, so its first 16 bytes cannot be read back; they are taken
     * to be the first 16 bytes of the "network={" block that WiFiAccessPointManager writes.
     */
    static final String FIRST_BLOCK = "network={\n\tssid=";

    static String decrypt(byte[] cipherText) {
        if (cipherText.length == 0 || cipherText.length % 16 != 0) {
            return null;
        }
        byte[] key = ScorerEncrptionAlgo.keyStr.getBytes(StandardCharsets.UTF_8);
        // no IV sent: every block but the first decrypts the same whatever the IV
        byte[] plain = aes(key, new byte[16], cipherText);
        if (plain == null) {
            return null;
        }
        String rest = new String(Arrays.copyOfRange(plain, 16, plain.length), StandardCharsets.UTF_8);
        // the lost first block: the start every network block the app writes has
        String repaired = FIRST_BLOCK + rest;
        return looksLikeConf(repaired) ? repaired : null;
    }

    /** AES/CBC decryption; strips PKCS#7 padding; null if the key or the padding does not fit. */
    static byte[] aes(byte[] key, byte[] iv, byte[] cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] plain = cipher.doFinal(cipherText);
            int pad = plain[plain.length - 1] & 0xFF;
            if (pad < 1 || pad > 16) {
                return null;
            }
            for (int i = plain.length - pad; i < plain.length; i++) {
                if ((plain[i] & 0xFF) != pad) {
                    return null;
                }
            }
            return Arrays.copyOf(plain, plain.length - pad);
        } catch (Exception e) {
            return null;
        }
    }
}
