/*
 * Checks that launching the app opens MainActivity showing the login form: two text fields, two
 * switches and the log-in button.
 */
package com.velrinia;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof MainActivity);
        // instanceof is false for null, so each check also fails when the launched layout lacks
        // the id.
        assertTrue(activity.findViewById(R.id.editTextUserId) instanceof EditText);
        assertTrue(activity.findViewById(R.id.editTextUserPassword) instanceof EditText);
        assertTrue(activity.findViewById(R.id.switch_remember_mail) instanceof Switch);
        assertTrue(activity.findViewById(R.id.switch_auto_login) instanceof Switch);
        assertTrue(activity.findViewById(R.id.buttonLogIn) instanceof Button);
    }
}
