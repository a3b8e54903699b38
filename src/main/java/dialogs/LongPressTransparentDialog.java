/*
 * Shows a long-press action menu for one device whose id and version arrive in the fragment
 * arguments. onCreateView looks the device up in DeviceManager, picks a layout with power-off and
 * reboot buttons only for a registered device that has a peripheral, and wires the buttons to
 * onClick. onClick builds the device's camera URL to copy or open, or starts a power-off or reboot
 * request whose callback removes the device and refreshes the scan list on success. The context
 * field is set in onCreateView and read later by onClick and the callbacks, so the view must be
 * created before any click is handled.
 */
package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothGatt;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ble.BLEStatusObject;
import ble.CustomBLECallback;
import ble.DeviceScanActivity;
import ble.PowerOffScorer;
import ble.RebootScorer;

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.R;
import com.velrinia.camera.OpenScorerCamera;

import java.lang.ref.WeakReference;

/*
    This dialog is thrown when user longpress on to any scorer/starter
    It gives options like power off, reboot, copy url and camera control
 */
public class LongPressTransparentDialog extends DialogFragment implements View.OnClickListener {

    // view variables
    private View root;
    private TextView pi_name;
    private TextView pi_version;
    private Button copy_url;
    private Button scorer_camera_control;
    private Button dialog_cancel;
    /**
     * Stays null when the device is not registered, because that layout has no power-off button;
     * the same holds for the reboot button below.
     */
    private Button dialog_poweroff;
    private Button dialog_reboot;

    // MUST Default constructor for DialogFragment.
    public LongPressTransparentDialog(){
    }

    // device id for which this dialog was thrown
    String deviceId = null;

    // Factory method; arguments are set by the caller.
    public static LongPressTransparentDialog newInstance(){
        // Returns a fragment with no arguments; the caller must call setArguments with "deviceId"
        // and "deviceVersion" before showing it, since onCreateView reads both from the arguments
        // bundle.
        LongPressTransparentDialog frag = new LongPressTransparentDialog();
        return frag;
    }

    // during create, set style with the custom theme
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to be called here, before the dialog is built, for the custom theme to
        // apply.
        setStyle(20, R.style.DialogCustomTheme);
    }

    // on start set the dialog background color
    @Override
    public void onStart(){
        super.onStart();
        Dialog d = getDialog();

        // getDialog() can return null when the fragment is not shown as a dialog, so both the
        // dialog and its window are checked before setting the translucent backdrop.
        if (d!=null && d.getWindow()!=null){
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        }
    }

    // class member to get context
    private Context context;

    /**
     * Builds the view once and returns the same root on later calls, so the layout choice and the
     * labels reflect the device state at first creation only.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A non-null root means the fields and listeners are already set, so inflation and lookups
        // are skipped.
        if(root==null){

            boolean isDeviceRegistered = false;

            // get bundle passed over from the dialog build point
            Bundle bundle = getArguments();
            String device_version = bundle.getString("deviceVersion");
            deviceId = bundle.getString("deviceId");

            // A device counts as registered only if DeviceManager knows the id and the device has
            // a peripheral; an unknown id or a missing peripheral both give the layout without
            // power controls.
            Device device = DeviceManager.getInstance().getDevice(deviceId);
            if(device != null){
                if(device.getPeripheral() != null){
                    isDeviceRegistered = device.isRegisterd();
                }
            }

            // inflate the root UI view
            if(isDeviceRegistered){
                root = inflater.inflate(R.layout.device_select_longpress, container, false);
            }else{
                root = inflater.inflate(R.layout.device_select_longpress_wo_power, container, false);
            }


            // let us get reference to all the relevent view components
            pi_name = (TextView) root.findViewById(R.id.pi_name);
            pi_version = (TextView)root.findViewById(R.id.pi_version);
            copy_url = (Button) root.findViewById(R.id.copy_url);
            scorer_camera_control = (Button)root.findViewById(R.id.scorer_camera_control);
            dialog_cancel = (Button)root.findViewById(R.id.dialog_cancel);


            if(isDeviceRegistered){
                // power off and reboot are only present in the registered layout
                dialog_poweroff = (Button)root.findViewById(R.id.dialog_poweroff);
                dialog_reboot   = (Button)root.findViewById(R.id.dialog_reboot);
                dialog_reboot.setEnabled(true);
                dialog_reboot.setOnClickListener(this);

                dialog_poweroff.setEnabled(true);
                dialog_poweroff.setOnClickListener(this);
            }

            // Kept for onClick and the BLE callbacks, which run after this method returns.
            context = inflater.getContext();

            copy_url.setOnClickListener(this);
            scorer_camera_control.setOnClickListener(this);
            dialog_cancel.setOnClickListener(this);

            // The name label shows the device id from the arguments.
            pi_name.setText(deviceId);
            pi_version.setText(device_version);

        }

        return root;
    }

    @Override
    public void onClick(View v) {
        // Copy and camera actions need the device to still be in DeviceManager; if it was removed,
        // the click falls through to the final else and only dismisses.
        if(v.getId() == R.id.copy_url && DeviceManager.getInstance().getDevice(deviceId) != null){
            // get clipboard manager and copy the url from Device object
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            Device device = DeviceManager.getInstance().getDevice(deviceId);
            // Falls back to "http" when the protocol is null or empty.
            String sccProtocol = "http";
            if(device.getSccProtocol() != null) {
                if (device.getSccProtocol().length() > 0) sccProtocol = device.getSccProtocol();
            }
            String cameraUrl = sccProtocol  + "://"+ device.getIpAddress() + ":" + device.getSccPort();
            ClipData clip = ClipData.newPlainText("Camera Url", cameraUrl);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.url_copied), Toast.LENGTH_SHORT).show();
            dismiss();

        }else if(v.getId() == R.id.scorer_camera_control && DeviceManager.getInstance().getDevice(deviceId) != null){
            // get the camera URL and if an app can open it, open it, else open OpenScorerCamera activity
            Device device = DeviceManager.getInstance().getDevice(deviceId);
            String sccProtocol = "http";
            if(device.getSccProtocol() != null) {
                if (device.getSccProtocol().length() > 0) sccProtocol = device.getSccProtocol();
            }
            String cameraUrl = sccProtocol + "://"+ device.getIpAddress() + ":" + device.getSccPort();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cameraUrl));
            // resolveActivity returns null when no installed app handles the URL, and then the
            // in-app OpenScorerCamera screen is opened with the device id instead.
            if(browserIntent.resolveActivity(context.getPackageManager()) != null){
                startActivity(browserIntent);
            }else {
                Intent open_scorer_camera = new Intent(getActivity(), OpenScorerCamera.class);
                Bundle bundle = new Bundle();
                bundle.putString("deviceId", deviceId);
                open_scorer_camera.putExtras(bundle);
                startActivity(open_scorer_camera);
            }
            dismiss();

        }else if(v.getId() == R.id.dialog_poweroff) {
            // Create bleK callback object and create a PowerOff scorer object and fire power down sequence
            // CustomBLECallback is used to handle success/failure callbacks

            CustomBLECallback bleCallback = new CustomBLECallback(){
                @Override
                public void onCompletion(BLEStatusObject statusObject) {
                    Log.d("","");
                    // On GATT_SUCCESS the device is dropped from DeviceManager and the scan list
                    // is refreshed; both outcomes show the status message as a long toast.
                    if(statusObject.getStatusCode() == BluetoothGatt.GATT_SUCCESS){
                        DeviceManager.getInstance().removeDevice(LongPressTransparentDialog.this.deviceId);
                        DeviceScanActivity.updateListViewExternally();
                        Toast.makeText(LongPressTransparentDialog.this.context, statusObject.getStatusMessage(), Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(LongPressTransparentDialog.this.context, statusObject.getStatusMessage(), Toast.LENGTH_LONG).show();
                    }
                    WeakReference<TransparentDialog> regDialogRef = getTransparentDialogWeakReference();
                    if(regDialogRef != null && regDialogRef.get() != null){
                        try {
                            // dismiss is tried first and only if the dialog is cancelable; if it
                            // throws, dismissAllowingStateLoss is tried, and a second failure is
                            // ignored.
                            if(regDialogRef.get().isCancelable())
                                regDialogRef.get().dismiss();
                        }catch (Exception e1){
                            try {
                                regDialogRef.get().dismissAllowingStateLoss();
                            }catch (Exception e2){
                                // it is fine java.lang.IllegalStateException: Can not perform this action after onSaveInstanceState
                            }
                        }
                    }
                }
            };
            // No registration dialog is attached to this callback.
            bleCallback.setTransparentDialogWeakReference(null);

            // The request uses the device id and context captured at view creation; the callback
            // above reports its outcome.
            PowerOffScorer powerOffScorer = new PowerOffScorer(deviceId, context, bleCallback);
            powerOffScorer.turnOffRaspi();

        }else if(v.getId() == R.id.dialog_reboot) {

            CustomBLECallback bleCallback = new CustomBLECallback(){
                @Override
                public void onCompletion(BLEStatusObject statusObject) {
                    Log.d("","");
                    // Unlike power-off, the reboot outcome is reported through DeviceScanActivity
                    // rather than a toast, and a failure appends the error string to the status
                    // message.
                    if(statusObject.getStatusCode() == BluetoothGatt.GATT_SUCCESS){
                        DeviceManager.getInstance().removeDevice(LongPressTransparentDialog.this.deviceId);
                        DeviceScanActivity.updateListViewExternally();
                        DeviceScanActivity.printStatusMessage(statusObject.getStatusMessage());
                    }else{
                        DeviceScanActivity.printStatusMessage(statusObject.getStatusMessage() + " " + statusObject.getErrorStr());
                    }
                    WeakReference<TransparentDialog> regDialogRef = getTransparentDialogWeakReference();
                    if(regDialogRef != null && regDialogRef.get() != null){
                        try {
                            if(regDialogRef.get().isCancelable())
                                regDialogRef.get().dismiss();
                        }catch (Exception e1){
                            try {
                                regDialogRef.get().dismissAllowingStateLoss();
                            }catch (Exception e2){
                                // it is fine java.lang.IllegalStateException: Can not perform this action after onSaveInstanceState
                            }
                        }
                    }
                }
            };
            bleCallback.setTransparentDialogWeakReference(null);

            // Starts the reboot request for this device; onCompletion above handles its result.
            RebootScorer rebootScorer = new RebootScorer(deviceId, context, bleCallback);
            rebootScorer.rebootPi();

        }else {
            // Dont't show an alert (also for a device no longer present)...simply dismiss dialog
            dismiss();
        }

        // Runs after whichever branch was taken, so the dialog closes as soon as a power-off or
        // reboot request has been started.
        dismiss();

    }
}
