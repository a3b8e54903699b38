/*
 * Screen listing the Wi-Fi networks seen by the phone's own scan, for the device whose id arrives
 * as an intent extra. Tapping a network opens WifiModify with that SSID, the add menu opens
 * WifiAdd, and home returns to ConnectNetwork. A receiver, registered only between onResume and
 * onPause, rebuilds the list adapter whenever new scan results are broadcast. Other code can ask
 * the open instance to refresh or close through two static methods that feed a static Handler;
 * onDestroy clears that handler.
 */
package wifi;

import adapter.AddCustomWifi;
import adapter.WifiListAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ble.GetWifiListFromBLE;

import com.velrinia.R;
import com.velrinia.WiFiAccessPoint;
import com.velrinia.WiFiAccessPointManager;
import com.velrinia.camera.ConnectNetwork;

import java.util.ArrayList;
import java.util.List;

public class WifiList extends ActionBarActivity {

	

	private WifiManager mainWifi;
	/**
	 * Latest scan results. The item-click handler indexes into it by row position, so it must
	 * match the adapter's data.
	 */
	List<ScanResult> wifiList;
	/**
	 * Points at WiFiAccessPointManager's shared list after an update command; the adapters here
	 * are built from wifiList.
	 */
	List<WiFiAccessPoint> list ;
	ListView lvWifiDetails;
WifiListAdapter wifiListAdapter;
	AddCustomWifi addCustomWifiAdapter = null ;
	WifiReceiver receiverWifi = new WifiReceiver();
	
	public static boolean mDefaultMenu = true;
	private Menu mMenu;

	
	// Handler for this activity. It receives command messages and makes the
	// necessary updates to the UI
	public static Handler myHandler = null ;
	/**
	 * Static, so it is shared by every instance; set by the update command and cleared once the
	 * adapter has been notified.
	 */
	public static boolean updateList = false ;

	/**
	 * Returns true whether or not an instance is listening. dispatchMessage calls handleMessage at
	 * once on the caller's thread; the finish is then routed through runOnUiThread, which runs it
	 * immediately on the UI thread and posts it otherwise.
	 */
	public static boolean exitActivityFromExternally()
	{

		if ( myHandler != null )
		{
			Message m = new Message();
			Bundle b = new Bundle();
			b.putString("command", "exit");
			m.setData(b);
			myHandler.dispatchMessage(m);
		}

		return true ;
	}

	/**
	 * Same path as exitActivityFromExternally, with the update command.
	 */
	public static boolean updateWifiListOnGUI()
	{

		if ( myHandler != null )
		{
			Message m = new Message();
			Bundle b = new Bundle();
			b.putString("command", "update");
			m.setData(b);
			myHandler.dispatchMessage(m);
		}
			
		
		return true ;
	}
	
	private String deviceId = null ;
	/**
	 * Set by an exit command; checked on the UI thread, where finish is called.
	 */
	private boolean isExitFlag = false ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_list);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Requires a "deviceId" extra, as WifiAdd's home button supplies.
		Bundle extras = getIntent().getExtras() ;
		 deviceId = extras.getString("deviceId") ;
		
		lvWifiDetails = (ListView) findViewById(R.id.lvWifiDetails);
		
		list = new ArrayList<WiFiAccessPoint>() ;	 

		Toolbar wifi_list_toolbar = (Toolbar) findViewById(
				R.id.wifi_list_toolbar );
		setSupportActionBar(wifi_list_toolbar);
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);

		 mainWifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		// Shows the scan results available right now; fresher ones arrive through WifiReceiver
		// once onResume registers it.
		scanWifiList();
		// Create the Handler to receive command messages (used for updating the GUI) 
		myHandler = new Handler(Looper.getMainLooper()) 
		{ 
		// Each message must carry a "command" string. Unknown commands set neither flag, so the
		// UI-thread step then does nothing.
		public void handleMessage(Message msg)
		   { 
	            super.handleMessage(msg); 
	            // check for command messages 
	            String command = msg.getData().getString("command"); 

	            if ( command.equalsIgnoreCase("update") )
	            {
	            		updateList = true ;
	            }
	            else if ( command.equalsIgnoreCase("exit") )
	            {
	            	isExitFlag = true ;
	            }
	            
	            WifiList.this.runOnUiThread(new Runnable() 
			     { 
					@Override 
					public void run()
					{ 
						if ( updateList )
						{
							try
							{
								// Only the field is repointed; the adapter still holds its own
								// data, and notifyDataSetChanged redraws the rows from that data.
								list = WiFiAccessPointManager.getInstance().wifiAccessPoints ;
								
								addCustomWifiAdapter.notifyDataSetChanged () ;
								updateList = false ;
							}
							catch ( Exception e )
							{
								String err = e.getMessage() ;
								Log.d ("" , err) ;
							}
						}

						if ( isExitFlag == true )
						{
							finish() ;
						}
					} 
			    }) ;
	            Log.d ("" , command) ;
				}      
			};
		
		
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Registration here and removal in onPause keep the receiver paired, so scan broadcasts
		// are handled only while the screen is in the foreground.
		registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiverWifi);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With the handler cleared, both static senders do nothing once this activity is gone.
		myHandler = null;
	}

	/**
	 * Asks the device itself over BLE for its Wi-Fi list, keyed by deviceId.
	 */
	public void loadWifiListFromBLE()
	{
    	GetWifiListFromBLE.readWifiList(deviceId, getApplicationContext()) ;
    	
	}
	
	private List scanWifiList()
	{
		// startScan only requests a scan. getScanResults returns the last completed results, so
		// the list can be stale until WifiReceiver fires.
		mainWifi.startScan();
	wifiList = mainWifi.getScanResults();
	/*Setting the adapter to list*/
	addCustomWifiAdapter = new AddCustomWifi(getApplicationContext(), wifiList);
	lvWifiDetails.setAdapter(addCustomWifiAdapter);
	 lvWifiDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @SuppressWarnings("unchecked")
	      @Override
	      public void onItemClick(AdapterView<?> parent, final View view,
	          int position, long id) {
	          ScanResult scanResult = wifiList.get(position);
	          String ssid = scanResult.SSID;
	          // strip surrounding quotes from the SSID
	          String[] words = ssid.split("\"");
	          String newssid;
	          // For "\"Home\"", split gives ["", "Home"], so words[1] is Home; an unquoted Home
	          // splits to one element and is used as is.
	          if ( words.length >= 2 )
	          {
	        	  newssid = words[1];
	          }
	          else
	          {
	        	  newssid = ssid;
	          }
		      Intent intent = new Intent(getApplicationContext(), WifiModify.class);
		      Bundle bundle = new Bundle();
		      bundle.putString("deviceId", deviceId);
		      bundle.putString("ssid", newssid);
		      intent.putExtras(bundle);
		      startActivity(intent);
	      }

	    });
	// Returns the raw scan list, which WifiReceiver may later replace.
	addCustomWifiAdapter.notifyDataSetChanged();
	return wifiList;

	}

	  private MenuItem menu_scan ;
	  private MenuItem menu_add ;
	  private MenuItem menu_stop ;
	  private MenuItem menu_refresh ;
	  private MenuItem button_cancel ;
	  private MenuItem button_exit ;
	  private MenuItem button_settings ;

		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.add_menu, menu);

			mMenu = menu;

			// Kept so onPrepareOptionsMenu can force the add item visible; it relies on this
			// method having run first.
			menu_add = menu.findItem(R.id.menu_add);
			return true;
		}

		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			super.onPrepareOptionsMenu(menu);
			menu_add.setVisible(true);
			return true;
		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if( item.getItemId() == android.R.id.home){

				Intent intent = new Intent(WifiList.this, ConnectNetwork.class);
				Bundle bundle = new Bundle();
				bundle.putString("deviceId", deviceId);
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(intent);
			}
			
		
			// Checked separately from the home case, and both paths still reach the superclass
			// handler.
			if ( id == R.id.menu_add )
			{

				Intent intent = new Intent(getApplicationContext(), WifiAdd.class);
				Bundle bundle = new Bundle();
				bundle.putString("deviceId", deviceId);
				intent.putExtras(bundle);
				startActivity(intent);

			}
			return super.onOptionsItemSelected(item);
		}

	 /**
	  * On each broadcast, rereads the results and installs a new adapter. The click listener set
	  * in scanWifiList stays in place and reads the updated wifiList field, so positions keep
	  * matching.
	  */
	 class WifiReceiver extends BroadcastReceiver {
	 
		 @Override
		 public void onReceive(Context c, Intent intent) {
			 wifiList = mainWifi.getScanResults();
			 addCustomWifiAdapter = new AddCustomWifi(getApplicationContext(), wifiList);
			 lvWifiDetails.setAdapter(addCustomWifiAdapter);
		    }
		 }

	}
