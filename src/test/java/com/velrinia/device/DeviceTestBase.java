package com.velrinia.device;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.velrinia.AWSCognitoManager;
import com.velrinia.AppTestBase;
import com.velrinia.DeviceManager;
import com.velrinia.R;
import com.velrinia.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import amazon.AppHelper;
import ble.DeviceScanActivity;
import nsd.NsdHelper;
import standin.StartApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device-list steps: rows as the list shows them, taps, pull to refresh, an app restart. */
public abstract class DeviceTestBase extends AppTestBase {

    /** The app's statics outlive Robolectric's per-test reset: each test (and restart) starts as a new process. */
    @Before
    public void freshProcess() {
        AppHelper.setRealm("dev");
        AppHelper.clearPool();
        AppHelper.setCurrSession(null);
        AWSCognitoManager.reinit();
        AWSCognitoManager.getInstance(app()); // before a task of an earlier test makes it with its context
        ReflectionHelpers.setStaticField(CognitoSyncManager.class, "local", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "mgr", null);
        ReflectionHelpers.setStaticField(NsdHelper.class, "nsdHelper", null);
        DeviceScanActivity.isScanningInProgress = false;
        DeviceScanActivity.myHandler = null;
    }

    /**
     * Lets the list's timers (1 s) fire and the network tasks end: at the end of a test (or before a
     * restart) so that they do not reach into the next app process, whose statics they would share; after
     * a sign-in so that the list has read the dataset before the test acts, as a user would wait.
     */
    @After
    public void letTasksEnd() throws Exception {
        final long end = System.currentTimeMillis() + 1500;
        waitFor("the background tasks to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end
                        && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
            }
        });
    }

    /** The phone on mobile data: internet, but no LAN. */
    static void setMobileData() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Each row as shown: its texts joined by '|', then [BLE] / [WIFI] for the icons shown. */
    static String rows(DeviceScanActivity scan) {
        idle();
        ListView list = (ListView) scan.findViewById(R.id.scanned_list_view);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(StartApp.texts(row).trim().replace('\n', '|'));
            sb.append(((ImageView) row.findViewById(R.id.ble_icon)).getDrawable() != null ? " [BLE]" : "");
            sb.append(((ImageView) row.findViewById(R.id.net_icon)).getDrawable() != null ? " [WIFI]" : "");
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Waits (up to 40 s: a BLE find takes some 15 s) until the list shows the row. */
    static void waitRow(DeviceScanActivity scan, String row) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!("\n" + rows(scan)).contains("\n" + row + "\n")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no row " + row + " in\n" + rows(scan));
            }
            Thread.sleep(50);
        }
    }

    /** Taps the row that starts with the text. */
    static void tapRow(DeviceScanActivity scan, String start) {
        ListView list = (ListView) scan.findViewById(R.id.scanned_list_view);
        String[] shown = rows(scan).split("\n");
        for (int i = 0; i < shown.length; i++) {
            if (shown[i].startsWith(start)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + start + " in\n" + rows(scan));
    }

    /**
     * Pulls the list down and lets go, as a user asks for a rescan. The layout then runs its spinner
     * animation, whose end (never drawn under Robolectric) hands on to the layout's refresh listener.
     */
    static void pullToRefresh(DeviceScanActivity scan) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) scan.findViewById(R.id.swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1200; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        assertTrue("the pull was not taken", layout.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        idle();
    }

    /** Ends the app's process and signs the user in again from the launcher. */
    static DeviceScanActivity restartAndSignIn(String userId) throws Exception {
        DeviceTestBase process = new DeviceTestBase() { };
        process.letTasksEnd();
        process.freshProcess();
        final Activity login = launch();
        while (shadowOf(login).getNextStartedActivity() != null) {
            // screens the old process started are no concern of the new one
        }
        type(login, R.id.editTextUserId, userId);
        type(login, R.id.editTextUserPassword, SignedIn.PASSWORD);
        click(login, R.id.buttonLogIn);
        waitFor("the device list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        DeviceScanActivity scan = next(login, DeviceScanActivity.class);
        process.letTasksEnd();
        return scan;
    }

    /** A new account signed in from the launcher; returns the device list once it has read the dataset. */
    DeviceScanActivity signIn() throws Exception {
        DeviceScanActivity scan = SignedIn.signIn();
        letTasksEnd();
        return scan;
    }

    /** How many requests the cloud stand-in has logged whose line holds the text. */
    static int cloudCalls(String text) throws Exception {
        int n = 0;
        for (String line : Files.readAllLines(new File(System.getProperty("cloud.dir"), "cloud.log").toPath())) {
            n += line.contains(text) ? 1 : 0;
        }
        return n;
    }

    static void assertRows(DeviceScanActivity scan, String... expected) {
        String shown = rows(scan);
        for (String row : expected) {
            assertTrue(row + " not in\n" + shown, ("\n" + shown).contains("\n" + row + "\n"));
        }
    }
}
