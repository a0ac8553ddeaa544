/*
 * Tests the picker that lists SSH services found by network service discovery. Robolectric's
 * NsdManager shadow stands in for the system: the test takes the discovery and resolve listeners
 * the picker registered and calls them directly with found and resolved services. It then checks
 * the row count, the swipe-to-refresh state as scans start and end, and the item passed to the
 * listener when a row is tapped.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.items.SuggestionItem;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BonjourManagerFragmentTest {

    /**
     * The service type the picker must register its discovery for. Listener lookups by any other
     * type find nothing.
     */
    private static final String TYPE = "_ssh._tcp.";
    private final SshNavigationDrawerActivity activity = Robolectric.setupActivity(SshNavigationDrawerActivity.class);
    private final NsdManager nsd = activity.getSystemService(NsdManager.class);

    /** Hands the discovery that runs now a service, resolved to the given port, as the system would. */
    private void find(String name, int port) throws Exception {
        // Takes the first discovery listener, which assumes exactly one discovery is registered.
        // The test checks this after each refresh.
        NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners(TYPE).get(0);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(TYPE);
        discovery.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(port);
        // Resolve listeners are looked up by the found info, so this works only once the picker
        // has asked to resolve that service in onServiceFound.
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
        idleMainLooper();
    }

    /** Runs the pull-to-refresh handler, as the layout does once the user pulls the list down. */
    private void pull(ListView list) throws Exception {
        // Reads the private listener field of the androidx SwipeRefreshLayout by reflection. If
        // that name changes, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        idleMainLooper();
    }

    @Test
    public void listsFoundServicesRefreshesAndReturnsTheTappedOne() throws Exception {
        List<SuggestionItem> chosen = new ArrayList<>();
        BonjourManagerFragment picker = new BonjourManagerFragment();
        picker.setListener(chosen::add);
        picker.showIn(activity.getSupportFragmentManager());
        idleMainLooper();
        ListView list = activity.findViewById(R.id.listViewWithItems);

        shadowOf(nsd).getDiscoveryListeners(TYPE).get(0).onDiscoveryStarted(TYPE);
        find("old box", 22);
        assertEquals(1, list.getCount());
        // The scan ends on its own and gives the pull back.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        // Idling ten seconds runs the picker's scan timeout, after which pulling is enabled again
        // and the spinner is off.
        idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(refresh.isEnabled());
        assertFalse(refresh.isRefreshing());

        pull(list);
        // A refresh clears the rows found so far, and one discovery listener remains. The restart
        // therefore did not leave the earlier discovery registered next to the new one.
        assertEquals(0, list.getCount());
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners(TYPE).size());
        find("lan box", 2222);
        assertEquals(1, list.getCount());
        // A stop that the system reports with the service type gives the pull back too.
        shadowOf(nsd).getDiscoveryListeners(TYPE).get(0).onDiscoveryStarted(TYPE);
        idleMainLooper();
        shadowOf(nsd).getDiscoveryListeners(TYPE).get(0).onDiscoveryStopped(TYPE);
        idleMainLooper();
        assertTrue(refresh.isEnabled());
        assertFalse(refresh.isRefreshing());
        list.performItemClick(null, 0, 0);
        idleMainLooper();
        assertEquals("lan box", chosen.get(0).getTitle());
        assertEquals("127.0.0.1", chosen.get(0).getConnection().getHost());
        // After a tap the picker closes itself and unregisters its discovery, so the shadow
        // reports no listener for the type.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertNull(shadowOf(nsd).getDiscoveryListeners(TYPE));
    }
}
