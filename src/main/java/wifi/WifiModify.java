/*
 * Shows a form for one device's access point settings, with the SSID filled in from the intent and
 * locked, and sends the entered values to that device over BLE. When the button is pressed, the
 * form fields are copied into a WiFiAccessPoint, a transparent dialog is shown, and
 * WriteWiFiInfoByBLEv1 writes the settings. Its callback then either opens WifiSetting with the
 * device id and SSID, or shows a failure dialog; in both cases it dismisses the transparent dialog
 * afterwards. A static handler, set in onCreate and cleared in onDestroy, lets other screens close
 * this activity through exitActivityFromExternally.
 */
package wifi;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ble.BLEStatusObject;
import ble.CustomBLECallback;
import ble.WriteWiFiInfoByBLEv1;

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.R;
import com.velrinia.WiFiAccessPoint;
import com.velrinia.camera.ConnectNetwork;

import dialogs.CommonSuccessFailDialog;
import dialogs.TransparentDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WifiModify extends ActionBarActivity implements View.OnClickListener {

    /**
     * Static so that exitActivityFromExternally can reach the live instance. It is null before
     * onCreate and after onDestroy, and then the external exit does nothing. A later instance's
     * onCreate replaces it.
     */
    private static Handler mHandler;
    /**
     * Set to true only when an "exit" command arrives; nothing else in this class reads it.
     */
    private boolean isExitFlag = false;
    public static boolean mDefaultMenu = true;
    private MenuItem button_exit, button_settings, button_cancel, menu_scan,
            menu_add, menu_refresh, menu_stop;

    private String deviceId = null;
    private Device myDevice = null;

    Context context;
    private EditText modify_ssid;
    private Spinner modify_key_mgmt;
    private Button modify;
    ArrayAdapter<String> adapter;
    List<String> modify_key_mgmt_list;
    private Menu mMenu;
    private WiFiAccessPoint gWiFiAccessPoint = null;
    /**
     * Filled in by populateWiFiAccessPoint so that the success callback can pass the same SSID on
     * to WifiSetting.
     */
    private String SSIDnew = null;

    /**
     * dispatchMessage calls handleMessage at once on the caller's thread rather than queueing the
     * message, which is why the handler posts finish() to the UI thread itself. Returns true
     * whether or not an instance was registered.
     */
    public static boolean exitActivityFromExternally() {
        if (mHandler != null) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("command", "exit");
            msg.setData(bundle);
            WifiModify.mHandler.dispatchMessage(msg);
        }
        return true;
    }

    /**
     * Bound to the main looper. For any message it posts finish() to the UI thread, and it sets
     * isExitFlag first only when the command equals "exit", ignoring case. The bundle must hold a
     * "command" string, because equalsIgnoreCase is called on it.
     */
    void initializeMessageHandler() {
        WifiModify.mHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String command = msg.getData().getString("command");
                if (command.equalsIgnoreCase("exit"))
                    isExitFlag = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                        Log.d("","");
                    }
                });
                Log.d("", command);

            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_modify);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The launching intent must carry extras with "deviceId", because getExtras() is
        // dereferenced without a check.
        deviceId = getIntent().getExtras().getString("deviceId");
        myDevice = DeviceManager.getInstance().getDevice(deviceId);

        modify = (Button) findViewById(R.id.modify);
        modify_ssid = (EditText) findViewById(R.id.modify_ssid);

        Toolbar wifi_modify_toolbar = (Toolbar) findViewById(R.id.wifi_modify_toolbar);
        setSupportActionBar(wifi_modify_toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);


        Bundle bundle = getIntent().getExtras();
        // The SSID comes from the "ssid" extra and the field is disabled, so
        // populateWiFiAccessPoint reads back this same value. Only the other fields are editable.
        modify_ssid.setText(bundle.getString("ssid"));
        modify_ssid.setEnabled(false);
        // Must run before any click, because populateWiFiAccessPoint reads the spinner's selected
        // item.
        keyManagement();
        modify.setOnClickListener(this);
        // Registered only after the views and listeners are set up.
        initializeMessageHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static handler drops its reference to this activity, so later
        // exitActivityFromExternally calls do nothing.
        mHandler = null;
    }

    /**
     * Looks up each form field by id at call time and copies its text into a new WiFiAccessPoint
     * tagged with deviceId; an empty field gives an empty string. The key management value is the
     * spinner's label, "WPA-PSK" or "NONE". As a side effect it records the SSID in SSIDnew.
     */
    WiFiAccessPoint populateWiFiAccessPoint() {
        WiFiAccessPoint wiFiAccessPoint = new WiFiAccessPoint();

        EditText ET_ssid = (EditText) findViewById(R.id.modify_ssid);
        EditText ET_pwd = (EditText) findViewById(R.id.modify_pwd);
        EditText ET_proto = (EditText) findViewById(R.id.modify_proto);
        Spinner ET_key_mgmt = (Spinner) findViewById(R.id.modify_key_mgmt);
        EditText ET_pair_wise = (EditText) findViewById(R.id.modify_pairwise);
        EditText ET_auth_alg = (EditText) findViewById(R.id.modify_auth_alg);

        String ssid = ET_ssid.getText().toString();
        String pwd = ET_pwd.getText().toString();
        String proto = ET_proto.getText().toString();
        String pair_wise = ET_pair_wise.getText().toString();
        String key_mgmt = ET_key_mgmt.getSelectedItem().toString();
        String auth_alg = ET_auth_alg.getText().toString();

        wiFiAccessPoint.setDeviceId(deviceId);
        wiFiAccessPoint.setSsid(ssid);
        SSIDnew = ssid;
        wiFiAccessPoint.setPsk(pwd);
        wiFiAccessPoint.setProto(proto);
        wiFiAccessPoint.setKey_mgmt(key_mgmt);
        wiFiAccessPoint.setPairwise(pair_wise);
        wiFiAccessPoint.setAuth_alg(auth_alg);

        return wiFiAccessPoint;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.modify) {
            // Runs before the callback is built, so SSIDnew is already set when onCompletion reads
            // it.
            gWiFiAccessPoint = populateWiFiAccessPoint();

            // A status code of 0 counts as success: WifiSetting is opened with the device id and
            // the written SSID, and this activity finishes. Any other code shows a failure dialog
            // with the status message. In both cases the transparent dialog is then dismissed.
            CustomBLECallback bleCallback = new CustomBLECallback() {
                @Override
                public void onCompletion(BLEStatusObject bleStatusObject) {
                    if (bleStatusObject.getStatusCode() == 0) {
                        Intent intent = new Intent(getApplicationContext(), WifiSetting.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("deviceId", deviceId);
                        bundle.putString("ssid", SSIDnew);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    } else {
                        CommonSuccessFailDialog commonSuccessFailDialog = new CommonSuccessFailDialog();
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        commonSuccessFailDialog.setDialogState(deviceId, false, bleStatusObject.getStatusMessage(), "");
                        commonSuccessFailDialog.show(fragmentTransaction, getResources().getString(R.string.Success));
                    }


                    // The dialog is dismissed only if it is cancelable. If dismiss throws, for
                    // example once the activity state has been saved, the code falls back to
                    // dismissAllowingStateLoss and ignores a second failure. If the weak reference
                    // has been cleared, this step is skipped.
                    WeakReference<TransparentDialog> regDialogRef = getTransparentDialogWeakReference();
                    if (null != regDialogRef && null != regDialogRef.get()) {
                        try {
                            if (regDialogRef.get().isCancelable()) {
                                regDialogRef.get().dismiss();
                            }
                        }catch (Exception e1) {
                            try {
                                regDialogRef.get().dismissAllowingStateLoss();
                            } catch (Exception e2) {
                                //ignore this
                            }
                        }
                    }
                }
            };
            final FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            TransparentDialog customDialog = new TransparentDialog();
            // The callback holds only a weak reference, so it does not keep the dialog alive on
            // its own.
            WeakReference<TransparentDialog> regDialogRef = new WeakReference<>(customDialog);
            bleCallback.setTransparentDialogWeakReference(regDialogRef);


            // Shown before the write starts, so that a later callback finds a dialog to dismiss.
            customDialog.show(fragmentTransaction, "customDialog");

            WriteWiFiInfoByBLEv1 writeWiFiInfoByBLE = new WriteWiFiInfoByBLEv1(deviceId,
                                                                               getApplicationContext(), bleCallback);

            // A false result is reported to the user as BLE not being available. The dialog is
            // then dismissed here, with the same fallback to dismissAllowingStateLoss as in the
            // callback.
            if (!writeWiFiInfoByBLE.writeWiFiSettingsToDevice(gWiFiAccessPoint)) {
                Toast.makeText(getApplicationContext(),
                        getApplicationContext().getResources().getString(R.string.ble_not_availble),
                        Toast.LENGTH_LONG).show();
                Log.d("", "");
                try {
                    customDialog.dismiss();
                } catch (Exception e) {
                    try {
                        customDialog.dismissAllowingStateLoss();
                    } catch (Exception e1) {
                        //ignore this
                    }
                }
            }
        }
    }

    /**
     * Builds a two-entry spinner. "WPA-PSK" is first and so is the initial selection, and "NONE"
     * is second; the selected label is sent as key_mgmt.
     */
    public void keyManagement() {
        modify_key_mgmt = (Spinner) findViewById(R.id.modify_key_mgmt);
        modify_key_mgmt_list = new ArrayList<String>();
        modify_key_mgmt_list.add("WPA-PSK");
        modify_key_mgmt_list.add("NONE");
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, modify_key_mgmt_list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modify_key_mgmt.setAdapter(adapter);
    }

    //ACTION BAR
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared main menu and keeps it in mMenu; the MenuItem fields are not
        // assigned here.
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

        // Up opens ConnectNetwork with the device id. CLEAR_TOP brings an existing instance in the
        // task to the front and closes the activities above it. This activity does not call
        // finish() here, and the event still goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, ConnectNetwork.class);
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }
}
