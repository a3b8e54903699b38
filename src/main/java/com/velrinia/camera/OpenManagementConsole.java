/*
 * Shows a realm-specific web page inside the activity's own WebView, with JavaScript and zoom
 * enabled, and closes when the toolbar's cancel item is chosen. onCreate picks the address from
 * the realm, loads it through consoleWebView, then installs the toolbar as the action bar. The
 * menu callbacks inflate the cancel item, keep it visible and finish the activity when it is
 * chosen.
 */
package com.velrinia.camera;

import amazon.AppHelper;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrinia.R;

import urls.URLs;

// Shows the management console of the user's realm when no browser can open it
public class OpenManagementConsole extends ActionBarActivity {
    private MenuItem button_cancel;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_management_console);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        webView = (WebView) findViewById(R.id.web_management_console);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // The development address is the default. A realm of "pub" or "crest", in any letter case,
        // replaces it, and every other realm value keeps it.
        String url = URLs.SCORER_MANAGEMENT_URL_DEV;
        if (AppHelper.getRealm().equalsIgnoreCase("pub")) {
            url = URLs.SCORER_MANAGEMENT_URL_PUB;
        } else if (AppHelper.getRealm().equalsIgnoreCase("crest")) {
            url = URLs.SCORER_MANAGEMENT_URL_CREST;
        }
        consoleWebView(url);

        Toolbar management_console_toolbar = (Toolbar) findViewById(R.id.management_console_toolbar);
        setSupportActionBar(management_console_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void consoleWebView(String url) {
        // Each link the page follows is loaded back into this same WebView, so navigation stays
        // inside the activity. Returning true tells the WebView the load was handled here.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancle_menu, menu);
        // Kept so that onPrepareOptionsMenu can make the item visible each time the menu is
        // prepared.
        button_cancel = menu.findItem(R.id.button_cancel);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        button_cancel.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.button_cancel) {
            finish();
        }
        // Every item is passed on to the default handling, including cancel after finish() has
        // been called.
        return super.onOptionsItemSelected(item);
    }
}
