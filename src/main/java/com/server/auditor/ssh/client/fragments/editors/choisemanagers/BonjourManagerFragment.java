/*
 * Lists services found by network service discovery through BonjourDiscoverer in a pull-to-refresh
 * list. Discovery starts in onResume with a fresh listener and stops in onPause, so it runs only
 * while the screen is resumed. Each found service is appended as a BonjourServiceItem to both the
 * shared items list and the BonjourServiceAdapter, which is also the list's adapter. A pull to
 * refresh stops discovery, empties both and starts again. Listener callbacks reach the views
 * through refreshLayout.post, which runs them on the UI thread; the spinner is turned on when
 * discovery starts and off when it stops.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.items.BonjourServiceItem;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.items.SuggestionItem;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.discovery.BonjourDiscoverer;
import com.server.auditor.ssh.client.tags.adapters.BonjourServiceAdapter;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BonjourManagerFragment  extends AbsManagerFragment<SuggestionItem> {

    /**
     * Replaced on every startDiscovery and set to null on stop; the discoverer receives the same
     * object on start.
     */
    private NsdManager.DiscoveryListener discoveryListener;
    private BonjourDiscoverer discoverer;
    private MultiSwipeRefreshLayout refreshLayout;
    /**
     * Same object as the base adapter, since createAdapter returns it; this fragment also passes
     * it item lists directly.
     */
    private BonjourServiceAdapter serviceAdapter;

    /**
     * Called from onPause and before each refresh restart, so every start follows a stop.
     */
    private void stopDiscovery() {
        discoverer.stopDiscovery();
        discoveryListener = null;
    }

    private NsdManager.DiscoveryListener createDiscoveryListener() {
        return new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {

            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {

            }

            @Override
            public void onDiscoveryStarted(final String serviceType) {
                // While the spinner shows, swiping is disabled; the isRefreshing check leaves a
                // spinner that is already running alone.
                if (refreshLayout != null) {
                    refreshLayout.post(() -> {
                        // refreshLayout is checked again inside the runnable because it runs later
                        // on the UI thread.
                        if (refreshLayout != null &&
                            !refreshLayout.isRefreshing()) {
                            refreshLayout.setEnabled(false);
                            refreshLayout.setRefreshing(true);
                        }
                    });
                }
            }

            @Override
            public void onDiscoveryStopped(final String serviceType) {
                if (refreshLayout != null) {
                    refreshLayout.post(() -> {
                        // Whatever the service type, the spinner is cleared and the swipe enabled.
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                            refreshLayout.setEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                r.a.a.a("onServiceFound %s", serviceInfo.toString());
                // Runs only while the fragment is still added. A copy of items is extended and
                // given to both the service adapter and setItems, since setItems clears its target
                // before copying. Each report appends an entry without checking for an equal
                // service already listed.
                refreshLayout.post(() -> {
                    if (isAdded()){
                        BonjourServiceItem serviceItem = new BonjourServiceItem(serviceInfo, 0);
                        List<SuggestionItem> items = new ArrayList<>(BonjourManagerFragment.this.items);
                        items.add(serviceItem);
                        serviceAdapter.setItems(items);
                        setItems(items);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                r.a.a.a("onServiceLost %s", serviceInfo.toString());
            }
        };
    }

    private void startDiscovery() {
        discoveryListener = createDiscoveryListener();
        discoverer.startDiscovery(discoveryListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, before any onResume starts discovery.
        discoverer = new BonjourDiscoverer(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base has already called createAdapter, so serviceAdapter exists when the refresh
        // listener below uses it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            refreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
            refreshLayout.setSwipeableChildren(R.id.listViewWithItems);
            refreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
            refreshLayout.setSwipeableChildren(R.id.listViewWithItems);
            // Order matters: stop the old listener, empty items, give the adapter the now empty
            // shared list, then start again with a new listener.
            refreshLayout.setOnRefreshListener(() -> {
                stopDiscovery();
                setItems(new ArrayList<>());
                serviceAdapter.setItems(items);
                startDiscovery();
            });
            // Starts disabled; onDiscoveryStopped enables it.
            refreshLayout.setEnabled(false);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopDiscovery();
    }

    @Override
    public void onResume() {
        super.onResume();
        startDiscovery();
    }

    @Override
    protected BaseAdapter createAdapter() {
        serviceAdapter = new BonjourServiceAdapter(getContext());
        // Seeded with the current items. Later changes reach it through serviceAdapter.setItems in
        // onServiceFound and on refresh.
        serviceAdapter.setItems(items);
        return serviceAdapter;
    }

    @Override
    public int getTitleResId() {
        return R.string.select_bonjour;
    }
}
