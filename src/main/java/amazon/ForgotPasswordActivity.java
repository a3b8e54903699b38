/*
 * Second step of a Cognito forgot-password flow: the user enters a new password and the emailed
 * verification code. init builds an AfterResetPasswordCallback, copies in the handler and
 * continuation held by the GenResetPasswordCallback of the shared ResetPasswordManager, and
 * registers it back on that manager. forgotPassword checks connectivity, getCode checks the input,
 * and verifyAuthenticationCode shows a wait dialog, puts the password and code on the continuation
 * and continues the task. The outcome returns through onCompletion: status 0 shows a success
 * dialog that finishes the screen, and any other status shows the error text so the user can
 * retry. init must run before a submit, because the continuation comes from that callback.
 */
package amazon;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.velrinia.MainActivity;
import com.velrinia.R;

import dialogs.GenericFailSuccessDialogCallback;
import dialogs.GenericSuccessFailDialog;
import dialogs.TransparentDialog;
import dialogs.ViewDialog;

public class ForgotPasswordActivity extends ActionBarActivity {

    private EditText passwordInput, codeInput;
    /**
     * Taken from afterResetPasswordCallback at submit time rather than in init.
     */
    private ForgotPasswordContinuation forgotPasswordContinuation;

    private AlertDialog userDialog = null;
    /**
     * Passed as the new password when showDialogMessage calls exit.
     */
    String gNewPassword = null;
    private ProgressDialog waitDialog = null;
    /**
     * Fragment-based wait dialog shown during the reset call; each show replaces this reference.
     */
    TransparentDialog customWaitDialog = null;

    GenericSuccessFailDialog genericSuccessFailDialog = null;
    ResetPasswordManager resetPasswordManager = null;
    /**
     * Built in init and registered on resetPasswordManager; its onCompletion closes the wait
     * dialog and reports the outcome.
     */
    AfterResetPasswordCallback afterResetPasswordCallback = null;

    private Button setPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password_relative);

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar forgot_toolbar = (Toolbar) findViewById(R.id.forgot_toolbar);
        setSupportActionBar(forgot_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);
        init();
    }

    /**
     * Without a connection it shows a toast and returns before any input is read or checked.
     */
    public void forgotPassword(View forgotButtonView) {
        if (!Utils.isInternetAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(),
                getResources().getString((R.string.Internet_connection_not_available)),
                Toast.LENGTH_LONG).show();
            return;
        }

        getCode();
    }

    /**
     * dismiss can throw once the activity state has been saved, so dismissAllowingStateLoss is
     * tried next and any second failure is ignored.
     */
    private void closeCustomWaitDialog() {
        try {
            if (customWaitDialog != null) {
                customWaitDialog.dismiss();
            }
        } catch (Exception e) {
            try {
                customWaitDialog.dismissAllowingStateLoss();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * A new TransparentDialog is created on every call, so only the latest is reachable through
     * customWaitDialog.
     */
    private void showCustomWaitDialog(String message) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        customWaitDialog = new TransparentDialog();
        customWaitDialog.setNotice(message);
        customWaitDialog.show(fragmentTransaction, "customDialog");
    }

    /**
     * Only closes the dialog, leaving the screen open so the user can correct the input and try
     * again.
     */
    private void showErrorDialogMessage(String title, String body) {
        ViewDialog.showDialog(ForgotPasswordActivity.this, title, body,
                getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog_positive, int which) {
                        try {
                            dialog_positive.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, null, null);
    }

    /**
     * Finishes the screen after the user presses OK.
     */
    private void showSuccessDialogMessage(String title, String body) {
        ViewDialog.showDialog(ForgotPasswordActivity.this, title, body,
                getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog_positive, int which) {
                        try {
                            dialog_positive.dismiss();
                            finish();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, null, null);
    }

    /**
     * Builds a result dialog with an empty title; on completion it dismisses the dialog, falling
     * back to dismissAllowingStateLoss, and finishes the screen only when isSuccessFull is true.
     */
    private void showCustomDialogMessage(String message, final boolean isSuccessFull) {

        genericSuccessFailDialog = new GenericSuccessFailDialog();
        GenericFailSuccessDialogCallback genericFailSuccessDialogCallback = new GenericFailSuccessDialogCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCompletion() {
                try {
                    genericSuccessFailDialog.dismiss();
                } catch (Exception e) {
                    try {
                        genericSuccessFailDialog.dismissAllowingStateLoss();
                    } catch(Exception e1) {
                    }

                }

                if (isSuccessFull) {
                    ForgotPasswordActivity.this.finish();
                }

            }
        };

        genericSuccessFailDialog.setCallback(genericFailSuccessDialogCallback);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        genericSuccessFailDialog.setDialogState("", isSuccessFull, message,null);
        genericSuccessFailDialog.show(fragmentTransaction,"Success");
    }

    /**
     * The wait dialog is shown first; continueTask then sends the password and code, and the
     * result arrives in afterResetPasswordCallback.onCompletion, which closes it.
     */
    private void verifyAuthenticationCode(String newPass, String code) {

        showCustomWaitDialog("");

        if (afterResetPasswordCallback != null) {
            forgotPasswordContinuation = afterResetPasswordCallback.getForgotPasswordContinuation();

            if (forgotPasswordContinuation != null) {
                // The continuation must hold both the new password and the code before
                // continueTask is called.
                forgotPasswordContinuation.setPassword(newPass); // The password
                forgotPasswordContinuation.setVerificationCode(code); // The confirmation code
                forgotPasswordContinuation.continueTask();
            }
        }
    }

    private void init() {
        // Get identity of user to confirm
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("destination")) {
                extras.getString("destination");
                extras.getString("deliveryMed");
            }
        }

        // The manager is shared, and it is how this screen gets the handler and continuation from
        // the earlier request step.
        resetPasswordManager = ResetPasswordManager.getResetPasswordManager();
        afterResetPasswordCallback = new AfterResetPasswordCallback() {

            @Override
            public void onCompletion(int status, String result) {
                closeCustomWaitDialog();
                // Status 0 means success; any other status shows the result string as the error
                // body.
                if (status == 0) {
                    showSuccessDialogMessage("",
                        getResources().getString(R.string.password_changed_successfully));
                } else {
                    showErrorDialogMessage(
                        getResources().getString(R.string.reset_pwd_failed), result);

                }
            }
        };

        // If the manager holds no earlier callback, the new callback keeps a null continuation and
        // verifyAuthenticationCode sends nothing.
        GenResetPasswordCallback genResetPasswordCallback = resetPasswordManager.getGenResetPasswordCallback();
        if (genResetPasswordCallback != null) {
            afterResetPasswordCallback.setForgotPasswordHandler(genResetPasswordCallback.getForgotPasswordHandler());
            afterResetPasswordCallback.setForgotPasswordContinuation(genResetPasswordCallback.getForgotPasswordContinuation());
        }

        // Registers the callback on the shared manager; onCompletion is called from outside this
        // class.
        resetPasswordManager.setAfterResetPasswordCallback(afterResetPasswordCallback);
        passwordInput = ((EditText) findViewById(R.id.editTextForgotPasswordPass));
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 0) {

                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the password clears the message line by setting it to a single
                // space.
                TextView userIdMessage = (TextView) findViewById(R.id.textViewForgotPasswordUserIdMessage);
                userIdMessage.setText(" ");
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {

                }
            }
        });

        codeInput = ((EditText) findViewById(R.id.editTextForgotPasswordCode));
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 0) {

                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {

                }
            }
        });
    }

    /**
     * With exit true it calls exit(gNewPassword, null), and because the code is null exit stores
     * "" for both extras.
     */
    private void showDialogMessage(String title, String body, final boolean exit) {

        ViewDialog.showDialog(ForgotPasswordActivity.this, title, body,
                getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog_positive, int which) {
                        try {
                            dialog_positive.dismiss();
                            if (exit) {
                                exit(gNewPassword, null);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, null, null);
    }

    /**
     * Checks run in order and stop at the first failure: length of 8 or more, then no space, then
     * a non-empty code.
     */
    private void getCode() {
        // Get user code and new password
        String newPass = passwordInput.getText().toString();

        if (newPass != null && newPass.length() >= 8) {
            // "abc 1234" has 8 characters but contains a space, so it is rejected here; "abc123"
            // fails the length check instead.
            if (newPass.contains(" ")) {
                showDialogMessage(getResources().getString(R.string.reset_pwd_failed),
                    getResources().getString(R.string.password_invalid_space_char), false);
                return;
            } else {
                String verCode = codeInput.getText().toString();

                // Get code from user
                if (verCode != null && verCode.length() >= 1) {
                    verifyAuthenticationCode(newPass, verCode);
                } else {
                    showDialogMessage(getResources().getString(R.string.reset_pwd_failed),
                        getResources().getString(R.string.reset_code_empty), false);
                    return;
                }
            }
        } else {
            showDialogMessage(getResources().getString(R.string.reset_pwd_failed),
                    getResources().getString(R.string.password_length_short), false);
            return;
        }
    }

    /**
     * If either argument is null, both become "": exit("pw", null) returns newPass "" and code "".
     * The caller gets RESULT_OK with these extras.
     */
    private void exit(String newPass, String code) {
        Intent intent = new Intent();

        if (newPass == null || code == null) {
            newPass = "";
            code = "";
        }

        intent.putExtra("newPass", newPass);
        intent.putExtra("code", code);
        setResult(RESULT_OK, intent);
        finish();
    }

    /*****************************************************************************
     * Options Menu
     ******************************************************************************/
    // For options menu
    public static boolean mDefaultMenu = true;

    private MenuItem button_settings;
    private MenuItem button_exit;
    private Menu mMenu;
    private MenuItem button_cancel;
    private MenuItem menu_scan;
    private MenuItem menu_refresh;
    private MenuItem menu_stop;
    private MenuItem menu_add;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * After the default back handling, MainActivity is started with CLEAR_TOP, which removes any
     * activities above an existing MainActivity in the task.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        Intent intent;
        intent = new Intent(ForgotPasswordActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);
    }

    /**
     * Home/Up starts MainActivity with CLEAR_TOP, which also removes this screen when it sits
     * above MainActivity, and then passes the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/Up returns to the main screen
        if (item.getItemId() == android.R.id.home){
            Intent intent = new Intent(ForgotPasswordActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);

    }
}
