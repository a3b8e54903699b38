/*
 * Lists devices found by BLE and network-service discovery alongside devices registered on a
 * remote account, all held in the shared DeviceManager singleton that the list adapter reads by
 * index. A scan starts on first resume or on a swipe: it clears DeviceManager, starts the NSD and
 * BLE finders, and a second later fetches the registered list and merges it in by id. Other
 * threads reach the UI through static helpers that send command bundles to myHandler, which sets
 * static flags and then applies them on the UI thread. Tapping a row opens a connect or remove
 * screen; long-pressing a networked row opens a dialog.
 */
package ble;

import amazon.Configuration;
import amazon.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.GetRegisteredDeviceAsyncTask;
import com.velrinia.HttpStatusObject;
import com.velrinia.HttpUrlCallback;
import com.velrinia.R;
import com.velrinia.camera.MenuConnectDevice;
import com.velrinia.camera.RemoveRegisteredDevice;

import dialogs.LongPressTransparentDialog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import nsd.NsdHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import viewHolder.ViewHolder;

public class DeviceScanActivity extends ActionBarActivity implements
		View.OnClickListener {

	/**
	 * Static so the static helpers and the registered-list callback can refresh the list; it is
	 * replaced each time initializeSwipeRefresh runs, and stays null when onCreate skips setup
	 * because a newer version is available.
	 */
	public static LeDeviceListAdapter mLeDeviceListAdapter = null;
	private boolean mScanning;
	private Handler mHandler;
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Milliseconds after a scan is marked started before MarkDevicesScanningStartStop clears the
	 * in-progress flag, so a swipe within 15 s of the last accepted one is refused.
	 */
	private static final long SCAN_PERIOD = 15000;
	/**
	 * Guards against overlapping scans; set and cleared only inside the synchronized
	 * MarkDevicesScanningStartStop.
	 */
	public static boolean isScanningInProgress = false;
	private ListView scanned_list_view;
	BluetoothDevice device;


	private MenuItem button_cancel;
	private MenuItem button_exit;
	private MenuItem button_settings;
	private Menu mMenu;
	private MenuItem menu_add;
	private MenuItem menu_refresh;
	private MenuItem menu_scan;
	private MenuItem menu_stop;
	/**
	 * Delay in milliseconds, after a BLE refresh, before turnOnOffRefreshLayout(false) is called.
	 */
	private static final long SWIPE_SCAN_PERIOD = 30000;
	private SwipeRefreshLayout swipeRefreshLayout;

	BroadcastReceiver mMessageReceiver = null;

	// static handler to update ui elements from other threads.
	public static Handler myHandler = null;
	/**
	 * Pending-work flags set by myHandler's handleMessage and consumed, then reset, by the
	 * Runnable it hands to the UI thread; several messages arriving before that Runnable runs
	 * collapse into one refresh.
	 */
	public static boolean updateList = false;
	public static boolean enableProgessBar = false;
	public static boolean disableProgessBar = false;
	public static boolean isFinishActivityOn = false;
	public static boolean bleFoundMsg = false;
	public static String statusMessage = null;
	private int progressBarRefCount = 0;
	ReentrantLock progressBarLock = new ReentrantLock();
	boolean isFirstLaunch = true;
	static int swipeRefreshONcount = 0;
	static int swipeRefreshOffcount = 0;
	/**
	 * Kept so refreshDeviceScanFromCognito can cancel a pending fetch before scheduling the next
	 * one.
	 */
	Timer cognitoTimer = null;
	TimerTask getDevicesTask = null;

	/**
	 * Created lazily on the first scan of each kind and reused afterwards, so later scans restart
	 * the same finder objects.
	 */
	DeviceFinderCallback bleScanCallback = null;
	DeviceFinderCallback NsdScanCallback = null;
	DeviceFinderBLE bleFinder = null;
	DeviceFinderNSD nsdFinder = null;
	void turnOnOffRefreshLayout(boolean value) {
		boolean isDisabled = true;
		if (isDisabled == false) {
			if (swipeRefreshLayout != null) {
				swipeRefreshLayout.setRefreshing(value);
			}
			if (value) {
				swipeRefreshONcount++;
			} else {
				swipeRefreshOffcount++;
			}
		}
	}

	/**
	 * Start returns false with no side effects if a scan is already marked; otherwise it marks
	 * one, shows the spinner and schedules a one-shot Timer task that calls back with false after
	 * SCAN_PERIOD. Stop always clears the flag, hides the spinner and returns true. Being
	 * synchronized on the activity, the Timer thread's stop call waits for a start in progress.
	 * Example: a swipe at t=0 s starts, one at t=10 s returns false, one at t=16 s starts again.
	 */
	synchronized boolean MarkDevicesScanningStartStop(boolean start) {
		boolean ret = false;
		if (start) {
			if (isScanningInProgress == false) {
				isScanningInProgress = true;
				Timer timer = new Timer();
				TimerTask cb = new TimerTask() {
					@Override
					public void run() {
						MarkDevicesScanningStartStop(false);
					}
				};
				timer.schedule(cb, SCAN_PERIOD);
				enableRefreshView();
				ret = true;
			}
		} else {
			isScanningInProgress = false;
			disableRefreshView();
			ret = true;
		}

		return ret;
	}

	/**
	 * Clears every device, redraws the now empty list, restarts network service discovery and
	 * schedules a fresh registered-device fetch; unlike startDevicesScanning it neither checks nor
	 * sets isScanningInProgress and starts no BLE scan.
	 */
	synchronized void refreshDeviceScanning() {
		DeviceManager.getInstance().removeAllDevices();
		updateListViewExternally();
		refreshNetworkDiscoveryScan();
		refreshDeviceScanFromCognito();
	}

	synchronized boolean startDevicesScanning() {
		// return true if scanning actually started
		// or return false
		boolean ret = false;
		ret = MarkDevicesScanningStartStop(true);
		if (ret) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.device_scanning_started),
					Toast.LENGTH_LONG).show();
			// The list is emptied before discovery so rows from the previous scan do not linger;
			// the finders and the registered fetch repopulate DeviceManager.
			DeviceManager.getInstance().removeAllDevices();
			updateListViewExternally();
			// The registered list is fetched on a Timer thread one second later, after the finders
			// below have been started.
			Timer bleDevicesListTimer = new Timer();
			TimerTask bleDevicesListTask = new TimerTask() {
				@Override
				public void run() {
					GetRegisteredDevicesList();
				}
			};
			bleDevicesListTimer.schedule(bleDevicesListTask, 1000);
			NSDSwipeRefresh();
			BLESwipeRefresh();
		} else {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.device_scanning_progressing),
					Toast.LENGTH_LONG).show();
		}
		return ret;
	}

	/**
	 * Each static helper below builds a Bundle with a "command" or "status_msg" key and calls
	 * dispatchMessage, which runs handleMessage at once on the caller's thread instead of queuing
	 * it; handleMessage then hands the view work to the UI thread. While myHandler is null, before
	 * setup or when onCreate skipped it, a call does nothing yet still returns true. The Device
	 * argument is not read, so DeviceManager must already hold the change.
	 */
	public static boolean addDeviceToAdapter(Device dev) {
		if (myHandler != null) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("command", "update");
			msg.setData(data);
			myHandler.dispatchMessage(msg);
		}
		return true;
	}

	public static boolean updateListViewExternally() {
		if (myHandler != null) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("command", "update");
			msg.setData(data);
			myHandler.dispatchMessage(msg);
		}
		return true;
	}

	public static boolean finishActivityExternally() {
		if (myHandler != null) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("command", "finish_activity");
			msg.setData(data);
			myHandler.dispatchMessage(msg);
		}
		return true;
	}

	/**
	 * Sends no command, only a "status_msg" entry, which handleMessage copies into statusMessage.
	 */
	public static boolean printStatusMessage(String messege) {
		if (myHandler != null) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("status_msg", messege);
			msg.setData(data);
			myHandler.dispatchMessage(msg);
		}
		return true;
	}

	public static boolean enableRefreshView() {
		if (myHandler != null) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("command", "enableProgessBar");
			msg.setData(data);
			myHandler.dispatchMessage(msg);
		}
		return true;
	}

	public static boolean disableRefreshView() {
		if (myHandler != null) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("command", "disableProgessBar");
			msg.setData(data);
			myHandler.dispatchMessage(msg);
		}
		return true;
	}

	/**
	 * Like addDeviceToAdapter, it only asks for a list redraw; the address argument is not read.
	 */
	public static boolean addNsdDeviceToAdapter(String netWotkaddress) {
		if (myHandler != null) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("command", "update");
			msg.setData(data);
			myHandler.dispatchMessage(msg);
		}

		return true;
	}

	/**
	 * Binds a new adapter to the list and makes a swipe call startDevicesScanning, which answers
	 * with a toast and does nothing else while a scan is still marked in progress.
	 */
	void initializeSwipeRefresh() {
		scanned_list_view = (ListView) findViewById(R.id.scanned_list_view);
		mLeDeviceListAdapter = new LeDeviceListAdapter();
		scanned_list_view.setAdapter(mLeDeviceListAdapter);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						startDevicesScanning();
					}
				});
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	/**
	 * Must run after initializeSwipeRefresh, because the posted Runnable touches
	 * swipeRefreshLayout and mLeDeviceListAdapter. myHandler uses the main looper but is reached
	 * through dispatchMessage, so handleMessage may run on a Timer or finder thread; it only
	 * records flags there and leaves view changes to runOnUiThread.
	 */
	void initializeMessageHandler() {
		mHandler = new Handler();
		myHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data = msg.getData();
				String command = data.getString("command");
				if (command != null) {
					if (command.equalsIgnoreCase("update")) {
						updateList = true;
					} else if (command.equalsIgnoreCase("disableProgessBar")) {
						disableProgessBar = true;
					} else if (command.equalsIgnoreCase("enableProgessBar")) {
						enableProgessBar = true;
					} else if (command.equalsIgnoreCase("ble_found")) {
						bleFoundMsg = true;
					} else if (command.equalsIgnoreCase("finish_activity")) {
						isFinishActivityOn = true;
					}
					Log.d("", command);
				}
				String statusMsg = data.getString("status_msg");
				if (statusMsg != null) {
					statusMessage = statusMsg;
				}
				// runOnUiThread runs the Runnable at once when already on the UI thread and
				// otherwise posts it; each flag is cleared as it is applied.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (updateList) {
							try {
								mLeDeviceListAdapter.notifyDataSetChanged();
								updateList = false;
							} catch (Exception ex) {
								String errMsg = ex.getMessage();
								Log.d("", errMsg);
							}

						}

						// Enable is applied before disable, so when both arrived before this
						// Runnable ran the spinner ends up off.
						if (enableProgessBar) {
							enableProgessBar = false;
							swipeRefreshLayout.setRefreshing(true);
						}

						if (disableProgessBar) {
							disableProgessBar = false;
							swipeRefreshLayout.setRefreshing(false);
						}
						if (bleFoundMsg) {
							bleFoundMsg = false;
						}

						if (statusMessage != null) {
							statusMessage = null;
						}
						if (isFinishActivityOn) {
							isFinishActivityOn = false;
							finish();
						}
					}
				});
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_scan);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		isFinishActivityOn = false;
		// When a newer app version is available, none of the views, the toolbar or myHandler are
		// set up; onResume then shows the forced-update message instead.
		if ( !Utils.isNewVersionAvailable() ) {
			initializeSwipeRefresh();
			Toolbar device_scan_toolbar = (Toolbar) findViewById(R.id.device_scan_toolbar);
			setSupportActionBar(device_scan_toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			initializeMessageHandler();
		}
	}

	/**
	 * Requests the registered devices and merges them into DeviceManager by id: a new id is added
	 * as a registered Device, while a known one, for example found by a scan, is marked registered
	 * and has its name, lid, vid and type overwritten. Any status other than 200 only logs. name,
	 * id, vid and lid are required: getString throws when one is missing, and the outer catch then
	 * ends the loop, skipping later entries. type is optional and defaults to "manual".
	 */
	void GetRegisteredDevicesList() {
		HttpUrlCallback httpCallBack = new HttpUrlCallback() {
			@Override
			public void onCompletion(HttpStatusObject statusObj) {
				if (statusObj.getStatusCode() == 200) {
					String jsonData = statusObj.getData();
					try {

						JSONArray jr = new JSONObject(jsonData)
								.getJSONArray("device_list");
						for (int ii = 0; ii < jr.length(); ii++) {
							JSONObject obj = jr.getJSONObject(ii);
							String name = obj.getString("name");
							String id = obj.getString("id");
							String vid = obj.getString("vid");
							String lid = obj.getString("lid");
							String type = "manual";
							try {
								type = obj.getString("type");
							} catch (Exception ex) {

							}
							Device tempDevice = DeviceManager.getInstance()
									.getDevice(id);

							if (tempDevice == null) {
								tempDevice = new Device(name, id, vid, lid);
								tempDevice.setType(type);
								tempDevice.setRegisterd(true);
								DeviceManager.getInstance().addDevice(tempDevice);
							}
							else{
								tempDevice.setRegisterd(true);
								tempDevice.setName(name);
								tempDevice.setLid(lid);
								tempDevice.setVid(vid);
								tempDevice.setType(type);
							}
							if ( mLeDeviceListAdapter != null )
							mLeDeviceListAdapter.notifyDataSetChanged();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					Log.d("Cognito", "Unable to get data from cognito dataset");
				}
			}
		};

		GetRegisteredDeviceAsyncTask.GetRegisteredScorerDevices(httpCallBack,
				getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( Utils.isNewVersionAvailable() ) {
			Utils.showForcedUpdateMessage(this, this);
		}
		else {
			// Listeners are reattached on every resume.
			itemClickListners();
			if (isFirstLaunch) {

				// onResume runs on the UI thread, so this Runnable executes at once; clearing
				// isFirstLaunch inside it limits the automatic scan to the first resume.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFirstLaunch) {
							startDevicesScanning();
							isFirstLaunch = false;
						}
					}
				});
			}
		}
	}

	/**
	 * Network discovery needs LAN connectivity; without it the user gets a toast and nothing
	 * starts. A finder that is still scanning is left alone rather than restarted.
	 */
	private void NSDSwipeRefresh() {
		boolean isLANConnected = Utils.isLANConnectivityAvailable(this.getApplicationContext());
		if ( isLANConnected == false ) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.turn_on_wifi_for_scan),
					Toast.LENGTH_LONG).show();
			return;
		}
		boolean ret = false;
		if ( nsdFinder != null )
			ret = nsdFinder.isScanInProgress();
		if (ret == false) {
			swipeRefreshLayout.setColorSchemeResources(
					R.color.secondary_sky_blue, R.color.dark_sky_blue);
			newScanNsdDevice();
			itemClickListners();
		}

	}

	/**
	 * The BLE finder is started only if it is not already scanning; this path has no connectivity
	 * check.
	 */
	private void BLESwipeRefresh() {
		boolean ret = false;
		if ( bleFinder != null )
			ret = bleFinder.isScanInProgress();
		if (ret == false) {
			swipeRefreshLayout.setColorSchemeResources(
					R.color.secondary_sky_blue, R.color.dark_sky_blue);
			newScanLeDevice();
			itemClickListners();
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				turnOnOffRefreshLayout(false);
			}
		}, SWIPE_SCAN_PERIOD);
	}

	/**
	 * Holds no list of its own: count, items and rows come straight from DeviceManager by
	 * position, so any change to DeviceManager shows only after notifyDataSetChanged.
	 */
	private class LeDeviceListAdapter extends BaseAdapter {

		private LayoutInflater mInflator;

		public LeDeviceListAdapter() {
			super();
			mInflator = DeviceScanActivity.this.getLayoutInflater();
		}

		public void addDevice(Device device) {

			if (device != null) {
				device.getId();

			}

		}

		public Device getDevice(int position) {
			return DeviceManager.getInstance().getDeviceByIndex(position);
		}


		@Override
		public int getCount() {
			return DeviceManager.getInstance().getDivicesCount();
		}

		@Override
		public Object getItem(int i) {
			return DeviceManager.getInstance().getDeviceByIndex(i);

		}

		@Override
		public long getItemId(int i) {
			// The row position doubles as the id, so ids shift when devices are removed.
			return i;
		}

		/**
		 * Inflates a row once and caches its views in a ViewHolder tag for reuse. The Bluetooth
		 * icon shows when the device has a peripheral, and the Wi-Fi icon with the address when it
		 * has a non-empty IP address, otherwise the "disconnected" text. The name falls back to
		 * the id when empty, and registered devices get the "registered" label.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder = null;

			if (view == null) {
				view = mInflator.inflate(R.layout.le_devic_list_adapter, null);

				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = (TextView) view
						.findViewById(R.id.device_address);
				viewHolder.deviceName = (TextView) view
						.findViewById(R.id.device_name);
				viewHolder.deviceRegister = (TextView) view
						.findViewById(R.id.device_register);
				viewHolder.bluetoothIcon = (ImageView) view
						.findViewById(R.id.ble_icon);
				viewHolder.networkIcon = (ImageView) view
						.findViewById(R.id.net_icon);

				view.setTag(viewHolder);
			} else {

				viewHolder = (ViewHolder) view.getTag();
			}

			DeviceManager mgr = DeviceManager.getInstance();
			Device myDevice = mgr.getDeviceByIndex(i);
			String deviceEditedName = null;
			String deviceId = null;
			String ipAddress = null;
			if (myDevice != null) {
				if (myDevice.getPeripheral() != null) {
					viewHolder.bluetoothIcon
							.setImageResource(R.drawable.ble_enabled);
				} else {
					viewHolder.bluetoothIcon.setImageDrawable(null);
				}
				deviceEditedName = myDevice.getName();
				if (deviceEditedName != null && deviceEditedName.length() > 0) {
					viewHolder.deviceName.setText(deviceEditedName);
				}

				else {
					deviceId = myDevice.getId();
					if (deviceId != null)
						viewHolder.deviceName.setText(deviceId);
				}
				ipAddress = myDevice.getIpAddress();
				if (ipAddress != null && ipAddress.length() != 0) {
					viewHolder.deviceAddress.setText(ipAddress);
					viewHolder.networkIcon
							.setImageResource(R.drawable.wifi_enabled);
				} else {
					viewHolder.deviceAddress.setText(getResources()
							.getString(R.string.disconnected));
					viewHolder.networkIcon.setImageDrawable(null);
				}
				if (myDevice.isRegisterd()) {
					viewHolder.deviceRegister
							.setText(getResources().getString(
									R.string.registered));
				} else {
					viewHolder.deviceRegister.setText("");
				}

			}
			return view;
		}
	}


	@Override
	public void onClick(View v) {

	}

	/**
	 * Only a cancelled Bluetooth-enable request (REQUEST_ENABLE_BT) closes the activity; every
	 * other result goes to the superclass.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT
				&& resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Cancels any pending fetch and schedules a single new one a second later, so rapid refreshes
	 * end in one request. A cancelled java.util.Timer cannot schedule again, hence a new Timer
	 * each time.
	 */
	private void refreshDeviceScanFromCognito() {
		try {
			if (cognitoTimer != null)
				cognitoTimer.cancel();
			if (getDevicesTask != null)
				getDevicesTask.cancel();
		} catch (Exception ex) {

		}
		cognitoTimer = new Timer();
		getDevicesTask = new TimerTask() {
			@Override
			public void run() {
				GetRegisteredDevicesList();
			}
		};
		cognitoTimer.schedule(getDevicesTask, 1000);
	}

	/**
	 * Stops and restarts discovery on the shared NsdHelper so services are reported afresh after
	 * the device list is cleared.
	 */
	private void refreshNetworkDiscoveryScan() {
		NsdHelper nsdHalper = NsdHelper.getInstance(this.getApplicationContext());
		nsdHalper.stopDiscovery();
		nsdHalper.discoverServices();
	}

	/**
	 * Builds the callback and finder on first use only; the numeric constructor arguments are
	 * passed as written. Returns whether the finder reports itself scanning right after startScan;
	 * when it does, the spinner is shown, and the callback's onStopScan hides it again.
	 */
	private boolean newScanNsdDevice() {
		boolean ret = false;
		if (NsdScanCallback == null) {
			NsdScanCallback = new DeviceFinderCallback() {
				@Override
				void onFindingDevice(Device dev) {

				}

				@Override
				void onStopScan(DeviceFinderStatusObject status) {
					Log.d("", "");
					disableRefreshView();
				}
			};
		}
		if (nsdFinder == null) {
			nsdFinder = new DeviceFinderNSD(NsdScanCallback,
					this.getApplicationContext(), 15000, 0);
		}
		nsdFinder.startScan();
		boolean scanStarted = nsdFinder.isScanInProgress();
		if (scanStarted) {
			turnOnOffRefreshLayout(true);
			enableRefreshView();
			ret = true;
		} else
			ret = false;
		return ret;
	}

	/**
	 * Same pattern as newScanNsdDevice for the BLE finder, with its own callback and numeric
	 * arguments. Both callbacks hide the one shared spinner, so whichever finder stops first turns
	 * it off while the other may still be running.
	 */
	private boolean newScanLeDevice() {
		boolean ret = false;
		if (bleScanCallback == null) {
			bleScanCallback = new DeviceFinderCallback() {
				@Override
				void onFindingDevice(Device dev) {

				}

				@Override
				void onStopScan(DeviceFinderStatusObject status) {
					Log.d("", "");
					disableRefreshView();
				}
			};
		}
		if (bleFinder == null) {
			bleFinder = new DeviceFinderBLE(bleScanCallback,
					this.getApplicationContext(), 7000, 20000);
		}
		bleFinder.startScan();
		boolean scanStarted = bleFinder.isScanInProgress();
		if (scanStarted) {
			turnOnOffRefreshLayout(true);
			enableRefreshView();
			ret = true;
		} else
			ret = false;
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.setting_menu, menu);
		mMenu = menu;

		button_settings = menu.findItem(R.id.button_settings);
		return true;
	}

	/**
	 * button_settings is assigned in onCreateOptionsMenu, which the framework calls before this
	 * method.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		button_settings.setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Opens the Configuration screen for the settings item; every item, the home button
		 // included, is reported as handled.
		 if (item.getItemId() == R.id.button_settings) {
			 Intent i = new Intent(this, Configuration.class);
			 i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(i);
		}
		return true;
	}

	/**
	 * Replaces both listeners on the list each time it is called; does nothing before the list
	 * view exists.
	 */
	public void itemClickListners() {

		if ( scanned_list_view != null ) {
			scanned_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressLint("NewApi")
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					Device myDevice = DeviceManager.getInstance()
							.getDeviceByIndex(position);
					if (myDevice != null) {
						String deviceId = myDevice.getId();
						Device device = DeviceManager.getInstance()
								.getDevice(deviceId);
						Bundle args = new Bundle();
						args.putString("deviceId", deviceId);
						// Registered devices open the remove screen except the stream, folder and
						// ip-camera types, which only get a toast; unregistered ones open the
						// connect screen. Both screens receive the id under "deviceId".
						if (device.isRegisterd()) {

							String type = device.getType();
							if (device.getType() != null &&
									(device.getType().equalsIgnoreCase("stream") ||
											device.getType().equalsIgnoreCase("folder") ||
											device.getType().equalsIgnoreCase("ip-camera") ) ) {
								Toast.makeText(getApplicationContext(), "This device can not be unregistered", Toast.LENGTH_LONG).show();
							} else {
								Intent intent = new Intent(
										getApplicationContext(),
										RemoveRegisteredDevice.class);
								intent.putExtras(args);
								startActivity(intent);
							}
						} else {
							Intent intent = new Intent(getApplicationContext(),
									MenuConnectDevice.class);
							intent.putExtras(args);
							startActivity(intent);
						}
					}

				}
			});

			scanned_list_view
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@SuppressLint("NewApi")
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
													   View v, int pos, long id) {

							Device myDevice = mLeDeviceListAdapter
									.getDevice(pos);
							// Only devices with a non-empty IP address get the dialog; returning
							// true consumes the long press either way, so no click follows.
							if (myDevice.getIpAddress() == null
									|| myDevice.getIpAddress().length() == 0) {
								return true;
							}
							DialogFragment listTransparentDialog;
							FragmentTransaction fragmentTransaction = getFragmentManager()
									.beginTransaction();
							String deviceId = myDevice.getId();
							String deviceVersion = myDevice.getSwVersion();
							Bundle args = new Bundle();
							// The dialog receives the device's software version and id in its
							// arguments.
							args.putString("deviceVersion", deviceVersion);
							args.putString("deviceId", deviceId);
							Device device = DeviceManager.getInstance()
									.getDevice(deviceId);

							if (device.getIpAddress() != null) {
								listTransparentDialog = new LongPressTransparentDialog();
								listTransparentDialog.setArguments(args);
								listTransparentDialog.show(fragmentTransaction,
										"listTransparentDialog");
							}
							return true;
						}
					});

		}
	}

}
