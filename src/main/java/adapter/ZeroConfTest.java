/*
 * Registers a DNS-SD (Bonjour) service through RxDnssd and hands the outcome back as an
 * observable. register builds a fresh RxDnssdBindable from the given context, stores it in the
 * field, subscribes to the registration on the main thread and relays its events into a
 * PublishSubject that it returns.
 */
package adapter;

import android.content.Context;

import com.github.druk.rxdnssd.BonjourService;
import com.github.druk.rxdnssd.RxDnssd;
import com.github.druk.rxdnssd.RxDnssdBindable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class ZeroConfTest {

    /**
     * Null until setRxDnssd or register has run, so getRxDnssd returns null before then.
     */
    RxDnssd rxDnssd;

    public RxDnssd getRxDnssd() {
        return rxDnssd;
    }

    public void setRxDnssd(Context ctxt) {
        // Each call replaces any earlier instance, including the one a previous register call
        // created.
        rxDnssd = new RxDnssdBindable(ctxt);
    }

    /**
     * @return an observable which will emit registered service
     */
    public Observable<BonjourService> register(Context context, BonjourService bonjourService) {
        // A PublishSubject passes on only events emitted after a subscriber attaches, so callers
        // should subscribe to the returned observable straight away.
        PublishSubject<BonjourService> observable = PublishSubject.create();
        Subscription[] subscriptions = new Subscription[1];

        setRxDnssd(context);
        subscriptions[0] = rxDnssd.register(bonjourService)
                .doOnNext(new Action1<BonjourService>() {
                    @Override
                    public void call(BonjourService bonjourService) {

                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(observable);

        return observable;
    }
}
