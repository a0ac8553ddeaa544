/*
 * Exercises the quick connect screen end to end. It opens the screen through the navigation
 * drawer, reads suggestion rows from the RecyclerView and connects to an embedded local SSH
 * server, so sessions show up both on the server and in the drawer's active sessions submenu.
 * Address parsing is tested directly by invoking private methods of QuickConnectFragment through
 * reflection. Within a test, one activity controller is reused across openQuickConnect calls, so
 * history and sessions accumulate. Waits go through SshTestServer.waitFor because connections and
 * loads complete on background threads.
 */
package com.server.auditor.ssh.client.fragments.quickconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.crystalnix.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.connection.events.SessionEvent;
import com.server.auditor.ssh.client.fragments.history.HistoryConverter;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.SuggestionsFragment;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.google.android.material.navigation.NavigationView;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickConnectTest {

    private SshServer sshd;
    private ActivityController<SshNavigationDrawerActivity> controller;
    private SshNavigationDrawerActivity activity;

    /**
     * Closes sessions first, then destroys the activity, then stops the server; the last two steps
     * are skipped when the test never created them.
     */
    @After
    public void tearDown() throws Exception {
        SessionManager.getInstance().disconnectAllSessions();
        if (controller != null) {
            controller.destroy();
        }
        if (sshd != null) {
            sshd.stop(true);
        }
    }

    private void openQuickConnect() throws InterruptedException {
        // Built once per test; later calls only navigate again, so the same activity and its open
        // sessions are kept.
        if (controller == null) {
            controller = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup();
            activity = controller.get();
        }
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_quick_connect));
        shadowOf(Looper.getMainLooper()).idle();
        // Suggestions arrive asynchronously, so this waits until at least one row has been bound.
        SshTestServer.waitFor(() -> !rows().isEmpty());
    }

    /**
     * Returns the rows as text. A row with a title view yields its title; any other child is read
     * as a section header TextView and prefixed with "#".
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.suggestion_recycler_view);
        // Measuring and laying out at a fixed 1000x5000 size makes the list bind its rows as
        // children, so the loop below sees the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            rows.add(title != null ? title.getText().toString() : "#" + ((TextView) list.getChildAt(i)).getText());
        }
        return rows;
    }

    /**
     * Each open session is one item in this submenu, so its size counts sessions as the app sees
     * them.
     */
    private SubMenu activeSessions() {
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        return navigation.getMenu().findItem(R.id.nav_active_sessions).getSubMenu();
    }

    @Test
    public void typedAddressAndRequestedConnectionOpenSessionsOnServer() throws Exception {
        sshd = SshTestServer.start();
        openQuickConnect();
        EditText field = activity.findViewById(R.id.quick_connect_edit_text);
        View connect = activity.findViewById(R.id.buttonConnect);
        // An address with nothing after the @ keeps the connect button disabled.
        field.setText("user@");
        assertFalse(connect.isEnabled());
        // Uses the port the server was actually bound to, since it is chosen at start.
        field.setText("ssh user@127.0.0.1 -p " + sshd.getPort());
        assertTrue(connect.isEnabled());
        connect.performClick();

        // Waits on the app side first, then confirms the server has the session under the typed
        // user.
        SshTestServer.waitFor(() -> activeSessions().size() == 1);
        assertEquals(1, sshd.getActiveSessions().size());
        assertEquals("user", sshd.getActiveSessions().get(0).getUsername());
        assertTrue(activeSessions().getItem(0).getTitle().toString().endsWith(" 127.0.0.1"));
        // The input field is cleared after a successful connect.
        assertEquals("", field.getText().toString());

        // A second session is requested through a bus event rather than the UI, with another
        // username; both the server and SessionManager must then report two.
        ActiveConnection requested = new ActiveConnection("127.0.0.1");
        SshProperties ssh = new SshProperties();
        ssh.setPort(sshd.getPort());
        ssh.setIdentity(new Identity("other", null, null, false));
        requested.setConfig(ConnectionType.ssh, ssh);
        BusProvider.getInstance().post(new SessionEvent(requested));
        SshTestServer.waitFor(() -> activeSessions().size() == 2 && sshd.getActiveSessions().size() == 2);
        assertEquals(2, SessionManager.getInstance().getActiveTerminalConnection().size());
    }

    /**
     * Runs private parseInput and then createActiveConnection, and returns null when parseInput
     * rejects the text. The lookup depends on those exact method names and parameter types, so
     * renaming either breaks this helper at run time.
     */
    private Object connectionFor(String text) throws Exception {
        QuickConnectFragment fragment = new QuickConnectFragment();
        Method parse = QuickConnectFragment.class.getDeclaredMethod("parseInput", String.class);
        parse.setAccessible(true);
        URI uri = (URI) parse.invoke(fragment, text);
        if (uri == null) {
            return null;
        }
        Method create = QuickConnectFragment.class.getDeclaredMethod("createActiveConnection", URI.class);
        create.setAccessible(true);
        return create.invoke(fragment, uri);
    }

    /**
     * Flattens a connection to "host ssh:port:user[:mosh] telnet:port:user", leaving out any
     * protocol that is absent, e.g. "h.example ssh:2200:bob".
     */
    private static String describe(Object connection) {
        ActiveConnection c = (ActiveConnection) connection;
        SshProperties ssh = c.getSshProperties();
        TelnetProperties telnet = c.getTelnetProperties();
        return c.getHost()
                + (ssh == null ? "" : " ssh:" + ssh.getPort() + ":" + ssh.getUser() + (Boolean.TRUE.equals(ssh.getUseMosh()) ? ":mosh" : ""))
                + (telnet == null ? "" : " telnet:" + telnet.getPort() + ":" + telnet.getUser());
    }

    @Test
    public void parsesEachAddressForm() throws Exception {
        // A mosh command keeps ssh on port 22 with the mosh flag set. A bare host yields both ssh
        // 22 and telnet 23. A user and -p given with no command apply to both protocols.
        assertEquals("h.example ssh:2200:bob", describe(connectionFor("ssh bob@h.example -p 2200")));
        assertEquals("h.example ssh:2201:null", describe(connectionFor("ssh h.example:2201")));
        assertEquals("h.example ssh:22:null:mosh", describe(connectionFor("mosh h.example")));
        assertEquals("h.example telnet:23:null", describe(connectionFor("telnet h.example")));
        assertEquals("h.example telnet:2323:null", describe(connectionFor("telnet h.example 2323")));
        assertEquals("h.example telnet:2323:bob", describe(connectionFor("telnet -l bob h.example 2323")));
        assertEquals("h.example telnet:23:bob", describe(connectionFor("telnet -l bob h.example")));
        assertEquals("h.example ssh:22:null telnet:23:null", describe(connectionFor("h.example")));
        assertEquals("h.example ssh:2200:bob telnet:2200:bob", describe(connectionFor("bob@h.example -p 2200")));
        // Inputs with no host after the user, the command or the -l option give no connection.
        assertNull(connectionFor("bob@"));
        assertNull(connectionFor("ssh "));
        assertNull(connectionFor("telnet -l bob"));
    }

    /**
     * Clicks the row whose text matches and waits until the total session count reaches the given
     * number; the count is cumulative across the test.
     */
    private void tap(String row, int sessions) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.suggestion_recycler_view);
        list.getChildAt(rows().indexOf(row)).performClick();
        SshTestServer.waitFor(() -> activeSessions().size() == sessions);
    }

    @Test
    public void startedSessionsShowAsFrequentAndRecentAndFilterByQuery() throws Exception {
        sshd = SshTestServer.start();
        SshProperties ssh = new SshProperties();
        ssh.setPort(sshd.getPort());
        ssh.setIdentity(new Identity("me", null, null, false));
        // Saves one host labelled "alpha" that points at the test server, so tapping it opens a
        // real session.
        DatabaseProvider.getInstance().getStore().saveHost(null, new Host("127.0.0.1", "alpha", ssh, null, null, null, null), null, null);
        openQuickConnect();
        // Connecting twice through the saved host is what places it under frequently used hosts.
        tap("alpha", 1);
        openQuickConnect();
        tap("alpha", 2);
        EditText field = activity.findViewById(R.id.quick_connect_edit_text);
        // A typed connection to localhost becomes the recent connections entry.
        field.setText("ssh bob@localhost -p " + sshd.getPort());
        activity.findViewById(R.id.buttonConnect).performClick();
        SshTestServer.waitFor(() -> activeSessions().size() == 3);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openQuickConnect();
        // The local terminal session is the fourth one counted in the submenu.
        tap("Local Terminal", 4);
        openQuickConnect();
        // Sections appear in this order, with headers marked by "#".
        assertEquals("[#Frequently used hosts, alpha, #Recent connections, localhost, #Utilities, Local Terminal, Discover local hosts]",
                rows().toString());

        field = activity.findViewById(R.id.quick_connect_edit_text);
        // A query collapses the sections into a single Hosts list: "bob" matches the recent entry
        // by its user, and "alp" matches the saved host by its label.
        field.setText("bob");
        assertEquals("[#Hosts, localhost]", rows().toString());
        field.setText("alp");
        assertEquals("[#Hosts, alpha]", rows().toString());
        field.setText("");
        RecyclerView list = activity.findViewById(R.id.suggestion_recycler_view);
        // A long press copies the entry's command into the field instead of connecting, with the
        // port written after a colon.
        list.getChildAt(rows().indexOf("localhost")).performLongClick();
        assertEquals("ssh bob@localhost:" + sshd.getPort(), field.getText().toString());
    }

    @Test
    public void refreshRequestReloadsTheSuggestions() throws Exception {
        openQuickConnect();
        ActiveConnection connection = new ActiveConnection("lan.example");
        connection.setConfig(ConnectionType.ssh, new SshProperties());
        DatabaseProvider.getInstance().getUsedHostDbAdapter().add(HistoryConverter.toHistoryRow(connection));
        // The suggestion list lives in a child fragment of the quick connect fragment in
        // content_frame.
        Fragment quickConnect = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((SuggestionsFragment) quickConnect.getChildFragmentManager().findFragmentById(R.id.suggestion_container)).onRefreshRequested();
        SshTestServer.waitFor(() -> rows().contains("lan.example"));
    }

    @Test
    public void discoveredServiceIsListedUnderLocalHosts() throws Exception {
        // Tapping discovery registers an NSD listener for "_ssh._tcp."; the test then plays the
        // found and resolved callbacks by hand through the shadow.
        openQuickConnect();
        RecyclerView list = activity.findViewById(R.id.suggestion_recycler_view);
        list.getChildAt(rows().indexOf("Discover local hosts")).performClick();
        NsdManager nsd = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
        SshTestServer.waitFor(() -> shadowOf(nsd).getDiscoveryListeners("_ssh._tcp.") != null);
        assertTrue(rows().contains("Discovering local hosts…"));

        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("lan box");
        found.setServiceType("_ssh._tcp.");
        shadowOf(nsd).getDiscoveryListeners("_ssh._tcp.").get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("lan box");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(2222);
        // A resolve listener is registered for each found service, so it is looked up by the same
        // info object.
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = rows();
        // The resolved service is listed directly under the Local hosts header.
        assertEquals("#Local hosts", rows.get(rows.indexOf("lan box") - 1));
    }
}
