/*
 * Loads the privacy policy URL into a WebView with JavaScript and built-in zoom enabled, under a
 * toolbar whose cancel item closes the activity. The cancel item is looked up in
 * onCreateOptionsMenu, which the framework calls before onPrepareOptionsMenu makes it visible.
 */
package com.velrinia.camera;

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

public class PrivacyPolicy extends ActionBarActivity {
    private Menu mMenu;
    public static boolean mDefaultMenu = true;
    private MenuItem menu_add, menu_stop,
            menu_scan;
    private MenuItem button_cancel;
    private MenuItem menu_refresh;
    WebView webView;
    private MenuItem button_settings;
    private MenuItem button_exit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        webView = (WebView)findViewById(R.id.web_privacy_policy);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        privacyWebView(URLs.PRIVACY_POLICY);
        Toolbar privacy_toolbar = (Toolbar) findViewById(R.id.privacy_toolbar);
        setSupportActionBar(privacy_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
    private void privacyWebView(String url){
        // Loading the URL in the same view and returning true keeps followed links inside this
        // WebView instead of handing them to another app.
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
        mMenu = menu;
        button_cancel = menu.findItem(R.id.button_cancel);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Depends on button_cancel having been found in onCreateOptionsMenu; the inflated menu
        // must contain R.id.button_cancel, or this call fails on null.
        button_cancel.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel closes the screen; every item, cancel included, is still passed on to the default
        // handling.
        if (item.getItemId()==R.id.button_cancel){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
