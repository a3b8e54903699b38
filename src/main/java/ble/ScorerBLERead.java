/*
 * Handles data read from a device over BLE and writes setup data back to it. It turns Wi-Fi
 * configuration text into an access point, and turns a JSON network report into fields on a
 * Device. From that report it decides whether the device is added to, or removed from, the
 * DeviceManager and the scan list. It also logs a Wi-Fi connection result and writes encrypted
 * supplicant bytes to a device characteristic. The methods are static and share state only through
 * the DeviceManager and WiFiAccessPointManager singletons.
 */
package ble;

import android.util.JsonReader;
import android.util.Log;

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.WiFiAccessPoint;
import com.velrinia.WiFiAccessPointManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScorerBLERead
{

     /**
      * Parses the supplicant-style text through the manager and tags the resulting access point
      * with the device's id. Nothing happens on null input, or when parsing yields null.
      */
     public static void ReadWiFiInformation(String WiFiInfo, Device device)
     {
        if(WiFiInfo != null && device != null)
        {
            Log.d("ReadWiFiInformation:", "Wi-Fi information read");
            WiFiAccessPointManager wifiMgr = WiFiAccessPointManager.getInstance();
            WiFiAccessPoint wifi = wifiMgr.parseWpaSupplicantConf(WiFiInfo);
            if(wifi != null)
            {
                wifi.setDeviceId(device.getId());
            }
        }
    }


    /**
     * Chooses one entry of "ip_addresses" as the device's address, copies the report's fields onto
     * the device, and then registers or drops the device. Each group of fields is read in its own
     * try block, so a missing key skips only that group.
     */
    public static void NetChecker(String data, Device device)
    {
        if(data != null && device != null) {
            boolean isValidDevice = false;
            JSONObject jsonObj = null;
            String rawIpAddress = null;            
            try {
                jsonObj = new JSONObject(data);
                JSONArray ipList = jsonObj.getJSONArray("ip_addresses");
                for (int i = 0; i < ipList.length(); i++) {
                    String tempAddress = ipList.getString(i);
                    String[] tempCompenents = tempAddress.split(":");
                    if (tempCompenents.length > 0) {
                        // Matches the first four dot-separated runs of one to three digits. Only
                        // the digit counts are checked, not the value of each part.
                        String pattern = "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}";
                        Pattern r = Pattern.compile(pattern);
                        Matcher m = r.matcher(tempAddress);
                        if (m.find()) {
                            String tempIp = m.group(0);
                            if(tempIp.length() > 0) {
                                if(tempIp.equals(device.getIpAddress()))
                                {
                                    rawIpAddress = tempAddress;
                                    break;
                                }
                            }
                        }
                    }
                }
                
                // Fallback: the outer loop walks networkPriority in order, and each interface
                // takes the first entry whose text before the first colon equals its name,
                // ignoring case. So "eth1" wins over "wlan0" even when wlan0 is listed first. The
                // labelled break leaves both loops.
                if(rawIpAddress == null ) {
                    final String networkPriority[] = { "eth1", "usb0", "eth0", "usb1", "usb2", "usb3", "eth2", "eth3", "eth4", "ra0", "ra1", "ra2", "ra3", "wlan10", "wlan11", "wlan12", "wlan13", "wlan0", "wlan1", "wlan2", "wlan3" };
                    breakpoint:
                    for (int j = 0; j < networkPriority.length; j++) {
                        String ifc = networkPriority[j];
                        for (int i = 0; i < ipList.length(); i++) {
                            String tempAddress = ipList.getString(i);
                            String tokens[] = tempAddress.split(":");
                            if (tokens != null && tokens.length >= 1) {
                                if (tokens[0].equalsIgnoreCase(ifc)) {
                                    rawIpAddress = tempAddress;
                                    break breakpoint;
                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Bad JSON or a missing "ip_addresses" array clears the IP. rawIpAddress keeps
                // whatever was found before the failure.
                device.setIpAddress("");
            }

            try{
                String sw_version = jsonObj.optString("sw_version", null);
                if(sw_version != null) {
                    device.setSwVersion(sw_version);
                }

                // getString throws when "physical_id" is absent, which skips the rest of this
                // block. The device then stays invalid, and protocol, port and IP are left
                // unchanged.
                String physical_id = jsonObj.getString("physical_id");
                if(physical_id != null) {
                    isValidDevice=true;
                    device.setId(physical_id);
                }

                String scc_protocol = jsonObj.optString("scc_protocol", null);
                final String scc_port = jsonObj.optString("scc_port", null);

                if(scc_protocol != null) {
                    device.setSccProtocol(scc_protocol);
                }

                if(scc_port != null) {
                    device.setSccPort(scc_port);
                }

                String result = jsonObj.getString("result");
                if(result != null && result.equalsIgnoreCase("ok") && rawIpAddress != null && rawIpAddress.length() > 0) {
                    String pattern = "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}";
                    Pattern r = Pattern.compile(pattern);
                    Matcher m = r.matcher(rawIpAddress);
                    if (m.find()) {
                        String tempIp = m.group(0);
                        if (tempIp.length() > 0) {
                            device.setIpAddress(tempIp);
                            device.setNetwork(true);
                        }
                    } else {
                        device.setIpAddress("");
                        device.setNetwork(false);
                    }
                } else {
                    device.setIpAddress("");
                    device.setNetwork(false);
                }

            } catch (Exception e) {
                Log.d("Netchecker", "Unable to find sccport, proto, sw_version etc");
            }

            try{
                jsonObj.getString("virtual_id");
            } catch (Exception e) {
                Log.d("Netchecker", "Unable to read virtual_id");
            }

            try{
                String awsiot_cert = jsonObj.getString("awsiot_cert");
                // Any value other than "ok", ignoring case, sets the flag to false. A missing key
                // throws, so the flag is left as it was.
                if(awsiot_cert != null && awsiot_cert.equalsIgnoreCase("ok")) {
                    device.setAwsiotCert(true);
                } else {
                    device.setAwsiotCert(false);
                }
            } catch(Exception ex){
                ex.getMessage();
                Log.d("Netchecker", "unable to read awsiot_cert");
            }

            // Don't Allow devices which doesn't have an IP address to be added to the list
            if(rawIpAddress == null) {
                isValidDevice = false;
            }

            // Valid devices go into the manager and then the scan list. A failure while adding to
            // the list is logged rather than rethrown.
            if(isValidDevice) {
                DeviceManager devMgr = DeviceManager.getInstance();
                devMgr.addDevice(device);
                try {
                    DeviceScanActivity.addDeviceToAdapter(device);
                } catch (Exception ex) {
                    String message = ex.getMessage();
                    Log.d("Notify:", message);
                }
            } else {
                // An invalid report removes an already known device with the same id, but only if
                // it is not registered. After a removal the list view is refreshed.
                DeviceManager devMgr = DeviceManager.getInstance();
                Device tempDevice = devMgr.getDevice(device.getId());
                if(tempDevice != null)
                {
                    if(!tempDevice.isRegisterd()) {
                        devMgr.removeDevice(device.getId());
                        DeviceScanActivity.updateListViewExternally();
                    }
                }
            }
        }
    }

    public static void WifiChecker(final String data, final Device device)
    {
        if(data != null && device != null) {
            // Streams the JSON and reads only the "result" key. "ok" and "ng" are logged as
            // connected or not connected, and any other value as undefined. Parse errors end the
            // read silently.
            InputStream myInputStream = new ByteArrayInputStream(data.getBytes(Charset.forName("UTF-8")));

            try {
                JsonReader reader = new JsonReader(new InputStreamReader(myInputStream, "UTF-8"));
                reader.beginObject();
                while (reader.hasNext()) {
                    String tempName = reader.nextName();
                    if (tempName.equalsIgnoreCase("result")) {
                        String result = reader.nextString();
                        if (result.equalsIgnoreCase("ok")) {
                            Log.d("Result is:", "Wifi is connected");
                        } else if (result.equalsIgnoreCase("ng")) {
                            Log.d("Result is:", "Wifi is not connected");
                        } else {
                            Log.d("Result is:", "UNDEFINED");
                        }
                    } else {
                        // values of other keys are not used
                        reader.skipValue();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    public static void CheckIsDeviceRegistered(String data, Device device)
    {

    }

    /**
     * Creates the test access point and the supplicant string before fetching the encrypted bytes,
     * then hands those bytes unchanged to DeviceManager for the characteristic write.
     */
    public static void writeDeviceCharacteristics(Device myDevice)
    {
        WiFiAccessPointManager wifiMgr = WiFiAccessPointManager.getInstance();
        DeviceManager devMgr = DeviceManager.getInstance();
        wifiMgr.makeTestAccessPoint();
        wifiMgr.createWpaSupplicantString();
        byte[] supplicant_encrypted = wifiMgr.createWpaSupplicantString_encrypted_data();

        // writes the raw characteristic
        devMgr.writeToDeviceCharastaristic(myDevice, supplicant_encrypted);
    }
}
