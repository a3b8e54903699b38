/*
 * Lets the signed-in user replace the email address on their Cognito account and starts its
 * verification. Confirm reads the field, shows a TransparentDialog overlay and runs a chain of
 * background SDK calls: fetch user details, update only the email attribute, then request a
 * verification code. Each failing step wraps a message in an HttpStatusObject for regCallback,
 * which shows an error and dismisses the overlay. When the last step succeeds, the activity opens
 * AuthEmailAddrChange with the new address, clears the stored verified flag, saves the address and
 * finishes. A static Handler lets AuthEmailAddrChange close this activity from outside.
 */
package com.velrinia.AccountMgmt;

import amazon.AppHelper;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.velrinia.AWSCognitoManager;
import com.velrinia.HttpStatusObject;
import com.velrinia.HttpUrlCallback;
import com.velrinia.R;

import dialogs.TransparentDialog;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeEmailAddress extends ActionBarActivity implements View.OnClickListener {
    /**
     * Static so exitActivityFromExternally can reach a live instance. It is set in onCreate and
     * cleared in onDestroy, so it holds the handler of the most recently created instance and
     * becomes null when any instance is destroyed.
     */
    private static Handler mHandler;

    public static Handler myHandler= null;
    Button confirm = null;
    String newEmailId = null;
    boolean isUpdateReq = false;
    CognitoUserAttributes newAttr = null;

    HttpUrlCallback regCallback = null;
    /**
     * Copy of the submitted address for verificationHandler, which passes it on as the "emailId"
     * extra and saves it through AWSCognitoManager.
     */
    String emailId= null;
    boolean isExitFlag = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_email_relative);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar reset_toolbar = (Toolbar) findViewById(R.id.reset_toolbar);
        setSupportActionBar(reset_toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);

        confirm = (Button)findViewById(R.id.ButtonChangeEmailId);
        confirm.setOnClickListener(this);


        // Each edit resets the border to the selected style, replacing the error border that
        // onClick sets for an empty submission.
        final EditText editText = (EditText)findViewById(R.id.reset_editTextEmailId);
        editText.addTextChangedListener(new TextWatcher() {
             @Override
             public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

             }

             @Override
             public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                 EditText editText = (EditText)findViewById(R.id.reset_editTextEmailId);
                 editText.setBackground(getDrawable(R.drawable.text_border_selected));


             }

             @Override
             public void afterTextChanged(Editable editable) {
            }
        });


        // The link opens AuthEmailAddrChange without an "emailId" extra, so that screen shows no
        // notice and stores no address on success.
        TextView email_auth = (TextView)findViewById(R.id.hyperlink_email_auth);
        if(email_auth!=null)
        {
            email_auth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ChangeEmailAddress.this.getApplicationContext(), AuthEmailAddrChange.class);
                    startActivity(intent);
                }
            });
        }

        initializeMessageHandler();
    }

    /**
     * Can be called from outside the activity to finish the running ChangeEmailAddress activity.
     * @return always true.
     */
    public static boolean exitActivityFromExternally()
    {

        // With no live instance the call does nothing but still returns true. dispatchMessage runs
        // handleMessage directly on the caller's thread rather than queueing it, and the finish
        // itself is then posted to the UI thread.
        if(mHandler!=null) {
            Message msg = new Message();


            Bundle bundle = new Bundle();
            bundle.putString("command", "exit");
            msg.setData(bundle);
            mHandler.dispatchMessage(msg);
        }
        return  true;
    }

    /**
     * Sets up the handler that finishes this activity when it receives a message.
     */
    void initializeMessageHandler() {
        // Bound to the main looper, so its messages are handled on the UI thread whichever thread
        // creates it.
        mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                String command=msg.getData().getString("command");

                // The if governs only the isExitFlag assignment; the finish posted below runs for
                // every message this handler receives.
                if(command!=null && command.equalsIgnoreCase("exit"))
                    isExitFlag = true;


                    ChangeEmailAddress.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            Log.d("", "");
                        }
                    });

                    Log.d("",command);

            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static field lets exitActivityFromExternally skip a destroyed activity, and
        // stops the field from keeping that activity reachable through the anonymous handler.
        mHandler = null;
    }

    void startUpdatingEmail()
    {
        // Every status passed here in this screen comes from one of the three failure handlers and
        // is non-200, so each call shows the error dialog and then removes the overlay. Success
        // leaves through verificationHandler.onSuccess instead.
        regCallback = new HttpUrlCallback() {
            @Override
            public void onCompletion(HttpStatusObject statusObject) {

                if(statusObject.getStatusCode()!=200)
                {
                    showOkButton(statusObject.getStatusMessage());
                }

                // dismiss is tried only on a cancelable overlay; if it throws,
                // dismissAllowingStateLoss is tried and any further error is ignored.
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

        // The overlay is attached to the callback before the chain starts, so a failure at any
        // step can remove it.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        TransparentDialog customDialog = new TransparentDialog();
        WeakReference<TransparentDialog> regDialogRef = new WeakReference<>(customDialog);
        regCallback.setTransparentDialogWeakReference(regDialogRef);
        customDialog.show(fragmentTransaction, "customDialog");

        // Starts the chain getDetailsHandler, then updateHandler, then verificationHandler. With
        // no current user, changeEmailAddress makes no request and no callback follows.
        changeEmailAddress();
    }

    @Override
    public void onClick(View view) {

        if(view.getId()==R.id.ButtonChangeEmailId)
        {

            EditText editTextEmail = (EditText) findViewById(R.id.reset_editTextEmailId);
            if (editTextEmail != null) {
                newEmailId = editTextEmail.getText().toString();
                emailId = newEmailId;
            }

            // An empty field gets the error border instead of starting the update; no format check
            // is made here.
            if (newEmailId.length() > 0)
                startUpdatingEmail();
            else
            {
                editTextEmail.setBackground(getDrawable(R.drawable.text_border_error));
            }

        }
    }

    void sendVerificationCode()
    {
        // Send verification email
        CognitoUser user = AppHelper.getPool().getCurrentUser();
        // Requests a code for the attribute that updateHandler has just changed; the result
        // arrives in verificationHandler.
        user.getAttributeVerificationCodeInBackground("email", verificationHandler);

    }


    VerificationHandler verificationHandler = new VerificationHandler() {
        @Override
        public void onSuccess(CognitoUserCodeDeliveryDetails result) {
            Log.d("DEBUG","Send verification code success");

            Intent intent = new Intent(getApplicationContext(), AuthEmailAddrChange.class);
            Bundle bundle = new Bundle();
            bundle.putString("emailId",  ChangeEmailAddress.this.emailId);

            intent.putExtras(bundle);

            startActivity(intent);
            AppHelper.setEmailVerified(false);
            AWSCognitoManager.getInstance(getApplicationContext()).setEmail(ChangeEmailAddress.this.emailId);
            ChangeEmailAddress.this.finish();
        }

        @Override
        public void onFailure(Exception exception) {
            Log.d("DEBUG","Send verification code Failed");
            // The cause, not the exception itself, is checked for UnknownHostException to choose
            // the no-connection message over the generic one. The same test appears in the other
            // two failure handlers.
            Throwable e = exception.getCause();
            String message = getResources().getString(R.string.confirm_email_address);
            if(e instanceof UnknownHostException)
            {
                Log.d("DEBUG","");
                message = getResources().getString(R.string.Internet_connection_not_available);
            }
            exception.printStackTrace();
            HttpStatusObject statusObject = new HttpStatusObject(400, "",message);
            if (regCallback != null) {
                if (statusObject != null) {
                    regCallback.onCompletion(statusObject);
                }
            }
        }
    };

    UpdateAttributesHandler updateHandler = new UpdateAttributesHandler() {
        @Override
        public void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList) {
            sendVerificationCode();
        }

        @Override
        public void onFailure(Exception exception) {
            Throwable e = exception.getCause();
            String message = getResources().getString(R.string.confirm_email_address);
            if(e instanceof UnknownHostException)
            {
                Log.d("DEBUG","");
                message = getResources().getString(R.string.Internet_connection_not_available);
            }
            exception.printStackTrace();
            // regCallback treats any code other than 200 as a failure and shows the message in an
            // error dialog.
            HttpStatusObject statusObject = new HttpStatusObject(5002, "",message);
            if (regCallback != null) {
                if (statusObject != null) {
                    regCallback.onCompletion(statusObject);
                }
            }
        }
    };

    //gets the cognito details
    GetDetailsHandler getDetailsHandler = new GetDetailsHandler() {
        @Override
        public void onSuccess(CognitoUserDetails cognitoUserDetails) {
            // Reads the field at callback time rather than the value captured on click. This local
            // shadows the newEmailId field.
            String newEmailId = null;
            EditText editTextEmail = (EditText) findViewById(R.id.reset_editTextEmailId);
            if (editTextEmail != null) {
                newEmailId = editTextEmail.getText().toString();

            }


            CognitoUserAttributes attr = cognitoUserDetails.getAttributes();
            attr.getAttributes();

            // Only the email entry (key matched ignoring case, first match) is copied into
            // newAttr, so the update carries that single attribute. If the fetched details have no
            // email key, newAttr stays empty. setValue also writes the new address into the
            // fetched attributes map.
            newAttr = new CognitoUserAttributes();

            Map<String, String> attributeList = attr.getAttributes();
            Set<Map.Entry<String, String>> entrySet = attributeList.entrySet();

            //Remove Others from entry List
            for (Map.Entry<String, String> entry: entrySet)
            {
                if (entry.getKey().equalsIgnoreCase("email")) {
                    entry.setValue(newEmailId);
                    newAttr.addAttribute(entry.getKey(), entry.getValue());
                    break;
                }
            }

            CognitoUser user = AppHelper.getPool().getCurrentUser();
            // The result arrives in updateHandler, whose success step requests the verification
            // code.
            user.updateAttributesInBackground(newAttr, updateHandler);


        }

        @Override
        public void onFailure(Exception exception) {

            Throwable e = exception.getCause();
            String message = getResources().getString(R.string.confirm_email_address);
            if(e instanceof UnknownHostException)
            {
                Log.d("DEBUG","");
                message = getResources().getString(R.string.Internet_connection_not_available);
            }
            HttpStatusObject statusObject = new HttpStatusObject(400, "", message);
            if (regCallback != null) {
                if (statusObject != null) {
                    regCallback.onCompletion(statusObject);
                }
            }
        }
    };

    /**
     * Used only for failures, hence the fixed "Error" title; OK simply closes the dialog.
     */
    void showOkButton(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle("Error")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alert = builder.create();
         alert.show();
    }


    void changeEmailAddress() {

        CognitoUser user = AppHelper.getPool().getCurrentUser();

        if(user!=null)
            user.getDetailsInBackground(getDetailsHandler);
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
