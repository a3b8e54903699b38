/*
 * Collects a user id, email address and password, checks them locally, and submits them for
 * Cognito sign-up, reporting each outcome in a dialog. A valid form goes to CreateLoginAccount
 * with signUpHandler as the callback. A user who is already confirmed is returned to the caller
 * once the success dialog is dismissed. An unconfirmed user is first sent to
 * AccountAuthentication, with request code 10, to enter the emailed code. Both paths end in exit,
 * which sets RESULT_OK with name and password extras and finishes. A static Handler lets outside
 * code close the activity, and back or home navigation returns to MainActivity.
 */
package amazon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.services.cognitoidentityprovider.model.CodeDeliveryFailureException;
import com.amazonaws.services.cognitoidentityprovider.model.InternalErrorException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidPasswordException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;
import com.velrinia.CreateLoginAccount;
import com.velrinia.MainActivity;
import com.velrinia.R;

import dialogs.ViewDialog;

public class RegisterUser extends ActionBarActivity {

    public static boolean mDefaultMenu = true;
    private MenuItem menu_scan;
    private MenuItem menu_stop;
    private MenuItem menu_add;
    private MenuItem menu_refresh;

    private MenuItem button_cancel;
    private MenuItem button_settings;
    private MenuItem button_exit;

    private Menu mMenu;

    /**
     * Static so exitActivityFromExternally can reach the live instance without a reference to it;
     * it is null before onCreate and again after onDestroy.
     */
    private static Handler mHandler ;
    /**
     * Does nothing if no instance has set mHandler, yet still returns true, so the result does not
     * tell whether an activity was closed.
     */
    public static boolean exitActivityFromExternally() {
        if( mHandler!=null) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("command", "exit");
            msg.setData(bundle);
            // dispatchMessage runs handleMessage right away on the calling thread instead of
            // queuing the message on the main looper.
            mHandler.dispatchMessage(msg);
        }
        return true ;
    }
    void initializeMessageHandler () {
        mHandler = new Handler (Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                // The command is only compared to set isExitFlag; finish is scheduled whatever the
                // command is.
                String command = msg.getData().getString("command");
                if (command.equalsIgnoreCase("exit")) {
                    isExitFlag = true;
                }
                // handleMessage may run on whatever thread called exitActivityFromExternally, so
                // finish is posted to the UI thread.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        finish();
                        Log.d("","");
                    }
                });

                Log.d("",command);
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so later external exit requests become no-ops rather than
        // touching a destroyed activity.
        mHandler = null;
    }

    private final String TAG = "SignUp";
    private AlertDialog userDialog;
    private ProgressDialog waitDialog;

    private String userNameInput;
    private String emailIdInput;

    private EditText emailAddr;         // Email id
    private EditText userName;        // userid

    private EditText password;
    private EditText verify_password;
    private String  userPasswd;

    private Button signUp;

    private boolean isExitFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_register_relative);


        // Locks the screen to portrait, so rotation does not recreate the activity and clear the
        // typed fields.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar new_account_toolbar = (Toolbar) findViewById(R.id.new_account_toolbar);
        setSupportActionBar(new_account_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);

        // AppHelper must be initialised before the sign-up button can be pressed, because the
        // submit path reads AppHelper.getPool().
        AppHelper.init(getApplicationContext());
        init();

        // The handler is created last, so exitActivityFromExternally has no effect until the view
        // setup above has run.
        initializeMessageHandler();
    }

    public void signUp (View view) {
        signUpNewUser();
    }

    private void signUpNewUser() {
        Intent registerActivity = new Intent(this, RegisterUser.class);
        startActivityForResult(registerActivity,1);
    }

    private void init() {

        emailAddr = (EditText) findViewById(R.id.editTextRegEmailId);
        userName = (EditText) findViewById(R.id.editTextRegUserId);

        password = (EditText) findViewById(R.id.editTextRegUserPassword);
        verify_password = (EditText) findViewById(R.id.verify_password);

        signUp = (Button) findViewById(R.id.signUp);
        // Reads all four fields at click time and runs the checks in order; the first failing
        // check shows a non-exiting error dialog and nothing is submitted.
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CognitoUserAttributes userAttributes = new CognitoUserAttributes();

                emailIdInput = emailAddr.getText().toString();
                userNameInput = userName.getText().toString();
                String userpasswordInput = password.getText().toString();
                // The password is kept in a field because onActivityResult later returns it to the
                // caller after the code is confirmed.
                userPasswd = userpasswordInput;
                String user_verify_password = verify_password.getText().toString();

                if(userNameInput == null || userNameInput.length() == 0 )
                {
                    showDialogMessage(getResources().getString(R.string.error),
                            getResources().getString(R.string.Enter_your_user_id), false);
                }
                else if(emailIdInput == null || emailIdInput.length()==0 ){
                    showDialogMessage(getResources().getString(R.string.error),
                        getResources().getString(R.string.enter_your_email_address), false);
                }
                else if (!Utils.isValidEmaillId(emailIdInput))
                {
                    showDialogMessage(getResources().getString(R.string.error),
                            getResources().getString(R.string.invalid_username), false);
                }
                else if(!user_verify_password.equals(userPasswd))
                {
                    showDialogMessage(getResources().getString(R.string.error),
                            getResources().getString(R.string.password_mismatch), false);
                }
                else if(user_verify_password.length()<8)
                {
                    showDialogMessage(getResources().getString(R.string.error),
                            getResources().getString(R.string.password_length_short), false);
                }
                else if(user_verify_password.contains(" ")) {
                    showDialogMessage(getResources().getString(R.string.error),
                            getResources().getString(R.string.password_invalid_space_char), false);
                }
                else if(emailIdInput!=null && !emailIdInput.isEmpty()) {
                    if(userpasswordInput!=null && !userpasswordInput.isEmpty()) {
                        if(user_verify_password==null || user_verify_password.isEmpty()) {
                            TextView txtEditVerifyPasswordMessage = (TextView) findViewById(R.id.textViewverify_password);
                            txtEditVerifyPasswordMessage.setText(verify_password.getHint() + " "+ getResources().getString(R.string.can_not_be_empty));
                            password.setBackground(getDrawable(R.drawable.text_border_error));
                        }

                        else if(!user_verify_password.equals(userpasswordInput)) {
                            TextView txtEditVerifyPasswordMessage = (TextView) findViewById(R.id.textViewverify_password);
                            txtEditVerifyPasswordMessage.setText( verify_password.getHint() + " " + getResources().getString(R.string.password_mismatch));
                            password.setBackground(getDrawable(R.drawable.text_border_error));
                        }
                        else if(user_verify_password.equals(userpasswordInput)) {
                            // Checks connectivity before showing the wait dialog, so an offline
                            // user gets only a toast and no spinner is left open.
                            if(!Utils.isInternetAvailable(getApplicationContext())) {
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.Internet_connection_not_available) , Toast.LENGTH_LONG).show();
                            } else {
                                // The wait dialog is closed in both signUpHandler callbacks,
                                // whichever way the request ends.
                                showWaitDialog(getResources().getString(R.string.Signing_up));
                                CreateLoginAccount.createAccount(AppHelper.getPool(), emailIdInput, userNameInput, userpasswordInput, signUpHandler);
                            }
                        }
                    }
                    else {
                        TextView txtEditUserRegPasswordMessage = (TextView) findViewById(R.id.textViewUserRegPasswordMessage);
                        txtEditUserRegPasswordMessage.setText( password.getHint() + " "+ getResources().getString(R.string.can_not_be_empty));
                        password.setBackground(getDrawable(R.drawable.text_border_error));
                    }
                }
                else {
                    TextView txtEditRegUserIdMessage = (TextView)findViewById(R.id.textViewRegUserIdMessage);
                    txtEditRegUserIdMessage.setText( emailAddr.getHint() + " "+ getResources().getString(R.string.can_not_be_empty));
                    emailAddr.setBackground(getDrawable(R.drawable.text_border_error));
                }
            }
        });
    }

    SignUpHandler signUpHandler = new SignUpHandler() {
        // signUpConfirmationState true means no code step is needed, so the success dialog exits
        // with the email as the returned name. False means a code was sent, so pressing OK on the
        // notice leads to confirmSignUp with the delivery details.
        @Override
        public void onSuccess(final CognitoUser user, final boolean signUpConfirmationState,
                              final CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
            // Sign-up was successful
            closeWaitDialog();

            // Check if this user (cognitoUser) has to be confirmed
            if(signUpConfirmationState) {
                // User has been confirmed
                showDialogMessage(getResources().getString(R.string.sign_up_successful), userNameInput + " " +getResources().getString(R.string.has_been_confirmed),true);
            } else {
                // User is not confirmed
                ViewDialog.showDialog(RegisterUser.this,null,getResources().getString(R.string.register_auth_code_sent),getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog_positive, int which) {
                        dialog_positive.dismiss();
                        confirmSignUp(cognitoUserCodeDeliveryDetails);
                    }
                }, null,null);

            }
        }

        // Rethrows the exception so the catch clauses choose the message by type; the first
        // matching clause wins, and any type not listed gets the generic message.
        String GetLocalizedExceptionMessage(final Exception exception) {
            String result = null;
            try {
                throw exception;
            } catch (final UsernameExistsException e) {
                Log.d("", "UserAlreadyException");
                result = getResources().getString(R.string.user_already_exits);
            } catch (CodeDeliveryFailureException e) {
                Log.d("", "CodeDeliveryFailureException");
                result = getResources().getString(R.string.code_delivery_failure_exception);
            } catch (InternalErrorException e) {
                Log.d("", "InternalErrorException");
                result = getResources().getString(R.string.Internal_Error_occurred);
            } catch (InvalidPasswordException e) {
                Log.d("", "InvalidPasswordException");
                result = getResources().getString(R.string.Invalid_Password_Exception);
            } catch (NotAuthorizedException e) {
                Log.d("", "NotAuthorizedException");
                result = getResources().getString(R.string.Not_Authorized_Exception);
            } catch (final Exception e) {
                Log.d("", "Generic Exception");
                result = getResources().getString(R.string.Generic_Exception);
            }
            return result;
        }
        // Picks a message and shows it in a dialog that does not exit, so the user can edit the
        // form and try again.
        @Override
        public void onFailure(final Exception exception) {
            // Sign-up failed, check exception for the cause
            closeWaitDialog();
            String message = null;
            String localizedMessage = exception.getLocalizedMessage();
            // A message containing "Unable to resolve host" is treated as no network and given the
            // connection message instead of the type-based one.
            if (localizedMessage != null && localizedMessage.contains("Unable to resolve host"))
            {
                message = getResources().getString(R.string.Internet_connection_not_available);
            } else {
                // Get localized message
                message = GetLocalizedExceptionMessage(exception);
            }
            // Only the email field is marked with an error border, whatever the cause of the
            // failure.
            emailAddr.setBackground(getDrawable(R.drawable.text_border_error));
            showDialogMessage(getResources().getString(R.string.signup_failed), message, false);
        }
    };

    /**
     * Passes the user name and where and how the code was delivered, taken from Cognito's delivery
     * details, so the next screen can show them.
     */
    private void confirmSignUp(CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
        Intent intent = new Intent(this, AccountAuthentication.class);
        intent.putExtra("source","signup");
        intent.putExtra("name", userNameInput);
        intent.putExtra("destination",cognitoUserCodeDeliveryDetails.getDestination());
        intent.putExtra("deliveryMed", cognitoUserCodeDeliveryDetails.getDeliveryMedium());
        intent.putExtra("attribute",cognitoUserCodeDeliveryDetails.getAttributeName());
        // Request code 10 is the only one onActivityResult acts on.
        startActivityForResult(intent,10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or with a result other than RESULT_OK, are ignored, and
        // the user stays on this screen.
        if(requestCode == 10 && resultCode == Activity.RESULT_OK){
            String newUser = null;
            if(data.hasExtra("name")) {
                newUser = data.getStringExtra("name");
            }
            // Returns the name reported by the confirmation screen, or an empty name if it sent
            // none, together with the password typed here.
            exit(newUser, userPasswd);
        }
    }

    /**
     * Shows a modal dialog that cannot be cancelled; when exit is true, its OK button closes this
     * activity and returns the email as the name. userDialog always holds the latest dialog built
     * here.
     */
    private void showDialogMessage(String title, String body, final boolean exit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(body).setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                try {
                    userDialog.dismiss();
                    if(exit){
                        exit(emailIdInput);
                    }
                }catch (Exception e) {
                    // If dismissing fails, the activity still exits when asked, so a confirmed
                    // sign-up is not left stuck on this screen.
                    if(exit) {
                        exit(emailIdInput);
                    }
                }
            }
        });
        userDialog = builder.create();
        userDialog.setCancelable(false);
        userDialog.show();
    }
    private void showWaitDialog(String message) {
        // Closes any earlier wait dialog first, so repeated submits do not stack spinners.
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(message);
        waitDialog.setCancelable(false);
        waitDialog.show();
    }
    private void closeWaitDialog() {
        // Exceptions are swallowed so this can run before any wait dialog exists, when waitDialog
        // is still null.
        try {
            waitDialog.dismiss();
        }
        catch (Exception e) {
        }
    }
    /**
     * Used after a confirmed sign-up; the password extra comes back as an empty string.
     */
    private void exit(String uname){
        exit(uname, null);
    }
    private void exit(String uname, String password){
        Intent intent = new Intent();
        // Nulls become empty strings, so the caller always finds both extras present.
        password = password != null ? password : "";
        uname = uname != null ? uname : "";
        intent.putExtra("name",uname);
        intent.putExtra("password", password);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    /**
     * Keeps a reference to the inflated menu in mMenu.
     */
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
     * Instead of only returning to whatever screen started this one, it brings MainActivity
     * forward with CLEAR_TOP, which removes activities above it on the back stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(RegisterUser.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, enabled in onCreate, goes to MainActivity the same way as the
        // back button.
        if(id == android.R.id.home) {
            Intent intent = new Intent(RegisterUser.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
