package adapter;

/**
 * Adapter of the Wi-Fi list screen (wifi.WifiList) that the screen holds a field of; no member of it is used.
 */
public class WifiListAdapter {
}
