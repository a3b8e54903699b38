/*
 * Finds devices by network service discovery through NsdHelper, using the base class timer for the
 * scan; it never enters the post-processing phase because isPostProcessingRequired returns false.
 */
package ble;

import android.content.Context;

import com.velrinia.ErrorStringsEng;

import nsd.NsdHelper;

public class DeviceFinderNSD extends DeviceFinder {
	NsdHelper nsdHelper = null;
	
	public DeviceFinderNSD(DeviceFinderCallback callback, Context context, int timerExpiry,int lPostProcessingTimeInterval) {
		super(callback, context, timerExpiry, lPostProcessingTimeInterval);
	}

	public boolean isStopped() {
		return nsdHelper == null ? true:nsdHelper.isStopped();
	}

	@Override
	public DeviceFinderStatusObject startScanInternal() {
		DeviceFinderStatusObject statusObject;
		// Without Wi-Fi, any existing helper is stopped, torn down and dropped, so the next start
		// with Wi-Fi gets and initializes a helper again.
		if (NsdHelper.isWiFiConnected(context) == false) {
			if (nsdHelper != null) {
				nsdHelper.stopDiscovery();
				nsdHelper.tearDown();
				nsdHelper = null;
			}
			
			String msg = ErrorStringsEng.PhoneWiFiNetworkNotAvailable;
			DeviceScanActivity.printStatusMessage(msg);	
			statusObject = new DeviceFinderStatusObject(ErrorStringsEng.errPhoneWiFiNetworkNotAvailable
					, "", ErrorStringsEng.PhoneWiFiNetworkNotAvailable);
		}
		else {
			// The helper is obtained and initialized once and then reused, while discovery is
			// restarted on every start.
			if (nsdHelper == null) {
				nsdHelper = NsdHelper.getInstance(context);
				nsdHelper.initializeNsd();
			}
			nsdHelper.discoverServices();
			statusObject =  new DeviceFinderStatusObject(200, "", "NSD scan initiated");
		}
		
		return statusObject;
	}
	
	@Override
	public DeviceFinderStatusObject stopScanInternal() {
		DeviceFinderStatusObject statusObject;
		try {
			// With no helper there is nothing to stop, and the stop still reports 200.
			if (nsdHelper != null) {
				nsdHelper.stopDiscovery();
			}
			statusObject = new DeviceFinderStatusObject(200, "", "NSD scan stop successful");
		} catch(Exception ex) {
			statusObject = new DeviceFinderStatusObject(500, "", "NSD scan stop failed");
		}
		return statusObject;
	}

	@Override
	public DeviceFinderStatusObject postScanProcessing() {
		// This null is never reached through processStop, because isPostProcessingRequired is
		// false and the || check skips postScanProcessing.
		return null;
	}

	@Override
	public DeviceFinderStatusObject stopPostProcessInternal() {
		return null;
	}

	@Override
	public boolean isPostProcessingRequired() {
		return false;
	}
}
