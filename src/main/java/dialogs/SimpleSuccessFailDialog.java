package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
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

// This is a re-useable simple dialog display success/fail on dismiss callback
public class SimpleSuccessFailDialog extends DialogFragment implements View.OnClickListener {

    // components from layout
    private View root =  null;
    private Context context = null;
    private ImageView diaglogImage = null;
    private RelativeLayout embeddedLayout = null;

    // variables to be set before calling show api
    private String dialogMsg = null;
    private String dialogErrCode = null;
    private boolean isSuccessFull = false;
    private String deviceId = null;

    // call when the required data is ready, before showing the dialog
    public void setDialogState(String deviceId, boolean status, String message, String errCodeStr){
        this.isSuccessFull = status;
        this.dialogMsg = message;
        this.dialogErrCode = errCodeStr;
        this.deviceId = deviceId;
    }

    // during create, set style with the custom theme
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(20, R.style.DialogCustomTheme);
    }

    // on start set the dialog background color
    @Override
    public void onStart(){
        super.onStart();
        Dialog d = getDialog();

        if (d!=null && d.getWindow()!=null){
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        }
    }

    // main method to oncreate the dialog
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(root == null) {

            // inflate the root UI view
            root = inflater.inflate(R.layout.success_fail_dialog, container, false);
            context = inflater.getContext();

            // let us get reference to all the relevent view components
            diaglogImage = (ImageView)root.findViewById(R.id.pop_success);
            diaglogImage.setOnClickListener(this);

            // set images based on the status of success/fail from member data
            if(isSuccessFull){
                diaglogImage.setImageResource(R.drawable.pop_success);
            }else{
                diaglogImage.setImageResource(R.drawable.pop_failed);
            }

            // get the message and error text views and set colours
            embeddedLayout = (RelativeLayout) root.findViewById(R.id.dialog_layout);
            TextView msgTv = (TextView) root.findViewById(R.id.dialog_msg);
            TextView errTv = (TextView) root.findViewById(R.id.dialog_error);

            if(dialogMsg != null){
                msgTv.setText(dialogMsg);
                if(isSuccessFull){
                    msgTv.setTextColor(Color.rgb(48,207,226));
                }else{
                    msgTv.setTextColor(Color.RED);
                }
            }

            if(dialogErrCode != null){
                errTv.setText(dialogErrCode);
                errTv.setTextColor(Color.RED);
            }

        }
        return root;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

}
