/*
 * A mutable holder of one network's settings, each a string that stays null until its setter runs.
 * WiFiAccessPointManager fills it when parsing and reads it when building network text.
 */
package com.velrinia;

// One Wi-Fi network of a device's wpa_supplicant configuration
public class WiFiAccessPoint {

    /**
     * Belongs to no network line: the manager neither writes nor parses this field.
     */
    String deviceId = null;
    String ssid = null;
    /**
     * Stored as plain text; the manager wraps ssid and psk in double quotes when writing and
     * strips them when parsing.
     */
    String psk = null;
    String proto = null;
    String key_mgmt = null;
    String pairwise = null;
    String auth_alg = null;

    public WiFiAccessPoint() {
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPsk() {
        return psk;
    }

    public void setPsk(String psk) {
        this.psk = psk;
    }

    public String getProto() {
        return proto;
    }

    public void setProto(String proto) {
        this.proto = proto;
    }

    public String getKey_mgmt() {
        return key_mgmt;
    }

    public void setKey_mgmt(String key_mgmt) {
        this.key_mgmt = key_mgmt;
    }

    public String getPairwise() {
        return pairwise;
    }

    public void setPairwise(String pairwise) {
        this.pairwise = pairwise;
    }

    public String getAuth_alg() {
        return auth_alg;
    }

    public void setAuth_alg(String auth_alg) {
        this.auth_alg = auth_alg;
    }
}
