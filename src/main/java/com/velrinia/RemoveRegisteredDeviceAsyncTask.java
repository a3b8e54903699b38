/*
 * Removes a registered device in a background task: it deletes the device through the cloud API,
 * then removes it from the Cognito dataset and from DeviceManager's lists, and hands the resulting
 * status to the caller's HttpUrlCallback. The static RemoveRegisteredScorerDevice packs device,
 * callback and context into a RemoveRegisteredDeviceObj and starts the task. doInBackground does
 * the network and dataset work and keeps a weak reference to that object, which onPostExecute
 * reads on the UI thread to find the callback. A cloud status other than 200 or 404 is passed
 * through unchanged; otherwise the result reflects the Cognito removal.
 */
package com.velrinia;

import amazon.AppHelper;
import amazon.CustomSyncCallback;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.velrinia.camera.InvokeAwsApiManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class RemoveRegisteredDeviceAsyncTask extends AsyncTask<RemoveRegisteredDeviceObj, Void, HttpStatusObject> {

    /**
     * Written in doInBackground and read in onPostExecute; it stays null until the task runs, and
     * if the request object has been collected the callback is skipped.
     */
    private WeakReference<RemoveRegisteredDeviceObj> removeRegisteredDeviceObjWeakReference = null;

    protected void onProgressUpdate() {
        Log.d("", "Entered on Progress Update");
    }

    @Override
    protected void onPostExecute(HttpStatusObject statusObject) {
        HttpUrlCallback callback = null;
        if (removeRegisteredDeviceObjWeakReference != null && removeRegisteredDeviceObjWeakReference.get() != null)
            callback = removeRegisteredDeviceObjWeakReference.get().getCallback();
        // The status here is either the cloud response or the synthesized 200/404 from
        // doInBackground.
        if (callback != null)
            callback.onCompletion(statusObject);
    }

    @Override
    protected HttpStatusObject doInBackground(RemoveRegisteredDeviceObj... params) {
        // Only the first request object is used; any extra params are ignored.
        RemoveRegisteredDeviceObj regObj = params[0];
        removeRegisteredDeviceObjWeakReference = new WeakReference<RemoveRegisteredDeviceObj>(regObj);

        Context ctxt = regObj.getContext();
        Device device = regObj.getDevice();
        HttpStatusObject httpStatusObject = null;
            // remove scorer registration from Cloud
            httpStatusObject = InvokeAwsApiManager.DeviceDelete(device.getId(), AppHelper.getRealm(),
                    device.getLid(), device.getVid(), AWSCognitoManager.getInstance(ctxt).getCognitoId(), ctxt);
            // A 404 from the delete is treated like 200, so cleanup still runs; for example a 500
            // skips this block and 500 is what the callback receives.
            if (httpStatusObject.getStatusCode() == 200 || httpStatusObject.getStatusCode() == 404) {
                // Records an outcome label and flag for each sync event: conflict and failure set
                // false, while success, deleted and merged set true. Returning false from
                // onConflict tells the Cognito Sync client to cancel the synchronize.
                CustomSyncCallback callback = new CustomSyncCallback() {

                    @Override
                    public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                        this.setResultStr("success");
                        this.setResult(true);
                        Log.d("", "");
                    }

                    @Override
                    public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                        Log.d("", "");
                        this.setResultStr("conflict");
                        this.setResult(false);
                        return false;
                    }

                    @Override
                    public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                        Log.d("", "");
                        this.setResultStr("deleted");
                        this.setResult(true);
                        return false;
                    }

                    @Override
                    public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                        Log.d("", "");
                        this.setResultStr("merged");
                        this.setResult(true);
                        return false;
                    }

                    @Override
                    public void onFailure(DataStorageException dse) {
                        Log.d("", "");
                        this.setResultStr("failure");
                        this.setResult(false);
                    }
                };
                // Only this boolean decides the final status from here on.
                boolean delResult = AWSCognitoManager.getInstance(ctxt).removeDeviceFromCognitoDataset(device, callback);
                if (delResult == true) {
                    // The cloud status is replaced, so a cloud 404 followed by a successful
                    // dataset removal is reported as 200 "Success".
                    httpStatusObject = new HttpStatusObject(200, "", "Success");
                    // now since devices get deleted from cognito successfully, remove the device from
                    // from devices arraylist and registered devices array list. So user interface wont get affected
                    DeviceManager.getInstance().removeDevice(device.getId());
                    // Local lists change only after the dataset removal succeeds, so a failed
                    // removal leaves the device visible in the UI.
                    DeviceManager.getInstance().removeRegisteredDevice(device.getId());
                } else {
                    // A dataset failure is reported as 404 "Failed" even when the cloud delete
                    // returned 200.
                    httpStatusObject = new HttpStatusObject(404, "", "Failed");
                }
            }

        return httpStatusObject;
    }

    public static void RemoveRegisteredScorerDevice(Device device, HttpUrlCallback callback, Context context) {
        RemoveRegisteredDeviceObj removeRegisteredDeviceObj = new RemoveRegisteredDeviceObj(device, callback, context);
        // THREAD_POOL_EXECUTOR lets several removals run at once instead of queueing on the
        // default serial executor.
        new RemoveRegisteredDeviceAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, removeRegisteredDeviceObj);

    }
}
