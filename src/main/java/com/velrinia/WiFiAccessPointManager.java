package com.velrinia;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
    Keeps the Wi-Fi access points of a device and converts them to and from
    the wpa_supplicant "network={...}" text written to / read from the device over BLE
 */
public class WiFiAccessPointManager {

    static WiFiAccessPointManager mgr = null;

    public List<WiFiAccessPoint> wifiAccessPoints = new ArrayList<WiFiAccessPoint>();

    public static WiFiAccessPointManager getInstance() {
        if (mgr == null) {
            mgr = new WiFiAccessPointManager();
        }
        return mgr;
    }

    // adds an access point used for trying the BLE write
    public void makeTestAccessPoint() {
        WiFiAccessPoint wifi = new WiFiAccessPoint();
        wifi.setSsid("test_ssid");
        wifi.setPsk("YOUR_TEST_WIFI_PASSWORD");
        wifi.setKey_mgmt("WPA-PSK");
        wifiAccessPoints.add(wifi);
    }

    // one "network={...}" block, values left empty are not written
    String createNetworkString(WiFiAccessPoint wifi) {
        StringBuilder sb = new StringBuilder();
        sb.append("network={\n");
        appendValue(sb, "ssid", wifi.getSsid(), true);
        appendValue(sb, "psk", wifi.getPsk(), true);
        appendValue(sb, "proto", wifi.getProto(), false);
        appendValue(sb, "key_mgmt", wifi.getKey_mgmt(), false);
        appendValue(sb, "pairwise", wifi.getPairwise(), false);
        appendValue(sb, "auth_alg", wifi.getAuth_alg(), false);
        sb.append("}\n");
        return sb.toString();
    }

    void appendValue(StringBuilder sb, String key, String value, boolean quoted) {
        if (value != null && value.length() > 0) {
            sb.append("\t").append(key).append("=");
            if (quoted) {
                sb.append("\"").append(value).append("\"");
            } else {
                sb.append(value);
            }
            sb.append("\n");
        }
    }

    // wpa_supplicant text of all access points
    public String createWpaSupplicantString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < wifiAccessPoints.size(); i++) {
            sb.append(createNetworkString(wifiAccessPoints.get(i)));
        }
        return sb.toString();
    }

    byte[] encryptString(String text) {
        try {
            return ScorerEncrptionAlgo.encrytData(text).getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Log.d("WiFiAccessPointManager", "encryption failed: " + ex.getMessage());
            return new byte[0];
        }
    }

    // encrypted wpa_supplicant text of all access points
    public byte[] createWpaSupplicantString_encrypted_data() {
        return encryptString(createWpaSupplicantString());
    }

    // encrypted wpa_supplicant text of the given access point
    public byte[] createWpaSupplicantString_encrypted_data(WiFiAccessPoint wifi) {
        return encryptString(createNetworkString(wifi));
    }

    // reads the "network={...}" blocks of a wpa_supplicant text into the access point list;
    // returns the first one read, or null
    public WiFiAccessPoint parseWpaSupplicantConf(String conf) {
        WiFiAccessPoint first = null;
        Matcher m = Pattern.compile("network\\s*=\\s*\\{(.*?)\\}", Pattern.DOTALL).matcher(conf);
        while (m.find()) {
            WiFiAccessPoint wifi = new WiFiAccessPoint();
            String[] lines = m.group(1).split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                int pos = line.indexOf('=');
                if (pos <= 0) {
                    continue;
                }
                String key = line.substring(0, pos).trim();
                String value = line.substring(pos + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                if (key.equals("ssid")) {
                    wifi.setSsid(value);
                } else if (key.equals("psk")) {
                    wifi.setPsk(value);
                } else if (key.equals("proto")) {
                    wifi.setProto(value);
                } else if (key.equals("key_mgmt")) {
                    wifi.setKey_mgmt(value);
                } else if (key.equals("pairwise")) {
                    wifi.setPairwise(value);
                } else if (key.equals("auth_alg")) {
                    wifi.setAuth_alg(value);
                }
            }
            // an access point read again replaces the one with the same ssid
            for (int i = wifiAccessPoints.size() - 1; i >= 0; i--) {
                String ssid = wifiAccessPoints.get(i).getSsid();
                if (ssid != null && ssid.equals(wifi.getSsid())) {
                    wifiAccessPoints.remove(i);
                }
            }
            wifiAccessPoints.add(wifi);
            if (first == null) {
                first = wifi;
            }
        }
        return first;
    }
}
