package com.velrinia;

import android.app.Activity;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import amazon.AppHelper;
import ble.DeviceScanActivity;
import standin.CloudProcess;

import static org.robolectric.Shadows.shadowOf;

/** For the device tests: an account made at the cloud stand-in, then signed in on the login screen. */
public class SignedIn {

    public static final String PASSWORD = "Passw0rd!";

    /** Creates and confirms a new account (no screens: the account jobs have their own tests). */
    public static String createAccount() {
        final String userId = AppTestBase.newUserId();
        CognitoUserAttributes attributes = new CognitoUserAttributes();
        attributes.addAttribute("email", userId + "@example.com");
        AppHelper.init(AppTestBase.app());
        // A sign-up failure is rethrown as an AssertionError from the handler.
        AppHelper.getPool().signUp(userId, PASSWORD, attributes, null, new SignUpHandler() {
            @Override
            public void onSuccess(CognitoUser user, boolean confirmed, CognitoUserCodeDeliveryDetails details) {
            }

            @Override
            public void onFailure(Exception exception) {
                throw new AssertionError(exception);
            }
        });
        AppHelper.getPool().getUser(userId).confirmSignUp(CloudProcess.lastCode(userId), false, new GenericHandler() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception exception) {
                throw new AssertionError(exception);
            }
        });
        return userId;
    }

    /** Signs a new account in from the launcher activity and returns the device list screen it opens. */
    public static DeviceScanActivity signIn() throws Exception {
        String userId = createAccount();
        final Activity login = AppTestBase.launch();
        AppTestBase.type(login, R.id.editTextUserId, userId);
        AppTestBase.type(login, R.id.editTextUserPassword, PASSWORD);
        // The next screen starts only after the login work completes, so the test waits until an
        // activity start is recorded.
        AppTestBase.click(login, R.id.buttonLogIn);
        AppTestBase.waitFor("the device list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent in place, so AppTestBase.next can
                // still take it and check that it opens DeviceScanActivity.
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        return AppTestBase.next(login, DeviceScanActivity.class);
    }
}
