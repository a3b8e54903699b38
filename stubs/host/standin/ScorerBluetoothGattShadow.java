/*
 * Stand-in host part (not app code): Robolectric shadow of android.bluetooth.BluetoothGatt for
 * connections to a stand-in Scorer device (ScorerDeviceStandIn). Like the real stack it answers
 * asynchronously: connect, service discovery, MTU, reads and writes are answered
 * through the app's BluetoothGattCallback, posted to the main looper. Reads set the characteristic's
 * value and call the API 33 onCharacteristicRead(gatt, characteristic, value, status), whose default
 * calls the older form the app overrides. close() ends all callbacks, as unregistering does.
 * Connections to anything else keep Robolectric's ShadowBluetoothGatt behaviour.
 * Registered in src/test/resources/robolectric.properties.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import com.velrinia.DeviceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ScorerBluetoothGattShadow extends ShadowBluetoothGatt {

    /** Status of a link lost because the device went away (GATT_CONN_TERMINATE_PEER_USER). */
    static final int STATUS_PEER_TERMINATED = 0x13;
    /** Status of a connection attempt nobody answered (GATT_ERROR). */
    static final int STATUS_GATT_ERROR = 0x85;
    static final int MAX_ATTRIBUTE_LENGTH = 512;

    @RealObject
    BluetoothGatt realGatt;

    ScorerDeviceStandIn device = null;
    Object environment = null;
    boolean linked = false;
    boolean gattClosed = false;
    List<BluetoothGattService> discovered = new ArrayList<BluetoothGattService>();

    synchronized void bind(ScorerDeviceStandIn scorer) {
        device = scorer;
        environment = ScorerDeviceStandIn.environment();
    }

    /** Called when connectGatt created this connection. */
    void startConnecting() {
        connectInternal();
    }

    private void connectInternal() {
        final ScorerDeviceStandIn scorer = device;
        if (scorer.isReachable()) {
            deliver(new Delivery() {
                @Override
                void run(BluetoothGattCallback callback) {
                    synchronized (ScorerBluetoothGattShadow.this) {
                        linked = true;
                    }
                    scorer.connected(ScorerBluetoothGattShadow.this);
                    callback.onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                }
            });
        } else {
            deliver(new Delivery() {
                @Override
                void run(BluetoothGattCallback callback) {
                    callback.onConnectionStateChange(realGatt, STATUS_GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
    }

    /** The device went away: the link drops. */
    void linkLost() {
        synchronized (this) {
            if (!linked) {
                return;
            }
            linked = false;
        }
        device.closed(this);
        deliver(new Delivery() {
            @Override
            void run(BluetoothGattCallback callback) {
                callback.onConnectionStateChange(realGatt, STATUS_PEER_TERMINATED, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    synchronized boolean usable() {
        return !gattClosed && linked && device.isReachable();
    }

    // ------------------------------------------------------------------ connection

    @Implementation
    @Override
    protected boolean connect() {
        if (device == null) {
            return super.connect();
        }
        synchronized (this) {
            if (gattClosed) {
                return false;
            }
            if (linked) {
                return true;
            }
        }
        connectInternal();
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (device == null) {
            super.disconnect();
            return;
        }
        synchronized (this) {
            if (gattClosed) {
                return;
            }
            linked = false;
        }
        device.closed(this);
        deliver(new Delivery() {
            @Override
            void run(BluetoothGattCallback callback) {
                callback.onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        if (device == null) {
            return;
        }
        synchronized (this) {
            gattClosed = true;
            linked = false;
        }
        device.closed(this);
    }

    @Implementation
    @Override
    protected boolean requestMtu(int wanted) {
        if (device == null) {
            return super.requestMtu(wanted);
        }
        if (!usable()) {
            return false;
        }
        final int agreed = Math.max(23, Math.min(wanted, ScorerDeviceStandIn.MAX_MTU));
        deliver(new Delivery() {
            @Override
            void run(BluetoothGattCallback callback) {
                callback.onMtuChanged(realGatt, agreed, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    // ------------------------------------------------------------------ services

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (device == null) {
            return super.discoverServices();
        }
        if (!usable()) {
            return false;
        }
        deliver(new Delivery() {
            @Override
            void run(BluetoothGattCallback callback) {
                List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
                services.add(ScorerDeviceStandIn.newService());
                synchronized (ScorerBluetoothGattShadow.this) {
                    discovered = services;
                }
                callback.onServicesDiscovered(realGatt, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        if (device == null) {
            return super.getServices();
        }
        synchronized (this) {
            return new ArrayList<BluetoothGattService>(discovered);
        }
    }

    // ------------------------------------------------------------------ reads

    @Implementation
    @Override
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (device == null) {
            return super.readCharacteristic(characteristic);
        }
        if (characteristic == null || !usable()
                || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        final UUID uuid = characteristic.getUuid();
        final byte[] value = device.read(uuid);
        if (value == null) {
            return false;
        }
        deliver(new Delivery() {
            @Override
            void run(BluetoothGattCallback callback) {
                characteristic.setValue(value);
                callback.onCharacteristicRead(realGatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
            }
        });
        if (ScorerDeviceStandIn.isPowerDown(uuid)) {
            device.powerDown(uuid.equals(DeviceManager.rebootRaspiCharacteristicUUID));
        }
        return true;
    }

    // ------------------------------------------------------------------ writes

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (device == null) {
            return super.writeCharacteristic(characteristic);
        }
        if (characteristic == null) {
            return false;
        }
        byte[] value = characteristic.getValue();
        if (value == null) {
            return false;
        }
        return writeInternal(characteristic, value) == BluetoothStatusCodes.SUCCESS;
    }

    private int writeInternal(final BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value.length > MAX_ATTRIBUTE_LENGTH) {
            throw new IllegalArgumentException("value should not be longer than max length of an attribute, "
                    + MAX_ATTRIBUTE_LENGTH);
        }
        if (!usable()) {
            return BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED;
        }
        int properties = characteristic.getProperties();
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED;
        }
        final byte[] data = value.clone();
        final int result = device.write(characteristic.getUuid(), data);
        deliver(new Delivery() {
            @Override
            void run(BluetoothGattCallback callback) {
                callback.onCharacteristicWrite(realGatt, characteristic, result);
            }
        });
        return BluetoothStatusCodes.SUCCESS;
    }

    // ------------------------------------------------------------------ delivery

    abstract static class Delivery {
        abstract void run(BluetoothGattCallback callback);
    }

    /** Posts a callback to the main looper; dropped if the app has closed the connection meanwhile. */
    private void deliver(final Delivery delivery) {
        ScorerDeviceStandIn.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCallback callback;
                synchronized (ScorerBluetoothGattShadow.this) {
                    if (gattClosed || device.discarded || environment != ScorerDeviceStandIn.environment()) {
                        return;
                    }
                    callback = getGattCallback();
                }
                if (callback != null) {
                    delivery.run(callback);
                }
            }
        });
    }
}
