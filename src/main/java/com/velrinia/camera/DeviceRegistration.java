/*
 * Shows the screen that follows a successful registration, for the device whose id arrives in the
 * "deviceId" extra. The OK button just closes it. The camera button opens the device's own web
 * address in an external viewer, or falls back to the in-app OpenScorerCamera. Any other button
 * opens a management URL chosen by realm, or falls back to OpenManagementConsole. Back and the
 * home arrow both call MenuConnectDevice.exitActivityFromExternally before finishing.
 */
package com.velrinia.camera;

import amazon.AppHelper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.R;

import urls.URLs;

public class DeviceRegistration extends ActionBarActivity implements View.OnClickListener {
	public static boolean mDefaultMenu = true;
	private Menu mMenu;
	private MenuItem menu_scan, menu_refresh, menu_stop, menu_add, button_exit,
			button_settings, button_cancel;
	private Button ok_btn;
	private Button open_scorer_camera_control;
	private Button open_scorer_management_control;
	/**
	 * Set from the launching intent. It is used to look up the Device and is forwarded to either
	 * fallback activity.
	 */
	public String deviceId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		deviceId = extras.getString("deviceId");
		setContentView(R.layout.device_registration_relative);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// make
																			// every
																			// screen
																			// portrait
		ok_btn = (Button) findViewById(R.id.ok_btn);
		open_scorer_camera_control = (Button) findViewById(R.id.open_scorer_camera_control);
		open_scorer_management_control = (Button) findViewById(R.id.open_scorer_management_control);

		Toolbar device_register_toolbar = (Toolbar) findViewById(R.id.device_register_toolbar);
		setSupportActionBar(device_register_toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);
		ok_btn.setOnClickListener(this);
		open_scorer_camera_control.setOnClickListener(this);
		open_scorer_management_control.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ok_btn) {
			finish();
		} else if (view.getId() == R.id.open_scorer_camera_control) {
			Device device = DeviceManager.getInstance().getDevice(deviceId);
			// Falls back to "http" when sccProtocol is null or empty.
			String protocol = "http";
			if (device.getSccProtocol() != null && device.getSccProtocol().length() > 0) {
				protocol = device.getSccProtocol();
			}
			String cameraUrl = protocol + "://" + device.getIpAddress() + ":" + device.getSccPort();
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cameraUrl));
			PackageManager packageManager = getApplicationContext()
					.getPackageManager();
			// A null result means no installed activity can handle the URL, so the in-app camera
			// screen is given the device id instead.
			if (viewIntent.resolveActivity(packageManager) != null) {
				startActivity(viewIntent);
			} else {
				// No browser available: fall back to the in-app camera view
				Intent intentFragmentActivity = new Intent(
						getApplicationContext(), OpenScorerCamera.class);
				Bundle bundle = new Bundle();
				bundle.putString("deviceId", deviceId);
				intentFragmentActivity.putExtras(bundle);
				startActivity(intentFragmentActivity);
			}
			// The activity closes whichever way the camera was opened.
			finish();
		} else {
			String URL = null;
			// The realm is compared without regard to case against three known names, each mapped
			// to its own URL constant.
			if (AppHelper.getRealm().equalsIgnoreCase("pub")) {
				URL = URLs.SCORER_MANAGEMENT_URL_PUB;
			} else if (AppHelper.getRealm().equalsIgnoreCase("crest")) {
				URL = URLs.SCORER_MANAGEMENT_URL_CREST;
			} else if (AppHelper.getRealm().equalsIgnoreCase("dev")) {
				URL = URLs.SCORER_MANAGEMENT_URL_DEV;
			}

			// For any other realm URL stays null, so the click does nothing and the screen stays
			// open.
			if (URL != null) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
				// Same fallback as the camera branch, with OpenManagementConsole as the in-app
				// target.
				if (viewIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(viewIntent);
					finish();
				} else {
					Intent intentFragmentActivity = new Intent(
							getApplicationContext(), OpenManagementConsole.class);
					Bundle bundle = new Bundle();
					bundle.putString("deviceId", deviceId);
					intentFragmentActivity.putExtras(bundle);
					startActivity(intentFragmentActivity);
					finish();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		mMenu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back and home both run this static call and then finish, so they leave the screen the
		// same way.
		MenuConnectDevice.exitActivityFromExternally();
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Unlike back, this path does not call super.onBackPressed before finishing.
			MenuConnectDevice.exitActivityFromExternally();
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
