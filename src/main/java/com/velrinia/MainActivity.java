/*
 * Runs the sign-in screen of a Cognito user pool. It checks the typed user id and password, starts
 * a session in the background and, on success, loads the user's attributes, saves the switch
 * settings and moves on to the device scan screen. Results come back through two handler fields:
 * authenticationHandler leads into detailsHandler, and the failure paths close the wait dialog and
 * show a localized message. The fields userId and password are shared by the click handlers and
 * these callbacks, so each flow sets them before it starts a request.
 */
package com.velrinia;

import amazon.AppHelper;
import amazon.ChangeUploadDestination;
import amazon.ForgotPasswordActivity;
import amazon.GenResetPasswordCallback;
import amazon.LoginSettings;
import amazon.RegisterUser;
import amazon.ResetPasswordManager;
import amazon.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ble.DeviceScanActivity;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.services.cognitoidentityprovider.model.InternalErrorException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.TooManyRequestsException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

import dialogs.TransparentDialog;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.Map;

public class MainActivity extends ActionBarActivity {

    private final String TAG = "MainActivity";

    /**
     * These views are looked up in initApp, which must run before findCurrent sets the switches
     * and fills the id field.
     */
    private EditText inUserId;
    private EditText inPassword;
    private Switch switchRememberMail;
    private Switch switchAutoLogin;
    private Button logIn;

    /**
     * Set by signInUser, forgotPasswordUser, auto login or the user name the pool returns;
     * detailsHandler and saveLoginSettings read it later.
     */
    private String userId;
    /**
     * Null during auto login, which makes getUserAuthentication stop instead of sending
     * credentials.
     */
    private String password;

    /**
     * The last alert shown; showDialogMessage and the reset-code dialog both overwrite this
     * reference.
     */
    private AlertDialog userDialog;
    /**
     * At most one wait dialog is tracked: showWaitDialog closes the old one first and
     * closeWaitDialog sets this back to null.
     */
    TransparentDialog customWaitDialog = null;
    /**
     * Created anew for each forgot-password request.
     */
    ResetPasswordManager resetPasswordManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(main_toolbar);

        // initialize THE COGNITO USER POOL.
        AppHelper.init(getApplicationContext());

        // initApp must come before findCurrent, which reads the views it looks up. AppHelper.init
        // above must run first because auto login asks for the pool.
        initApp();
        findCurrent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ChangeUploadDestination clears the pool when the realm changes; make the pool of the new realm
        AppHelper.init(getApplicationContext());
    }

    private void initApp() {
        inUserId = (EditText) findViewById(R.id.editTextUserId);
        inPassword = (EditText) findViewById(R.id.editTextUserPassword);
        switchRememberMail = (Switch) findViewById(R.id.switch_remember_mail);
        switchAutoLogin = (Switch) findViewById(R.id.switch_auto_login);

        logIn = (Button) findViewById(R.id.buttonLogIn);
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInUser();
            }
        });

        TextView forgotPassword = (TextView) findViewById(R.id.textViewForgotPassword);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordUser();
            }
        });

        TextView registerUser = (TextView) findViewById(R.id.textViewRegisterUser);
        registerUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent registerActivity = new Intent(MainActivity.this, RegisterUser.class);
                // Request code 1 is the one onActivityResult checks in order to fill in the new
                // account's name and password.
                startActivityForResult(registerActivity, 1);
            }
        });

        TextView resendAuthCode = (TextView) findViewById(R.id.textViewResendAuthCode);
        resendAuthCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ResentAuthCode.class);
                startActivity(intent);
            }
        });

        TextView changeDestination = (TextView) findViewById(R.id.textViewChangeDestination);
        changeDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ChangeUploadDestination.class);
                startActivity(intent);
            }
        });
    }

    // Fills the remembered user id and signs in automatically when the user asked for it.
    private void findCurrent() {
        LoginSettings loginSettings = LoginSettings.getInstance(getApplicationContext());
        // Both switch states come from the settings that saveLoginSettings wrote after the last
        // full sign-in.
        boolean rememberMail = loginSettings.getBooleanPreferences("switch_remember_mail");
        boolean autoLogin = loginSettings.getBooleanPreferences("switch_auto_login");

        switchRememberMail.setChecked(rememberMail);
        switchAutoLogin.setChecked(autoLogin);

        if (rememberMail) {
            String savedUserId = loginSettings.getStringPreferences("user_id");
            // A saved id of null leaves the field as it is.
            if (savedUserId != null) {
                inUserId.setText(savedUserId);
            }
        }

        if (autoLogin) {
            CognitoUser user = AppHelper.getPool().getCurrentUser();
            String currentUserId = user.getUserId();
            // With a null user id no sign-in starts and the screen waits for manual input.
            if (currentUserId != null) {
                Log.d(TAG, "Auto login " + currentUserId);
                userId = currentUserId;
                // A null password means no credentials will be submitted, so auto login only
                // succeeds if the stored session is still usable. Otherwise getUserAuthentication
                // closes the wait dialog and the user types a password.
                password = null;
                inUserId.setText(currentUserId);
                AppHelper.setUser(currentUserId);
                showWaitDialog("");
                user.getSessionInBackground(authenticationHandler);
            }
        }
    }

    private void signInUser() {
        userId = inUserId.getText().toString();
        // An empty id outlines the field in red and stops before any network call; the password
        // check below follows the same pattern.
        if (userId == null || userId.length() < 1) {
            inUserId.setBackground(getDrawable(R.drawable.text_border_error));
            showDialogMessage(getResources().getString(R.string.error),
                    getResources().getString(R.string.Enter_your_user_id));
            return;
        }

        password = inPassword.getText().toString();
        if (password == null || password.length() < 1) {
            inPassword.setBackground(getDrawable(R.drawable.text_border_error));
            showDialogMessage(getResources().getString(R.string.error),
                    getResources().getString(R.string.enter_your_password));
            return;
        }

        // Connectivity is checked after field validation, so an empty field is reported even when
        // offline.
        if (!Utils.isInternetAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Internet_connection_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        // The id is stored in AppHelper and the wait dialog is opened before the background call;
        // the handler callbacks close that dialog.
        AppHelper.setUser(userId);
        showWaitDialog("");
        AppHelper.getPool().getUser(userId).getSessionInBackground(authenticationHandler);
    }

    /**
     * Called when the pool asks for credentials. A non-null username from the pool replaces
     * userId. With a typed password the continuation is resumed, and the request then ends in
     * onSuccess or onFailure.
     */
    private void getUserAuthentication(AuthenticationContinuation continuation, String username) {
        if (username != null) {
            userId = username;
            AppHelper.setUser(username);
        }
        if (password == null || password.length() < 1) {
            // No usable stored session: the user signs in with the password
            closeWaitDialog();
            // Returning without continueTask leaves the sign-in unfinished, so the screen stays
            // open for a typed password.
            return;
        }
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(userId, password, null);
        continuation.setAuthenticationDetails(authenticationDetails);
        continuation.continueTask();
    }

    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
            Log.d(TAG, "Auth Success");
            AppHelper.setCurrSession(cognitoUserSession);
            AppHelper.newDevice(device);
            // The wait dialog stays open until detailsHandler answers. The details request uses
            // userId, which getUserAuthentication may have replaced with the pool's username.
            AppHelper.getPool().getUser(userId).getDetailsInBackground(detailsHandler);
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
            getUserAuthentication(authenticationContinuation, username);
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
            // MFA codes and challenges are not answered here: the dialog closes and sign-in stops
            // with only a log line; the challenge handler below does the same.
            Log.d(TAG, "MFA code requested");
            closeWaitDialog();
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            Log.d(TAG, "Challenge " + continuation.getChallengeName());
            closeWaitDialog();
        }

        @Override
        public void onFailure(Exception exception) {
            closeWaitDialog();
            // Any failure marks the password field, even when the cause is the network or an
            // unknown user.
            inPassword.setBackground(getDrawable(R.drawable.text_border_error));
            showDialogMessage(getResources().getString(R.string.acc_sign_in_failed),
                    GetLocalizedExceptionMessage(exception));
        }
    };

    /**
     * Maps an exception to a user message by rethrowing it and matching its type in order, with
     * the final catch covering everything else. For example, an exception whose cause is
     * UnknownHostException, or whose message contains "Unable to resolve host", gives the
     * no-internet text. Any other falls back to AppHelper.formatException.
     */
    String GetLocalizedExceptionMessage(final Exception exception) {
        String result = null;
        try {
            throw exception;
        } catch (NotAuthorizedException e) {
            Log.d(TAG, "NotAuthorizedException");
            result = getResources().getString(R.string.Not_Authorized_Exception);
        } catch (UserNotFoundException e) {
            Log.d(TAG, "UserNotFoundException");
            result = getResources().getString(R.string.Please_confirm_user_id);
        } catch (UserNotConfirmedException e) {
            Log.d(TAG, "UserNotConfirmedException");
            result = getResources().getString(R.string.acc_user_not_confirmed);
        } catch (TooManyRequestsException e) {
            Log.d(TAG, "TooManyRequestsException");
            // Both throttling errors show the same attempt-limit text.
            result = getResources().getString(R.string.attempt_limit_exceeded);
        } catch (LimitExceededException e) {
            Log.d(TAG, "LimitExceededException");
            result = getResources().getString(R.string.attempt_limit_exceeded);
        } catch (InternalErrorException e) {
            Log.d(TAG, "InternalErrorException");
            result = getResources().getString(R.string.Internal_Error_occurred);
        } catch (final Exception e) {
            Log.d(TAG, "Generic Exception");
            if (e.getCause() instanceof UnknownHostException
                    || (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Unable to resolve host"))) {
                result = getResources().getString(R.string.Internet_connection_not_available);
            } else {
                result = AppHelper.formatException(e);
            }
        }
        return result;
    }

    GetDetailsHandler detailsHandler = new GetDetailsHandler() {
        @Override
        public void onSuccess(CognitoUserDetails cognitoUserDetails) {
            // The wait dialog opened before the session request is closed here, once the details
            // have arrived.
            closeWaitDialog();
            AppHelper.setUserDetails(cognitoUserDetails);

            Map<String, String> attrMap = cognitoUserDetails.getAttributes().getAttributes();
            String email = attrMap.get("email");
            String emailVerified = attrMap.get("email_verified");
            // Only the text "true", in any case, counts as verified; a missing attribute counts as
            // not verified.
            AppHelper.setEmailVerified(emailVerified != null && emailVerified.equalsIgnoreCase("true"));

            // The email, the current realm and the full attribute set are handed to
            // AWSCognitoManager before the device scan screen starts.
            AWSCognitoManager awsCognitoManager = AWSCognitoManager.getInstance(getApplicationContext());
            awsCognitoManager.setEmail(email);
            awsCognitoManager.setRealm(AppHelper.getRealm());
            AWSCognitoManager.setCognitoUserAttributes(cognitoUserDetails.getAttributes());

            // Settings are saved only after a full sign-in with details, so a failed attempt
            // leaves the remembered switches and id unchanged.
            saveLoginSettings();
            launchDeviceScan();
        }

        @Override
        public void onFailure(Exception exception) {
            closeWaitDialog();
            showDialogMessage(getResources().getString(R.string.acc_sign_in_failed),
                    GetLocalizedExceptionMessage(exception));
        }
    };

    private void saveLoginSettings() {
        LoginSettings loginSettings = LoginSettings.getInstance(getApplicationContext());
        loginSettings.savePreferences("switch_remember_mail", switchRememberMail.isChecked());
        loginSettings.savePreferences("switch_auto_login", switchAutoLogin.isChecked());
        if (switchRememberMail.isChecked()) {
            loginSettings.savePreferences("user_id", userId);
        } else {
            // With remembering off, the stored id is overwritten with an empty string, so no
            // earlier id is kept.
            loginSettings.savePreferences("user_id", "");
        }
    }

    private void launchDeviceScan() {
        // The password field is cleared, and finish() removes this screen from the back stack so
        // Back does not return to sign-in.
        inPassword.setText("");
        Intent intent = new Intent(this, DeviceScanActivity.class);
        startActivity(intent);
        finish();
    }

    // Forgot password, step 1: send a reset code for the user id; ForgotPasswordActivity takes the code.
    private void forgotPasswordUser() {
        // Only the user id is needed; it gets the same emptiness and connectivity checks as in
        // signInUser.
        userId = inUserId.getText().toString();
        if (userId == null || userId.length() < 1) {
            inUserId.setBackground(getDrawable(R.drawable.text_border_error));
            showDialogMessage(getResources().getString(R.string.error),
                    getResources().getString(R.string.Enter_your_user_id));
            return;
        }

        if (!Utils.isInternetAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Internet_connection_not_available), Toast.LENGTH_LONG).show();
            return;
        }

        showWaitDialog("");

        resetPasswordManager = new ResetPasswordManager(getApplicationContext());
        // The wait dialog just opened is passed in, and onCompletion dismisses it if it still
        // exists. Status 0 means the code was sent.
        GenResetPasswordCallback genResetPasswordCallback = new GenResetPasswordCallback(customWaitDialog) {
            @Override
            public void onCompletion(int status, String message) {
                WeakReference<TransparentDialog> dialogRef = getTransparentDialogWeakReference();
                if (dialogRef != null && dialogRef.get() != null) {
                    try {
                        dialogRef.get().dismiss();
                    } catch (Exception e) {
                        // If dismiss throws, for example after the activity state was saved,
                        // dismissAllowingStateLoss is tried, and a second failure is ignored.
                        try {
                            dialogRef.get().dismissAllowingStateLoss();
                        } catch (Exception e1) {
                        }
                    }
                }

                if (status == 0) {
                    // Delivery details are read before the dialog is built so the click handler
                    // can pass where the code went. Null details start the next screen without
                    // extras.
                    final CognitoUserCodeDeliveryDetails deliveryDetails = getForgotPasswordContinuation().getParameters();
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(message).setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(MainActivity.this, ForgotPasswordActivity.class);
                            if (deliveryDetails != null) {
                                intent.putExtra("destination", deliveryDetails.getDestination());
                                intent.putExtra("deliveryMed", deliveryDetails.getDeliveryMedium());
                            }
                            startActivity(intent);
                        }
                    });
                    userDialog = builder.create();
                    // Not cancelable, so OK is the only way out, and OK opens
                    // ForgotPasswordActivity.
                    userDialog.setCancelable(false);
                    userDialog.show();
                } else {
                    showDialogMessage(getResources().getString(R.string.reset_pwd_failed), message);
                }
            }
        };
        // The callback gets the manager's handler and the manager is registered before the request
        // starts, because the handler may answer at any time after forgotPasswordInBackground.
        resetPasswordManager.setGenResetPasswordCallback(genResetPasswordCallback);
        ResetPasswordManager.setResetPasswordManager(resetPasswordManager);

        ForgotPasswordHandler forgotPasswordHandler = resetPasswordManager.getForgotPasswordHandler();
        genResetPasswordCallback.setForgotPasswordHandler(forgotPasswordHandler);

        AppHelper.getPool().getUser(userId).forgotPasswordInBackground(forgotPasswordHandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Register user: the new account's name and password fill the sign-in fields
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            String name = data.getStringExtra("name");
            // An empty or missing name leaves both fields untouched; the password is copied only
            // when one is given.
            if (name != null && name.length() > 0) {
                inUserId.setText(name);
                String newPassword = data.getStringExtra("password");
                if (newPassword != null) {
                    inPassword.setText(newPassword);
                }
            }
        }
    }

    /**
     * Each message replaces the userDialog reference; OK dismisses the current alert and ignores
     * any error.
     */
    private void showDialogMessage(String title, String body) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(body).setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    userDialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
        userDialog = builder.create();
        userDialog.show();
    }

    /**
     * Closing first keeps only one wait dialog on screen; the new one is shown through a fragment
     * transaction under the tag customDialog.
     */
    private void showWaitDialog(String message) {
        closeWaitDialog();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        customWaitDialog = new TransparentDialog();
        customWaitDialog.setNotice(message);
        customWaitDialog.show(fragmentTransaction, "customDialog");
    }

    /**
     * Does nothing when no dialog is open. On a dismiss error it retries with state loss allowed,
     * and the field is cleared either way.
     */
    private void closeWaitDialog() {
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
        customWaitDialog = null;
    }
}
