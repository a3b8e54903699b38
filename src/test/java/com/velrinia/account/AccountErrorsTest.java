/*
 * Drives each account screen from the launcher with bad input and checks that the expected message
 * dialog appears, is closed with the named button, and leaves the screen open. Most tests loop
 * over a table whose last column is the expected message and whose earlier columns are typed into
 * the form. CloudProcess.lastCode gives the code mailed to a user, and appending "9" to it yields
 * a code that cannot match. Shared steps such as createAccount, dismiss and settings come from
 * AccountTestBase.
 */
package com.velrinia.account;

import android.app.Activity;

import com.velrinia.AccountMgmt.AuthEmailAddrChange;
import com.velrinia.AccountMgmt.ChangeEmailAddress;
import com.velrinia.R;
import com.velrinia.ResentAuthCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import amazon.AccountAuthentication;
import amazon.AppHelper;
import amazon.ChangeUploadDestination;
import amazon.Configuration;
import amazon.ForgotPasswordActivity;
import amazon.RegisterUser;
import standin.CloudProcess;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The harmless mistakes the account jobs check, each showing the message the code gives. */
public class AccountErrorsTest extends AccountTestBase {

    @Test
    public void signUpRulesAndWrongConfirmationCode() throws Exception {
        Activity main = launch();
        click(main, R.id.textViewRegisterUser);
        RegisterUser reg = next(main, RegisterUser.class);
        String user = newUserId();
        String mail = user + "@example.com";
        // Each row is user id, e-mail, password, repeated password and expected message; each row
        // breaks one rule while the other fields stay valid, so the message shows which check
        // fired.
        String[][] cases = {
                {"", mail, PASSWORD, PASSWORD, string(R.string.Enter_your_user_id)},
                {user, "", PASSWORD, PASSWORD, string(R.string.enter_your_email_address)},
                {user, "no-address", PASSWORD, PASSWORD, string(R.string.invalid_username)},
                {user, mail, PASSWORD, PASSWORD + "x", string(R.string.password_mismatch)},
                {user, mail, "Short-1", "Short-1", string(R.string.password_length_short)},
                {user, mail, "Has space-1", "Has space-1", string(R.string.password_invalid_space_char)},
        };
        // The same RegisterUser screen is refilled for every row; closing the dialog with the
        // neutral button keeps it open for the next row.
        for (String[] c : cases) {
            fillSignUp(reg, c[0], c[1], c[2], c[3]);
            dismiss(c[4], BUTTON_NEUTRAL);
        }
        // No code exists for the user until a valid sign-up reaches the cloud, so a null code
        // shows that no rejected row got that far.
        assertNull("nothing was sent to the cloud", CloudProcess.lastCode(user));

        fillSignUp(reg, user, mail, PASSWORD, PASSWORD);
        dismiss(string(R.string.register_auth_code_sent), BUTTON_POSITIVE);
        AccountAuthentication auth = next(reg, AccountAuthentication.class);
        // Confirming with the code field still empty must be rejected before the wrong-code case
        // is tried.
        click(auth, R.id.confirm_button);
        dismiss(string(R.string.acc_enter_confirmation_code), BUTTON_NEUTRAL);
        // The extra "9" makes the code one character longer than the mailed one, so it can never
        // match.
        type(auth, R.id.editTextConfirmCode, CloudProcess.lastCode(user) + "9");
        click(auth, R.id.confirm_button);
        dismiss(string(R.string.auth_code_mismatch), BUTTON_NEUTRAL);
        // The confirmation screen stays open after a mismatch so the user can try again.
        assertFalse(auth.isFinishing());
    }

    @Test
    public void resendCodeForNoUserAnUnknownAndAConfirmedUser() throws Exception {
        Activity main = launch();
        String user = newUserId();
        createAccount(main, user);
        click(main, R.id.textViewResendAuthCode);
        ResentAuthCode resend = next(main, ResentAuthCode.class);
        // Rows: a single space, which counts as no id; an id never registered; and the user just
        // confirmed.
        String[][] cases = {
                {" ", string(R.string.Enter_your_user_id)},
                {newUserId(), string(R.string.Please_confirm_user_id)},
                {user, string(R.string.user_id_already_confirmed)},
        };
        for (String[] c : cases) {
            type(resend, R.id.reset_editTextUserId, c[0]);
            click(resend, R.id.textViewUserForgotPassword);
            dismiss(c[1], BUTTON_POSITIVE);
        }
        assertFalse(resend.isFinishing());
    }

    @Test
    public void signInMistakes() throws Exception {
        Activity main = launch();
        String user = newUserId();
        createAccount(main, user);
        // Rows: empty id, empty password, wrong password, and an id never registered, which is
        // reported with the same message as an unconfirmed one.
        String[][] cases = {
                {"", PASSWORD, string(R.string.Enter_your_user_id)},
                {user, "", string(R.string.enter_your_password)},
                {user, PASSWORD + "x", string(R.string.Not_Authorized_Exception)},
                {newUserId(), PASSWORD, string(R.string.Please_confirm_user_id)},
        };
        for (String[] c : cases) {
            type(main, R.id.editTextUserId, c[0]);
            type(main, R.id.editTextUserPassword, c[1]);
            click(main, R.id.buttonLogIn);
            dismiss(c[2], BUTTON_NEUTRAL);
        }
        // With Wi-Fi off the sign-in shows only a toast and starts no activity.
        setWifi(false);
        type(main, R.id.editTextUserId, user);
        type(main, R.id.editTextUserPassword, PASSWORD);
        click(main, R.id.buttonLogIn);
        assertEquals(string(R.string.Internet_connection_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void forgotPasswordMistakes() throws Exception {
        Activity main = launch();
        String user = newUserId();
        createAccount(main, user);
        ForgotPasswordActivity forgot = forgotPassword(main);
        // The code mailed when the forgot-password step began; every row reuses it.
        String code = CloudProcess.lastCode(user);
        // The first two rows try a short password and one with a space against the valid code; the
        // last two use a valid password with an empty and with a wrong code.
        String[][] cases = {
                {"Short-1", code, string(R.string.password_length_short)},
                {"Has space-1", code, string(R.string.password_invalid_space_char)},
                {"Renewed-456", "", string(R.string.reset_code_empty)},
                {"Renewed-456", code + "9", string(R.string.auth_code_mismatch)},
        };
        for (String[] c : cases) {
            type(forgot, R.id.editTextForgotPasswordPass, c[0]);
            type(forgot, R.id.editTextForgotPasswordCode, c[1]);
            click(forgot, R.id.buttonForgotPassword);
            dismiss(c[2], BUTTON_POSITIVE);
        }
        assertFalse(forgot.isFinishing());
        // Signing in with the old password shows that no row changed it.
        signIn(main, user, PASSWORD);
    }

    @Test
    public void changeEmailToABadAddressAndWrongCode() throws Exception {
        String user = newUserId();
        // BUTTON_NEGATIVE answers the remember-this-device question with no.
        Configuration conf = settings(newSignedInUser(user), BUTTON_NEGATIVE);
        click(conf, R.id.change_email_address);
        ChangeEmailAddress change = next(conf, ChangeEmailAddress.class);
        type(change, R.id.reset_editTextEmailId, "no-address");
        click(change, R.id.ButtonChangeEmailId);
        // An address without an @ is rejected on the change screen itself, which stays open.
        dismiss(string(R.string.confirm_email_address), BUTTON_POSITIVE);
        assertFalse(change.isFinishing());

        AuthEmailAddrChange auth = changeEmail(conf, user + "@new.example");
        type(auth, R.id.auth_code_Edittext, CloudProcess.lastCode(user) + "9");
        click(auth, R.id.ButtonAuthenticateCoded);
        dismiss(string(R.string.confirm_email_address_and_code), BUTTON_POSITIVE);
        assertFalse(auth.isFinishing());
        // A wrong code leaves the new address unverified.
        assertFalse(AppHelper.isEmailVerified());
    }

    @Test
    public void uploadDestinationWithoutOrWithAWrongPassword() throws Exception {
        Activity main = launch();
        click(main, R.id.textViewChangeDestination);
        ChangeUploadDestination dest = next(main, ChangeUploadDestination.class);
        // The first row leaves the password empty; the second appends x to the password
        // AccountJobsTest uses to switch to the pub realm.
        String[][] cases = {
                {"", string(R.string.enter_your_password)},
                {"YOUR_PUB_REALM_PASSWORDx", string(R.string.please_confirm_your_password)},
        };
        for (String[] c : cases) {
            type(dest, R.id.realm_password, c[0]);
            click(dest, R.id.authenticate);
            dismiss(c[1], BUTTON_POSITIVE);
        }
        assertFalse(dest.isFinishing());
        // After both failures the realm is still dev, as freshProcess set it before the test, and
        // a user pool is still available.
        assertEquals("dev", AppHelper.getRealm());
        assertNotNull(AppHelper.getPool());
    }
}
