/*
 * Runs BLE discovery against ScorerDeviceStandIn devices on top of BleTestBase. One test signs a
 * new account in and polls until each of two added devices is held by DeviceManager with a GATT
 * peripheral. The other hands DeviceBLECallback a GATT whose service list puts the device's own
 * first service before a second one, then waits for the realm that BleTestBase sets to be written
 * back.
 */
package com.velrinia.bledevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;

import com.velrinia.SignedIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import ble.DeviceBLECallback;
import standin.ScorerDeviceStandIn;

import static org.robolectric.Shadows.shadowOf;

/** Finding devices over BLE: each device found is checked over its own link. */
public class BleFindTest extends BleTestBase {

    /** Every device the scan finds is checked over its own link and listed with BLE. */
    @Test
    public void twoDevicesFoundOverBle() throws Exception {
        final ScorerDeviceStandIn first = ScorerDeviceStandIn.add(app(), 31);
        final ScorerDeviceStandIn second = ScorerDeviceStandIn.add(app(), 32);
        // signInAndFind waits only for the second device, with registered false because the
        // account is new; the first is polled below with a longer limit.
        signInAndFind(SignedIn.createAccount(), second, false);
        waitLong("both devices over BLE", 40000, new Callable<Boolean>() {
            public Boolean call() {
                return device(first) != null && device(first).getPeripheral() != null;
            }
        });
    }

    /** A Scorer service followed by another service on the device: still a Scorer device, the realm is written. */
    @Test
    public void scorerServiceBeforeAnotherService() throws Exception {
        BluetoothGatt link = ScorerDeviceStandIn.add(app(), 34).bluetoothDevice()
                .connectGatt(app(), false, new BluetoothGattCallback() { });
        // idle() after each call lets the shadowed connection and then discovery run, so
        // link.getServices() is filled by the time it is read below.
        idle();
        link.discoverServices();
        idle();
        final BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("B8:27:EB:5C:01:00"));
        // The shadow keeps its services in a private list; adding to it by reflection sets the
        // order the callback sees: the device's first service, then a second primary one.
        List<BluetoothGattService> services = ReflectionHelpers.getField(shadowOf(gatt), "services");
        services.add(link.getServices().get(0));
        services.add(new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY));
        DeviceBLECallback check = new DeviceBLECallback();
        shadowOf(gatt).setGattCallback(check);
        // Called directly, with no connection behind this GATT; the test passes only if the
        // callback still treats the device as Scorer and writes the realm "dev" set in
        // freshProcess.
        check.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        waitFor("the realm written", new Callable<Boolean>() {
            public Boolean call() {
                return Arrays.equals("dev".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
            }
        });
    }
}
