package com.velrinia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import amazon.AppHelper;
import standin.CloudProcess;
import standin.ScorerDeviceStandIn;
import standin.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app from its launcher activity against the stand-ins, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static int counter = 0;

    @Before
    public void startHost() throws Exception {
        CloudProcess.start();
        ScorerDeviceStandIn.reset();
        AppHelper.clearPool();
        DeviceManager.getInstance().removeAllDevices();
        setWifi(true);
    }

    /** A user id that no other test has used in this run of the cloud stand-in. */
    protected static String newUserId() {
        counter++;
        // The time part alone could repeat, so the counter is appended. A time remainder of 123456
        // on the third call gives "user123456x3".
        return "user" + System.nanoTime() % 1000000 + "x" + counter;
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reported as a connected Wi-Fi network, which is what NsdHelper.isWiFiConnected checks
        // for; false gives a disconnected one.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    protected static Activity launch() throws Exception {
        return StartApp.launch();
    }

    /** Runs the main looper, letting background threads (network, timers) finish, until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 20 seconds, idling the main looper before each check. This
        // delivers results posted there, such as those from DeviceRegAsyncTask's
        // completeOnMainThread. A condition still false after 20 seconds fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that {@code from} started last, and checks its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the intent, so calling next twice for one start fails
        // the second time.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("no activity was started from " + from.getClass().getSimpleName());
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The activity is built from the recorded intent, so its extras reach it, such as the
        // deviceId that OpenScorerCamera reads.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** The texts of the dialog shown last (title, message, buttons), or "" when none is showing. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so an empty string means no dialog is on screen now.
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        return StartApp.texts(dialog.getWindow().getDecorView());
    }

    protected static String string(int id) {
        return app().getResources().getString(id);
    }
}
