package com.velrinia.device;

import com.amazonaws.mobileconnectors.cognito.Record;
import com.velrinia.AWSCognitoManager;
import com.velrinia.AWSIoTAccessKeyManager;
import com.velrinia.HttpStatusObject;
import com.velrinia.camera.InvokeAwsApiManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What the cloud helpers report back: dataset syncs, a failed device update, the kept IoT keys. */
public class CloudResultsTest extends DeviceTestBase {

    /** A failed sync is reported as a failure; a second sync (the e-mail address) is waited for. */
    @Test
    public void datasetSyncResults() throws Exception {
        signIn();
        AWSCognitoManager cognito = AWSCognitoManager.getInstance(app());
        setWifi(false);
        assertFalse(cognito.cognitoDatasetSynchronize("{\"device_list\":[]}"));
        assertFalse(cognito.AddEmailAddressToCognitoDataSet("me@example.com"));

        setWifi(true);
        assertTrue(cognito.AddEmailAddressToCognitoDataSet("me@example.com"));
        for (Record record : cognito.createScorerDataset().getAllRecords()) {
            assertFalse(record.getKey() + " not synced yet", record.isModified());
        }
    }

    /** A device update that fails gives its error code; keys set once stay set. */
    @Test
    public void deviceModifyFailureAndKeptKeys() {
        HttpStatusObject status = InvokeAwsApiManager.DeviceModify("SCORER-1", "arn", "unknown", "v1", "id", app());
        assertEquals("Error code:" + string(com.velrinia.R.string.err_code_aws_device_put_generic_exception),
                status.getErrCode());

        AWSIoTAccessKeyManager.getInstance().setAccessKey("AK");
        assertEquals("AK", AWSIoTAccessKeyManager.getInstance().getAccessKey());
    }
}
