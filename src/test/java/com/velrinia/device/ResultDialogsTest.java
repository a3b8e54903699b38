package com.velrinia.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.GetRegisteredDeviceAsyncTask;
import com.velrinia.R;
import com.velrinia.camera.DeviceRegistration;
import com.velrinia.camera.MenuConnectDevice;
import com.velrinia.camera.RemoveRegisteredDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import ble.DeviceScanActivity;
import standin.ScorerDeviceStandIn;

import static com.velrinia.device.DeviceJobsTest.tapDialog;
import static com.velrinia.device.DeviceJobsTest.waitDialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The result of a registration or removal when the user leaves the screen and comes back. */
public class ResultDialogsTest extends DeviceTestBase {

    /** Taps the row and opens the screen it starts, as a controller that can take it to the background. */
    static <T extends Activity> ActivityController<T> open(DeviceScanActivity scan, String id, Class<T> screen) {
        tapRow(scan, id);
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(scan).getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    /** The user switches to another app and back. */
    static void leaveAndReturn(ActivityController<?> screen) {
        screen.pause().stop().saveInstanceState(new Bundle());
        idle();
        screen.restart().resume();
        idle();
    }

    @Test
    public void registrationResultAfterLeavingTheScreen() throws Exception {
        ScorerDeviceStandIn first = ScorerDeviceStandIn.add(app(), 61);
        final ScorerDeviceStandIn second = ScorerDeviceStandIn.add(app(), 62);
        DeviceScanActivity scan = signIn();
        waitRow(scan, first.physicalId() + "|" + first.ethAddress() + " [WIFI]");
        waitRow(scan, second.physicalId() + "|" + second.ethAddress() + " [WIFI]");

        // back before the result: it is shown when it comes
        ActivityController<MenuConnectDevice> menu = open(scan, first.physicalId(), MenuConnectDevice.class);
        click(menu.get(), R.id.device_registration);
        leaveAndReturn(menu);
        waitDialog(string(R.string.dev_reg_completed));
        tapDialog();
        assertEquals(DeviceRegistration.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());

        // the result comes while away: shown on return, once, also after a later return
        menu = open(scan, second.physicalId(), MenuConnectDevice.class);
        click(menu.get(), R.id.device_registration);
        menu.pause().stop().saveInstanceState(new Bundle());
        waitFor("the registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().getDevice(second.physicalId()).isRegisterd();
            }
        });
        idle();
        menu.restart().resume();
        waitDialog(string(R.string.dev_reg_completed));
        leaveAndReturn(menu);
        tapDialog();
        assertEquals(DeviceRegistration.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removalResultAfterLeavingTheScreen() throws Exception {
        ScorerDeviceStandIn device = ScorerDeviceStandIn.add(app(), 63);
        String id = device.physicalId();
        DeviceScanActivity scan = signIn();
        waitRow(scan, id + "|" + device.ethAddress() + " [WIFI]");
        DeviceJobsTest.startRegistration(scan, id);
        waitDialog(string(R.string.dev_reg_completed));
        tapDialog();

        ActivityController<RemoveRegisteredDevice> remove = open(scan, id, RemoveRegisteredDevice.class);
        leaveAndReturn(remove);
        click(remove.get(), R.id.remove_registered_device);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitDialog(string(R.string.device_removed_success));
    }

    /** A later read of the dataset lists each registered device once, as the dataset now has it. */
    @Test
    public void registeredDevicesReadAgain() {
        String record = "{\"device_list\":[{\"name\":\"Cam\",\"id\":\"A\",\"vid\":\"v1\",\"lid\":\"l1\"}]}";
        GetRegisteredDeviceAsyncTask.populateRegisteredDeviceFromJson(record);
        GetRegisteredDeviceAsyncTask.populateRegisteredDeviceFromJson(record.replace("Cam", "Hall"));
        List<Device> listed = DeviceManager.getInstance().getRegisteredDevices();
        assertEquals(1, listed.size());
        assertEquals("Hall", listed.get(0).getName());
    }
}
