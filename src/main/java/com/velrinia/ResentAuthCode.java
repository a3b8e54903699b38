/*
 * Screen where a user enters a user id to have a new confirmation code sent through the Cognito
 * user pool. onCreate sets up the toolbar, title and resend button and initializes the pool
 * through AppHelper. A click stores the entered id in userId and calls resentAuthCode, which shows
 * a TransparentDialog, builds regCallback and a VerificationHandler, and starts the background
 * resend. The handler turns the outcome into an HttpStatusObject and passes it to regCallback,
 * which dismisses the dialog and then either closes the screen on 200 or shows an error dialog
 * with the status message.
 */
package com.velrinia;

import amazon.AppHelper;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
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

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;

import dialogs.TransparentDialog;

import java.lang.ref.WeakReference;

public class ResentAuthCode extends ActionBarActivity {
    TextView TitleTv = null;
    Button resendButton = null;
    /**
     * Set on each click just before resentAuthCode runs, which uses it as the pool user name.
     */
    String userId = null;
    /**
     * Kept in a field so the VerificationHandler's callbacks can reach the callback built in the
     * same resentAuthCode call.
     */
    HttpUrlCallback regCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_relative);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar reset_toolbar = (Toolbar) findViewById(R.id.reset_toolbar);
        setSupportActionBar(reset_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);

        TitleTv = (TextView)findViewById(R.id.reset_title);
        if (TitleTv != null)
            TitleTv.setText(getResources().getString(R.string.resend_auth_code));
        // The listener can only run after onCreate returns, by which time the AppHelper.init call
        // at the end of onCreate has run.
        resendButton = (Button)findViewById(R.id.textViewUserForgotPassword);
        if (resendButton != null) {
            resendButton.setText(getResources().getString(R.string.resend));
            resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText userIdEt = (EditText) ResentAuthCode.this.findViewById(R.id.reset_editTextUserId);
                    if (userIdEt != null) {
                        userId = userIdEt.getText().toString();
                        String message = getResources().getString(R.string.Enter_your_user_id);
                        // Whitespace is stripped before the length check, so an entry like "   "
                        // counts as empty and shows the error dialog instead of sending a request.
                        if (userId.replaceAll("\\s+","").length() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ResentAuthCode.this);
                            builder.setMessage(message)
                                    .setCancelable(false).setTitle("Error")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        // OK only closes the dialog, leaving the user on the form
                                        // to try again.
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();

                        } else {
                            resentAuthCode();
                        }
                    }
                }
            });
        }
        // initialize THE COGNITO USER POOL.
        AppHelper.init(getApplicationContext());
    }

    /**
     * Shows the message in a non-cancelable "Error" dialog whose OK just closes it; used for a
     * failed resend.
     */
    void showOkButton(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ResentAuthCode.this);
        builder.setMessage(message)
                .setCancelable(false).setTitle("Error")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    void resentAuthCode() {

        // Runs once per request, from the VerificationHandler, with 200 on success or 400 and a
        // user-facing message on failure.
        regCallback = new HttpUrlCallback() {
            @Override
            public void onCompletion(HttpStatusObject statusObject) {
                WeakReference<TransparentDialog> regDialogRef = getTransparentDialogWeakReference();
                if (regDialogRef != null && regDialogRef.get() != null) {
                    try {
                        // dismiss is tried for a cancelable dialog; if it throws, for example
                        // after the activity state is saved, dismissAllowingStateLoss is tried and
                        // a second error is ignored.
                        if (regDialogRef.get().isCancelable() == true) {
                            regDialogRef.get().dismiss();
                        }
                    } catch (Exception e) {
                        try {
                            regDialogRef.get().dismissAllowingStateLoss();
                        } catch (Exception ex) {
                        }
                    }

                }
                // 200 comes only from the handler's onSuccess; every failure carries 400 and the
                // text to show.
                if (statusObject.getStatusCode() == 200) {
                    ResentAuthCode.this.finish();
                } else {
                    showOkButton(statusObject.getStatusMessage());
                }
            }
        };
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        TransparentDialog customDialog = new TransparentDialog();
        WeakReference<TransparentDialog> regDialogRef = new WeakReference<TransparentDialog>(customDialog);
        // The weak reference is attached before the dialog is shown and before the request starts,
        // so the callback can find the dialog whenever it fires.
        regCallback.setTransparentDialogWeakReference(regDialogRef);
        customDialog.show(ft, "customDialog");

        VerificationHandler vHandler = new VerificationHandler() {
            @Override
            public void onSuccess(CognitoUserCodeDeliveryDetails verificationCodeDeliveryMedium) {
                Log.d("DEBUG", "Code sent");
                HttpStatusObject statusObject = new HttpStatusObject(200,"","");
                if (regCallback != null && statusObject != null)
                    regCallback.onCompletion(statusObject);
            }

            @Override
            public void onFailure(Exception exception) {
                Log.d("DEBUG", "Code sent failed");
                String message =  getResources().getString(R.string.Please_confirm_user_id);
                // A message containing "User is already confirmed" gets its own text; any other
                // failure, including one with a null message, gets the generic one.
                if (exception.getMessage() != null && exception.getMessage().contains("User is already confirmed"))
                    message = getResources().getString(R.string.user_id_already_confirmed);
                HttpStatusObject statusObject = new HttpStatusObject(400,"",message);
                if (regCallback != null && statusObject != null)
                    regCallback.onCompletion(statusObject);
            }
        };

        CognitoUserPool userPool = AppHelper.getPool();
        // userId holds the value read by the most recent click.
        CognitoUser user = userPool.getUser(userId);
        // Runs the request off the calling thread and reports back only through vHandler.
        user.resendConfirmationCodeInBackground(vHandler);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow closes the screen the same way as back.
                ResentAuthCode.this.finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
