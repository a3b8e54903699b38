/*
 * Shows the registration screen for the device whose id arrives in the "deviceId" extra, and runs
 * the registration. Pressing register opens a confirmation dialog. Confirming shows a
 * TransparentDialog and starts DeviceRegAsyncTask for the current realm. The HttpUrlCallback turns
 * the HTTP status into a success or failure dialog, then dismisses the TransparentDialog. Closing
 * a success dialog opens DeviceRegistration with the same id. Back and the home arrow both return
 * to DeviceScanActivity.
 */
package com.velrinia.camera;

import amazon.AppHelper;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import ble.DeviceScanActivity;

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.HttpStatusObject;
import com.velrinia.HttpUrlCallback;
import com.velrinia.R;
import com.velrinia.registration.DeviceRegAsyncTask;

import dialogs.GenericFailSuccessDialogCallback;
import dialogs.GenericSuccessFailDialog;
import dialogs.TransparentDialog;
import dialogs.ViewDialog;

import java.lang.ref.WeakReference;

public class ConnectionRegisterDevice extends ActionBarActivity implements View.OnClickListener {
	public static boolean mDefaultMenu = true;
	private Menu mMenu;
	private MenuItem menu_scan, menu_refresh, menu_stop, menu_add, button_exit,
			button_settings, button_cancel;

	private Button register;
	private Button cancel;
	/**
	 * Read from the launching intent in onCreate; it is passed to the registration task and
	 * forwarded to DeviceRegistration.
	 */
	public String deviceId = null;
	public Device myDevice = null;
	GenericSuccessFailDialog genericSuccessFailDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wired_registeration);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// make
																			// every
																			// screen
																			// portrait
		register = (Button) findViewById(R.id.register);
		cancel = (Button) findViewById(R.id.cancel);
		Bundle extras = getIntent().getExtras();
		deviceId = extras.getString("deviceId");
		// Looked up once from the DeviceManager singleton by the same id.
		myDevice = DeviceManager.getInstance().getDevice(deviceId);
		Toolbar wired_register_toolbar = (Toolbar) findViewById(R.id.wired_register_toolbar);
		setSupportActionBar(wired_register_toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);
		register.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	/**
	 * The dialog's completion callback is its only exit path, so the next screen is chosen there
	 * and not when the dialog is shown.
	 */
	private void showCustomDialogMessage(String message, boolean isSuccessFul) {
		genericSuccessFailDialog = new GenericSuccessFailDialog();
		GenericFailSuccessDialogCallback callback = new GenericFailSuccessDialogCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onCompletion() {
				// If dismiss throws, dismissAllowingStateLoss is tried instead, and a second
				// failure is ignored so the callback still reaches the success branch.
				try {
					genericSuccessFailDialog.dismiss();
				} catch (Exception e) {
					try {
						genericSuccessFailDialog.dismissAllowingStateLoss();
					} catch (Exception ex) {
						// Do nothing.
					}
				}
				// Only a success moves on. After a failure the user stays here and can press
				// register again.
				if (isSuccessFul) {
					startDeviceRegistrationSuccessFullScreen();
				}
			}
		};
		// The callback is attached before show, so completion is always routed back into this
		// activity.
		genericSuccessFailDialog.setCallback(callback);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The title is empty, so the message and the success flag decide what the dialog shows.
		genericSuccessFailDialog.setDialogState("", isSuccessFul, message, null);
		genericSuccessFailDialog.show(ft, "Success");
	}

	void startDeviceRegistrationSuccessFullScreen() {
		Intent intent = new Intent(this, DeviceRegistration.class);
		Bundle bundle = new Bundle();
		bundle.putString("deviceId", deviceId);
		intent.putExtras(bundle);
		startActivity(intent);
		// Finishing means back from DeviceRegistration does not return to this screen.
		finish();
	}

	@Override
	public void onClick(View view) {
		// Only the register button starts the flow; any other clicked view, which is in practice
		// the cancel button, closes the activity.
		if (view.getId() == R.id.register) {
			ViewDialog.showDialog(this, getResources().getString(R.string.device_reg),
					getResources().getString(R.string.choice_device_registration), getResources()
							.getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog_positive, int which) {
							HttpUrlCallback regCallback = new HttpUrlCallback() {
								@Override
								public void onCompletion(
										HttpStatusObject statusObject) {
									// Only status 200 counts as success. A 500, for example, shows
									// the status message carried by statusObject as a failure.
									if (statusObject.getStatusCode() == 200) {
										showCustomDialogMessage(
												ConnectionRegisterDevice.this.getResources().getString(
														R.string.dev_reg_completed),
												true);
									} else {
										showCustomDialogMessage(
												statusObject.getStatusMessage(),
												false);
									}
									// This is the reference stored on the callback before the task
									// starts. It can be null or cleared, so both are checked
									// before dismissing, and a non-cancelable dialog is left as it
									// is.
									WeakReference<TransparentDialog> transparentDialogRef = getTransparentDialogWeakReference();
									if (transparentDialogRef != null && transparentDialogRef.get() != null) {
										try {
											if (transparentDialogRef.get().isCancelable()) {
												transparentDialogRef.get().dismiss();
											}
										} catch (Exception e) {
											try {
												transparentDialogRef.get().dismissAllowingStateLoss();
											} catch (Exception ex) {
												// Do nothing.
											}
										}
									}
								}
							};
							FragmentTransaction ft = getFragmentManager()
									.beginTransaction();
							// The progress dialog is shown before the task starts, so it covers
							// the whole request.
							TransparentDialog customDialog = new TransparentDialog();
							WeakReference<TransparentDialog> transparentDialogRef = new WeakReference<TransparentDialog>(
									customDialog);
							// The callback holds only a weak reference, so it does not keep the
							// dialog alive.
							regCallback.setTransparentDialogWeakReference(transparentDialogRef);
							customDialog.show(ft, "customDialog");
							// Uses the application context and the realm from AppHelper, not this
							// activity.
							DeviceRegAsyncTask.RegisterScorerDevice(deviceId, regCallback,
									getApplicationContext(), AppHelper.getRealm());
						}
					}, getResources().getString(R.string.button_cancel), new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog_negative, int which) {
							dialog_negative.dismiss();
							finish();

						}
					});

		} else {
			finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// The inflated menu is kept for later use.
		mMenu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * super finishes this activity. DeviceScanActivity is then started with CLEAR_TOP, which
	 * removes any activities above an existing instance of it.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent ex = new Intent(ConnectionRegisterDevice.this, DeviceScanActivity.class);
		ex.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(ex);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow performs the same navigation but does not finish this activity itself;
		// the call then falls through to super.
		if (item.getItemId() == android.R.id.home) {
			Intent ex = new Intent(ConnectionRegisterDevice.this, DeviceScanActivity.class);
			ex.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(ex);
		}

		return super.onOptionsItemSelected(item);
	}
}
