/*
 * Small replacement written for this project, standing in for the AWS API Gateway
 * mobile connector library (not served by any registry). Only the members the app calls.
 */
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an API client method with the resource path and HTTP method it stands for. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Operation {
    String path();

    String method();
}
