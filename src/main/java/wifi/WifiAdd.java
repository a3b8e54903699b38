/*
 * Screen where the user types Wi-Fi credentials for one device and sends them to that device over
 * BLE. The device id arrives as an intent extra and is passed on to the BLE writer and to the next
 * screens. On the add button, the form is read into a WiFiAccessPoint and a transparent dialog is
 * shown while WriteWiFiInfoByBLEv1 writes it. The write reports back through a callback: status 0
 * moves on to WifiSetting with the typed SSID, and the dialog is then dismissed. The home button
 * returns to WifiList.
 */
package wifi;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ble.BLEStatusObject;
import ble.CustomBLECallback;
import ble.WriteWiFiInfoByBLE;
import ble.WriteWiFiInfoByBLEv1;

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.R;
import com.velrinia.WiFiAccessPoint;
import com.velrinia.WiFiAccessPointManager;

import dialogs.TransparentDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class WifiAdd extends ActionBarActivity implements View.OnClickListener{
	private Button wifi_add;
	private EditText add_ssid;
	ArrayAdapter<String> add_adapter;
	private Spinner add_key_mgmt;
	WriteWiFiInfoByBLE writeWiFiInfoByBLE = null ;
	Timer bleTimer = null;
	List<String> add_key_mgmt_list;
	public static boolean mDefaultMenu = true;
	private Menu mMenu;
	  private MenuItem menu_scan ;
	  private MenuItem menu_add ;
	  private MenuItem menu_stop ;
	  private MenuItem menu_refresh ;
	  private MenuItem button_cancel ;
	  private MenuItem button_exit ;
	  private MenuItem button_settings ;

		/**
		 * Set by populateWiFiAccessPoint so the SSID is still known when the asynchronous write
		 * completes; null until the add button is pressed.
		 */
		String ssidNew = null ;
		/**
		 * Field initializers run when the activity object is constructed; onClick builds its own
		 * transaction and dialog instead of using these.
		 */
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

		TransparentDialog customDialog = new TransparentDialog();

		// Create weak reference to dialog
		WeakReference<TransparentDialog> transparentDialogWeakReference =
				new WeakReference<TransparentDialog>(customDialog);


	 
	 /** Called when the activity is first created. */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_add);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The starting intent must carry a "deviceId" extra, as WifiList and WifiSetting launches
		// supply.
		Bundle extras = getIntent().getExtras() ;
		deviceId = extras.getString("deviceId") ;	 
		myDevice = DeviceManager.getInstance().getDevice(deviceId) ;
		wifi_add = (Button)findViewById(R.id.wifi_add); 
		
		Toolbar wifi_add_toolbar = (Toolbar) findViewById(
				R.id.wifi_add_toolbar );
		setSupportActionBar(wifi_add_toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);

		myDevice = DeviceManager.getInstance().getDevice(deviceId) ;
		/*Auth mode spinner declaration*/
		
		keyManagement();

		
		wifi_add.setOnClickListener(this);
		

	 }
	 private String deviceId = null ;
	 private Device myDevice = null ;
	 /**
	  * Access point built from the form on the latest add-button press.
	  */
	 private WiFiAccessPoint gWiFiAccessPoint = null ;


 //////////////////////////////////////////////////////////
	 
	 boolean addWiFiAccessPoint(WiFiAccessPoint w)
	 {
		WiFiAccessPointManager.getInstance().wifiAccessPoints.add(w) ;
		
		writeWiFiInfoByBLE = new WriteWiFiInfoByBLE(deviceId , getApplicationContext ()) ;
		boolean status = writeWiFiInfoByBLE.writeWiFiSettingsToDevice() ;
		return status ;
	 }
	 
	 /////////
	 
	 WiFiAccessPoint populateWiFiAccessPoint()
	 {
	 	WiFiAccessPoint w = new WiFiAccessPoint() ;
		EditText ET_ssid = (EditText) findViewById(R.id.ssid);
		EditText ET_pwd = (EditText) findViewById(R.id.pwd);
		EditText ET_proto = (EditText) findViewById(R.id.proto);
		Spinner ET_key_mgmt = (Spinner) findViewById(R.id.key_mgmt);

		EditText ET_pair_wise = (EditText) findViewById(R.id.pairwise);
		EditText ET_auth_alg = (EditText) findViewById(R.id.auth_alg);
			
		String ssid = ET_ssid.getText().toString();
		String pwd = ET_pwd.getText().toString();
		String proto = ET_proto.getText().toString();
		String pair_wise = ET_pair_wise.getText().toString();
		String key_mgmt = ET_key_mgmt.getSelectedItem().toString();
		String auth_alg = ET_auth_alg.getText().toString();
	
		w.setDeviceId(deviceId) ;
		w.setSsid(ssid) ;
		ssidNew = ssid ;
		w.setPsk(pwd) ;
		w.setProto(proto);
		w.setKey_mgmt(key_mgmt) ;
		w.setPairwise(pair_wise) ;
		w.setAuth_alg(auth_alg) ;	
		return w ;	
	 }
		/**
		 * Finishing here removes the form from the back stack, so Back from WifiSetting does not
		 * return to it.
		 */
		void startWifiSettingIntent()
		{

			Intent intent = new Intent(getApplicationContext(), WifiSetting.class);
			Bundle bundle = new Bundle();
			bundle.putString("deviceId", deviceId);
			bundle.putString("ssid", ssidNew);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();

		}

	 	@Override
		public void onClick(View v) {
			if ( v.getId() == R.id.wifi_add ) {

				gWiFiAccessPoint = populateWiFiAccessPoint();

				// Runs when the BLE write reports back; only status code 0 opens WifiSetting, and
				// any other code leaves the user on the form. The dialog is dismissed in both
				// cases if it still exists.
				CustomBLECallback regDialogCallback = new CustomBLECallback() {
					@Override
					public void onCompletion(BLEStatusObject s) {

						if ( s.getStatusCode() == 0 )
						{
							startWifiSettingIntent();
						}

						WeakReference<TransparentDialog> regDialogRef =
								this.getTransparentDialogWeakReference();
						// The dialog is held weakly, so it may already be collected; there is
						// nothing to dismiss then.
						if (regDialogRef == null || regDialogRef.get() == null) {
							return;
						}

						try {
							// Only a cancelable dialog is dismissed. If dismiss throws, as it does
							// after the activity state has been saved, dismissAllowingStateLoss is
							// tried and any further failure is ignored.
							if (regDialogRef.get().isCancelable()) {
								regDialogRef.get().dismiss();
							}
						} catch (Exception e) {
							try {
								regDialogRef.get().dismissAllowingStateLoss();
							} catch (Exception ex) {
							}
						}
					}
				};

				// Create Transparent Dialogs
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				// A new dialog on each press covers the screen while the write runs.
				TransparentDialog customDialog = new TransparentDialog();

				// Create weak reference to dialog
				WeakReference<TransparentDialog> regDialogRef =
						new WeakReference<TransparentDialog>(customDialog);
				// The callback gets the dialog reference before the write starts, so it can find
				// the dialog whenever completion arrives.
				regDialogCallback.setTransparentDialogWeakReference(regDialogRef);
				customDialog.show(fragmentTransaction, "customDialog");

				WriteWiFiInfoByBLEv1 writeWiFiInfoByBLEv1 = new WriteWiFiInfoByBLEv1( this.deviceId , getApplicationContext() , regDialogCallback ) ;

				// A false return means the write could not be started, and the Toast shows the
				// ble_not_availble message; otherwise the callback handles the outcome.
				boolean status = writeWiFiInfoByBLEv1.writeWiFiSettingsToDevice(gWiFiAccessPoint) ;

				if ( status == false )
				{
					Toast.makeText (getApplicationContext () , getApplicationContext ().getResources ().getString (R.string.ble_not_availble) , Toast.LENGTH_LONG).show () ;
					Log.d ("","") ;
				}

			}	
		}

		/**
		 * WPA-PSK is added first, so it is the spinner's default selection.
		 */
		public void keyManagement()
		{
		/*Auth mode spinner declaration*/
		add_key_mgmt = (Spinner)findViewById(R.id.key_mgmt);
		add_key_mgmt_list = new ArrayList<String>();
		add_key_mgmt_list.add("WPA-PSK");
		add_key_mgmt_list.add("NONE");
		add_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,add_key_mgmt_list);
		add_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		add_key_mgmt.setAdapter(add_adapter);
		}
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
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
		public boolean onOptionsItemSelected(MenuItem item) {
			// the home button goes back to the wifi list
			if( item.getItemId() == android.R.id.home){

				Intent intent = new Intent(WifiAdd.this,WifiList.class);
				Bundle bundle = new Bundle();
				bundle.putString("deviceId", deviceId);
				intent.putExtras(bundle);
				// CLEAR_TOP brings an existing WifiList back and removes the activities above it,
				// this one included, instead of stacking a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(intent);
			}
			

			// The home item still falls through to the superclass handler.
			return super.onOptionsItemSelected(item);
		}
}
