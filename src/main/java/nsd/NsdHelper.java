/*
 * Discovers "_scorer._tcp." DNS-SD services through NsdManager and turns each resolved service
 * into a Device in DeviceManager. One shared instance, from getInstance, holds the manager, the
 * current discovery listener and the isStopped flag. discoverServices stops any running discovery
 * and starts a new one; each service found is resolved, and addResolvedDevice reads its TXT
 * attributes. stopDiscovery drops the listener it stops, so the next start builds a fresh one.
 */
package nsd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import ble.DeviceScanActivity;

import com.velrinia.Device;
import com.velrinia.DeviceManager;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Finds Scorer devices on the local network with Android's network service discovery:
 * each service found is resolved and added to the device list with its address, the
 * camera control protocol and port and the software version from its TXT record.
 */
public class NsdHelper {

	public static final String SERVICE_TYPE = "_scorer._tcp.";
	static final String TAG = "NsdHelper";

	/**
	 * Created once, from the first context passed to getInstance; contexts passed in later calls
	 * are ignored.
	 */
	static NsdHelper nsdHelper = null;

	NsdManager mNsdManager;
	NsdManager.DiscoveryListener mDiscoveryListener = null;
	boolean isStopped = true;

	private NsdHelper(Context context) {
		mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
	}

	public static synchronized NsdHelper getInstance(Context context) {
		if (nsdHelper == null) {
			nsdHelper = new NsdHelper(context);
		}
		return nsdHelper;
	}

	/**
	 * True only when the active network is connected and is Wi-Fi. No active network gives false.
	 */
	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected()
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public void initializeNsd() {
		initializeDiscoveryListener();
	}

	void initializeDiscoveryListener() {
		mDiscoveryListener = new NsdManager.DiscoveryListener() {

			@Override
			public void onDiscoveryStarted(String regType) {
				Log.d(TAG, "Service discovery started");
			}

			@Override
			public void onServiceFound(NsdServiceInfo service) {
				Log.d(TAG, "Service found: " + service.getServiceName());
				mNsdManager.resolveService(service, new NsdManager.ResolveListener() {
					@Override
					public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
						Log.d(TAG, "Resolve failed: " + serviceInfo.getServiceName() + " error " + errorCode);
					}

					@Override
					public void onServiceResolved(NsdServiceInfo serviceInfo) {
						Log.d(TAG, "Resolve succeeded: " + serviceInfo);
						addResolvedDevice(serviceInfo);
					}
				});
			}

			@Override
			public void onServiceLost(NsdServiceInfo service) {
				Log.d(TAG, "Service lost: " + service.getServiceName());
			}

			@Override
			public void onDiscoveryStopped(String serviceType) {
				Log.d(TAG, "Discovery stopped: " + serviceType);
				// A late stop from a listener that has already been replaced must not mark a newer
				// discovery as stopped, so only the current listener changes the flag.
				if (mDiscoveryListener == this) {
					isStopped = true;
				}
			}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				Log.d(TAG, "Discovery failed: error " + errorCode);
				if (mDiscoveryListener == this) {
					isStopped = true;
				}
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				Log.d(TAG, "Stop discovery failed: error " + errorCode);
			}
		};
	}

	/**
	 * TXT values arrive as bytes. A missing key gives null, and a present one is decoded as UTF-8.
	 */
	static String getAttribute(Map<String, byte[]> attributes, String name) {
		byte[] value = attributes.get(name);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	void addResolvedDevice(NsdServiceInfo serviceInfo) {
		Map<String, byte[]> attributes = serviceInfo.getAttributes();
		// Falls back to the service name when the TXT record has no physical_id or an empty one.
		// For example, a service named "scorer-7" with no physical_id becomes device id
		// "scorer-7".
		String id = getAttribute(attributes, "physical_id");
		if (id == null || id.length() == 0) {
			id = serviceInfo.getServiceName();
		}
		String ipAddress = serviceInfo.getHost().getHostAddress();
		String sccPort = getAttribute(attributes, "scc_port");
		// Without scc_port, the camera control port is the advertised service port, so a service
		// on port 8080 gives "8080". scc_protocol and sw_version stay null when they are absent.
		if (sccPort == null || sccPort.length() == 0) {
			sccPort = String.valueOf(serviceInfo.getPort());
		}

		Device device = new Device(id);
		device.setIpAddress(ipAddress);
		device.setAvahiPort(serviceInfo.getPort());
		device.setSccPort(sccPort);
		device.setSccProtocol(getAttribute(attributes, "scc_protocol"));
		device.setSwVersion(getAttribute(attributes, "sw_version"));
		device.setNetwork(true);
		device.setNetDiscovery(true);
		DeviceManager.getInstance().addDevice(device);
		DeviceScanActivity.addNsdDeviceToAdapter(ipAddress);
	}

	public void discoverServices() {
		// Stopping first keeps a second call from starting discovery while one is still running.
		stopDiscovery();
		if (mDiscoveryListener == null) {
			initializeDiscoveryListener();
		}
		// Set before the start call so that a failure reported by the listener can set it back to
		// true.
		isStopped = false;
		mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
	}

	public void stopDiscovery() {
		if (mDiscoveryListener != null && !isStopped) {
			mNsdManager.stopServiceDiscovery(mDiscoveryListener);
			// a listener can not be used again until its stop is confirmed
			mDiscoveryListener = null;
		}
		// Set even when nothing was running, so isStopped reports true after any stop call.
		isStopped = true;
	}

	public boolean isStopped() {
		return isStopped;
	}

	public void tearDown() {
		stopDiscovery();
		mDiscoveryListener = null;
	}
}
