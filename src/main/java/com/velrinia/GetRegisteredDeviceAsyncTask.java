/*
 * Fetches the registered scorer devices from the Cognito dataset on a background thread and fills
 * DeviceManager's registered list from the returned JSON. The resulting HttpStatusObject goes to
 * the caller's callback on the main thread. GetRegisteredScorerDevices builds the request object
 * and starts the task, and doInBackground stores that object so onPostExecute can find the
 * callback.
 */
package com.velrinia;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRegisteredDeviceAsyncTask extends AsyncTask<GetDevicesFromCognitoObj, Void, HttpStatusObject> {


    GetDevicesFromCognitoObj getDevicesFromCognitoObj;

    public GetDevicesFromCognitoObj getGetDevicesFromCognitoObj() {
        return getDevicesFromCognitoObj;
    }

    public void setGetDevicesFromCognitoObj(GetDevicesFromCognitoObj getDevicesFromCognitoObj) {
        this.getDevicesFromCognitoObj = getDevicesFromCognitoObj;
    }


    protected void onProgressUpdate() {
        Log.d("", "Entered on Progress Update");
    }

    @Override
    protected void onPostExecute(HttpStatusObject httpStatusObject) {
        // Reads the request saved in doInBackground. The callback may be null, in which case the
        // result is dropped.
        HttpUrlCallback callback = getGetDevicesFromCognitoObj().getCallback();
        if (callback != null)
            callback.onCompletion(httpStatusObject);
    }

    /**
     * Expects an object holding a device_list array whose entries have name, id, vid and lid, plus
     * an optional type. A missing required field throws, and the catch sits outside the loop, so
     * entries before it are kept and the rest are skipped. Each device goes through
     * addRegisteredDevice, so a repeated id replaces the earlier entry.
     */
    public static void populateRegisteredDeviceFromJson(String jsonData)
    {
        try {
            JSONObject jo = new JSONObject(jsonData);
            JSONArray jr = jo.getJSONArray("device_list");
            for (int i = 0; i < jr.length(); i++) {
                JSONObject obj = jr.getJSONObject(i);
                String name = obj.getString("name");
                String id = obj.getString("id");
                String vid = obj.getString("vid");
                String lid = obj.getString("lid");
                Device tempDevice = new Device(name,id,vid,lid);

                try {
                    // type is optional; when it is absent, the device's type is set to null and
                    // the entry is still added.
                    String type = obj.getString("type");
                    tempDevice.setType(type);
                }
                catch(Exception e){
                    tempDevice.setType(null);
                }


                //add to the device manager's registered device list
                DeviceManager.getInstance().addRegisteredDevice(tempDevice);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected HttpStatusObject doInBackground(GetDevicesFromCognitoObj... params) {
        HttpStatusObject result = null;

        GetDevicesFromCognitoObj regObj = params[0];
        setGetDevicesFromCognitoObj(regObj);

        Context ctxt  = regObj.getContext();

        AWSCognitoManager mgr = AWSCognitoManager.getInstance(ctxt);
        String jsonData = mgr.getRegisteredDeviceFromCognitoDataset();
        if (jsonData!=null) {
            // The literal text failure, in any case, means the sync failed: it maps to 404 and
            // clears the sync flag.
            if (jsonData.equalsIgnoreCase("failure")) {
                result = new HttpStatusObject(404, jsonData, "Failure");
                DeviceManager.getInstance().setWasCognitoSyncSuccessfull(false);
            } else {
                // Any other text is treated as JSON: 200 is reported and the registered list is
                // refilled before the flag is set, even if parsing fails inside
                // populateRegisteredDeviceFromJson.
                result = new HttpStatusObject(200, jsonData, "Success");
                populateRegisteredDeviceFromJson(jsonData);
                DeviceManager.getInstance().setWasCognitoSyncSuccessfull(true);
            }
        }
        else
        {
            DeviceManager.getInstance().setWasCognitoSyncSuccessfull(true);
            result = new HttpStatusObject(404, jsonData, "Failure");
        }

        return result;
    }


    /**
     * The callback later receives the status through onPostExecute. THREAD_POOL_EXECUTOR lets this
     * task run alongside other AsyncTasks instead of waiting in the default serial queue.
     */
    public static void GetRegisteredScorerDevices(HttpUrlCallback callback, Context ctxt) {

        GetDevicesFromCognitoObj getDevicesFromCognitoObj  = new GetDevicesFromCognitoObj(callback, ctxt);
        GetRegisteredDeviceAsyncTask getRegisteredDeviceAsyncTask = new  GetRegisteredDeviceAsyncTask();
        getRegisteredDeviceAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getDevicesFromCognitoObj);

    }
}
