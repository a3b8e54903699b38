/*
 * Bundles the device to remove, the callback that receives the result and the Android context, so
 * a task can take them as one argument; only the constructor sets them.
 */
package com.velrinia;

import android.content.Context;

// Parameters of the remove registered device tasks
public class RemoveRegisteredDeviceObj {

    Device device = null;
    HttpUrlCallback callback = null;
    Context context = null;

    public RemoveRegisteredDeviceObj(Device device, HttpUrlCallback callback, Context context) {
        this.device = device;
        this.callback = callback;
        this.context = context;
    }

    public Device getDevice() {
        return device;
    }

    public HttpUrlCallback getCallback() {
        return callback;
    }

    public Context getContext() {
        return context;
    }
}
