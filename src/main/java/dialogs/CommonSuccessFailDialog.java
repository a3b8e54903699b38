/*
 * Shows a success or failure dialog with an icon, a message and an optional error text.
 * setDialogState must be called before the view is created, since onCreateView reads the state
 * once and caches the inflated view in root. On success, tapping the icon or layout opens
 * ConnectionRegisterDevice with the device id and finishes the host activity. On every tap the
 * dialog is then dismissed.
 */
package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrinia.R;
import com.velrinia.camera.ConnectionRegisterDevice;

public class CommonSuccessFailDialog extends DialogFragment implements View.OnClickListener {

    private View root = null;
    private Context context = null;
    private ImageView diaglogImage = null;
    private RelativeLayout embeddedLayout = null;
    private String dialogMsg = null, dialogErrCode=null;
    private boolean isSuccessFull = false;
    private String deviceId = null;

    /**
     * Stores what onCreateView draws. Calls made after the view exists do not change what is
     * shown, because root is reused.
     */
    public void setDialogState(String DeviceId,boolean isSuccessInput, String dialogMsgText , String dialogErrorCode ){
        this.isSuccessFull = isSuccessInput;
        this.dialogMsg = dialogMsgText;
        this.dialogErrCode = dialogErrorCode;
       this.deviceId = DeviceId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(20, R.style.DialogCustomTheme);
    }



    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog d = getDialog();
        if (d == null || d.getWindow() == null) {
            return;
        }

        // dim the background behind the dialog
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once; a later onCreateView returns the same view with the state
        // it was drawn with.
        if (root == null) {
            root = inflater.inflate(R.layout.success_fail_dialog, container, false);
            context = inflater.getContext();
            diaglogImage = (ImageView) root.findViewById(R.id.pop_success);
            diaglogImage.setOnClickListener(this);
            if (this.isSuccessFull) {
                diaglogImage.setImageResource(R.drawable.pop_success);
            }
            else{
                diaglogImage.setImageResource(R.drawable.pop_failed);
            }
            embeddedLayout = (RelativeLayout) root.findViewById(R.id.dialog_layout);
            embeddedLayout.setOnClickListener(this);
            TextView dialogMsgTv = (TextView) root.findViewById(R.id.dialog_msg);
            TextView dialogErrorTv = (TextView) root.findViewById(R.id.dialog_error);
            // With a null message, the text view keeps whatever the layout defines; the colour
            // follows the success flag.
            if (dialogMsg != null) {
                dialogMsgTv.setText(dialogMsg);
                if (this.isSuccessFull) {
                    dialogMsgTv.setTextColor(Color.rgb(48, 207, 226));
                }
                else{
                    dialogMsgTv.setTextColor(Color.RED);
                }
            }
            if (dialogErrCode != null) {
                dialogErrorTv.setText(dialogErrCode);
                dialogErrorTv.setTextColor(Color.RED);
            }
        }
        return root;
    }

    @Override
    public void onClick(View v) {

        // Only a success leads on to the next screen; on failure a tap just dismisses.
        if(this.isSuccessFull)
        {
            Intent intent = new Intent(getActivity(), ConnectionRegisterDevice.class);
            Bundle bundle = new Bundle();
            // The device id is passed under the key deviceId, and may be null if setDialogState
            // was never called.
            bundle.putString("deviceId", deviceId);
            intent.putExtras(bundle);
            startActivity(intent);
            getActivity().finish();
        }

        // If dismiss throws, for example after the host's state has been saved,
        // dismissAllowingStateLoss is tried, and a second failure is swallowed.
        try {
            dismiss();

        }
        catch (Exception e)
        {
            try {
                dismissAllowingStateLoss();
            }
            catch (Exception ex)
            {}
        }

    }



}
