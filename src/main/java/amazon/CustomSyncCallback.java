package amazon;

import android.content.Context;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.velrinia.Device;
import com.velrinia.HttpUrlCallback;

/**
 * A Cognito Sync callback that keeps the outcome of the synchronisation (resultStr, result) for
 * callers that wait for it, and carries the context, the caller's callback and the device that a
 * chained synchronisation needs.
 */
public abstract class CustomSyncCallback implements Dataset.SyncCallback {
    private volatile String resultStr = "";
    private volatile boolean result = false;
    private Context ctxt = null;
    private HttpUrlCallback callback = null;
    private Device device = null;

    public String getResultStr() {
        return resultStr;
    }

    public void setResultStr(String resultStr) {
        this.resultStr = resultStr;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public Context getCtxt() {
        return ctxt;
    }

    public void setCtxt(Context ctxt) {
        this.ctxt = ctxt;
    }

    public HttpUrlCallback getCallback() {
        return callback;
    }

    public void setCallback(HttpUrlCallback callback) {
        this.callback = callback;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
