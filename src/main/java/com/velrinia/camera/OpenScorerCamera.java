/*
 * Opens the camera control page of one device in an embedded WebView and closes when the toolbar's
 * cancel item is chosen. The device is looked up by the "deviceId" intent extra. Its page address
 * is built from its protocol, IP address and camera control port, and the page is loaded through
 * cameraWebView before the toolbar becomes the action bar.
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

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.R;

// Shows the camera control page of a device when no browser can open it
public class OpenScorerCamera extends ActionBarActivity {
    private MenuItem button_cancel;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_scorer_camera);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        webView = (WebView) findViewById(R.id.web_scorer_camera);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // The starting intent must carry a "deviceId" extra naming a device that DeviceManager
        // already holds, such as one NsdHelper added when discovery resolved it.
        String deviceId = getIntent().getExtras().getString("deviceId");
        Device device = DeviceManager.getInstance().getDevice(deviceId);
        String sccProtocol = "http";
        if (device.getSccProtocol() != null && device.getSccProtocol().length() > 0) {
            sccProtocol = device.getSccProtocol();
        }
        String cameraUrl = sccProtocol + "://" + device.getIpAddress() + ":" + device.getSccPort();
        cameraWebView(cameraUrl);

        Toolbar scorer_camera_toolbar = (Toolbar) findViewById(R.id.scorer_camera_toolbar);
        setSupportActionBar(scorer_camera_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void cameraWebView(String url) {
        // Links the page follows are loaded in this same WebView rather than leaving the activity.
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
        return super.onOptionsItemSelected(item);
    }
}
