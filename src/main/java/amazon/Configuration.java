/*
 * Account settings screen that shows the signed-in user's id and email, marking the email when it
 * is not verified, and offers logout, the privacy policy and an email change. onCreate binds the
 * views and toolbar, then init reads the current username and email and starts a background
 * Cognito details fetch. The fetch result updates the shared verified flag and the label, stores
 * the details in AppHelper, and may ask whether to remember a pending new device. onResume
 * re-reads the email and redraws the label from the cached flag. Logout signs the user out, turns
 * off the saved login switches, reinitialises the shared helpers and returns to MainActivity.
 */
package amazon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ble.DeviceScanActivity;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.velrinia.AWSCognitoManager;
import com.velrinia.AccountMgmt.ChangeEmailAddress;
import com.velrinia.MainActivity;
import com.velrinia.R;
import com.velrinia.camera.PrivacyPolicy;

import dialogs.ViewDialog;

import java.util.Map;

import urls.URLs;

public class Configuration extends ActionBarActivity
    implements View.OnClickListener{
  /**
   * All three clickable entries share this activity as their listener, and onClick tells them
   * apart by view id.
   */
  private TextView log_out, user_id, user_email, configure_privacy, change_email;
  private String username, emailId;
  /**
   * Set in init and used by the logout confirmation to sign out, so logout relies on onCreate
   * having already run init.
   */
  private CognitoUser user;
  /**
   * Holds the most recently created AlertDialog, from either trustedDeviceDialog or
   * showDialogMessage; their button handlers dismiss through this field rather than through the
   * dialog passed to them.
   */
  private AlertDialog userDialog;
  /**
   * Stays null until showWaitDialog runs; closeWaitDialog swallows the exception from dismissing
   * null, so the details handlers can call it whether or not a wait dialog was shown.
   */
  private ProgressDialog waitDialog;
  private Toolbar configuration_toolbar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.configuration_relative);

    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    log_out = (TextView) findViewById(R.id.log_out);
    user_email = (TextView) findViewById(R.id.user_email);
    user_id = (TextView) findViewById(R.id.user_id);
    configure_privacy = (TextView) findViewById(R.id.configure_privacy);
    change_email = (TextView) findViewById(R.id.change_email_address);

    configure_privacy.setOnClickListener(this);
    log_out.setOnClickListener(this);
    change_email.setOnClickListener(this);

    configuration_toolbar = (Toolbar) findViewById(R.id.configuration_toolbar);
    setSupportActionBar(configuration_toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);

    // Must run after the views are bound, because getDetails writes into user_id and user_email
    // straight away.
    init();
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.log_out) {

      // Asks for confirmation first; the cancel button only dismisses, so nothing is signed out or
      // cleared unless OK is pressed.
      ViewDialog.showDialog(this, getResources().getString(R.string.logout),
          getResources().getString(R.string.Are_you_sure_want_to_logout),
          getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog_positive, int which) {
              // Signs out the Cognito user, then stores false for the auto-login and remember-mail
              // switches in LoginSettings.
              user.signOut();
              LoginSettings.getInstance(getApplicationContext())
                  .savePreferences("switch_auto_login", false);
              LoginSettings.getInstance(getApplicationContext())
                  .savePreferences("switch_remember_mail", false);
              // Closes the BLE scan screen from here, and the AppHelper and AWSCognitoManager
              // state is rebuilt before exit starts MainActivity.
              DeviceScanActivity.finishActivityExternally();
              AppHelper.reinit(getApplicationContext());

              //reinitialize cognito singleton
              AWSCognitoManager.reinit();
              exit();
            }
          }, getResources().getString(R.string.button_cancel),
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog_negative, int which) {
              dialog_negative.dismiss();
            }
          });
    } else if (view.getId() == R.id.configure_privacy) {
      // resolveActivity returns null when no installed app can open the policy URL, and the in-app
      // PrivacyPolicy screen is opened instead.
      Intent privPolicyIntent =
          new Intent(Intent.ACTION_VIEW, Uri.parse(URLs.PRIVACY_POLICY));
        // Verify it resolves, otherwise fall back to the in-app page
        if (privPolicyIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            startActivity(privPolicyIntent);
        }
        else
        {
            Intent intent = new Intent(getApplicationContext(), PrivacyPolicy.class);
            startActivity(intent);
        }
    } else if (view.getId() == R.id.change_email_address) {
      Intent intent = new Intent(getApplicationContext(), ChangeEmailAddress.class);
      startActivity(intent);
    }
  }

  /**
   * Only starts the fetch; its result reaches detailsHandler later. Meanwhile the label is drawn
   * from the cached AppHelper flag so something shows at once, and the handler may redraw it.
   */
  private void getDetails() {
    AppHelper.getPool().getUser(username).getDetailsInBackground(detailsHandler);

    user_id.setText(username);

    if (!AppHelper.isEmailVerified()) {
      String uncertified = "(" + getResources().getString(R.string.not_certified) + ")";
      user_email.setText(emailId + uncertified);
    } else {
      user_email.setText(emailId);
    }

  }

  /**
   * Receives the result of the background details fetch started by getDetails.
   */
  GetDetailsHandler detailsHandler = new GetDetailsHandler() {
    @Override public void onSuccess(CognitoUserDetails cognitoUserDetails) {
      // Store details in AppHelper
      CognitoUserAttributes attr = cognitoUserDetails.getAttributes();

      Map<String, String> attrMap = attr.getAttributes();
      // Only the value "false", ignoring case, counts as unverified; any other value sets the flag
      // to verified.
      if (attrMap.get("email_verified").equalsIgnoreCase("false")) {
        Log.d("DEBUG", "Email not verified");
        AppHelper.setEmailVerified(false);
        String uncertified = "(" + getResources().getString(R.string.not_certified) + ")";
        user_email.setText(emailId + uncertified);
      } else {
        AppHelper.setEmailVerified(true);
        user_email.setText(emailId);
      }

      closeWaitDialog();

      // The details are stored before handleTrustedDevice so they are in AppHelper when the device
      // dialog appears.
      AppHelper.setUserDetails(cognitoUserDetails);
      handleTrustedDevice();
    }

    @Override public void onFailure(Exception exception) {
      closeWaitDialog();
    }
  };

  /**
   * Re-reads the email on each resume so a value changed on another screen is shown here;
   * verification uses the cached flag and does not fetch again.
   */
  @Override protected void onResume() {
    super.onResume();
    emailId = AWSCognitoManager.getInstance(getApplicationContext()).getEmail();
    if (!AppHelper.isEmailVerified()) {
      String uncertified = "(" + getResources().getString(R.string.not_certified) + ")";
      user_email.setText(emailId + uncertified);
    } else {
      user_email.setText(emailId);
    }
  }

  /**
   * Reads the username from AppHelper and the email from AWSCognitoManager, then obtains the
   * CognitoUser for that name before getDetails starts the fetch.
   */
  private void init() {
    username = AppHelper.getCurrUser();
    emailId = AWSCognitoManager.getInstance(getApplicationContext()).getEmail();
    user = AppHelper.getPool().getUser(username);
    AppHelper.getPool().getUser(username);
    getDetails();
  }

  /**
   * Takes the pending device from AppHelper and sets it back to null before the dialog opens, so
   * the same device is offered once.
   */
  private void handleTrustedDevice() {
    final CognitoDevice newDevice = AppHelper.getNewDevice();

    if (newDevice != null) {
      AppHelper.newDevice(null);
      trustedDeviceDialog(newDevice);
    }
  }

  /**
   * A failure shows the error text with exit set to true, so pressing OK sends the user back to
   * MainActivity.
   */
  GenericHandler trustedDeviceHandler = new GenericHandler() {
    @Override public void onSuccess() {
      closeWaitDialog();
    }

    @Override public void onFailure(Exception exception) {
      closeWaitDialog();
      showDialogMessage(getResources().getString(R.string.failed_to_update_device_status),
          AppHelper.formatException(exception), true);
    }
  };

  private void updateDeviceStatus(CognitoDevice device) {
    device.rememberThisDeviceInBackground(trustedDeviceHandler);
  }

  /**
   * Yes opens a wait dialog and starts the background remember call, which trustedDeviceHandler
   * later closes; No only dismisses. Exceptions in either button are swallowed.
   */
  private void trustedDeviceDialog(final CognitoDevice newDevice) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Remember this device?");

    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT);

    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        try {
          showWaitDialog("Remembering this device...");
          updateDeviceStatus(newDevice);
          userDialog.dismiss();
        } catch (Exception e) {
        }
      }
    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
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
   * Closes any earlier wait dialog first so the field refers to the only one on screen.
   */
  private void showWaitDialog(String message) {
    closeWaitDialog();
    waitDialog = new ProgressDialog(this);
    waitDialog.setTitle(message);
    waitDialog.show();
  }

  /**
   * When exit is true, exit() runs whether or not dismissing the dialog throws.
   */
  private void showDialogMessage(String title, String body, final boolean exit) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title).setMessage(body)
        .setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            try {
              userDialog.dismiss();
              if (exit) {
                exit();
              }
            } catch (Exception e) {
              if (exit) {
                exit();
              }
            }
          }
        });
    userDialog = builder.create();
    userDialog.show();
  }

  private void closeWaitDialog() {
    try {
      waitDialog.dismiss();
    } catch (Exception e) {
    }
  }

  /**
   * Starts MainActivity and finishes this screen so it is removed from the back stack.
   */
  private void exit() {
    Intent intent = new Intent(this, MainActivity.class);
    startActivity(intent);
    finish();
  }

  /**
   * ****************************************************************************************************
   * Options Menu
   * *****************************************************************************************************
   */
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

  /**
   * Inflates menu_main and keeps the Menu in mMenu.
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

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    finish();
  }

  /**
   * Home/Up finishes the screen, and the item is still passed on to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home/Up closes this screen
    if (item.getItemId() == android.R.id.home){
      finish();
    }
    return super.onOptionsItemSelected(item);

  }
}
