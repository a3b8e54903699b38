/*
 * Small replacement written for this project, standing in for the RxDnssd library
 * (com.github.druk:rxdnssd, not served by any registry). Only the members the app calls;
 * registration hands on to Android's NsdManager.
 */
package com.github.druk.rxdnssd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Cancellable;

/** RxDnssd on top of the system's NsdManager. */
public class RxDnssdBindable implements RxDnssd {
    private final Context context;

    public RxDnssdBindable(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public Observable<BonjourService> register(final BonjourService bonjourService) {
        return Observable.create(new Action1<Emitter<BonjourService>>() {
            @Override
            public void call(final Emitter<BonjourService> emitter) {
                final NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
                NsdServiceInfo info = new NsdServiceInfo();
                info.setServiceName(bonjourService.getServiceName());
                info.setServiceType(bonjourService.getRegType());
                info.setPort(bonjourService.getPort());
                final boolean[] failed = new boolean[1];
                final NsdManager.RegistrationListener listener = new NsdManager.RegistrationListener() {
                    @Override
                    public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                        emitter.onNext(new BonjourService(serviceInfo.getServiceName(),
                                bonjourService.getRegType(), bonjourService.getPort()));
                    }

                    @Override
                    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        failed[0] = true;
                        emitter.onError(new RuntimeException("NSD registration failed, error " + errorCode));
                    }

                    @Override
                    public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                    }

                    @Override
                    public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    }
                };
                emitter.setCancellation(new Cancellable() {
                    @Override
                    public void cancel() {
                        if (!failed[0]) {
                            nsdManager.unregisterService(listener);
                        }
                    }
                });
                nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener);
            }
        }, Emitter.BackpressureMode.BUFFER);
    }
}
