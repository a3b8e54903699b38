/*
 * Small replacement written for this project, standing in for the AWS API Gateway
 * mobile connector library (not served by any registry). Only the members the app calls.
 */
package com.amazonaws.mobileconnectors.apigateway;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** The answer to an ApiRequest: status code, status text and the raw body. */
public class ApiResponse {
    private final int statusCode;
    private final String statusText;
    private final byte[] content;

    ApiResponse(int statusCode, String statusText, byte[] content) {
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    /** The body as read from the server (a new stream on each call). */
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }
}
