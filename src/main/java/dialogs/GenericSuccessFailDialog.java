/*
 * A reusable success or failure dialog set up through setters before it is shown. onCreateView
 * draws the icon, message and error code once and caches the result in root. Any tap on the icon,
 * layout, message or error text runs the optional completion callback and then dismisses. With
 * finishing enabled, destroying the view also finishes the host activity. The pending-show fields
 * and the saved-instance flag are only stored here, for callers to read back.
 */
package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrinia.R;

public class GenericSuccessFailDialog extends DialogFragment implements View.OnClickListener {

    private View root = null;
    private Context context = null;
    private ImageView diaglogImage = null;
    private RelativeLayout embeddedLayout = null;
    private String dialogMsg = null, dialogErrCode=null;
    private boolean isSuccessFull = false;
    private String deviceId = null;
    /**
     * Only read and written through its getter and setter; the dialog's own code never consults
     * it.
     */
    private boolean isShowPending = false;

    public boolean isPendingShowStatusSuccess() {
        return isPendingShowStatusSuccess;
    }

    public void setPendingShowStatusSuccess(boolean pendingShowStatusSuccess) {
        isPendingShowStatusSuccess = pendingShowStatusSuccess;
    }

    public String getPendingShowMessage() {
        return pendingShowMessage;
    }

    public void setPendingShowMessage(String pendingShowMessage) {
        this.pendingShowMessage = pendingShowMessage;
    }

    /**
     * Stored only through the getters and setters; this class does not read them itself.
     */
    private boolean isPendingShowStatusSuccess = false;
    private String pendingShowMessage = null;
    /**
     * When true, onDestroyView finishes the host activity.
     */
    private boolean isFinishActivityEnabled = false;

    public boolean isFinishActivityEnabled() {
        return isFinishActivityEnabled;
    }

    public void setFinishActivityEnabled(boolean finishActivityEnabled) {
        isFinishActivityEnabled = finishActivityEnabled;
    }

    public String getDialogMsg() {
        return dialogMsg;
    }

    public void setDialogMsg(String dialogMsg) {
        this.dialogMsg = dialogMsg;
    }

    public boolean isSuccessFull() {
        return isSuccessFull;
    }

    public void setSuccessFull(boolean successFull) {
        isSuccessFull = successFull;
    }

    public boolean isShowPending() {
        return isShowPending;
    }

    public void setShowPending(boolean showPending) {
        isShowPending = showPending;
    }

    public GenericFailSuccessDialogCallback getCallback() {
        return callback;
    }

    public void setCallback(GenericFailSuccessDialogCallback callback) {
        this.callback = callback;
    }

    public String getDialogErrCode() {
        return dialogErrCode;
    }

    public void setDialogErrCode(String dialogErrCode) {
        this.dialogErrCode = dialogErrCode;
    }

    /**
     * Package-private, so other classes in this package can set it directly. It may be null, in
     * which case a tap only dismisses.
     */
    GenericFailSuccessDialogCallback callback = null;

    /**
     * Set by callers through the setter; the dialog never changes it.
     */
    boolean isOnSavedInstanceCalled = false;

    public void setDialogState(String DeviceId,boolean isSuccessInput, String dialogMsgText , String dialogErrorCode ){
        this.isSuccessFull = isSuccessInput;
        this.dialogMsg = dialogMsgText;
        // an error code set earlier is kept
        if(this.dialogErrCode == null)
        {
            // So setDialogErrCode called before setDialogState wins. For example, with "E1" set
            // earlier, setDialogState(..., "E2") leaves "E1".
            this.dialogErrCode = dialogErrorCode;
        }

       this.deviceId = DeviceId;
    }

    public boolean isOnSavedInstanceCalled() {
        return isOnSavedInstanceCalled;
    }

    public void setOnSavedInstanceCalled(boolean onSavedInstanceCalled) {
        isOnSavedInstanceCalled = onSavedInstanceCalled;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // This runs whenever the view is destroyed, including the dismiss from onClick, so
        // enabling it ends the host activity after any tap.
        if(isFinishActivityEnabled) {
            getActivity().finish();
        }

        Log.d("DEBUG","Destroy Called");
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
        // Built once; later calls return the cached view, so state changed afterwards is not
        // redrawn.
        if (root == null) {
            root = inflater.inflate(R.layout.generic_success_fail_dialog, container, false);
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

            // These null checks let a layout that lacks one of these views inflate without failing
            // while the listeners are attached.
            if(embeddedLayout != null) {
                embeddedLayout.setOnClickListener(this);
            }

            TextView dialogMsgTv = (TextView) root.findViewById(R.id.dialog_msg);

            if(dialogMsgTv != null) {
                dialogMsgTv.setOnClickListener(this);
            }

            TextView dialogErrorTv = (TextView) root.findViewById(R.id.dialog_error);
            if(dialogErrorTv != null) {
                dialogErrorTv.setOnClickListener(this);
            }
            // Message colour follows the success flag; the error text is always red.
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

        // The callback runs before dismiss, while the dialog is still attached.
        if(this.callback != null)
        {
            this.callback.onCompletion();
        }

        dismiss();
    }



}
