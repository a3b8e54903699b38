/*
 * Screen where the user types a password to switch the app's upload realm. Pressing authenticate
 * compares the text with the realm passwords held in AppHelper, in a fixed order; the first match
 * stores that realm in both UserPreferences and AppHelper, shows a success dialog whose OK closes
 * this screen, and then clears AppHelper's pool. Empty or unmatched input only shows a dialog and
 * changes nothing. The back key and the toolbar home button both start MainActivity with clear-top
 * flags.
 */
package amazon;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velrinia.MainActivity;
import com.velrinia.R;

import db.SQLController;

import dialogs.ViewDialog;

import java.util.List;

public class ChangeUploadDestination extends ActionBarActivity implements View.OnClickListener {


    public static boolean mDefaultMenu = true;
    private MenuItem menu_scan, menu_stop, menu_refresh, button_settings,
            button_exit, button_cancel, menu_add;
    private Menu mMenu;
    UserPreferences userPreferences=null;

    SQLController sqlController;
    List<AppHelper> list;
    private Button authenticate;
    private EditText entered_password;
    String realm_password;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_destination_relative);
        // The screen is locked to portrait, so rotation does not recreate the activity with the
        // typed password.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sqlController = new SQLController(this);

        authenticate= (Button) findViewById(R.id.authenticate);
        entered_password= (EditText) findViewById(R.id.realm_password);

        // The toolbar replaces the action bar; its title is hidden and the home button shows the
        // prev_icn drawable as an up arrow, handled in onOptionsItemSelected.
        Toolbar desti_toolbar = (Toolbar) findViewById(R.id.change_desti_toolbar);
        setSupportActionBar(desti_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);

        authenticate.setOnClickListener(this);
        // Taps on the password field also reach onClick, but only the authenticate id is acted on
        // there, so they do nothing.
        entered_password.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.authenticate) {
            // initDb is called before setRealm so the preferences store has a context to write
            // through.
            UserPreferences userPreferences= UserPreferences.getInstance();
            userPreferences.initDb(getApplicationContext());
            boolean update=false;
            // Matching is exact and case-sensitive via equals, with no trimming, so a trailing
            // space makes a known password fall through to the mismatch dialog.
            realm_password=entered_password.getText().toString();
            // Branches are tried top to bottom and only the first match applies: bitskey_dev, then
            // pub, dev, crest and biz.
            if (realm_password.equals(AppHelper.realm_bitskey_pwd))
            {
                userPreferences.setRealm("bitskey_dev");
                AppHelper.setRealm("bitskey_dev");
                // Marks that a realm was switched so the pool is cleared after the if-chain.
                update=true;
                // The OK handler dismisses the dialog, pauses the calling thread for 500 ms and
                // then finishes this activity; if the pause is interrupted, the exception is
                // printed and finish is not reached.
                ViewDialog.showDialog(this, null, getResources().getString(R.string.The_upload_destination_is_successfully_changed), getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    Thread.sleep(500);
                                    finish();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }, null, null);



            }

            else  if (realm_password.equals(AppHelper.realm_pub_pwd))
            {
                // Same steps as the first branch with the realm "pub"; each branch writes the
                // realm to UserPreferences first and to AppHelper second.
                userPreferences.setRealm("pub");
                AppHelper.setRealm("pub");
                update=true;
                ViewDialog.showDialog(this, null, getResources().getString(R.string.The_upload_destination_is_successfully_changed), getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    Thread.sleep(500);
                                    finish();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }, null, null);

            }

            else  if (realm_password.equals(AppHelper.realm_dev_pwd))
            {
                // Realm "dev", same sequence of storing, flagging and dialog.
                userPreferences.setRealm("dev");
                AppHelper.setRealm("dev");
                update=true;
                ViewDialog.showDialog(this, null, getResources().getString(R.string.The_upload_destination_is_successfully_changed), getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    Thread.sleep(500);
                                    finish();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }, null, null);

            }
            else  if (realm_password.equals(AppHelper.realm_crest_pwd))
            {
                // Realm "crest", same sequence.
                userPreferences.setRealm("crest");
                AppHelper.setRealm("crest");
                update=true;
                ViewDialog.showDialog(this, null, getResources().getString(R.string.The_upload_destination_is_successfully_changed), getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    Thread.sleep(500);
                                    finish();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }, null, null);

            }

            else  if (realm_password.equals(AppHelper.realm_biz_pwd))
            {
                // Realm "biz", the last password tried.
                userPreferences.setRealm("biz");
                AppHelper.setRealm("biz");
                update=true;
                ViewDialog.showDialog(this, null, getResources().getString(R.string.The_upload_destination_is_successfully_changed), getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    Thread.sleep(500);
                                    finish();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }, null, null);

            }



            else  if (realm_password.isEmpty())
            {
                // Reached when the text is empty and none of the realm passwords above matched it;
                // the dialog's OK does nothing beyond closing.
                ViewDialog.showDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.enter_your_password), getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, null, null);
            }
            else
            {
                // Any other text that matched no realm password lands here, with no realm change.
                ViewDialog.showDialog(this, null, getResources().getString(R.string.please_confirm_your_password), getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, null, null);
            }

            // Runs once per tap that matched a password, after the realm has been set in both
            // places, so the pool is cleared only once the new realm is in effect.
            if(update)
            {
                AppHelper.clearPool();

            }

        }
    }


   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

       // Inflates the main menu here as well; mMenu keeps that Menu, and returning true lets it
       // show.
       getMenuInflater().inflate(R.menu.menu_main, menu);
       mMenu = menu;
       return true;
   }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always returns true, so the menu is shown whatever the superclass returns.
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // super runs first and finishes this activity; MainActivity is then started so the user
        // lands there rather than on whatever screen was below.
        super.onBackPressed();
        // Return to the main activity.
        Intent i = new Intent(ChangeUploadDestination.this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in the task instead of
        // stacking a new copy on top of them.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home case has no break or return, so after starting MainActivity control reaches
            // the superclass call below and this activity is not finished here.
            case android.R.id.home:
                // Return to the main activity.
                Intent i = new Intent(ChangeUploadDestination.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(i);
        }
                // For every item, the return value is whatever the superclass reports.
                return super.onOptionsItemSelected(item);
        }
}
