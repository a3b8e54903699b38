/*
 * Confirms a newly signed-up Cognito user with the code that was sent to them. The screen reads
 * the user name and the code's destination from the launching intent. It checks the entered code
 * and the network, then asks AppHelper's shared user pool to confirm the sign-up in the
 * background. confHandler closes the wait dialog and shows the outcome. Only a success leads, once
 * OK is pressed, to exit(), which hands the user name back with RESULT_OK.
 */
package amazon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.ExpiredCodeException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.velrinia.R;

public class AccountAuthentication extends ActionBarActivity {

    private final String TAG = "AccountAuthentication";

    /**
     * Set only from the "name" extra and stays null when that extra is missing; exit then returns
     * an empty name.
     */
    private String userName;
    private EditText confirmCode;
    private TextView userIdView;
    private TextView messageView;
    private Button confirmButton;

    private AlertDialog userDialog;
    private ProgressDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_authentication);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar auth_toolbar = (Toolbar) findViewById(R.id.account_auth_toolbar);
        setSupportActionBar(auth_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);

        init();
    }

    private void init() {
        userIdView = (TextView) findViewById(R.id.textViewConfirmUserId);
        messageView = (TextView) findViewById(R.id.textViewConfirmMessage);
        confirmCode = (EditText) findViewById(R.id.editTextConfirmCode);
        confirmButton = (Button) findViewById(R.id.confirm_button);

        // Both extras are optional; a missing one leaves the layout's own text in that view.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("name")) {
                userName = extras.getString("name");
                userIdView.setText(userName);
            }
            if (extras.containsKey("destination")) {
                String destination = extras.getString("destination");
                messageView.setText(getResources().getString(R.string.acc_confirmation_code_sent_to) + " " + destination);
            }
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendConfirmCode();
            }
        });
    }

    private void sendConfirmCode() {
        String code = confirmCode.getText().toString();

        // Only an empty field is rejected here, so a code made only of spaces still goes to the
        // service.
        if (code == null || code.length() < 1) {
            // The red border is applied here and on failure; nothing in this class removes it
            // again.
            confirmCode.setBackground(getDrawable(R.drawable.text_border_error));
            showDialogMessage(getResources().getString(R.string.error),
                    getResources().getString(R.string.acc_enter_confirmation_code), false);
            return;
        }
        // Checked before the wait dialog is opened, so no progress dialog is left showing when
        // offline.
        if (!Utils.isInternetAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Internet_connection_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        showWaitDialog(getResources().getString(R.string.acc_confirming));
        // getPool returns null until AppHelper.init has built the pool, so init must have run
        // earlier in the app. The true argument is the SDK's forced-alias-creation flag. The
        // outcome arrives later on confHandler.
        AppHelper.getPool().getUser(userName).confirmSignUpInBackground(code, true, confHandler);
    }

    /**
     * One handler serves every confirm attempt; each outcome first closes the wait dialog opened
     * in sendConfirmCode.
     */
    GenericHandler confHandler = new GenericHandler() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "Sign-up confirmed");
            closeWaitDialog();
            // Passing true makes the OK button call exit, so only a confirmed sign-up leaves this
            // screen with RESULT_OK.
            showDialogMessage(getResources().getString(R.string.sign_up_successful),
                    userName + " " + getResources().getString(R.string.has_been_confirmed), true);
        }

        @Override
        public void onFailure(Exception exception) {
            closeWaitDialog();
            String message;
            // Three known Cognito errors get their own localised text. Any other error is
            // shortened by AppHelper.formatException, for example "Invalid input (Service: ...)"
            // becomes "Invalid input".
            if (exception instanceof CodeMismatchException) {
                Log.d(TAG, "CodeMismatchException");
                message = getResources().getString(R.string.auth_code_mismatch);
            } else if (exception instanceof ExpiredCodeException) {
                Log.d(TAG, "ExpiredCodeException");
                message = getResources().getString(R.string.acc_confirmation_code_expired);
            } else if (exception instanceof LimitExceededException) {
                Log.d(TAG, "LimitExceededException");
                message = getResources().getString(R.string.attempt_limit_exceeded);
            } else {
                message = AppHelper.formatException(exception);
            }
            confirmCode.setBackground(getDrawable(R.drawable.text_border_error));
            showDialogMessage(getResources().getString(R.string.acc_confirmation_failed), message, false);
        }
    };

    /**
     * The dialog cannot be cancelled, so OK is the only way out. userDialog holds the latest
     * dialog for the OK handler to dismiss, and any error from that dismiss is ignored.
     */
    private void showDialogMessage(String title, String body, final boolean exitActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(body).setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    userDialog.dismiss();
                } catch (Exception e) {
                }
                if (exitActivity) {
                    exit();
                }
            }
        });
        userDialog = builder.create();
        userDialog.setCancelable(false);
        userDialog.show();
    }

    private void showWaitDialog(String message) {
        // Closing any earlier dialog first keeps at most one progress dialog open.
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(message);
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    private void closeWaitDialog() {
        try {
            // waitDialog is null before the first showWaitDialog; the NullPointerException that
            // follows is swallowed here.
            waitDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private void exit() {
        // Hands the confirmed user name back to RegisterUser
        Intent intent = new Intent();
        // An empty string replaces null, so the receiver always finds a String under "name".
        intent.putExtra("name", userName != null ? userName : "");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leaves without calling setResult, so the caller sees the activity's default
        // RESULT_CANCELED.
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow also finishes without a result, just as back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
