/*
 * Holds the completion callback and the Android context for the registered-device task; the
 * constructor sets both once and the getters read them back.
 */
package com.velrinia;

import android.content.Context;

// Parameters of GetRegisteredDeviceAsyncTask
public class GetDevicesFromCognitoObj {

    HttpUrlCallback callback = null;
    Context context = null;

    public GetDevicesFromCognitoObj(HttpUrlCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public HttpUrlCallback getCallback() {
        return callback;
    }

    public Context getContext() {
        return context;
    }
}
