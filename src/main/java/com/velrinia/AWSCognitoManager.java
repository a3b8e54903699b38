/*
 * Keeps one shared manager that ties the signed-in user's ID token to a Cognito identity pool and
 * uses the result to read and write a synced dataset of registered devices. A realm string picks
 * which set of pool, provider and role strings is used. Every dataset call first builds a fresh
 * credentials provider and sync manager through createScorerDataset, then changes the local
 * "devices" or "email" record and calls synchronize. Several methods block the calling thread,
 * polling a CustomSyncCallback once per second for up to 15 seconds until it reports a result
 * string. The device record is JSON shaped as {"device_list":[{"name","id","vid","lid"},...]}, and
 * entries are matched by id without regard to case.
 */
package com.velrinia;

import amazon.AppHelper;
import amazon.CustomSyncCallback;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSIdentityProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AWSCognitoManager
{

    /**
     * Lazily created shared instance. getInstance fills it and reinit clears it.
     */
    static AWSCognitoManager awsCognitoManager = null;
    static public CognitoUserAttributes getCognitoUserAttributes() {
        return cognitoUserAttributes;
    }

    static public void setCognitoUserAttributes(CognitoUserAttributes cua) {
        cognitoUserAttributes = cua;
    }

    /**
     * Static, so every instance and caller sees the same attributes object.
     */
    static CognitoUserAttributes cognitoUserAttributes = null;

    /**
     * Four realm sets (pub, crest, dev and biz) each hold an identity pool id, unauth and auth
     * role ARNs, and a user-pool provider name. The four getters below choose among them by the
     * current realm.
     */
    static String poolid_pub = "ap-northeast-1:YOUR_PUB_IDENTITY_POOL_ID";
    static String unauthRoleArn_pub = "arn:aws:iam::YOUR_ACCOUNT_ID:role/Cognito_VelriNiaUnauth_Role";
    static String authRoleArn_pub = "arn:aws:iam::YOUR_ACCOUNT_ID:role/Cognito_VelriNiaUnauth_Role";
    static String providerName_pub = "cognito-idp.ap-northeast-1.amazonaws.com/YOUR_PUB_USER_POOL_ID";

        static String poolid_crest = "ap-northeast-1:YOUR_CREST_IDENTITY_POOL_ID";
        static String unauthRoleArn_crest = "arn:aws:iam::YOUR_ACCOUNT_ID:role/Cognito_VelriNia_crest_Unauth_Role";
        static String authRoleArn_crest = "arn:aws:iam::YOUR_ACCOUNT_ID:role/Cognito_VelriNia_crest_Auth_Role";
        static String providerName_crest = "cognito-idp.ap-northeast-1.amazonaws.com/YOUR_CREST_USER_POOL_ID";

        static String poolid_dev = "ap-northeast-1:YOUR_DEV_IDENTITY_POOL_ID";
        static String unauthRoleArn_dev = "arn:aws:iam::YOUR_ACCOUNT_ID:role/Cognito_VelriNia_dev_Unauth_Role";
        static String authRoleArn_dev = "arn:aws:iam::YOUR_ACCOUNT_ID:role/Cognito_VelriNia_dev_Auth_Role";
        static String providerName_dev = "cognito-idp.ap-northeast-1.amazonaws.com/YOUR_DEV_USER_POOL_ID";

        static String poolid_biz = "ap-northeast-1:YOUR_BIZ_IDENTITY_POOL_ID";
        static String unauthRoleArn_biz = "arn:aws:iam::YOUR_ACCOUNT_ID:role/Cognito_VelriNia_biz_Unauth_Role";
        static String authRoleArn_biz = "arn:aws:iam::YOUR_ACCOUNT_ID:role/Cognito_VelriNia_biz_Auth_Role";
        static String providerName_biz = "cognito-idp.ap-northeast-1.amazonaws.com/YOUR_BIZ_USER_POOL_ID";



    /**
     * Application context passed to the credentials provider and the sync manager.
     */
    Context context = null;

    String snsToken = null;

    /**
     * Realm key used by the four getters below. Null, or any value they don't recognise, selects
     * the dev set.
     */
    String realm = null;
    String email = null;
    /**
     * Identity id cached by getCognitoId once it succeeds.
     */
    String cognitoId = null;
    /**
     * Holds the dataset opened by the latest createScorerDataset call.
     */
    Dataset cognitoDataSet = null;

    public AWSCognitoManager(Context context)
    {
        this.context = context;
    }
    public String getEmail()
    {
        return email;
    }
    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getRealm()
    {
        return realm;
    }
    public void setRealm(String realm)
    {
        this.realm = realm;
    }


    /**
     * Only the context from the first call after start-up or after reinit is kept. Later calls
     * return the same object and ignore ctxt.
     */
    static public AWSCognitoManager getInstance(Context ctxt)
    {

        if (awsCognitoManager == null) {
            awsCognitoManager = new AWSCognitoManager(ctxt);
            awsCognitoManager.cognitoDataSet = null;
        }

        return awsCognitoManager;
    }
    /**
     * Drops the shared instance, so the next getInstance builds a new one with a null realm and
     * cache, which means the dev set.
     */
    static public void reinit(){
        awsCognitoManager = null;
    }
    /**
     * Takes the JWT from the current session's ID token in AppHelper. It does not read the
     * snsToken field, and it throws if there is no current session.
     */
    public String getSnsToken() {
        return AppHelper.getCurrSession().getIdToken().getJWTToken();
    }

    public void setSnsToken(String snsToken)
    {
        this.snsToken = snsToken;
    }


    /**
     * Matching is case-insensitive. For example, "CREST" returns poolid_crest, while "staging"
     * falls through to poolid_dev.
     */
    public String getPoolId(){
        return realm == null ? poolid_dev :
                             (realm.equalsIgnoreCase("pub")) ? poolid_pub
                        : (realm.equalsIgnoreCase("dev"))  ? poolid_dev
                        : (realm.equalsIgnoreCase("crest")) ? poolid_crest
                        : (realm.equalsIgnoreCase("biz")) ? poolid_biz
                        : poolid_dev
                        ;
    }
    /**
     * Same realm rules as getPoolId. This value becomes the key in the provider's logins map.
     */
    public String getProviderName(){
        return realm == null ? providerName_dev :
                (realm.equalsIgnoreCase("pub")) ? providerName_pub
                        : (realm.equalsIgnoreCase("dev"))  ? providerName_dev
                        : (realm.equalsIgnoreCase("crest")) ? providerName_crest
                        : (realm.equalsIgnoreCase("biz")) ? providerName_biz
                        : providerName_dev
                ;
    }
    /**
     * Same realm rules as getPoolId.
     */
    public String getAuthArn(){
        return realm == null ? authRoleArn_dev :
                (realm.equalsIgnoreCase("pub")) ? authRoleArn_pub
                        : (realm.equalsIgnoreCase("dev"))  ? authRoleArn_dev
                        : (realm.equalsIgnoreCase("crest")) ? authRoleArn_crest
                        : (realm.equalsIgnoreCase("biz")) ? authRoleArn_biz
                        : authRoleArn_dev
                ;
    }
    /**
     * Same realm rules as getPoolId.
     */
    public String getUnAuthArn(){
        return realm == null ? unauthRoleArn_dev :
                (realm.equalsIgnoreCase("pub")) ? unauthRoleArn_pub
                        : (realm.equalsIgnoreCase("dev"))  ? unauthRoleArn_dev
                        : (realm.equalsIgnoreCase("crest")) ? unauthRoleArn_crest
                        : (realm.equalsIgnoreCase("biz")) ? unauthRoleArn_biz
                        : unauthRoleArn_dev
                ;
    }

    /**
     * Builds a caching provider for the realm's pool in the fixed AP_NORTHEAST_1 region and
     * registers the ID token under the realm's provider name, so credentials come from the
     * authenticated identity.
     */
    public AWSCredentialsProvider getCredentialProvider()
    {
        CognitoCachingCredentialsProvider credentialsProvider = null;

        try {
            String snsToken = getSnsToken();
            String poolid = getPoolId();
            String providerName = getProviderName();

             credentialsProvider = new CognitoCachingCredentialsProvider(context,
                    poolid, Regions.AP_NORTHEAST_1);

            Map<String, String> logins = new HashMap<String, String>();
            logins.put(providerName, snsToken);
            credentialsProvider.setLogins(logins);


        } catch (Exception ex) {
            ex.printStackTrace();
            credentialsProvider = null;
        }

        return credentialsProvider;
    }
    /**
     * Builds the provider the same way as getCredentialProvider but returns the concrete caching
     * type, which CognitoSyncManager needs. It also returns null on failure.
     */
    public CognitoCachingCredentialsProvider  getCachingCredentialProvider()
    {
        CognitoCachingCredentialsProvider credentialsProvider = null;

        try {
            String snsToken = getSnsToken();
            String poolid = getPoolId();
            String providerName = getProviderName();

            credentialsProvider = new CognitoCachingCredentialsProvider(context,
                    poolid, Regions.AP_NORTHEAST_1);

            Map<String, String> logins = new HashMap<String, String>();
            logins.put(providerName, snsToken);
            credentialsProvider.setLogins(logins);


        } catch (Exception ex) {
            ex.printStackTrace();
            credentialsProvider = null;
        }

        return credentialsProvider;
    }

    /**
     * Returns the cached id when one is set. Otherwise it logs in with the ID token and reads the
     * identity id. A failure leaves the cache null, so the next call tries again.
     */
    public String getCognitoId()
    {

        if (cognitoId != null) return cognitoId;
        cognitoId = null;
        try {
            String snsToken = getSnsToken();
            String poolid = getPoolId();
            String providerName = getProviderName();

            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context,
                    poolid, Regions.AP_NORTHEAST_1);

            Map<String, String> logins = new HashMap<String, String>();
            logins.put(providerName, snsToken);
            credentialsProvider.setLogins(logins);

            // getToken makes the identity provider contact the pool; after it, getIdentityId
            // returns the id for this login.
            AWSIdentityProvider provider = credentialsProvider.getIdentityProvider();
            provider.getToken();
            cognitoId = credentialsProvider.getIdentityId();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cognitoId;
    }
    /**
     * Credentials come from the shared instance, not from this object, so the shared instance's
     * realm chooses the pool. The sync region comes from AppHelper, which may differ from the
     * AP_NORTHEAST_1 used for credentials.
     */
    public CognitoSyncManager getCognitoSyncManager()
    {
        Regions region = AppHelper.getRegion();
        CognitoCachingCredentialsProvider credentialsProvider = AWSCognitoManager.getInstance(context).getCachingCredentialProvider();
        CognitoSyncManager client = new CognitoSyncManager(
                context,
                region,
                credentialsProvider);

        return client;
    }

    /**
     * Opens, or creates locally, the dataset named "VelriNia" through a newly built sync manager.
     * Each call builds new provider and manager objects.
     */
    public Dataset createScorerDataset()
    {
        cognitoDataSet = getCognitoSyncManager().openOrCreateDataset("VelriNia");

        cognitoDataSet.get("devices");

        return cognitoDataSet;
    }
    /**
     * Removes the local "devices" record, then starts an asynchronous sync. The outcome arrives
     * only through myCallback.
     */
    public void removeAllDevices(Dataset.SyncCallback myCallback) {

        Dataset dataset = createScorerDataset();
        dataset.remove("devices");
        dataset.synchronize(myCallback);
    }
    /**
     * Returns the new JSON string and does not write it to the dataset. Existing entries with the
     * device's id are dropped and the device is added at the end. For example, [A, B] plus B2 with
     * B's id gives [A, B2]. It returns null when device is null or when the stored JSON cannot be
     * parsed.
     */
    public String getDatasetJsonStrAfterDeviceAddition(Dataset dataset, Device device)
    {
        if (device == null) return null;
        String newJsonStr = null;
        JSONObject tempObject = new JSONObject();
        try {
            tempObject.put("name", device.getName());
            tempObject.put("id", device.getId());
            tempObject.put("vid", device.getVid());
            tempObject.put("lid", device.getLid());
        } catch (Exception ex) {
            tempObject = null;
        }
        if (tempObject == null) return null;

        String deviceStr = dataset.get("devices");

        // With no stored record, the result is a list holding only the new device.
        if (deviceStr != null) {
            try {
                JSONObject jsonDataset = new JSONObject(deviceStr);
                JSONArray jr = jsonDataset.getJSONArray("device_list");

                JSONArray newJr = new JSONArray();

                for (int i = 0; i < jr.length(); i++)
                {
                    // getString throws when any of the four fields is missing, so one malformed
                    // entry makes the whole method return null.
                    JSONObject obj = jr.getJSONObject(i);
                    obj.getString("name");
                    String id = obj.getString("id");
                    obj.getString("vid");
                    obj.getString("lid");

                    if (id.equalsIgnoreCase(device.getId()))
                        continue;
                    else{
                        newJr.put(obj);
                    }
                }

                newJr.put(tempObject);

                JSONObject newDevArray = new JSONObject();
                newDevArray.put("device_list", newJr);

                newJsonStr= newDevArray.toString();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else{
            try {
                JSONArray newJr = new JSONArray();
                newJr.put(tempObject);

                JSONObject newDevArray = new JSONObject();
                newDevArray.put("device_list", newJr);

                newJsonStr= newDevArray.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return newJsonStr;
    }
    /**
     * Builds the list from DeviceManager's registered devices rather than from the stored record,
     * then writes it to "devices", syncs, and waits up to 15 seconds. Returns the callback's
     * result flag, which is false on conflict or failure.
     */
    public boolean AddDeviceToCognitoDataSetv2(Device device)
    {

        Dataset dataset = createScorerDataset();
        boolean bResult = false;



        // Each handler records a result string that ends the polling loop, and a success flag.
        // Returning true from the merged, deleted and conflict handlers lets the sync go on.
        CustomSyncCallback myCallback = new CustomSyncCallback() {
            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> list) {
                setResultStr("merged");
                setResult(true);
                return true;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String s) {
                setResultStr("deleted");
                setResult(true);
                return true;
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> list) {

                List<Record> resolvedRecords = new ArrayList<>();

                for (SyncConflict conflict : list) {
                    // Each conflict is settled in favour of the server's record, so a concurrent
                    // remote change wins over this write, and the call then reports false.
                    resolvedRecords.add(conflict.resolveWithRemoteRecord());
                }
                dataset.resolve(resolvedRecords);

                setResultStr("conflict");
                setResult(false);
                return true;
            }

            @Override
            public void onSuccess(Dataset dataset, List<Record> list) {
                setResultStr("success");
                setResult(true);
            }

            @Override
            public void onFailure(DataStorageException e) {

                setResultStr("failure");
                setResult(false);
            }
        };

        JSONArray newJr = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", device.getName());
            jsonObject.put("id", device.getId());
            jsonObject.put("vid", device.getVid());
            jsonObject.put("lid", device.getLid());

            try {
                // Any registered device with the same id is skipped, so the new device appears
                // once, at the end.
                List<Device> devList =  DeviceManager.getInstance().getRegisteredDevices();
                for (int i = 0; i < devList.size(); i++)
                {
                    Device tempDevice = devList.get(i);
                    JSONObject tempObject = new JSONObject();
                    tempObject.put("name", tempDevice.getName());
                    tempObject.put("id", tempDevice.getId());
                    tempObject.put("vid", tempDevice.getVid());
                    tempObject.put("lid", tempDevice.getLid());

                    String id = tempDevice.getId();
                    if (id.equalsIgnoreCase(device.getId())) continue;
                    newJr.put(tempObject);

                }
                newJr.put(jsonObject);
            } catch (Exception ex) {
                // If reading the registered list fails part way, the new device is still appended
                // after the entries added before the failure.
                newJr.put(jsonObject);
            }
        }
        catch (Exception ex){
            newJr = null;
        }

        if (newJr != null)
        {
            try {
                JSONObject newDevArray = new JSONObject();
                newDevArray.put("device_list", newJr);

                String newJsonStr = newDevArray.toString();

                dataset.put("devices", newJsonStr);
                // synchronize returns at once; the loop below waits for a callback.
                dataset.synchronize(myCallback);

                // Wait up to 15 seconds for the sync callback to report a result.
                for (int i = 0; i < 15; i++){
                    String res = myCallback.getResultStr();
                    if (res.length() > 0){

                        break;
                    }
                    try {
                        Thread.sleep(1000, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }catch (Exception ex){
            }

            // If no callback arrives within 15 seconds, the callback's flag is returned as it
            // stands.
            bResult = myCallback.isResult();
        }

        return bResult;

    }

    /**
     * Syncs first so the server's value is present, then writes the email only when the record is
     * missing or empty, and never overwrites an existing one. Returns false if either sync fails,
     * conflicts or does not report in time. Waits up to about 30 seconds.
     */
    public boolean AddEmailAddressToCognitoDataSet(String emailAddress)
    {
        Dataset dataset = createScorerDataset();
        boolean bResult = false;

        CustomSyncCallback myCallback = new CustomSyncCallback() {
            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> list) {
                setResultStr("merged");
                setResult(true);
                return true;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String s) {
                setResultStr("deleted");
                setResult(true);
                return true;
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> list) {

                List<Record> resolvedRecords = new ArrayList<>();

                for (SyncConflict conflict : list) {
                    resolvedRecords.add(conflict.resolveWithRemoteRecord());
                }
                dataset.resolve(resolvedRecords);

                setResultStr("conflict");
                setResult(false);
                return true;
            }

            @Override
            public void onSuccess(Dataset dataset, List<Record> list) {
                setResultStr("success");
                setResult(true);
            }

            @Override
            public void onFailure(DataStorageException e) {

                setResultStr("failure");
                setResult(false);
            }
        };
        dataset.synchronize(myCallback);

        for (int i = 0; i < 15; i++){
            String res = myCallback.getResultStr();
            if (res.length() > 0){

                break;
            }
            try {
                Thread.sleep(1000, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        // Only a successful or merged first sync leads on to the email check.
        if (myCallback.isResult()) {
            String email = dataset.get("email");

            if ((email == null)||(email.length() == 0))
            {

                // Clearing the string makes the next loop wait for the second sync. The flag still
                // holds true until that callback runs.
                myCallback.setResultStr("");
                dataset.put("email", emailAddress);
                dataset.synchronize(myCallback);

                for (int i = 0; i < 15; i++) {
                    String res = myCallback.getResultStr();
                    if (res.length() > 0) {
                        break;
                    }
                    try {
                        Thread.sleep(1000, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }

        bResult = myCallback.isResult();
        return bResult;
    }
    /**
     * Replaces the whole "devices" record with jsonStr in two steps: first it removes the record
     * and syncs, then it writes the new value and syncs again. Each step waits up to 15 seconds.
     * Returns false if either step fails or conflicts.
     */
    public boolean cognitoDatasetSynchronize(String jsonStr)
    {

        Dataset dataset = createScorerDataset();
        boolean bResult = false;



        CustomSyncCallback myCallback = new CustomSyncCallback() {
            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> list) {
                // Returning false here and in onDatasetDeleted stops the sync, although the flag
                // still reports true.
                setResultStr("merged");
                setResult(true);
                return false;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String s) {
                setResultStr("deleted");
                setResult(true);
                return false;
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> list) {

                List<Record> resolvedRecords = new ArrayList<>();

                for (SyncConflict conflict : list) {
                    resolvedRecords.add(conflict.resolveWithRemoteRecord());
                }
                dataset.resolve(resolvedRecords);

                setResultStr("conflict");
                setResult(false);
                return true;
            }

            @Override
            public void onSuccess(Dataset dataset, List<Record> list) {
                setResultStr("success");
                setResult(true);
            }

            @Override
            public void onFailure(DataStorageException e) {

                setResultStr("failure");
                setResult(false);
            }
        };

        // removeAllDevices opens its own Dataset object, separate from the local dataset that is
        // written below, for the same "VelriNia" name.
        removeAllDevices(myCallback);

        for (int i = 0; i < 15; i++){
            String res = myCallback.getResultStr();
            if (res.length() > 0){

                break;
            }
            try {
                Thread.sleep(1000, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (myCallback.isResult()) {

            // Both fields are reset so that only the second sync's outcome is returned.
            myCallback.setResultStr("");
            myCallback.setResult(false);

            dataset.put("devices", jsonStr);
            dataset.synchronize(myCallback);

        }

        // If the first step failed, the result string is already set, so this loop exits on its
        // first pass.
        for (int i = 0; i < 15; i++){
            String res = myCallback.getResultStr();
            if (res.length() > 0){
                break;
            }
            try {
                Thread.sleep(1000, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        bResult = myCallback.isResult();

        return bResult;
    }
    /**
     * Writes jsonStr and starts the sync, but does not wait for it. True means only that a dataset
     * was opened; the real outcome goes to myCallback.
     */
    public boolean cognitoDatasetSynchronize(String jsonStr, Dataset.SyncCallback myCallback)
    {

        Dataset dataset = createScorerDataset();
        boolean bResult = false;

        if (dataset != null) {
            dataset.put("devices", jsonStr);
            dataset.synchronize(myCallback);
            bResult = true;
        }

        return bResult;
    }
    /**
     * Syncs, waits up to 15 seconds, and returns the local "devices" JSON. It returns the literal
     * "failure" when the sync fails, and null when the record is missing. Callers must check for
     * "failure" before parsing.
     */
    public String getRegisteredDeviceFromCognitoDataset()
    {
        boolean bSyncFailed = false;
        Dataset dataset = createScorerDataset();

        if (dataset != null) {

            CustomSyncCallback myCallback = new CustomSyncCallback() {
                @Override
                public boolean onDatasetsMerged(Dataset dataset, List<String> list) {
                    setResultStr("merged");
                    setResult(true);

                    return true;
                }

                @Override
                public boolean onDatasetDeleted(Dataset dataset, String s) {
                    setResultStr("deleted");
                    setResult(true);

                    return false;
                }

                @Override
                public boolean onConflict(Dataset dataset, List<SyncConflict> list) {

                    Log.d("", "");

                    List<Record> resolvedRecords = new ArrayList<>();

                    for (SyncConflict conflict : list) {
                        resolvedRecords.add(conflict.resolveWithRemoteRecord());
                    }
                    dataset.resolve(resolvedRecords);

                    setResultStr("conflict");
                    setResult(false);
                    return true;
                }

                @Override
                public void onSuccess(Dataset dataset, List<Record> list) {
                    try {
                        String jsonData = dataset.get("devices");
                        Log.d("Devices", jsonData);
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                    setResultStr("success");
                    setResult(true);
                }

                // The flag is set true even on failure. The caller relies on the result string
                // instead.
                @Override
                public void onFailure(DataStorageException e) {

                    setResultStr("failure");
                    setResult(true);
                }
            };

            dataset.synchronize(myCallback);

            for (int i = 0; i < 15; i++){
                String res = myCallback.getResultStr();
                if (res.length() > 0){

                    // A timeout leaves bSyncFailed false, so the local value, which may be stale,
                    // is returned.
                    if (res.equalsIgnoreCase("failure")){
                        bSyncFailed = true;
                    }

                    break;
                }
                try {
                    Thread.sleep(1000, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (bSyncFailed){
                return "failure";
            }

            return dataset.get("devices");
        }

        return null;
    }

    /**
     * Starts a sync and returns true without waiting. The result arrives only through myCallback.
     */
    public boolean syncWithAWSCongnitoSet(Dataset.SyncCallback myCallback)
    {
        boolean result = false;

        Dataset dataset = createScorerDataset();
        if (dataset == null) return false;

        dataset.synchronize(myCallback);

        dataset.get("devices");

        result = true;
        return result;
    }

    /**
     * Filters the device out of the local record, then uses the blocking
     * cognitoDatasetSynchronize, which takes up to about 30 seconds. A missing or malformed
     * record, or a failed sync, gives false.
     */
    public boolean removeDeviceFromCognitoDataset(Device device, Dataset.SyncCallback myCallback)
    {
        boolean result = false;

        if (device == null) return false;

        Dataset dataset = createScorerDataset();

        String deviceStr = dataset.get("devices");
        result = true;

        try {
            JSONObject jsonDataset = new JSONObject(deviceStr);
            JSONArray jr = jsonDataset.getJSONArray("device_list");

            JSONArray newJr = new JSONArray();

            for (int i = 0; i < jr.length(); i++)
            {
                JSONObject obj = jr.getJSONObject(i);
                obj.getString("name");
                String id = obj.getString("id");
                obj.getString("vid");
                obj.getString("lid");

                if (id.equalsIgnoreCase(device.getId()))
                    continue;
                else{
                    newJr.put(obj);
                }
            }

            JSONObject newDevArray = new JSONObject();
            newDevArray.put("device_list", newJr);

            String newJsonStr= newDevArray.toString();

            result = cognitoDatasetSynchronize(newJsonStr);

        }catch (Exception ex){
            result = false;
        }

        return result;
    }
    /**
     * Reads only the local copy; nothing is synced.
     */
    public String getDatasetJsonStr(Dataset dataset)
    {
        return dataset.get("devices");
    }
    /**
     * Returns the list without the device's id and leaves the dataset unchanged. A null device
     * returns the stored string as it is. A missing or unparsable record returns null.
     */
    public String getDatasetJsonStrAfterDeviceRemoval(Dataset dataset, Device device)
    {
        if (device == null) return getDatasetJsonStr(dataset);
        String newJsonStr = null;
        String deviceStr = dataset.get("devices");


            try {
                JSONObject jsonDataset = new JSONObject(deviceStr);
                JSONArray jr = jsonDataset.getJSONArray("device_list");

                JSONArray newJr = new JSONArray();

                for (int i = 0; i < jr.length(); i++)
                {
                    JSONObject obj = jr.getJSONObject(i);
                    obj.getString("name");
                    String id = obj.getString("id");
                    obj.getString("vid");
                    obj.getString("lid");

                    if (id.equalsIgnoreCase(device.getId()))
                        continue;
                    else{
                        newJr.put(obj);
                    }
                }

                JSONObject newDevArray = new JSONObject();
                newDevArray.put("device_list", newJr);

                newJsonStr= newDevArray.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        return newJsonStr;
    }
}
