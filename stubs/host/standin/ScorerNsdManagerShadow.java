/*
 * Stand-in host part (not app code): Robolectric shadow of android.net.nsd.NsdManager. Robolectric's
 * ShadowNsdManager only records listeners; this one also lets the stand-in Scorer devices
 * (ScorerDeviceStandIn) announce themselves: a running discovery of the devices' service type gets
 * onServiceFound for every device on the LAN (and onServiceLost when one goes away), and resolveService
 * answers onServiceResolved with the device's address, port and TXT attributes (physical_id,
 * virtual_id, scc_protocol, scc_port, sw_version), or onResolveFailed. Callbacks are posted to the main
 * looper. Registered in src/test/resources/robolectric.properties.
 */
package standin;

import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import nsd.NsdHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

@Implements(NsdManager.class)
public class ScorerNsdManagerShadow extends ShadowNsdManager {

    /** The service type the devices announce: the one the app's NsdHelper looks for. */
    public static final String SERVICE_TYPE = NsdHelper.SERVICE_TYPE;

    /** Running discoveries: listener -> service type asked for. */
    static final Map<NsdManager.DiscoveryListener, String> discoveries = new LinkedHashMap<NsdManager.DiscoveryListener, String>();
    /** The test environment each discovery was started in (one left over from an earlier test is ignored). */
    static final Map<NsdManager.DiscoveryListener, Object> environments = new LinkedHashMap<NsdManager.DiscoveryListener, Object>();

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, Network network, Executor executor,
                                    NsdManager.DiscoveryListener listener) {
        super.discoverServices(serviceType, protocolType, network, executor, listener);
        started(serviceType, listener);
    }

    @Implementation
    @Override
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        synchronized (discoveries) {
            discoveries.remove(listener);
            environments.remove(listener);
        }
        super.stopServiceDiscovery(listener);
    }

    @Implementation
    @Override
    protected void resolveService(final NsdServiceInfo serviceInfo, final NsdManager.ResolveListener listener) {
        super.resolveService(serviceInfo, listener);
        ScorerDeviceStandIn.post(new Runnable() {
            @Override
            public void run() {
                removeResolveListener(listener);
                ScorerDeviceStandIn device = ScorerDeviceStandIn.byServiceName(serviceInfo.getServiceName());
                if (device != null && device.isOnLan() && sameType(serviceInfo.getServiceType(), SERVICE_TYPE)) {
                    listener.onServiceResolved(device.resolvedInfo(serviceInfo.getServiceType()));
                } else {
                    listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR);
                }
            }
        });
    }

    private void started(String serviceType, NsdManager.DiscoveryListener listener) {
        synchronized (discoveries) {
            discoveries.put(listener, serviceType);
            environments.put(listener, ScorerDeviceStandIn.environment());
        }
        if (sameType(serviceType, SERVICE_TYPE)) {
            for (ScorerDeviceStandIn device : ScorerDeviceStandIn.all()) {
                report(device, listener, serviceType, true);
            }
        }
    }

    /** A device came onto the LAN. */
    static void announce(ScorerDeviceStandIn device) {
        tellAll(device, true);
    }

    /** A device left the LAN. */
    static void withdraw(ScorerDeviceStandIn device) {
        tellAll(device, false);
    }

    static void clear() {
        synchronized (discoveries) {
            discoveries.clear();
            environments.clear();
        }
    }

    private static void tellAll(ScorerDeviceStandIn device, boolean found) {
        List<Map.Entry<NsdManager.DiscoveryListener, String>> running;
        synchronized (discoveries) {
            running = new ArrayList<Map.Entry<NsdManager.DiscoveryListener, String>>(discoveries.entrySet());
        }
        for (Map.Entry<NsdManager.DiscoveryListener, String> entry : running) {
            if (sameType(entry.getValue(), SERVICE_TYPE)) {
                report(device, entry.getKey(), entry.getValue(), found);
            }
        }
    }

    private static void report(final ScorerDeviceStandIn device, final NsdManager.DiscoveryListener listener,
                               final String serviceType, final boolean found) {
        ScorerDeviceStandIn.post(new Runnable() {
            @Override
            public void run() {
                synchronized (discoveries) {
                    if (!discoveries.containsKey(listener)
                            || environments.get(listener) != ScorerDeviceStandIn.environment()) {
                        return;
                    }
                }
                if (found) {
                    if (device.isOnLan()) {
                        listener.onServiceFound(device.foundInfo(serviceType));
                    }
                } else {
                    listener.onServiceLost(device.foundInfo(serviceType));
                }
            }
        });
    }

    /** "_x._tcp", "_x._tcp." and "_x._tcp.local." name the same service type. */
    static boolean sameType(String a, String b) {
        return a != null && b != null && normal(a).equalsIgnoreCase(normal(b));
    }

    private static String normal(String type) {
        String t = type;
        if (t.endsWith(".")) {
            t = t.substring(0, t.length() - 1);
        }
        if (t.endsWith(".local")) {
            t = t.substring(0, t.length() - ".local".length());
        }
        return t;
    }
}
