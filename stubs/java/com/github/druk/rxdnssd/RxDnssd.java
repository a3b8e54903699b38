/*
 * Small replacement written for this project, standing in for the RxDnssd library
 * (com.github.druk:rxdnssd, not served by any registry). Only the members the app calls;
 * registration hands on to Android's NsdManager.
 */
package com.github.druk.rxdnssd;

import rx.Observable;

public interface RxDnssd {
    /**
     * Registers the service when subscribed; emits it (with the name the network gave it)
     * once registered and unregisters it when the subscription ends.
     */
    Observable<BonjourService> register(BonjourService bonjourService);
}
