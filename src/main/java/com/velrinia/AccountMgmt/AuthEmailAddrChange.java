/*
 * Confirms a pending email change by checking the code the user types against the current user's
 * "email" attribute through the Cognito SDK. Pressing the authenticate button creates a result
 * callback, shows a TransparentDialog as a progress overlay and starts the background
 * verification. The GenericHandler turns the SDK outcome into an HttpStatusObject (200 or 400) and
 * passes it to that callback. The callback shows the outcome. On success it marks the email
 * verified, stores the address passed in the "emailId" extra and, once OK is tapped, closes both
 * this screen and ChangeEmailAddress.
 */
package com.velrinia.AccountMgmt;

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

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.velrinia.AWSCognitoManager;
import com.velrinia.HttpStatusObject;
import com.velrinia.HttpUrlCallback;
import com.velrinia.R;

import dialogs.GenericSuccessFailDialog;
import dialogs.TransparentDialog;

import java.lang.ref.WeakReference;

public class AuthEmailAddrChange extends ActionBarActivity implements View.OnClickListener {
    String emailId;
    CognitoUserAttributes newAttr = null;
    HttpUrlCallback regCallback = null;
    GenericSuccessFailDialog genericSuccessFailDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_email_authentication);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar reset_toolbar = (Toolbar) findViewById(R.id.reset_toolbar);
        setSupportActionBar(reset_toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);

        Button authenticate = (Button) findViewById(R.id.ButtonAuthenticateCoded);
        authenticate.setOnClickListener(this);

        // The extra is present when ChangeEmailAddress opens this screen after sending a code.
        // When the screen is opened from that screen's link instead, emailId stays null, so no
        // notice is shown and no address is stored on success.
        if(getIntent().getExtras()!=null)
            emailId = getIntent().getExtras().getString("emailId");

        if(emailId!=null)
        {
            String message = getResources().getString(R.string.an_authentication_code_was_sent_to_your_email_address);
            showOkButton(message);
        }
        Log.d("Debug","Email Id"+emailId);

    }

    void showOkButton(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.ButtonAuthenticateCoded)
        {
            // The callback is assigned before the request starts, because handler reads
            // regCallback when the SDK responds and skips reporting if it is null.
            regCallback = new HttpUrlCallback() {
                @Override
                public void onCompletion(HttpStatusObject statusObject) {


                    // Only the 200 built by handler.onSuccess takes this branch; handler.onFailure
                    // builds a 400 and lands in the error branch.
                    if(statusObject.getStatusCode()==200)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AuthEmailAddrChange.this);
                        builder.setMessage(statusObject.getStatusMessage())
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Finishes ChangeEmailAddress through its static handler
                                        // first, which does nothing if that screen has already
                                        // been destroyed, and then finishes this one.
                                        ChangeEmailAddress.exitActivityFromExternally();
                                        AuthEmailAddrChange.this.finish();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();

                        // These run as soon as the success dialog appears, not when OK is tapped.
                        AppHelper.setEmailVerified(true);

                        if(emailId!=null)
                            AWSCognitoManager.getInstance(getApplicationContext()).setEmail(emailId);
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AuthEmailAddrChange.this);
                        builder.setMessage(statusObject.getStatusMessage())
                                .setCancelable(false)
                                .setTitle("Error")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                    // The callback holds the overlay only weakly, so it may already be gone, hence
                    // both null checks. dismiss is only tried on a cancelable dialog and can throw
                    // once activity state is saved; dismissAllowingStateLoss is the fallback, and
                    // a second failure is ignored.
                    WeakReference<TransparentDialog> regDialogRef = getTransparentDialogWeakReference();
                    if(regDialogRef!=null) {
                        if (regDialogRef.get() != null) {
                            try {
                                if (regDialogRef.get().isCancelable()) regDialogRef.get().dismiss();
                            } catch (Exception e) {
                                try {
                                    regDialogRef.get().dismissAllowingStateLoss();
                                } catch (Exception e1) {
                                }
                            }
                        }
                    }

                }
            };

            // The overlay is handed to the callback before it is shown, so either result branch
            // can remove it.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            TransparentDialog customDialog = new TransparentDialog();
            WeakReference<TransparentDialog> regDialogRef = new WeakReference<>(customDialog);
            regCallback.setTransparentDialogWeakReference(regDialogRef);
            customDialog.show(fragmentTransaction,"customDialog");

            EditText authCodeEt = (EditText) findViewById(R.id.auth_code_Edittext);
            String authCode = authCodeEt.getText().toString();

            // The code is checked for the signed-in user of the shared pool, and the result
            // arrives in handler.
            CognitoUser user = AppHelper.getPool().getCurrentUser();
            user.verifyAttributeInBackground("email", authCode, handler);
        }
    }


    /**
     * Adapts the SDK's verification result to the HttpStatusObject form that regCallback consumes.
     * On failure the exception is dropped in favour of a fixed message asking the user to confirm
     * address and code.
     */
    GenericHandler handler = new GenericHandler() {
        @Override
        public void onSuccess() {
            String message = getResources().getString(R.string.Auth_succeeded);
            HttpStatusObject statusObject = new HttpStatusObject(200, "", message);
            if (regCallback != null) {
                if (statusObject != null) {
                    regCallback.onCompletion(statusObject);
                }
            }
        }

        @Override
        public void onFailure(Exception exception) {
            String message = getResources().getString(R.string.confirm_email_address_and_code);
            HttpStatusObject statusObject = new HttpStatusObject(400, "", message);
            if (regCallback != null) {
                if (statusObject != null) {
                    regCallback.onCompletion(statusObject);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
