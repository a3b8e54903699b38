package com.velrinia.camera;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velrinia.R;

import wifi.WifiList;

// Lets the user choose how the device connects to the network: Wi-Fi or wired LAN
public class ConnectNetwork extends ActionBarActivity implements View.OnClickListener {

    private static Handler mHandler;
    private TextView connect_wifi, connect_wired_lan;
    private String deviceId = null;

    //close this activity from outside through the message handler
    public static boolean exitActivityFromExternally() {
        if (mHandler != null) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("command", "exit");
            msg.setData(data);
            mHandler.dispatchMessage(msg);
        }
        return true;
    }

    void initializeMessageHandler() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String command = msg.getData().getString("command");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                Log.d("", command);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getIntent().getExtras().getString("deviceId");
        setContentView(R.layout.connect_network);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        connect_wifi = (TextView) findViewById(R.id.connect_wifi);
        connect_wired_lan = (TextView) findViewById(R.id.connect_wired_lan);

        Toolbar connect_network_toolbar = (Toolbar) findViewById(R.id.connect_network_toolbar);
        setSupportActionBar(connect_network_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.prev_icn);

        connect_wifi.setOnClickListener(this);
        connect_wired_lan.setOnClickListener(this);

        initializeMessageHandler();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v.getId() == R.id.connect_wifi) {
            intent = new Intent(this, WifiList.class);
        } else if (v.getId() == R.id.connect_wired_lan) {
            intent = new Intent(this, WiredLan.class);
        }
        if (intent != null) {
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
