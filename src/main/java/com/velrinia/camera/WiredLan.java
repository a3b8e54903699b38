/*
 * Screen that checks a device's wired LAN connection, named by the "deviceId" intent extra.
 * Tapping check_connection looks the device up in DeviceManager, starts CheckLANConnection with a
 * CustomBLECallback, and shows a TransparentDialog while the check runs. When the check completes,
 * the callback shows a CommonSuccessFailDialog, treating status 0 as success, and then dismisses
 * the waiting dialog through a weak reference it was given beforehand. Home returns to
 * ConnectNetwork with the same device id.
 */
package com.velrinia.camera;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ble.BLEStatusObject;
import ble.CheckLANConnection;
import ble.CustomBLECallback;

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.R;

import dialogs.CommonSuccessFailDialog;
import dialogs.TransparentDialog;

import java.lang.ref.WeakReference;

public class WiredLan extends  ActionBarActivity implements View.OnClickListener {




	public static boolean mDefaultMenu = true;
	private MenuItem button_exit,button_settings,button_cancel,menu_refresh,menu_add,menu_scan,menu_stop;
	private String deviceId=null;
	private Menu mMenu;
	private TextView check_connection;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry extras with "deviceId"; without extras getExtras() is null and
		// this line throws.
		deviceId = getIntent().getExtras().getString("deviceId");
		setContentView(R.layout.wired_check_connection);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		check_connection = (TextView)findViewById(R.id.check_connection);

		Toolbar wired_check_connection_toolbar = (Toolbar)findViewById(R.id.wired_check_connection);
		setSupportActionBar(wired_check_connection_toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);

		check_connection.setOnClickListener(this);




	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id){
			case R.id.check_connection:

				// The device must exist in DeviceManager: device.getId() is dereferenced below, so
				// a null result throws there.
				Device device = DeviceManager.getInstance().getDevice(deviceId);


				final CustomBLECallback bleCallback = new CustomBLECallback() {
					@Override
					public void onCompletion(BLEStatusObject statusObject) {
						Log.d("", "");


						// Each completion creates and shows a new result dialog.
						CommonSuccessFailDialog commonSuccessFailDialog = new CommonSuccessFailDialog();
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();



						// Status code 0 means the connection check passed; any other code adds the
						// error string as the dialog's fourth argument.
						if(statusObject.getStatusCode()==0){


							commonSuccessFailDialog.setDialogState(deviceId, true,
									statusObject.getStatusMessage(),
									"");

							// Both branches use the same fragment tag.
							commonSuccessFailDialog.show(fragmentTransaction, "Success");

						}else{

							commonSuccessFailDialog.setDialogState(deviceId, false,
									statusObject.getStatusMessage(),
									statusObject.getErrorStr());

							commonSuccessFailDialog.show(fragmentTransaction, "Success");
						}
						// Returns the reference set on this callback before the check started,
						// i.e. the waiting dialog created below.
						WeakReference<TransparentDialog> regDialogRef = getTransparentDialogWeakReference();
						if(regDialogRef!=null && regDialogRef.get()!=null)
						{
							try {
								// Only a cancelable dialog is dismissed; if a normal dismiss
								// throws, a state-loss dismissal is tried, and its failure is
								// ignored.
								if (regDialogRef.get().isCancelable()) {
									regDialogRef.get().dismiss();
								}
							} catch (Exception e) {
								try {
									regDialogRef.get().dismissAllowingStateLoss();
								} catch (Exception e2) {
								}
							}

						}


					}
				};


				FragmentTransaction fragmentTransaction3 = getFragmentManager().beginTransaction();
				TransparentDialog customDialog = new TransparentDialog();

				// Only a weak reference goes to the callback, so the callback does not keep the
				// dialog alive after it has been dismissed.
				WeakReference<TransparentDialog> transparentDialogWeakReference = new WeakReference<TransparentDialog>(customDialog);
				bleCallback.setTransparentDialogWeakReference(transparentDialogWeakReference);
				CheckLANConnection checkLANConnection = new CheckLANConnection(device.getId(),getApplicationContext(),bleCallback);
				checkLANConnection.checkLANConnection();

				// The waiting dialog is shown after the check has been started.
				customDialog.show(fragmentTransaction3, "customDialog");
				break;

			default:
				break;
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


	/**
	 * When the option menu's item is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId())
		{


			case android.R.id.home:
				// Up leads to ConnectNetwork, not to the previous screen; CLEAR_TOP removes the
				// activities stacked above an existing ConnectNetwork.
				Intent intt = new Intent(WiredLan.this, ConnectNetwork.class);
				Bundle bundle = new Bundle();
				bundle.putString("deviceId", deviceId);
				intt.putExtras(bundle);
				intt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(intt);
				break;


		}


		// The parent's result is returned even after Home has started the new activity.
		return super.onOptionsItemSelected(item);

	}


}
