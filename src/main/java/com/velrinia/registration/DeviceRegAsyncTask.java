/*
 * Registers a device with the cloud, then records it in the user's synced Cognito dataset,
 * reporting a status to the caller's HttpUrlCallback. RegisterScorerDevice starts the task.
 * doInBackground calls the register API, stores the ids from the reply, then starts a dataset
 * sync; that sync's callback builds the dataset JSON with the device added and synchronizes again
 * through a second callback. A failed API call or a failed connection is returned early and
 * reported through onPostExecute. Once the sync has started, the task returns null and the sync
 * callbacks report instead, through completeOnMainThread.
 */
package com.velrinia.registration;

import amazon.CustomSyncCallback;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.velrinia.AWSCognitoManager;
import com.velrinia.Device;
import com.velrinia.DeviceManager;
import com.velrinia.HttpStatusObject;
import com.velrinia.HttpUrlCallback;
import com.velrinia.R;
import com.velrinia.camera.InvokeAwsApiManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
    Registers a scorer device to the user: the device API registers it in the cloud,
    then the device is added to the "devices" record of the user's Cognito dataset
 */
public class DeviceRegAsyncTask extends AsyncTask<Void, Void, HttpStatusObject> {

    private String deviceId = null;
    private HttpUrlCallback httpUrlCallback = null;
    private Context ctxt = null;
    private String realm = null;

    /**
     * Package-private, so callers outside the package go through RegisterScorerDevice.
     */
    DeviceRegAsyncTask(String deviceId, HttpUrlCallback httpUrlCallback, Context ctxt, String realm) {
        this.deviceId = deviceId;
        this.httpUrlCallback = httpUrlCallback;
        this.ctxt = ctxt;
        this.realm = realm;
    }

    @Override
    protected void onPostExecute(HttpStatusObject httpStatusObject) {
        // A null status means the sync callbacks own the report, so nothing is sent here and the
        // caller is not told twice.
        if ((httpUrlCallback != null) && (httpStatusObject != null)) {
            httpUrlCallback.onCompletion(httpStatusObject);
        }
    }

    // the sync callbacks run on a background thread: report on the main thread
    static void completeOnMainThread(final HttpUrlCallback callback, final HttpStatusObject httpStatusObject) {
        if (callback == null) {
            return;
        }
        // Posting to the main looper lets the callback touch views, as it could from
        // onPostExecute. A null callback returns before anything is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompletion(httpStatusObject);
            }
        });
    }

    /**
     * Code 404 with the localized registration-failed text is used for a connection failure and
     * for every sync, save or JSON failure, whatever the sync itself reported.
     */
    HttpStatusObject failedStatus() {
        return new HttpStatusObject(404, "", ctxt.getResources().getString(R.string.registration_failed));
    }

    @Override
    protected HttpStatusObject doInBackground(Void... params) {
        final Device device = DeviceManager.getInstance().getDevice(deviceId);

        // Any status other than 200 is handed back unchanged, so the caller sees the API's own
        // code and message.
        HttpStatusObject status = InvokeAwsApiManager.DeviceRegister(deviceId, device.getChallengeCode(), realm, device.getVid(), ctxt);
        if (status.getStatusCode() != 200) {
            return status;
        }

        // ids given to the device by the cloud
        try {
            // The reply must be JSON holding "logicalId" and "virtualId". If parsing fails, the
            // failure is only logged: any id not yet read keeps its earlier value, and
            // registration goes on.
            JSONObject jsonObj = new JSONObject(status.getData());
            device.setLid(jsonObj.getString("logicalId"));
            device.setVid(jsonObj.getString("virtualId"));
        } catch (Exception e) {
            Log.d("DeviceRegAsyncTask", "Unable to read the logical id: " + status.getData());
        }
        // A device with no name is given its id as its name, so the entry saved to the dataset has
        // a name.
        if (device.getName() == null || device.getName().length() == 0) {
            device.setName(deviceId);
        }

        // Sync the dataset with Cognito, then save it with the device added.
        CustomSyncCallback customSyncCallback = new CustomSyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List<Record> newRecords) {
                // The context, device and callback used here come from the setters called on this
                // object before the sync starts.
                String jsonStr = AWSCognitoManager.getInstance(getCtxt()).getDatasetJsonStrAfterDeviceAddition(dataset, getDevice());

                // A null JSON string from the dataset helper ends the registration as a failure,
                // with nothing saved.
                if (jsonStr == null) {
                    completeOnMainThread(getCallback(), failedStatus());
                } else {
                    CustomSyncCallback saveDataSetCallback = new CustomSyncCallback() {
                        @Override
                        public void onSuccess(Dataset dataset, List<Record> newRecords) {
                            // The device is marked registered and added to the registered list
                            // only after the save succeeds; then 200 Success is reported.
                            getDevice().setRegisterd(true);
                            DeviceManager.getInstance().addRegisteredDevice(getDevice());
                            completeOnMainThread(getCallback(), new HttpStatusObject(200, "", "Success"));
                        }

                        @Override
                        public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                            // Every conflict takes the remote record. Returning true lets the
                            // synchronize carry on with the resolved records.
                            List<Record> resolvedRecords = new ArrayList<Record>();
                            for (SyncConflict conflict : conflicts) {
                                resolvedRecords.add(conflict.resolveWithRemoteRecord());
                            }
                            // Take the remote version.
                            dataset.resolve(resolvedRecords);
                            // Attempt the resolution again.
                            return true;
                        }

                        @Override
                        public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                            return false;
                        }

                        @Override
                        public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                            return true;
                        }

                        @Override
                        public void onFailure(DataStorageException dse) {
                            completeOnMainThread(getCallback(), failedStatus());
                        }
                    };
                    // The save callback is a separate object, so it is given the same context,
                    // callback and device before its sync starts.
                    saveDataSetCallback.setCtxt(getCtxt());
                    saveDataSetCallback.setCallback(getCallback());
                    saveDataSetCallback.setDevice(getDevice());
                    AWSCognitoManager.getInstance(getCtxt()).cognitoDatasetSynchronize(jsonStr, saveDataSetCallback);
                }
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                List<Record> resolvedRecords = new ArrayList<Record>();
                for (SyncConflict conflict : conflicts) {
                    resolvedRecords.add(conflict.resolveWithRemoteRecord());
                }
                // Take the remote version.
                dataset.resolve(resolvedRecords);
                // Attempt the resolution again.
                return true;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                return false;
            }

            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                return true;
            }

            @Override
            public void onFailure(DataStorageException dse) {
                completeOnMainThread(getCallback(), failedStatus());
            }
        };
        customSyncCallback.setCtxt(ctxt);
        customSyncCallback.setCallback(httpUrlCallback);
        customSyncCallback.setDevice(device);

        // A false return is treated as not connected and reported at once as a failure through
        // onPostExecute.
        boolean connected = AWSCognitoManager.getInstance(ctxt).syncWithAWSCongnitoSet(customSyncCallback);

        if (!connected) {
            return failedStatus();
        }
        return null; // the sync callbacks report the result in this code path.
    }

    public static void RegisterScorerDevice(String deviceId, HttpUrlCallback httpUrlCallback, Context ctxt, String realm) {
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        new DeviceRegAsyncTask(deviceId, httpUrlCallback, ctxt, realm).executeOnExecutor(THREAD_POOL_EXECUTOR);
    }
}
