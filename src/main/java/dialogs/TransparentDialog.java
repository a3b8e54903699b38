package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrinia.R;

// Progress overlay shown while a long operation runs; dismissed by the caller when it completes
public class TransparentDialog extends DialogFragment {

    private String notice = null;

    public TransparentDialog() {
    }

    // text shown under the progress indicator
    public void setNotice(String notice) {
        this.notice = notice;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogCustomTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        // none when the operation completed while the screen was stopped: the dialog was dismissed then
        if (d == null) {
            return;
        }
        d.setCanceledOnTouchOutside(false);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.transparent_dialog, container, false);
        TextView noticeTv = (TextView) root.findViewById(R.id.notice);
        if (notice != null) {
            noticeTv.setText(notice);
        }
        return root;
    }
}
