/*
 * Lets the user check over BLE whether a device is connected to the network named by the "ssid"
 * extra. The check button shows a transparent dialog and starts CheckWifiConnection with the
 * device id and SSID. Its callback shows a success or failure dialog and then dismisses the
 * transparent dialog. Cancel and Up finish the activity, and destroying it sends the exit command
 * to the four earlier screens in the flow.
 */
package wifi;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import ble.BLEStatusObject;
import ble.CheckWifiConnection;
import ble.CustomBLECallback;

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.R;
import com.velrinia.camera.ConnectNetwork;
import com.velrinia.camera.MenuConnectDevice;

import dialogs.CommonSuccessFailDialog;
import dialogs.TransparentDialog;

import java.lang.ref.WeakReference;

public class WifiSetting extends ActionBarActivity implements View.OnClickListener {

    private Button wifi_check_connection;
    private Button cancel;

    public static boolean mDefaultMenu = true;
    private MenuItem button_exit, button_settings, button_cancel, menu_scan,
            menu_add, menu_refresh, menu_stop;

    private Menu mMenu;

    private Device myDevice = null;

    /**
     * Both values come from the launching intent and are read later by onClick and the anonymous
     * callback.
     */
    public String deviceId = null;
    public String ssid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_setting);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        wifi_check_connection = (Button) findViewById(R.id.wifi_check_connection);
        cancel = (Button) findViewById(R.id.cancel);

        // Extras must be present with "deviceId" and "ssid"; getExtras() is dereferenced directly.
        deviceId = getIntent().getExtras().getString("deviceId");
        ssid = getIntent().getExtras().getString("ssid");
        myDevice = DeviceManager.getInstance().getDevice(deviceId);

        Toolbar wifi_setting_toolbar = (Toolbar) findViewById(R.id.wifi_setting_toolbar);
        setSupportActionBar(wifi_setting_toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);

        wifi_check_connection.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.wifi_check_connection) {
            // Looked up again on each click. The device must be registered in DeviceManager under
            // deviceId, because getId() is called on the result.
            Device device = DeviceManager.getInstance().getDevice(deviceId);
            // A status code of 0 shows a success dialog with the status message. Any other code
            // shows a failure dialog that also carries the error string. Both use the Success
            // string as the fragment tag.
            CustomBLECallback bleCallback = new CustomBLECallback() {
                @Override
                public void onCompletion(BLEStatusObject bleStatusObject) {
                    Log.d("","");
                    CommonSuccessFailDialog commonSuccessFailDialog =  new CommonSuccessFailDialog();
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if (bleStatusObject.getStatusCode() == 0) {
                        commonSuccessFailDialog.setDialogState(deviceId, true, bleStatusObject.getStatusMessage(), "");
                        commonSuccessFailDialog.show(fragmentTransaction, getResources().getString(R.string.Success));
                    } else {
                        commonSuccessFailDialog.setDialogState(deviceId, false, bleStatusObject.getStatusMessage(), bleStatusObject.getErrorStr());
                        commonSuccessFailDialog.show(fragmentTransaction, getResources().getString(R.string.Success));
                    }

                    // Same dismissal as in WifiModify: dismiss only if cancelable, fall back to
                    // dismissAllowingStateLoss if that throws, ignore a second failure, and skip
                    // it if the weak reference is cleared.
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
            WeakReference<TransparentDialog> regDialogRef = new WeakReference<>(customDialog);
            bleCallback.setTransparentDialogWeakReference(regDialogRef);

            CheckWifiConnection checkWifiConnection = new CheckWifiConnection(device.getId(),
                    getApplicationContext(), bleCallback);
            // The check is started before the transparent dialog is shown, the reverse of the
            // order WifiModify uses for its write.
            checkWifiConnection.checkWifiConnection(ssid);
            customDialog.show(fragmentTransaction, "customDialog");
        } else if (view.getId() == R.id.cancel) {
            finish();
        }
    }

    //ACTION BAR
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

        if (item.getItemId() == android.R.id.home) {
            // Up just finishes and returns to the activity below; the event is still passed to the
            // superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Runs however this activity ends, whether by Cancel, Up or the system. So leaving this
        // screen also asks each earlier screen to close through its static exit method. For
        // WifiModify that call does nothing once its handler has been cleared.
        super.onDestroy();

        //close all previous activities
        WifiModify.exitActivityFromExternally();
        WifiList.exitActivityFromExternally();
        ConnectNetwork.exitActivityFromExternally();
        MenuConnectDevice.exitActivityFromExternally();
    }
}
