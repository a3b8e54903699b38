package com.velrinia.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.velrinia.AWSCognitoManager;
import com.velrinia.AccountMgmt.AuthEmailAddrChange;
import com.velrinia.AccountMgmt.ChangeEmailAddress;
import com.velrinia.AppTestBase;
import com.velrinia.R;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import amazon.AccountAuthentication;
import amazon.AppHelper;
import amazon.Configuration;
import amazon.ForgotPasswordActivity;
import amazon.RegisterUser;
import amazon.ResetPasswordManager;
import ble.DeviceScanActivity;
import nsd.NsdHelper;
import standin.CloudProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens' shared steps: a new confirmed account, a sign-in, dialogs and results. */
public abstract class AccountTestBase extends AppTestBase {

    static final String PASSWORD = "Secret-123";
    static final String REMEMBER = "Remember this device?";

    /** The app's statics outlive Robolectric's per-test reset: start each test as a fresh process would. */
    @Before
    public void freshProcess() {
        AppHelper.setRealm("dev");
        AppHelper.reinit(app());
        AppHelper.clearPool();
        AWSCognitoManager.reinit();
        AWSCognitoManager.setCognitoUserAttributes(null);
        ResetPasswordManager.setResetPasswordManager(null);
        ReflectionHelpers.setStaticField(CognitoSyncManager.class, "local", null);
        ReflectionHelpers.setStaticField(NsdHelper.class, "nsdHelper", null);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the dialog on top shows the text. */
    static void waitDialog(final String text) throws Exception {
        waitFor("a dialog showing " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogText().contains(text);
            }
        });
    }

    /** Clicks a button (DialogInterface.BUTTON_...) of the dialog on top. */
    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Waits for the dialog with the text and closes it with its OK button. */
    static void dismiss(String text, int which) throws Exception {
        waitDialog(text);
        clickDialog(which);
    }

    static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /** Waits until {@code from} starts an activity, then starts it. */
    static <T extends Activity> T await(final Activity from, Class<T> type) throws Exception {
        waitFor(type.getSimpleName() + " to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return next(from, type);
    }

    /** Hands the result of the finished {@code child} to the activity that started it for a result. */
    static void returnResult(Activity child, Activity parent) {
        assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    static void fillSignUp(Activity reg, String user, String email, String password, String verify) {
        type(reg, R.id.editTextRegUserId, user);
        type(reg, R.id.editTextRegEmailId, email);
        type(reg, R.id.editTextRegUserPassword, password);
        type(reg, R.id.verify_password, verify);
        click(reg, R.id.signUp);
    }

    /** From the login screen: sign up, confirm with the mailed code; the login screen is then filled. */
    static void createAccount(Activity main, String user) throws Exception {
        click(main, R.id.textViewRegisterUser);
        RegisterUser reg = next(main, RegisterUser.class);
        fillSignUp(reg, user, user + "@example.com", PASSWORD, PASSWORD);
        dismiss(string(R.string.register_auth_code_sent), DialogInterface.BUTTON_POSITIVE);
        AccountAuthentication auth = next(reg, AccountAuthentication.class);
        assertEquals(user, text(auth, R.id.textViewConfirmUserId));
        type(auth, R.id.editTextConfirmCode, CloudProcess.lastCode(user));
        click(auth, R.id.confirm_button);
        dismiss(user + " " + string(R.string.has_been_confirmed), DialogInterface.BUTTON_NEUTRAL);
        returnResult(auth, reg);
        returnResult(reg, main);
    }

    /** Signs in from the login screen and returns the device list it opens. */
    static DeviceScanActivity signIn(Activity main, String user, String password) throws Exception {
        type(main, R.id.editTextUserId, user);
        type(main, R.id.editTextUserPassword, password);
        click(main, R.id.buttonLogIn);
        return await(main, DeviceScanActivity.class);
    }

    /** A new confirmed account, signed in from the launcher; returns the device list. */
    static DeviceScanActivity newSignedInUser(String user) throws Exception {
        Activity main = launch();
        createAccount(main, user);
        return signIn(main, user, PASSWORD);
    }

    /** The forgotten password's first step on the login screen (user id filled): the code is mailed, then the new-password screen. */
    static ForgotPasswordActivity forgotPassword(Activity main) throws Exception {
        click(main, R.id.textViewForgotPassword);
        dismiss(string(R.string.an_authentication_code_was_sent_to_your_email_address), DialogInterface.BUTTON_NEUTRAL);
        return next(main, ForgotPasswordActivity.class);
    }

    /** The device list's settings menu opens the account screen; returns it once it has read the user. */
    static Configuration settings(DeviceScanActivity scan) throws Exception {
        AppHelper.setUserDetails(null);
        shadowOf(scan).clickMenuItem(R.id.button_settings);
        Configuration conf = next(scan, Configuration.class);
        waitFor("the user's details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getStaticField(AppHelper.class, "userDetails") != null;
            }
        });
        return conf;
    }

    /** The account screen first opened after a sign-in on a new device: answers "Remember this device?". */
    static Configuration settings(DeviceScanActivity scan, int remember) throws Exception {
        Configuration conf = settings(scan);
        dismiss(REMEMBER, remember);
        return conf;
    }

    /** The e-mail change up to the code screen: the account screen's change link, the new address, the code mailed. */
    static AuthEmailAddrChange changeEmail(Configuration conf, String mail) throws Exception {
        click(conf, R.id.change_email_address);
        ChangeEmailAddress change = next(conf, ChangeEmailAddress.class);
        type(change, R.id.reset_editTextEmailId, mail);
        click(change, R.id.ButtonChangeEmailId);
        AuthEmailAddrChange auth = await(change, AuthEmailAddrChange.class);
        assertTrue(change.isFinishing());
        dismiss(string(R.string.an_authentication_code_was_sent_to_your_email_address), DialogInterface.BUTTON_POSITIVE);
        return auth;
    }
}
