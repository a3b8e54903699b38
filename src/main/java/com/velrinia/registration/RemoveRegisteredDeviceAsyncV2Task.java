/*
 * Removes a registered device in the background. It calls a cloud delete endpoint, then syncs the
 * Cognito dataset, writes back a version without the device and reports the outcome through the
 * caller's HttpUrlCallback. The static entry point wraps the device, callback and context in a
 * RemoveRegisteredDeviceObj and runs the task on the thread pool executor. doInBackground returns
 * a status when the delete call fails or the sync cannot start. Otherwise it returns null, so
 * onPostExecute stays silent and the nested sync callbacks report the result. The request object
 * is held through a weak reference shared between the background method and the UI-thread method.
 */
package com.velrinia.registration;

import amazon.AppHelper;
import amazon.CustomSyncCallback;

import android.content.Context;
import android.os.AsyncTask;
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
import com.velrinia.RemoveRegisteredDeviceObj;
import com.velrinia.camera.InvokeAwsApiManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RemoveRegisteredDeviceAsyncV2Task extends AsyncTask<RemoveRegisteredDeviceObj,Void,HttpStatusObject> {

    /**
     * Set in doInBackground before onPostExecute runs. It is weak so the task does not keep the
     * request object, and through it the context and callback, alive. Once it is cleared, no
     * completion is reported from onPostExecute.
     */
    private WeakReference<RemoveRegisteredDeviceObj> removeRegisteredDeviceObjWeakReference = null;


    protected void onProgressUpdate() {
        Log.d("", "Entered on Progress Update");
    }

    @Override
    protected void onPostExecute(HttpStatusObject httpStatusObject) {
        HttpUrlCallback httpUrlCallback = null;


        // Both checks are needed: the field is null if doInBackground never ran, and get() returns
        // null once the request object has been collected.
        if (removeRegisteredDeviceObjWeakReference!=null && removeRegisteredDeviceObjWeakReference.get() != null) {
            httpUrlCallback = removeRegisteredDeviceObjWeakReference.get().getCallback();
        }
        // A null status means the Cognito sync callbacks own the reporting, so nothing is sent
        // here and the caller is not told twice.
        if ((httpUrlCallback != null) && (httpStatusObject != null)) {
            httpUrlCallback.onCompletion(httpStatusObject);
        }
    }

    @Override
    protected HttpStatusObject doInBackground(RemoveRegisteredDeviceObj... params) {
        HttpStatusObject status = null;
        // Only the first argument is used; any further params are ignored.
        RemoveRegisteredDeviceObj regObj = params[0];
        removeRegisteredDeviceObjWeakReference = new WeakReference<RemoveRegisteredDeviceObj>(regObj);

        Context ctxt = regObj.getContext();
        Device device = regObj.getDevice();

         // Deletes the device record remotely using its id, lid and vid, plus the realm and the
         // Cognito identity; the returned status decides whether the dataset sync goes ahead.
         status = InvokeAwsApiManager.DeviceDelete(device.getId(), AppHelper.getRealm(), device.getLid(), device.getVid(), AWSCognitoManager.getInstance(ctxt).getCognitoId(), ctxt);

        // 404 is treated like 200, so a device already gone on the server is still removed from
        // the dataset. A 500, for example, returns at once, and onPostExecute hands that status to
        // the callback.
        if ((status.getStatusCode() != 200) && (status.getStatusCode() != 404)){
            return status;
        }

        HttpUrlCallback httpUrlCallback = null;

        // The callback is fetched here so it can be handed to the sync callback, which outlives
        // this method.
        if (removeRegisteredDeviceObjWeakReference!=null && removeRegisteredDeviceObjWeakReference.get() != null) {
            httpUrlCallback = removeRegisteredDeviceObjWeakReference.get().getCallback();
        }

        // Sync the results with Cognito.
        CustomSyncCallback customSyncCallback = new CustomSyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List<Record> newRecords) {
                Log.d("", "");

                // Builds the dataset JSON with this device taken out; a null result is reported as
                // a 404 failure and nothing is saved.
                String jsonStr = AWSCognitoManager.getInstance(getCtxt()).getDatasetJsonStrAfterDeviceRemoval(dataset, getDevice());

                if (jsonStr == null) {
                    HttpStatusObject httpStatusObject = new HttpStatusObject(404,"","Failed");
                    getCallback().onCompletion(httpStatusObject);
                } else {
                    // Save the results to Cognito

                    CustomSyncCallback saveDataSetCallback = new CustomSyncCallback() {
                        @Override
                        public void onSuccess(Dataset dataset, List<Record> newRecords) {

                            HttpStatusObject httpStatusObject = new HttpStatusObject(200,"","Success");
                            // Local device lists are updated only after the save succeeds, so a
                            // failed save leaves them as they were.
                            DeviceManager.getInstance().removeDevice(getDevice().getId());
                            DeviceManager.getInstance().removeRegisteredDevice(getDevice().getId());

                            getCallback().onCompletion(httpStatusObject);
                        }

                        @Override
                        public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                            Log.d("", "");
                            List<Record> resolvedRecords = new ArrayList<Record>();
                            for (SyncConflict conflict : conflicts) {
                                // The second sync keeps local records so the removal just written
                                // survives, whereas the first sync lets the remote side win.
                                resolvedRecords.add(conflict.resolveWithLocalRecord());
                            }
                            // Take the local version: it holds the removal.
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
                            HttpStatusObject httpStatusObject = new HttpStatusObject(404,"","Failed");
                            getCallback().onCompletion(httpStatusObject);
                        }
                    };
                    saveDataSetCallback.setCtxt(getCtxt());
                    saveDataSetCallback.setCallback(getCallback());
                    saveDataSetCallback.setDevice(getDevice());
                    // The second sync pushes the modified JSON. Its callback carries the same
                    // context, caller callback and device, so the chain still reports to the
                    // original caller.
                    AWSCognitoManager.getInstance(getCtxt()).cognitoDatasetSynchronize(jsonStr, saveDataSetCallback);
                }


            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                Log.d("", "");
                List<Record> resolvedRecords = new ArrayList<Record>();
                for (SyncConflict conflict : conflicts) {
                    // On the first sync the server version wins, so the removal is applied on top
                    // of the current remote data.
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
                HttpStatusObject httpStatusObject = new HttpStatusObject(404,"","Failed");
                getCallback().onCompletion(httpStatusObject);
            }
        };
        // These setters must run before the sync starts, because the callbacks read the context,
        // callback and device back through their getters.
        customSyncCallback.setCtxt(ctxt);
        customSyncCallback.setCallback(httpUrlCallback);
        customSyncCallback.setDevice(device);


        // The return value only says whether the sync could start; the result arrives later
        // through customSyncCallback.
        boolean connected = AWSCognitoManager.getInstance(ctxt).syncWithAWSCongnitoSet(customSyncCallback);


        if (!connected) {
            // A sync that could not start is reported as a 404 failure through onPostExecute.
            status = new HttpStatusObject(404,"","Failed");
        } else {
            status = null; // the sync callbacks report the result in this code path.
        }

        return status;
    }


    public static void RemoveRegisteredScorerDevice(Device device, HttpUrlCallback httpUrlCallback, Context ctxt) {

        final RemoveRegisteredDeviceObj removeRegisteredDeviceObj = new RemoveRegisteredDeviceObj(device, httpUrlCallback, ctxt);
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // waiting in the default serial queue.
        new RemoveRegisteredDeviceAsyncV2Task ().executeOnExecutor(THREAD_POOL_EXECUTOR,removeRegisteredDeviceObj);

        return;

    }

}
