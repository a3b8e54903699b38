/*
 * Small replacement written for this project, standing in for the AWS API Gateway
 * mobile connector library (not served by any registry). Only the members the app calls.
 */
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonClientException;

/** Thrown by execute(ApiRequest) when the request could not be sent or its answer not read. */
public class ApiClientException extends AmazonClientException {
    private static final long serialVersionUID = 1L;

    public ApiClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
