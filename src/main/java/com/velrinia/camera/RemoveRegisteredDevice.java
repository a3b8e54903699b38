/*
 * Screen for removing one registered device, named by the "deviceId" intent extra, after the user
 * confirms in a dialog. On confirmation it looks the device up in DeviceManager and starts
 * RemoveRegisteredDeviceAsyncV2Task with an HttpUrlCallback, showing a TransparentDialog while the
 * request runs. The callback dismisses that dialog and reports the result in a
 * GenericSuccessFailDialog held in a field; initCustomDialogMessage replaces that field with a
 * fresh instance after each show. If a result arrives after onSaveInstanceState, the show is
 * recorded as pending and replayed in onPostResume. Both Home and Back start DeviceScanActivity
 * with the device id.
 */
package com.velrinia.camera;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import com.velrinia.registration.RemoveRegisteredDeviceAsyncV2Task;

import dialogs.GenericFailSuccessDialogCallback;
import dialogs.GenericSuccessFailDialog;
import dialogs.TransparentDialog;
import dialogs.ViewDialog;

import java.lang.ref.WeakReference;

public class RemoveRegisteredDevice extends ActionBarActivity  {
	
	public static boolean mDefaultMenu = true;
	private MenuItem button_exit,button_settings,button_cancel,menu_refresh,
	menu_add,menu_scan,menu_stop;
	private Button remove_registered_device;
	/**
	 * Read from the intent extras in onCreate; used for every DeviceManager lookup and passed back
	 * when navigating away.
	 */
	private String deviceId = null;
	private Device myDevice = null;
	private Menu mMenu;

	FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
	/**
	 * One waiting dialog per activity instance, shown after the removal request starts; every use
	 * first checks that the weak reference still resolves.
	 */
	TransparentDialog customDialog = new TransparentDialog();
	WeakReference<TransparentDialog> transparentDialogWeakReference = new WeakReference<TransparentDialog>(customDialog);

	/**
	 * Assigned by initCustomDialogMessage in onCreate, so the lifecycle callbacks below
	 * dereference it without a null check.
	 */
	GenericSuccessFailDialog genericSuccessFailDialog=null;


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Once state is saved, fragment transactions can no longer be committed normally, so this
		// flag makes showCustomDialogMessage record the result instead of showing it.
		genericSuccessFailDialog.setOnSavedInstanceCalled(true);

 	}




	/* Called after onResume()*/
	@Override
	protected void onPostResume() {
		super.onPostResume();

		/* For the pending shows*/
		if(genericSuccessFailDialog.isOnSavedInstanceCalled() && genericSuccessFailDialog.isShowPending()){

			FragmentTransaction fragmentTransaction2 = getFragmentManager().beginTransaction();
			// The callback status was already stored when the show was deferred, so only the text
			// and success flag are restored here.
			genericSuccessFailDialog.setDialogState("", genericSuccessFailDialog.isSuccessFull(),
					genericSuccessFailDialog.getDialogMsg(),
					null);
			genericSuccessFailDialog.show(fragmentTransaction2,getResources().getString(R.string.Success));
			// The instance just shown now belongs to the fragment manager; a new one takes the
			// field for the next result.
			initCustomDialogMessage();
		}
		// Cleared on every resume, so later results are shown immediately.
		genericSuccessFailDialog.setOnSavedInstanceCalled(false);

	}

	/**
	 * Builds the next result dialog. Its completion handler closes the activity only when the
	 * callback status, set by showCustomDialogMessage, is true.
	 */
	private void initCustomDialogMessage(){

		genericSuccessFailDialog = new GenericSuccessFailDialog();
		// The final local lets the callback dismiss its own dialog even after the field has been
		// reassigned to a newer instance.
		final GenericSuccessFailDialog dialog = genericSuccessFailDialog;
		genericSuccessFailDialog.setFinishActivityEnabled(true);
		GenericFailSuccessDialogCallback genericFailSuccessDialogCallback = new GenericFailSuccessDialogCallback() {

			@Override
			public void onStart() {


			}

			@Override
			public void onCompletion() {

				// A normal dismiss can throw once state is saved; the fallback dismisses with
				// state loss, and a second failure is ignored.
				try {
					dialog.dismiss();
				} catch (Exception e) {
					try {
						dialog.dismissAllowingStateLoss();
					} catch (Exception e2) {
					}
				}

				// Only a successful removal closes the screen; after a failure the user stays
				// here.
				if (isStatus()) {
					finish();
				}

			}
		};

		genericSuccessFailDialog.setCallback(genericFailSuccessDialogCallback);

	}


	/**
	 * Shows the result now, or stores it for onPostResume if state has already been saved.
	 */
	private  void showCustomDialogMessage(String msg, boolean status){

		if(genericSuccessFailDialog.isOnSavedInstanceCalled()){

			genericSuccessFailDialog .setShowPending(true);
			genericSuccessFailDialog .setPendingShowStatusSuccess(status);
			genericSuccessFailDialog .setPendingShowMessage(msg);
			genericSuccessFailDialog.setDialogState("", status,msg, null);
			// Stored on the callback so onCompletion later knows whether to finish the activity.
			genericSuccessFailDialog.getCallback().setStatus(status);


		}else{


			FragmentTransaction fragmentTransaction2 = getFragmentManager().beginTransaction();
			genericSuccessFailDialog.setDialogState("", status,
					msg,
					null);
			genericSuccessFailDialog.getCallback().setStatus(status);
			genericSuccessFailDialog.show(fragmentTransaction2,getResources().getString(R.string.Success));
			initCustomDialogMessage();

		}

	}

	/**
	 * Builds and immediately shows a separate dialog whose completion handler finishes the
	 * activity whatever the status.
	 */
	private  void showCustomErrorDialogMessage(String msg, boolean status){



		genericSuccessFailDialog = new GenericSuccessFailDialog();
		GenericFailSuccessDialogCallback genericFailSuccessDialogCallback = new GenericFailSuccessDialogCallback() {

			@Override
			public void onStart() {



			}

			@Override
			public void onCompletion() {

		  	try {
		  		genericSuccessFailDialog.dismiss();
			} catch (Exception e) {
				try {
					genericSuccessFailDialog.dismissAllowingStateLoss();
				} catch (Exception e2) {
				}
			}
				finish();


		   }
		};

		genericSuccessFailDialog.setCallback(genericFailSuccessDialogCallback);
		FragmentTransaction fragmentTransaction3 = getFragmentManager().beginTransaction();
		genericSuccessFailDialog.setDialogState("", status,
				msg,
				null);
		genericSuccessFailDialog.show(fragmentTransaction3,getResources().getString(R.string.Success));

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Checks again on every resume: once the device is gone from DeviceManager, this screen
		// closes.
		myDevice = DeviceManager.getInstance().getDevice(deviceId);
		if(myDevice == null)
		{
			Log.d("DEBUG", "Device is already removed");
			finish();

		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.remove_registered_device_relative);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		remove_registered_device = (Button)findViewById(R.id.remove_registered_device);

		// The launching intent must carry extras; getExtras() returns null without them, and this
		// line would then throw.
		deviceId = getIntent().getExtras().getString("deviceId");
		myDevice = DeviceManager.getInstance().getDevice(deviceId);
		// finish() does not end onCreate early, so the toolbar and listener setup below still run.
		if(myDevice == null)
			finish();

		Toolbar remove_device_toolbar = (Toolbar) findViewById(R.id.remove_device_toolbar);
		setSupportActionBar(remove_device_toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);




		remove_registered_device.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ViewDialog.showDialog(RemoveRegisteredDevice.this, getResources().getString(R.string.remove_registered_device), getResources().getString(R.string.remove_registered_device_confermation), getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog_positive, int which) {

						// The device is fetched again at confirmation time instead of reusing
						// myDevice.
						Device device =DeviceManager.getInstance().getDevice(deviceId);


						HttpUrlCallback callback = new HttpUrlCallback() {

							@Override
							public void onCompletion(HttpStatusObject statusObject) {

								Log.d("","");



								// The waiting dialog is closed before the result is shown.
								if(transparentDialogWeakReference!=null && transparentDialogWeakReference.get()!=null)
								{
									try {
										if (transparentDialogWeakReference.get().isCancelable()) {
											transparentDialogWeakReference.get().dismiss();
										}
									} catch (Exception e) {
										try {
											transparentDialogWeakReference.get().dismissAllowingStateLoss();
										} catch (Exception e2) {
										}
									}

								}
								// Only HTTP 200 counts as success; any other code shows the
								// server's status message as a failure.
								if(statusObject.getStatusCode() == 200)
								{

									showCustomDialogMessage(getResources().getString(R.string.device_removed_success), true);
									// Refreshes the device list on the scan screen.
									DeviceScanActivity.updateListViewExternally();

								}else{
									// The error code is attached to the instance that the
									// following showCustomDialogMessage call will display.
									if(genericSuccessFailDialog!=null && statusObject.getErrCode()!=null){
										genericSuccessFailDialog.setDialogErrCode(statusObject.getErrCode());
									}
									showCustomDialogMessage(statusObject.getStatusMessage(),false);
								}


							}};

						RemoveRegisteredDeviceAsyncV2Task.RemoveRegisteredScorerDevice(device, callback,getApplicationContext());

						if(transparentDialogWeakReference!=null && transparentDialogWeakReference.get()!=null)
						{
							try {
								// If showing the waiting dialog fails, the error is only printed
								// and the request keeps running.
								transparentDialogWeakReference.get().show(getFragmentManager().beginTransaction(), "customDialog");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				},getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog_negative, int which) {
						dialog_negative.dismiss();
					}
				});


			}
		});
		
		initCustomDialogMessage();

		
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


	/**
	 * When the option menu's item is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId())
		{

			case android.R.id.home:
				Intent intt = new Intent(RemoveRegisteredDevice.this, DeviceScanActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("deviceId", deviceId);
				intt.putExtras(bundle);
				// CLEAR_TOP reuses an existing DeviceScanActivity in the task and removes the
				// activities above it.
				intt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(intt);
				break;


		}


		return super.onOptionsItemSelected(item);

	}

	/**
	 * Redirect to the DeviceScanActivity
	 */
	@Override
	public void onBackPressed()
	{
		// super.onBackPressed() finishes this activity; DeviceScanActivity is then started
		// explicitly so it receives the device id.
		super.onBackPressed();
		Intent intt = new Intent(RemoveRegisteredDevice.this, DeviceScanActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("deviceId", deviceId);
		intt.putExtras(bundle);
		intt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(intt);
	}
	
}
