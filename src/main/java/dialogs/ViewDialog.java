/*
 * Builds and shows an AlertDialog from the given context in one call.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

// Simple message dialog with a positive and an optional negative button
public class ViewDialog {

    public static void showDialog(Context context, String title, String message,
                                  String positiveText, DialogInterface.OnClickListener positiveListener,
                                  String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null title shows no title. A null negative text shows only the positive button, and
        // negativeListener is then ignored.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveListener);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        // show() both creates and displays the dialog. Nothing is returned, so callers get no
        // handle to dismiss it later.
        builder.show();
    }
}
