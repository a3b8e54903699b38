/*
 * Registers a new user in a Cognito user pool, sending the email as the "email" attribute; the
 * sign-up runs in the background and reports its success or failure to the caller's SignUpHandler.
 */
package com.velrinia;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;

public class CreateLoginAccount {
    public static void createAccount(CognitoUserPool userPool, String emailId, String userName, String password, SignUpHandler signupCallback)
    {

        CognitoUserAttributes userAttributes = new CognitoUserAttributes();
        userAttributes.addAttribute("email", emailId);

        userPool.signUpInBackground(userName, password, userAttributes, null, signupCallback);
    }
}
