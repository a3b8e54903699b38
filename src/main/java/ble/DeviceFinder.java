/*
 * Runs a timed device scan with an optional timed post-processing phase, and leaves the actual
 * scanning to subclasses through five abstract hooks. startScan calls startScanInternal and
 * schedules a Timer that calls stopScan after startScanningtimerInterval milliseconds. stopScan
 * calls stopScanInternal and hands its status to processStop. processStop either reports
 * onStopScan at once, or runs postScanProcessing and schedules a second Timer that leads through
 * stopPostProcessing to postProcessStop, which then reports onStopScan. The boolean flags are
 * shared between caller threads and Timer threads, and the stop flags let each phase's stop, and
 * its onStopScan call, run once per scan.
 */
package ble;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public abstract class DeviceFinder{
	/**
	 * Delays in milliseconds passed to Timer.schedule; a post-processing interval of zero or less
	 * turns that phase off, as isPostProcessingSupported shows.
	 */
	int startScanningtimerInterval = 20;
	int postProcessingTimeInterval = 20;
	TimerTask timerTask = null;
	TimerTask postProcTimerTask = null;
	
	boolean isTimedOut = false;
	boolean isScanStopped = false;
	boolean isScanStarted = false;

	boolean isPostScanTimedOut = false;
	boolean isPostScanStopped = false;
	boolean isPostScanStarted = false;
	
	boolean isPostProcessingDisable = false;
	
	DeviceFinderCallback callback;
	Context context;
	
	public DeviceFinder() {};
	public DeviceFinder(DeviceFinderCallback callback, Context context, int lStartScanningExpiry, int lPostProcessingTimeInterval) {
		this.callback = callback;
		this.context = context;
		this.startScanningtimerInterval = lStartScanningExpiry;
		this.postProcessingTimeInterval = lPostProcessingTimeInterval;
	}
	
	/**
	 * Synchronized with processStop, and the isPostScanStopped check makes onStopScan fire at most
	 * once even if the timer thread and a caller both reach stopPostProcessing.
	 */
	synchronized void postProcessStop(DeviceFinderStatusObject statusObject) {
		if (isPostScanStopped == false) {
			isPostScanStopped = true;
			isPostScanStarted = false;
			callback.onStopScan(statusObject);
		}
	}
	
	synchronized void processStop(DeviceFinderStatusObject statusObject) {
		if (isScanStopped == false) {
			isScanStopped = true;
			// The stop is reported directly when post-processing is disabled, has no interval, or
			// the subclass needs none. Otherwise isScanStarted stays true until the
			// post-processing timer fires, so startScan is ignored until then.
			if (isPostProcessingSupported() == false || isPostProcessingRequired() == false) {
				isScanStarted = false;
				isPostScanStarted = false;
				callback.onStopScan(statusObject);
			} else  {  
				DeviceFinderStatusObject postScanStatusObject = postScanProcessing();
				if (postScanStatusObject.isSuccessFull()) {
					final Timer timer = new Timer();
					postProcTimerTask = new TimerTask() {
						
			            @Override
			            public void run() {
			            	// Runs on the Timer's own thread; cancelling the timer ends that
			            	// thread after this single task.
			            	timer.cancel();
			            	isPostScanTimedOut = true;
							isScanStarted = false;
			                stopPostProcessing();
			            }
				    };
				    timer.schedule(postProcTimerTask, postProcessingTimeInterval);
				}
			}
		}
	}
	
	/**
	 * While post-processing is enabled, the scan counts as running until the post-processing phase
	 * ends, because isPostScanStarted is cleared only by postProcessStop or by a direct stop in
	 * processStop.
	 */
	public boolean isScanInProgress() {
		boolean isResult = false;
		if (isPostProcessingSupported()) {
			if (isPostProcessingDisable == false) {
				isResult = isPostScanStarted;
			} else {
				isResult = isScanStarted;
			}
		} else {
			isResult = isScanStarted; 
		}
		return isResult;
	}
	
	public void startScan() {
		if (isScanStarted == false) {
			
			// Each new scan clears every stop and timeout flag and re-enables any post-processing
			// that a previous failed start disabled.
			isPostProcessingDisable = false;
			isScanStopped = false;
			isPostScanStopped = false;
			isTimedOut = false;
			isPostScanTimedOut = false;
				
			/**
			 * Prepare for scanning devices
			 */
			DeviceFinderStatusObject statusObject =startScanInternal();
			
			// Example: a BLE start with no adapter returns 404, post-processing is disabled, and
			// processStop takes its direct branch, so onStopScan receives that 404 status.
			if (statusObject.isSuccessFull() == false) {
				disablePostProcessing();
				processStop(statusObject);
			} else {
				final Timer timer = new Timer();
				isScanStarted = true;
				isPostScanStarted = true;
				timerTask = new TimerTask() {
					
		            @Override
		            public void run() {
		            	timer.cancel();
		            	isTimedOut = true;
		                stopScan();
		            }
			    };
			    timer.schedule(timerTask, startScanningtimerInterval);
			}
		}
	}
	
	public void stopScan() {
		if (isScanStopped == false) {
			DeviceFinderStatusObject statusObject;
			// A timer-driven stop reports 504 Timeout instead of the subclass's stop status, but
			// stopScanInternal still runs to end the scan.
			if (isTimedOut) {
				statusObject = new DeviceFinderStatusObject(504, "", "Timeout");
				/**
				 * Stop scanning. Clean up operation
				 */
				stopScanInternal();
			} else {
				statusObject = stopScanInternal();
			}
			processStop(statusObject);
		}
	}
	
	public void stopPostProcessing() {
		if (isPostScanStopped == false) {
			DeviceFinderStatusObject statusObject;
			
			if (isPostScanTimedOut) {
				statusObject = new DeviceFinderStatusObject(504, "", "Timeout");
				/**
				 * Stop scanning. Clean up operation
				 */
				stopPostProcessInternal();
			} else {
				statusObject = stopPostProcessInternal();
			}
			postProcessStop(statusObject);
		}
	}
	/**
	 * Example: with postProcessingTimeInterval 0 this gives false, so every stop is reported
	 * without a post-processing phase.
	 */
	boolean isPostProcessingSupported() {
		return (isPostProcessingDisable == false) && postProcessingTimeInterval > 0;
	}
	
	void disablePostProcessing() {
		isPostProcessingDisable = true;
	}
	
	public abstract boolean isPostProcessingRequired();
	public abstract DeviceFinderStatusObject postScanProcessing(); 
	public abstract DeviceFinderStatusObject stopPostProcessInternal();
	public abstract DeviceFinderStatusObject startScanInternal();
	public abstract DeviceFinderStatusObject stopScanInternal();
}
