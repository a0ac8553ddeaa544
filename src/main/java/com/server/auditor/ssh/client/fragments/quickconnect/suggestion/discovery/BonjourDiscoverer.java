/*
 * Wraps NsdManager browsing for the SSH service type: startDiscovery registers a wrapper that
 * forwards each callback to the caller's listener, except that found services are resolved first
 * and passed on only once resolving succeeds. A main-thread timer stops the browse after
 * SCAN_MILLIS and then reports onDiscoveryStopped with an empty type, unlike the NSD stop
 * callback, which carries the type. stopDiscovery cancels that timer and unregisters the wrapper
 * kept in registered.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Browses the LAN for SSH services through Android NSD and resolves each one found before the
 * caller's listener hears of it. A scan lasts SCAN_MILLIS; its end is reported as
 * onDiscoveryStopped with an empty service type.
 */
public class BonjourDiscoverer {

    private static final String SERVICE_TYPE = "_ssh._tcp.";
    private static final long SCAN_MILLIS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NsdManager nsdManager;
    /**
     * The wrapper NSD currently holds, or null when no browse is registered; stopDiscovery
     * unregisters it only when set.
     */
    private NsdManager.DiscoveryListener registered;

    public BonjourDiscoverer(Context context) {
        nsdManager = (NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE);
    }

    public void startDiscovery(NsdManager.DiscoveryListener listener) {
        registered = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Cleared so a later stopDiscovery does not unregister a listener NSD never
                // accepted; the timer still runs and still reports its stop.
                registered = null;
                listener.onStartDiscoveryFailed(serviceType, errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                listener.onStopDiscoveryFailed(serviceType, errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                listener.onDiscoveryStarted(serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                listener.onDiscoveryStopped(serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo info) {
                        listener.onServiceFound(info);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                listener.onServiceLost(serviceInfo);
            }
        };
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, registered);
        // Runs 10000 ms after the start on the main looper: stops the browse, then tells the
        // caller with an empty type.
        handler.postDelayed(() -> {
            stopDiscovery();
            listener.onDiscoveryStopped("");
        }, SCAN_MILLIS);
    }

    /** Safe to call when nothing runs. */
    public void stopDiscovery() {
        // A null token removes every pending timer on this handler, so stopping before the timeout
        // keeps the empty-type callback from firing.
        handler.removeCallbacksAndMessages(null);
        if (registered != null) {
            NsdManager.DiscoveryListener listener = registered;
            // Cleared before the call so the wrapper is unregistered at most once, even if
            // stopServiceDiscovery throws.
            registered = null;
            try {
                nsdManager.stopServiceDiscovery(listener);
            } catch (IllegalArgumentException ignored) {
                // already stopped
            }
        }
    }
}
