package com.velrinia;

// Result of an HTTP / cloud call: status code, data read and a message to show
public class HttpStatusObject {

    public int statusCode;
    String data = null;
    String statusMessage = null;
    String errCode = null;

    public HttpStatusObject(int statusCode, String data, String statusMessage) {
        this.statusCode = statusCode;
        this.data = data;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getData() {
        return data;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }
}
