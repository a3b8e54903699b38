/*
 * Static helpers for the account screens: a forced-update flag and its dialog, network
 * availability checks through ConnectivityManager, and e-mail address validation.
 */
package amazon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.velrinia.R;

public class Utils {

    // No source of a newer app version is known to this app, so no forced update is pending.
    private static boolean newVersionAvailable = false;

    public static boolean isNewVersionAvailable() {
        return newVersionAvailable;
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it also finishes the given
     * activity. The context supplies the strings and the dialog.
     */
    public static void showForcedUpdateMessage(Context context, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.acc_update_required))
                .setMessage(context.getResources().getString(R.string.acc_new_version_available))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reports only whether the active network is connected, not whether any server is reachable;
     * with no active network the result is false.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns true only when the active network is connected and is Wi-Fi or Ethernet. Mobile
     * data, or no active network, gives false.
     */
    public static boolean isLANConnectivityAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    public static boolean isValidEmaillId(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
