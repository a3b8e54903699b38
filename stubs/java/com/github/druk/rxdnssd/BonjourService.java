/*
 * Small replacement written for this project, standing in for the RxDnssd library
 * (com.github.druk:rxdnssd, not served by any registry). Only the members the app calls;
 * registration hands on to Android's NsdManager.
 */
package com.github.druk.rxdnssd;

/** A DNS-SD service: instance name, registration type (e.g. "_http._tcp") and port. */
public class BonjourService {
    private final String serviceName;
    private final String regType;
    private final int port;

    public BonjourService(String serviceName, String regType, int port) {
        this.serviceName = serviceName;
        this.regType = regType;
        this.port = port;
    }

    String getServiceName() {
        return serviceName;
    }

    String getRegType() {
        return regType;
    }

    int getPort() {
        return port;
    }
}
