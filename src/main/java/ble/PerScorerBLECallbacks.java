/*
 * Routes a message by UUID, ignoring case: only the WiFi checker read UUID reaches
 * onWiFiReadCharacteristics, and others are dropped.
 */
package ble;

import com.velrinia.DeviceManager;

public abstract class PerScorerBLECallbacks {

    public void processCallbacks(String UUID, String Message){

        if(UUID.equalsIgnoreCase(DeviceManager.wifiCheckerReadOnlyCharacteristicUUID_str)){
            onWiFiReadCharacteristics(Message);
        }

    }

    public abstract void onWiFiReadCharacteristics(String Message);

}
