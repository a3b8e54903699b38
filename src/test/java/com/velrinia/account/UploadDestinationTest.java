package com.velrinia.account;

import android.app.Activity;
import android.content.DialogInterface;

import com.velrinia.R;

import org.junit.Test;

import amazon.AppHelper;
import amazon.ChangeUploadDestination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J8 with the password of the first realm. */
public class UploadDestinationTest extends AccountTestBase {

    @Test
    public void firstRealmPasswordSetsTheRealm() throws Exception {
        Activity main = launch();
        click(main, R.id.textViewChangeDestination);
        ChangeUploadDestination dest = next(main, ChangeUploadDestination.class);
        type(dest, R.id.realm_password, "YOUR_BITSKEY_REALM_PASSWORD");
        click(dest, R.id.authenticate);
        dismiss(string(R.string.The_upload_destination_is_successfully_changed), DialogInterface.BUTTON_POSITIVE);
        assertTrue(dest.isFinishing());
        assertEquals("bitskey_dev", AppHelper.getRealm());
    }
}
