/*
 * Background task that synchronizes one Cognito dataset for the current identity. It builds a
 * CognitoSyncManager from AppHelper's region and AWSCognitoManager's caching credentials provider,
 * opens or creates the dataset named below, and calls synchronize.
 */
package com.velrinia;

import amazon.AppHelper;
import amazon.CustomSyncCallback;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.regions.Regions;

public class TestCognitoDataAsyncTask extends AsyncTask<Context, Void, Void>  {

    @Override
    protected Void doInBackground(Context... params) {
        Context ctxt = params[0];

        Regions region = AppHelper.getRegion();

        CognitoCachingCredentialsProvider credentialsProvider = AWSCognitoManager.getInstance(ctxt).getCachingCredentialProvider();

        CognitoSyncManager client = new CognitoSyncManager(ctxt, region, credentialsProvider);

        // Creates the local dataset if it does not exist yet, otherwise opens the existing one.
        Dataset cognitoDataSet = client.openOrCreateDataset("VelriNia");

        CustomSyncCallback syncCallback = null;

        // synchronize gets a null callback and doInBackground returns null with no onPostExecute,
        // so the task reports no outcome to its caller.
        cognitoDataSet.synchronize(syncCallback);

        return null;
    }
}
