/*
 * Small replacement written for this project, standing in for the AWS API Gateway
 * mobile connector library (not served by any registry). Only the members the app calls.
 */
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.http.HttpMethodName;

import java.util.LinkedHashMap;
import java.util.Map;

/** A request for ApiClientFactory-built clients: method, path, query parameters, headers, body. */
public class ApiRequest {
    private HttpMethodName httpMethod = HttpMethodName.GET;
    private String path = "";
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String body;

    public ApiRequest() {
    }

    public ApiRequest withHttpMethod(HttpMethodName httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public ApiRequest withPath(String path) {
        this.path = path;
        return this;
    }

    /** Query string parameters; added to those given before. */
    public ApiRequest withParameters(Map<String, String> parameters) {
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
        return this;
    }

    /** Request headers; added to those given before. */
    public ApiRequest withHeaders(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }

    /** Request body, sent as UTF-8. */
    public ApiRequest withBody(String body) {
        this.body = body;
        return this;
    }

    HttpMethodName getHttpMethod() {
        return httpMethod;
    }

    String getPath() {
        return path;
    }

    Map<String, String> getParameters() {
        return parameters;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    String getBody() {
        return body;
    }
}
