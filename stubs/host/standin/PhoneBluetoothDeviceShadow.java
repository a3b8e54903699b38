/*
 * Stand-in host part (not app code): Robolectric shadow of android.bluetooth.BluetoothDevice for the
 * phone's Bluetooth being off. As on a phone, connectGatt then gives no connection (null: "BT not
 * enabled"); otherwise Robolectric's ShadowBluetoothDevice behaviour (a stand-in Scorer device answers
 * through ScorerDeviceStandIn's connection interceptor). Registered by the tests that need it
 * (@Config(shadows = PhoneBluetoothDeviceShadow.class)).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class PhoneBluetoothDeviceShadow extends ShadowBluetoothDevice {

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return null;
        }
        return super.connectGatt(context, autoConnect, callback);
    }
}
