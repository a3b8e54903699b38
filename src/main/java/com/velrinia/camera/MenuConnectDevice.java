/*
 * Offers two actions for the device named by the "deviceId" extra: opening the network-connection
 * screen, which is enabled only when the device has a peripheral, and registering the device,
 * which is enabled unless a known device lacks a valid IP. Registration shows a waiting dialog,
 * runs an asynchronous request and, in its callback, shows a success or failure dialog. Confirming
 * a success opens the registration result screen and closes this one. The result dialog is shown
 * at once, or stored as pending when instance state is already saved and shown later from
 * onPostResume. A static handler lets other code close the activity; onDestroy clears it.
 */
package com.velrinia.camera;

import amazon.AppHelper;
import amazon.Utils;

import android.app.FragmentTransaction;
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
import android.widget.TextView;
import android.widget.Toast;

import ble.DeviceScanActivity;

import com.velrinia.AWSCognitoManager;
import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.HttpStatusObject;
import com.velrinia.HttpUrlCallback;
import com.velrinia.R;
import com.velrinia.registration.DeviceRegAsyncTask;

import dialogs.GenericFailSuccessDialogCallback;
import dialogs.GenericSuccessFailDialog;
import dialogs.TransparentDialog;

import java.lang.ref.WeakReference;

import nsd.NsdHelper;

public class MenuConnectDevice extends ActionBarActivity implements View.OnClickListener{
    private Menu mMenu;
    public static boolean mDefaultMenu = true;
    private MenuItem menu_add, menu_stop,
            menu_scan;
    private MenuItem button_cancel;
    private TextView connect_to_network, device_registration;
    private MenuItem menu_refresh;
    public static final String TAG = "Menu Connect Device";
    private MenuItem button_settings;
    public String deviceId = null;
    HttpUrlCallback callback = null;
    /**
     * Set true once a registration request has started and false when its callback runs; while
     * true, onBackPressed does nothing.
     */
    boolean isRegistrationInProgress = false;
    NsdHelper mNsdHelper;
    private boolean isExitFlag=false;
    /**
     * Static so exitActivityFromExternally can reach it without an instance; each onCreate
     * replaces it, and onDestroy sets it to null, after which the external exit call does nothing.
     */
    private static Handler mHandler;
    /**
     * Null until the first registration click; initCustomDialogMessage builds a new one on every
     * attempt.
     */
    GenericSuccessFailDialog genericSuccessFailDialog = null;
    private MenuItem button_exit;
    private String realm = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (genericSuccessFailDialog != null){
            genericSuccessFailDialog.setOnSavedInstanceCalled(true);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A held-back result is shown only when both the saved flag from onSaveInstanceState and
        // the pending flag from showCustomDialogMessage are set; clearing the pending flag first
        // keeps it from being shown twice.
        if (genericSuccessFailDialog != null && genericSuccessFailDialog.isOnSavedInstanceCalled() && genericSuccessFailDialog.isShowPending()){
            genericSuccessFailDialog.setShowPending(false);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            genericSuccessFailDialog.setDialogState("", genericSuccessFailDialog.isSuccessFull(), genericSuccessFailDialog.getDialogMsg(), null);
            genericSuccessFailDialog.show(fragmentTransaction, "Success");
        }
        // Cleared on every resume so that later results are shown directly instead of being held
        // back.
        if (genericSuccessFailDialog != null) {
            genericSuccessFailDialog.setOnSavedInstanceCalled(false);
        }
    }

    //close this activity from outside through the message handler
    public static boolean exitActivityFromExternally(){
        // dispatchMessage runs handleMessage synchronously on the calling thread rather than
        // queuing it; the method returns true whether or not a handler exists.
        boolean status = true;
        if(mHandler!=null){
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("command","exit");
            msg.setData(data);
            mHandler.dispatchMessage(msg);
        }
        return status;
    }

    void initializeMessageHandler(){
        // Bound to the main looper; any message, whatever its command, leads to finish(), while
        // only an "exit" command, matched ignoring case, also sets isExitFlag.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String command = msg.getData().getString("command");
                if(command!=null&&command.equalsIgnoreCase("exit")){
                    isExitFlag=true;
                }

                // Needed because exitActivityFromExternally dispatches on the caller's thread,
                // which need not be the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        Log.d("","");
                    }
                });

                Log.d("",command);
            }
        };
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the launching intent to carry extras; the same id is passed on to every screen
        // opened from here.
        deviceId = this.getIntent().getExtras().getString("deviceId");
        setContentView(R.layout.menu_connect_device);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        connect_to_network = (TextView) findViewById(R.id.connect_to_network);
        device_registration = (TextView) findViewById(R.id.device_registration);

        Toolbar menu_connect_toolbar = (Toolbar) findViewById(R.id.menu_connect_toolbar);
        setSupportActionBar(menu_connect_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);

        // Worked cases: a known device without a valid IP disables registration, while an unknown
        // id (null device) leaves it enabled. Connect-to-network below needs a non-null device
        // with a peripheral; otherwise it is disabled and the BLE warning is shown.
        Device currentDevice = DeviceManager.getInstance().getDevice(deviceId);
        if (currentDevice != null && !currentDevice.isValidIpAvailable()){
            device_registration.setEnabled(false);
            device_registration.setTextColor(this.getResources().getColor(R.color.disabled_text));
            device_registration.setBackgroundResource(R.drawable.background_pressed_disabled);
        } else {
            device_registration.setOnClickListener(this);
        }

        TextView bleAlertTV = (TextView)findViewById(R.id.ble_warning);
        if (currentDevice != null && currentDevice.getPeripheral() != null){
            if (connect_to_network != null) {
                connect_to_network.setBackgroundResource(R.drawable.background_pressed);
                connect_to_network.setEnabled(true);
                connect_to_network.setOnClickListener(this);
            }
            if (bleAlertTV != null){
                bleAlertTV.setVisibility(View.GONE);
            }
        } else {
            if (connect_to_network != null) {
                connect_to_network.setBackgroundResource(R.drawable.background_pressed_disabled);
                connect_to_network.setTextColor(this.getResources().getColor(R.color.disabled_text));
                connect_to_network.setEnabled(false);
            }
            if (bleAlertTV != null){
                bleAlertTV.setVisibility(View.VISIBLE);
            }
        }
        realm = AWSCognitoManager.getInstance(getApplicationContext()).getRealm();
        new HttpUrlCallback() {
            @Override
            public void onCompletion(HttpStatusObject statusObject) {
            }
        };

        // Replaces any static handler left by an earlier instance, so external exit requests reach
        // this one.
        initializeMessageHandler();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static handler turns later exitActivityFromExternally calls into no-ops and
        // drops the anonymous handler's reference to this destroyed activity.
        mHandler = null;
    }

    /**
     * Must run before showCustomDialogMessage, which uses the dialog field without a null check.
     */
    private void initCustomDialogMessage() {
        genericSuccessFailDialog = new GenericSuccessFailDialog();
        genericSuccessFailDialog.setFinishActivityEnabled(true);

        GenericFailSuccessDialogCallback genericFailSuccessDialogCallback = new GenericFailSuccessDialogCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCompletion() {
                // dismiss can throw once state is saved, so dismissAllowingStateLoss is tried
                // next, and a failure there is ignored.
                try {
                    genericSuccessFailDialog.dismiss();
                } catch (Exception e) {
                    try {
                        genericSuccessFailDialog.dismissAllowingStateLoss();
                    } catch (Exception e1) {
                    }
                }
                // A true status opens the registration result screen, which also finishes this
                // activity; a false one only closes the dialog.
                if (isStatus()) {
                    startDeviceRegistrationSuccessFullScreen();
                }
            }
        };
        genericSuccessFailDialog.setCallback(genericFailSuccessDialogCallback);
    }


    private void showCustomDialogMessage(String message, boolean isSuccessFul) {
        // When state is saved, the message, status and pending flag are stored on the dialog for
        // onPostResume. Otherwise the dialog is shown now through a new transaction, and any
        // exception is only logged.
        if(genericSuccessFailDialog.isOnSavedInstanceCalled()) {
            genericSuccessFailDialog.setShowPending(true);
            genericSuccessFailDialog.setPendingShowStatusSuccess(isSuccessFul);
            genericSuccessFailDialog.setPendingShowMessage(message);
            genericSuccessFailDialog.setDialogState("", isSuccessFul, message, null);
            genericSuccessFailDialog.getCallback().setStatus(isSuccessFul);
        } else {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            genericSuccessFailDialog.setDialogState("", isSuccessFul, message, null);
            genericSuccessFailDialog.getCallback().setStatus(isSuccessFul);
            try {
                genericSuccessFailDialog.show(fragmentTransaction, "Success");
            } catch (Exception ex){
                Log.d("ERROR", "MenuconnectDevice DialogShow exception");
           }
        }

    }

    public void onClick(View v) {
        if (v.getId()== R.id.connect_to_network){
            Intent connectNetwork = new Intent(this, ConnectNetwork.class);
            Bundle connectNetworkBundle = new Bundle();
            connectNetworkBundle.putString("deviceId",deviceId);
            connectNetwork.putExtras(connectNetworkBundle);
            startActivity(connectNetwork);
        }else if (v.getId()== R.id.device_registration){
            // Without LAN connectivity only a toast appears; no dialog is created and no request
            // is started.
            if (!Utils.isLANConnectivityAvailable(getApplicationContext())){
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.check_wifi_connectivity),Toast.LENGTH_LONG).show();
            } else {
                initCustomDialogMessage();
                HttpUrlCallback regCallback = new HttpUrlCallback() {
                    @Override
                    public void onCompletion(HttpStatusObject statusObject) {
                        isRegistrationInProgress = false;
                        // The waiting dialog is reached through the weak reference attached before
                        // the request started; if that dialog has already been collected, this
                        // step is skipped.
                        WeakReference<TransparentDialog> regDialogRef = getTransparentDialogWeakReference();
                        if (regDialogRef != null && regDialogRef.get() != null) {
                            try {
                                // Only a cancelable dialog is dismissed; if dismiss throws,
                                // dismissAllowingStateLoss is tried and its failure is ignored.
                                if(regDialogRef.get().isCancelable()) {
                                    regDialogRef.get().dismiss();
                                }
                            } catch (Exception e) {
                                try {
                                    regDialogRef.get().dismissAllowingStateLoss();
                                } catch (Exception e1) {
                                }
                            }
                        }
                        // Only status 200 counts as success, which also refreshes the scan list.
                        // Any other code shows the returned status message, with its error code
                        // set on the dialog when one is present.
                        if (statusObject.getStatusCode() == 200) {
                            showCustomDialogMessage(getResources().getString(R.string.dev_reg_completed), true);
                            DeviceScanActivity.updateListViewExternally();
                        } else {
                            if (genericSuccessFailDialog != null && statusObject.getErrCode() != null) {
                                genericSuccessFailDialog.setDialogErrCode(statusObject.getErrCode());
                            }
                            showCustomDialogMessage(statusObject.getStatusMessage(), false);
                        }
                    }
                };

                // The weak reference is handed to the callback before the request starts, so
                // completion can find and dismiss this waiting dialog.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                TransparentDialog customDialog = new TransparentDialog();
                customDialog.setNotice(getResources().getString(R.string.now_registring_please_wait));
                WeakReference<TransparentDialog> regDialogRef = new WeakReference<TransparentDialog>(customDialog);
                regCallback.setTransparentDialogWeakReference(regDialogRef);
                customDialog.show(fragmentTransaction, "customDialog");
                DeviceRegAsyncTask.RegisterScorerDevice(deviceId, regCallback, getApplicationContext(), AppHelper.getRealm());
                // Back navigation stays blocked until the callback clears this flag.
                isRegistrationInProgress = true;
            }
        }
    }

    public void onBackPressed() {
        // Back is ignored while registration runs, so the screen stays up until its result is
        // shown.
        if (!isRegistrationInProgress){
            super.onBackPressed();
        }
    }

    /**
     * Calling finish() after startActivity removes this screen from the back stack, so going back
     * from the result screen does not return here.
     */
    void startDeviceRegistrationSuccessFullScreen(){
        Intent intent=new Intent(this,DeviceRegistration.class);
        Bundle deviceBundle = new Bundle();
        deviceBundle.putString("deviceId",deviceId);
        intent.putExtras(deviceBundle);
        startActivity(intent);
        finish();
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
        // The toolbar's up arrow, enabled in onCreate, closes the screen.
        if (item.getItemId()== android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
