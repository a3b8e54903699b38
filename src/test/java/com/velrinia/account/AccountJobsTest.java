/*
 * Runs each account job end to end from the launcher: sign-up and confirmation, code resend,
 * sign-in with remembered settings, password reset, the account screen with device remembering,
 * privacy policy and log-out, e-mail change and upload destination change. Tests that check what
 * is kept call freshProcess to clear the app's statics, then launch again and read what survived.
 * Codes come from CloudProcess.lastCode, and dialogs are waited for and closed through
 * AccountTestBase.
 */
package com.velrinia.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Switch;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.util.CognitoDeviceHelper;
import com.velrinia.AccountMgmt.AuthEmailAddrChange;
import com.velrinia.MainActivity;
import com.velrinia.R;
import com.velrinia.ResentAuthCode;
import com.velrinia.camera.PrivacyPolicy;

import org.junit.Test;

import java.util.concurrent.Callable;

import amazon.AppHelper;
import amazon.ChangeUploadDestination;
import amazon.Configuration;
import amazon.ForgotPasswordActivity;
import amazon.LoginSettings;
import amazon.RegisterUser;
import ble.DeviceScanActivity;
import standin.CloudProcess;
import urls.URLs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test per account job, each run from the launcher against the cloud stand-in. */
public class AccountJobsTest extends AccountTestBase {

    @Test
    public void createAccountFillsTheLoginScreen() throws Exception {
        Activity main = launch();
        String user = newUserId();
        createAccount(main, user);
        // createAccount hands the results back through both screens, so the login form now holds
        // the new user's id and password.
        assertEquals(user, text(main, R.id.editTextUserId));
        assertEquals(PASSWORD, text(main, R.id.editTextUserPassword));
    }

    @Test
    public void resendConfirmationCode() throws Exception {
        Activity main = launch();
        String user = newUserId();
        click(main, R.id.textViewRegisterUser);
        fillSignUp(next(main, RegisterUser.class), user, user + "@example.com", PASSWORD, PASSWORD);
        // Only waits for the sent-code dialog, so the first code can be read before the resend
        // replaces it.
        waitDialog(string(R.string.register_auth_code_sent));
        String first = CloudProcess.lastCode(user);
        click(main, R.id.textViewResendAuthCode);
        ResentAuthCode resend = next(main, ResentAuthCode.class);
        type(resend, R.id.reset_editTextUserId, user);
        click(resend, R.id.textViewUserForgotPassword);
        // A successful resend closes the screen by itself; a code different from the first shows
        // that a second one was issued.
        waitFor("the screen to close", finishing(resend));
        assertNotEquals(first, CloudProcess.lastCode(user));
    }

    @Test
    public void signInRemembersTheIdAndSignsInOnTheNextStart() throws Exception {
        Activity main = launch();
        String user = newUserId();
        createAccount(main, user);
        // Turns on remembering the id and auto sign-in before signing in, so both are saved in
        // LoginSettings.
        click(main, R.id.switch_remember_mail);
        click(main, R.id.switch_auto_login);
        signIn(main, user, PASSWORD);
        // The login screen closes once the device list opens.
        assertTrue(main.isFinishing());
        LoginSettings settings = LoginSettings.getInstance(app());
        assertTrue(settings.getBooleanPreferences("switch_remember_mail"));
        assertTrue(settings.getBooleanPreferences("switch_auto_login"));

        // freshProcess clears the statics it lists, so the id and switch seen on the next launch
        // must come from what the sign-in stored.
        freshProcess();
        Activity again = launch();
        assertEquals(user, text(again, R.id.editTextUserId));
        assertTrue(((Switch) again.findViewById(R.id.switch_auto_login)).isChecked());
        // Auto sign-in opens the device list without a tap on the log-in button.
        await(again, DeviceScanActivity.class);
        assertEquals(user, AppHelper.getCurrUser());
    }

    @Test
    public void forgotPasswordSetsANewPassword() throws Exception {
        Activity main = launch();
        String user = newUserId();
        createAccount(main, user);
        ForgotPasswordActivity forgot = forgotPassword(main);
        type(forgot, R.id.editTextForgotPasswordPass, "Renewed-456");
        // The code mailed by the forgotPassword step authorizes the new password.
        type(forgot, R.id.editTextForgotPasswordCode, CloudProcess.lastCode(user));
        click(forgot, R.id.buttonForgotPassword);
        dismiss(string(R.string.password_changed_successfully), DialogInterface.BUTTON_POSITIVE);
        assertTrue(forgot.isFinishing());
        // Signing in with the new password shows the reset took effect.
        signIn(main, user, "Renewed-456");
    }

    @Test
    public void accountScreenRemembersTheDevicePrivacyPolicyAndLogOut() throws Exception {
        final String user = newUserId();
        DeviceScanActivity scan = newSignedInUser(user);
        // BUTTON_POSITIVE accepts remembering the device, which the CloudProcess log then records.
        Configuration conf = settings(scan, DialogInterface.BUTTON_POSITIVE);
        assertEquals(user, text(conf, R.id.user_id));
        assertEquals(user + "@example.com", text(conf, R.id.user_email));
        // The device key is read from the Cognito device cache for this user and pool so it
        // matches the log line.
        final String device = CognitoDeviceHelper.getDeviceKey(user, AppHelper.getPool().getUserPoolId(), app());
        waitFor("the device remembered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Also requires no dialog text on top, so the answer has been handled before the
                // next click.
                return dialogText().isEmpty()
                        && CloudProcess.log().contains("DEVICE " + device + " of user " + user + ": remembered");
            }
        });

        // With no browser registered the link opens the in-app PrivacyPolicy screen; once an
        // activity resolves the view intent, the same click starts it instead.
        click(conf, R.id.configure_privacy);
        next(conf, PrivacyPolicy.class);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(URLs.PRIVACY_POLICY));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Registers an activity for ACTION_VIEW on the policy URL so the package manager can
        // resolve the intent.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, browser);
        click(conf, R.id.configure_privacy);
        Intent started = shadowOf(conf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(URLs.PRIVACY_POLICY, started.getDataString());

        click(conf, R.id.log_out);
        dismiss(string(R.string.Are_you_sure_want_to_logout), DialogInterface.BUTTON_POSITIVE);
        MainActivity login = next(conf, MainActivity.class);
        // After log-out both screens are closing, the session is gone, the id field is empty, auto
        // sign-in is off and no cached key ending in Token remains.
        assertTrue(conf.isFinishing());
        assertTrue(scan.isFinishing());
        assertNull(AppHelper.getCurrSession());
        assertEquals("", text(login, R.id.editTextUserId));
        assertFalse(LoginSettings.getInstance(app()).getBooleanPreferences("switch_auto_login"));
        for (String key : app().getSharedPreferences("CognitoIdentityProviderCache", 0).getAll().keySet()) {
            assertFalse(key, key.endsWith("Token"));
        }

        freshProcess();
        // Signing in again after a fresh process must not ask to remember the device, since the
        // cloud already remembers it.
        settings(signIn(launch(), user, PASSWORD));
        assertFalse(dialogText().contains(REMEMBER));
    }

    @Test
    public void changeEmailAddress() throws Exception {
        String user = newUserId();
        DeviceScanActivity scan = newSignedInUser(user);
        String mail = user + "@new.example";
        AuthEmailAddrChange auth = changeEmail(settings(scan, DialogInterface.BUTTON_NEGATIVE), mail);
        // Until confirmed, the account screen shows the new address followed by the not-certified
        // text in parentheses.
        assertEquals(mail + "(" + string(R.string.not_certified) + ")", text(settings(scan), R.id.user_email));

        type(auth, R.id.auth_code_Edittext, CloudProcess.lastCode(user));
        click(auth, R.id.ButtonAuthenticateCoded);
        dismiss(string(R.string.Auth_succeeded), DialogInterface.BUTTON_POSITIVE);
        assertTrue(auth.isFinishing());
        // Once the code is accepted the mark is gone and only the address remains.
        assertEquals(mail, text(settings(scan), R.id.user_email));
    }

    /**
     * Switches the realm from the login screen by entering that realm's password; passes only if
     * the success dialog appears and the screen closes.
     */
    private static void changeDestination(Activity main, String password) throws Exception {
        click(main, R.id.textViewChangeDestination);
        ChangeUploadDestination dest = next(main, ChangeUploadDestination.class);
        type(dest, R.id.realm_password, password);
        click(dest, R.id.authenticate);
        dismiss(string(R.string.The_upload_destination_is_successfully_changed), DialogInterface.BUTTON_POSITIVE);
        assertTrue(dest.isFinishing());
    }

    @Test
    public void changeUploadDestinationIsKeptAcrossStarts() throws Exception {
        Activity main = launch();
        String user = newUserId();
        createAccount(main, user);
        // Each realm password selects its realm: the first gives bitskey_dev, the second pub.
        changeDestination(main, "YOUR_BITSKEY_REALM_PASSWORD");
        assertEquals("bitskey_dev", AppHelper.getRealm());
        changeDestination(main, "YOUR_PUB_REALM_PASSWORD");
        assertEquals("pub", AppHelper.getRealm());

        // After a fresh process, which resets the realm to dev, the pub realm and its pool and
        // client ids come back, so the choice is stored rather than only held in statics.
        freshProcess();
        Activity again = launch();
        assertEquals("pub", AppHelper.getRealm());
        assertEquals("YOUR_PUB_USER_POOL_ID", AppHelper.getPool().getUserPoolId());
        assertEquals("YOUR_PUB_APP_CLIENT_ID", AppHelper.getPool().getClientId());
        type(again, R.id.editTextUserId, user);
        type(again, R.id.editTextUserPassword, PASSWORD);
        click(again, R.id.buttonLogIn);
        // The account was created in the dev realm, so the pub realm's pool does not know it and
        // the sign-in is refused.
        dismiss(string(R.string.Please_confirm_user_id), DialogInterface.BUTTON_NEUTRAL);
    }
}
