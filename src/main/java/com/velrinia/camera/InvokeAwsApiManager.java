/*
 * Sends device registration, update, deletion and lookup requests to an AWS API Gateway endpoint
 * and turns each reply into an HttpStatusObject. Each request method builds an ApiRequest with
 * JSON content headers and the device's identity values, sent as parameters, headers or a JSON
 * body. It then hands the request to executeAwsApi, which gets credentials from AWSCognitoManager
 * and runs the request through the generated client for the caller's realm. Every reply is reduced
 * to the first line of its body, and a status is chosen from the HTTP code and from "code" or
 * "result" fields in that JSON. All methods are static and keep no state between calls.
 */
package com.velrinia.camera;

import VelriNia.DevscorerapiClient;

import GallaDor.BizCFscorerapiClient;

import GarvoTix.CrestscorerapiClient;

import ValmeLor.PubscorerapiClient;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.velrinia.AWSCognitoManager;
import com.velrinia.HttpStatusObject;
import com.velrinia.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static helpers only; each call builds its own request and client, so calls do not depend on one
 * another or on call order.
 */
public class InvokeAwsApiManager {
    /**
     * Picks the generated client class by comparing realm case-insensitively with four names, e.g.
     * "PUB" builds PubscorerapiClient, and executes req_obj through it. An unmatched realm returns
     * null, and a null realm throws here. Callers run this inside a try, so either case ends in
     * their generic Exception handler once they touch the response.
     */
    public static ApiResponse
    executeAwsApi(ApiRequest req_obj, String realm, Context context) {
        AWSCredentialsProvider credentialsProvider;
        // Credentials are fetched on every call, so each request is signed with whatever provider
        // the manager holds at that moment.
        AWSCognitoManager manObj = AWSCognitoManager.getInstance(context);
        credentialsProvider = manObj.getCredentialProvider();

        // Instantiate api client factory

        final ApiClientFactory factory = new ApiClientFactory()
                .credentialsProvider(credentialsProvider);

        // Build the api client matching the realm; unknown realms yield null
        ApiResponse response = null;
        // The nested else branches are tested in order and stop at the first match, so at most one
        // client is built and executed.
        if (realm.equalsIgnoreCase("dev")) {
            final DevscorerapiClient client = factory.build(DevscorerapiClient.class);
            response = client.execute(req_obj);
        }else{
            if (realm.equalsIgnoreCase("pub")) {
                final PubscorerapiClient client = factory.build(PubscorerapiClient.class);
                response = client.execute(req_obj);
            }else {
                if (realm.equalsIgnoreCase("crest")) {
                    final CrestscorerapiClient client = factory.build(CrestscorerapiClient.class);
                    response = client.execute(req_obj);
                }else {
                    if (realm.equalsIgnoreCase("biz")) {
                        final BizCFscorerapiClient client = factory.build(BizCFscorerapiClient.class);
                        response = client.execute(req_obj);
                    }
                }
            }
        }
        return response;
    }

    /**
     * Registers a device with a POST to /scorer/devices/. The challenge code, realm, physical id
     * and virtual id go through withParameters, not a body. The result carries the HTTP status on
     * success, the server's "code" on a reported error, or a fixed local code (5007, 5001, 7001)
     * otherwise.
     */
    public static HttpStatusObject DeviceRegister(String deviceId, String challengeCode,
                                                  String realm, String Vid, Context context) {
        HttpStatusObject retval;
        AWSCredentialsProvider credentialsProvider;
        AWSCognitoManager manObj = AWSCognitoManager.getInstance(context);
        credentialsProvider = manObj.getCredentialProvider();

        // Instantiate api client factory

        final ApiClientFactory factory = new ApiClientFactory()
               .credentialsProvider(credentialsProvider);


               ApiRequest req_obj = new ApiRequest();
                Map<String, String> headersMap = new ArrayMap<>();
                headersMap.put("Content-Type","application/json");
                headersMap.put("Accept","application/json");
        headersMap.put("challengeCode",challengeCode);
        headersMap.put("realm",realm);
        headersMap.put("physicalId",deviceId);
        headersMap.put("virtualId",Vid);

        // The same map holds both the content headers and the device identity, so all of it is
        // passed as request parameters.
        req_obj.withParameters(headersMap);
        req_obj.withHttpMethod(HttpMethodName.POST);
        String resource = "/scorer/devices/";
        req_obj.withPath(resource);

        //To execute the request:
        try {
            ApiResponse response = executeAwsApi(req_obj, realm, context);

            // A null response from an unmatched realm throws a NullPointerException here, which
            // lands in the generic handler and yields 7001.
            InputStream inputStream = response.getContent();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            // Only the first line of the response body is read
            if ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();

            String dataRead = sb.toString();
            int statusCode = response.getStatusCode();
            // -1 marks "no server error code". It is only replaced when the status is 200 and the
            // body parses as JSON with an integer "code". Parse failures are swallowed, so a 200
            // with a non-JSON body counts as success.
            int errCode = -1;

            if(statusCode == 200) {
                //check for error code here
                try {
                    JSONObject jsobj = new JSONObject(dataRead);
                    errCode = jsobj.getInt("code");
                }catch(Exception e){

                }
            }

            // Three outcomes. A 200 with {"code":12} gives status 12 and "Error code:12". A 200
            // without a positive code gives 200 and the HTTP status text. Any other status, e.g.
            // 403, still has errCode -1 and ends in the next branch as 5007.
            if (errCode > 0){
                retval = new HttpStatusObject(errCode, dataRead, context.getResources().getString(R.string.registration_failed));
                retval.statusCode = errCode;
                retval.setErrCode("Error code:" + errCode);
            } else {
                if (statusCode != 200) {
                    // The constructor receives errCode (-1), and statusCode is then replaced with
                    // 5007 so callers see a fixed server-error value.
                    retval = new HttpStatusObject(errCode, dataRead, context.getResources().getString(R.string.registration_failed));
                    retval.statusCode = 5007;
                    retval.setErrCode("Error code:" + context.getResources().getString(R.string.err_code_aws_api_server_internal_error));
                } else {
                    retval = new HttpStatusObject(statusCode, dataRead, response.getStatusText());
                }
            }
        }catch(ApiClientException ce){
            retval = new HttpStatusObject(5001, null, context.getResources().getString(R.string.registration_failed));
            retval.setErrCode("Error code:" + context.getResources().getString(R.string.err_code_aws_api_device_post_exception));
        }catch (Exception e){
            Log.d("","");
            retval = new HttpStatusObject(7001, null, context.getResources().getString(R.string.registration_failed));
            retval.setErrCode("Error code:" + context.getResources().getString(R.string.err_code_aws_device_post_generic_exception));
        }

        return retval;
    }


    /**
     * Updates a device with a PUT to /scorer/devices/, carrying a JSON body of physicalId,
     * virtualId, realm, cert_arn and cognitoId. Exceptions give status -1 instead of the numbered
     * codes used by DeviceRegister.
     */
    public static HttpStatusObject DeviceModify(String deviceId, String cert_arn, String realm,
                                                  String vid, String cognito_userId,
                                                  Context context) {
        HttpStatusObject retval;
        AWSCredentialsProvider credentialsProvider;
        AWSCognitoManager manObj = AWSCognitoManager.getInstance(context);
        credentialsProvider = manObj.getCredentialProvider();

        // Instantiate api client factory

        final ApiClientFactory factory = new ApiClientFactory()
                .credentialsProvider(credentialsProvider);


        ApiRequest req_obj = new ApiRequest();
        Map<String, String> headersMap = new ArrayMap<>();
        headersMap.put("Content-Type","application/json");
        headersMap.put("Accept","application/json");

        JSONObject json = new JSONObject();
        // A failed put is only printed. The body is then sent with whichever keys were added
        // before the failure.
        try {
            json.put("physicalId", deviceId);
            json.put("virtualId", vid);
            json.put("realm", realm);
            json.put("cert_arn", cert_arn);
            json.put("cognitoId", cognito_userId);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        String jsonstr = json.toString();

        // Content-Length counts encoded bytes, not characters. On Android the default charset is
        // UTF-8, so a value holding "é" adds 2 bytes, not 1.
        int payloadlen = jsonstr.getBytes().length;
        headersMap.put("Content-Length",String.valueOf(payloadlen));
        req_obj.withHeaders(headersMap);
        req_obj.withParameters(headersMap);
        req_obj.withBody(jsonstr);
        req_obj.withHeaders(headersMap);

        req_obj.withHttpMethod(HttpMethodName.PUT);
        String resource = "/scorer/devices/";
        req_obj.withPath(resource);

        //To execute the request:
        try {
            ApiResponse response = executeAwsApi(req_obj, realm, context);
            InputStream inputStream = response.getContent();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            // Only the first line of the response body is read
            if ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();

            String dataRead = sb.toString();
            int statusCode = response.getStatusCode();
            int errCode = -1;

            // Only a 200 is checked for an embedded "code".
            if(statusCode == 200) {
                //check for error code here
                try {
                    JSONObject jsobj = new JSONObject(dataRead);
                    errCode = jsobj.getInt("code");
                }catch(Exception e){

                }
            }

            // Unlike DeviceRegister, a non-200 status without a code is passed straight through,
            // e.g. a 404 reply yields status 404 with its status text.
            if (errCode > 0){
                retval = new HttpStatusObject(errCode, dataRead, context.getResources().getString(R.string.registration_failed));
                retval.setErrCode("Error code:" + errCode);
            } else {
                    retval = new HttpStatusObject(statusCode, dataRead, response.getStatusText());
            }
            return retval;
        }catch(ApiClientException ce){
            retval = new HttpStatusObject(
                    -1,
                    null,
                    context.getResources().getString(R.string.registration_failed));
            retval.setErrCode("Error code:" + context.getResources().getString(R.string.err_code_aws_api_device_put_exception));
        }catch (Exception e){
            Log.d("","");
            retval = new HttpStatusObject(
                    -1,
                    null,
                    context.getResources().getString(R.string.registration_failed));
            retval.setErrCode("Error code:" + context.getResources().getString(R.string.err_code_aws_device_put_generic_exception));
        }
        return retval;
    }


    /**
     * Removes a device with a DELETE to scorer/devices/ followed by the logical id, also sending
     * realm, virtualId, logicalId and cognitoId as a JSON body. The outcome is read from the
     * body's "result" field, not from the HTTP status.
     */
    public static HttpStatusObject DeviceDelete(String deviceId, String realm, String lid,
                                                String vid, String cognito_userId,
                                                Context context) {
        // This default is replaced on every path below, so it is never what the method returns.
        HttpStatusObject retval = new HttpStatusObject(500, "", "failure");
        AWSCredentialsProvider credentialsProvider;
        AWSCognitoManager manObj = AWSCognitoManager.getInstance(context);
        credentialsProvider = manObj.getCredentialProvider();

        // Instantiate api client factory

        final ApiClientFactory factory = new ApiClientFactory()
                .credentialsProvider(credentialsProvider);


        ApiRequest req_obj = new ApiRequest();
        Map<String, String> headersMap = new ArrayMap<>();
        headersMap.put("Content-Type","application/json");
        headersMap.put("Accept","application/json");

        JSONObject json = new JSONObject();
        try {
            json.put("realm", realm);
            json.put("virtualId", vid);
            json.put("realm", realm);
            json.put("logicalId", lid);
            json.put("cognitoId", cognito_userId);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        String jsonstr = json.toString();

        // The same byte count rule as in DeviceModify applies: the length is measured on the
        // default-charset encoding of the JSON text.
        int payloadlen = jsonstr.getBytes().length;
        headersMap.put("Content-Length",String.valueOf(payloadlen));
        req_obj.withHeaders(headersMap);
        req_obj.withParameters(headersMap);
        req_obj.withBody(jsonstr);
        req_obj.withHeaders(headersMap);
        req_obj.withHttpMethod(HttpMethodName.DELETE);
        String resource = "scorer/devices/" + lid;
        req_obj.withPath(resource);

        //To execute the request:
        try {
            ApiResponse response = executeAwsApi(req_obj, realm, context);

            InputStream inputStream = response.getContent();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            // Only the first line of the response body is read
            if ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();

            String dataRead = sb.toString();
            int statusCode = response.getStatusCode();

            // "ok" in any letter case gives 200. Any other result uses the integer "code", e.g.
            // {"result":"fail","code":7} gives status 7 and "Error code:7". A missing field or a
            // non-JSON body gives 500 with the HTTP status text.
            try {
                JSONObject jsonObj = new JSONObject(dataRead);
                String result = jsonObj.getString("result");
                if(result.equalsIgnoreCase("ok")) {
                    retval = new HttpStatusObject(200, dataRead, response.getStatusText());
                }else{
                    int code = jsonObj.getInt("code");
                    retval = new HttpStatusObject(code, dataRead, context.getResources().getString(R.string.unregistration_failed));
                    retval.setErrCode("Error code:" + code);
                }
            }catch (Exception e){
                retval = new HttpStatusObject(500, dataRead, response.getStatusText());
            }

        }catch(ApiClientException ce){
            retval = new HttpStatusObject(
                    -1,
                    null,
                    context.getResources().getString(R.string.unregistration_failed));
            retval.setErrCode("Error code:" + context.getResources().getString(R.string.err_code_aws_api_device_delete_exception));
        }catch (Exception e){
            Log.d("","");
            retval = new HttpStatusObject(
                    -1,
                    null,
                    context.getResources().getString(R.string.unregistration_failed));
            retval.setErrCode("Error code:" + context.getResources().getString(R.string.err_code_aws_device_delete_generic_exception));
        }
        return retval;
    }

    /**
     * Looks up a device with a GET to scorer/devices/ followed by the physical id. Realm, virtual
     * id, logical id and Cognito id are sent as headers. Like DeviceDelete, the result comes from
     * the body's "result" and "code" fields.
     */
    public static HttpStatusObject DeviceOptions(String deviceId, String realm, String lid,
                                                  String vid, String cognito_userId,
                                                  Context context) {
        HttpStatusObject retval;
        AWSCredentialsProvider credentialsProvider;
        AWSCognitoManager manObj = AWSCognitoManager.getInstance(context);
        credentialsProvider = manObj.getCredentialProvider();

        // Instantiate api client factory

        final ApiClientFactory factory = new ApiClientFactory()
                .credentialsProvider(credentialsProvider);


        ApiRequest req_obj = new ApiRequest();
        // This 500 "failure" object is what the method returns when sending or reading throws,
        // because the outer catch below leaves retval untouched.
        retval = new HttpStatusObject(500, "", "failure");
        Map<String, String> headersMap = new ArrayMap<>();
        headersMap.put("Content-Type","application/json");
        headersMap.put("Accept","application/json");
        headersMap.put("realm",realm);
        headersMap.put("virtualId",vid);
        headersMap.put("logicalId",lid);
        headersMap.put("cognitoId",cognito_userId);

        // No body is attached, so the identity values reach the server only through these headers.
        req_obj.withHeaders(headersMap);
        req_obj.withHttpMethod(HttpMethodName.GET);
        String resource = "scorer/devices/" + deviceId;
        req_obj.withPath(resource);

        //To execute the request:
        try {
            ApiResponse response = executeAwsApi(req_obj, realm, context);

            InputStream inputStream = response.getContent();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            // Only the first line of the response body is read
            if ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();

            String dataRead = sb.toString();
            int statusCode = response.getStatusCode();

            // Result handling mirrors DeviceDelete, except that the reply message is always the
            // HTTP status text and no error code string is set.
            try {
                JSONObject jsonObj = new JSONObject(dataRead);
                String result = jsonObj.getString("result");
                if(result.equalsIgnoreCase("ok")) {
                    retval = new HttpStatusObject(200, dataRead, response.getStatusText());
                }else{
                    // The code is read as text and parsed, and Android's org.json coerces a
                    // numeric value to its text. "404" becomes 404, while a non-numeric code
                    // throws NumberFormatException and falls to the 500 below.
                    String code = jsonObj.getString("code");
                    retval = new HttpStatusObject(Integer.parseInt(code), dataRead, response.getStatusText());
                }
            }catch (Exception e){
                retval = new HttpStatusObject(500, dataRead, response.getStatusText());
            }

        }catch(Exception ce){
            Log.d("","");
        }
        return retval;
    }
}
