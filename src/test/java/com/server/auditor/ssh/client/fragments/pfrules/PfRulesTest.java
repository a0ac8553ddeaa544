/*
 * Runs port-forwarding rules end to end. An embedded SSH server, a one-byte echo server and a
 * stored host with a local forwarding rule are set up, and the drawer activity is opened on its
 * port-forwarding list. Tapping the rule starts a forwarding session through SessionManager. The
 * tests push a byte through the forwarded port, close or drop the SSH session, and check the row's
 * buttons and icons at each step. A final test checks CounterDragShadowBuilder by itself: its
 * metrics and what it draws for counts of one and three.
 */
package com.server.auditor.ssh.client.fragments.pfrules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.crystalnix.termius.libtermius.wrappers.SessionManager;
import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.fragments.hostngroups.badge.CounterDragShadowBuilder;
import com.server.auditor.ssh.client.fragments.quickconnect.SshTestServer;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PfRulesTest {

    /**
     * The SSH server the stored host points at. Closing its sessions simulates a dropped
     * connection.
     */
    private SshServer sshd;
    /**
     * Listens on an ephemeral port. The rule's remote_port is this port, so forwarded traffic ends
     * up here.
     */
    private ServerSocket echo;
    private ActivityController<SshNavigationDrawerActivity> controller;
    /**
     * The port-forwarding fragment's root view, which is the RecyclerView itself.
     */
    private RecyclerView list;
    /**
     * The port the rule binds locally. Connecting to it only works while forwarding is active.
     */
    private int localPort;
    /**
     * Row id of the inserted rule, used to look up its session in SessionManager.
     */
    private long ruleId;

    @Before
    public void setUp() throws Exception {
        sshd = SshTestServer.start();
        echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Each connection gets one byte read and written back, and is then closed. The loop ends
        // when closing the socket in tearDown makes accept throw, and that exception is swallowed.
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = echo.accept();
                    s.getOutputStream().write(s.getInputStream().read());
                    s.close();
                }
            } catch (Exception ignored) {
            }
        }).start();
        // Binds port 0 to get a free port number, then releases it so the forward can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            localPort = free.getLocalPort();
        }
        SshProperties ssh = new SshProperties();
        ssh.setPort(sshd.getPort());
        // The host uses the SSH server's port and the title server, which appears as the list's
        // first row.
        long hostId = DatabaseProvider.getInstance().getStore().saveHost(null,
                new Host("127.0.0.1", "server", ssh, null, null, null, null), null, null);
        ContentValues rule = new ContentValues();
        rule.put("host_id", hostId);
        rule.put("type", "Local Rule");
        rule.put("label", "echo");
        rule.put("bound_address", "127.0.0.1");
        rule.put("local_port", localPort);
        rule.put("remote_host", "127.0.0.1");
        rule.put("remote_port", echo.getLocalPort());
        ruleId = DatabaseProvider.getInstance().getStore().insert(SAOpenHelper.PF_RULES, rule);

        controller = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup();
        SshNavigationDrawerActivity activity = controller.get();
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // Selects the port-forwarding entry as if tapped, and idles so the fragment is attached
        // before its view is read.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_port_forwarding));
        shadowOf(Looper.getMainLooper()).idle();
        list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    @After
    public void tearDown() throws Exception {
        // Sessions are disconnected before the activity and servers go away, so no forward
        // outlives the test.
        SessionManager.getInstance().disconnectAllSessions();
        controller.destroy();
        sshd.stop(true);
        echo.close();
    }

    /**
     * Under Robolectric the list has no real window, so it is measured and laid out at 1000 by
     * 2000 pixels on every call. This makes its children current after adapter changes.
     */
    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    /**
     * Writes 42 into the local port and returns the byte that comes back.
     */
    private int echoThroughForward() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", localPort)) {
            socket.getOutputStream().write(42);
            return socket.getInputStream().read();
        }
    }

    @Test
    public void tapForwardsThroughServerAndCloseStops() throws Exception {
        // Row 0 is the host header showing its title, and row 1 is the rule showing its label.
        assertEquals("server", ((TextView) row(0)).getText().toString());
        assertEquals("echo", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        row(1).performClick();
        SshTestServer.waitFor(() -> row(1).findViewById(R.id.button_close).getVisibility() == View.VISIBLE);
        // The byte went through the SSH forward to the echo server and back.
        assertEquals(42, echoThroughForward());

        row(1).findViewById(R.id.button_close).performClick();
        SshTestServer.waitFor(() -> row(1).findViewById(R.id.button_close).getVisibility() != View.VISIBLE);
        // Closing the rule ends its session, so the local port refuses connections afterwards.
        assertTrue(SessionManager.getInstance().getPFSessionsIds().isEmpty());
        try {
            echoThroughForward();
            throw new AssertionError("still forwarded");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void rowShowsInactiveConnectedAndDroppedStates() throws Exception {
        // When inactive, the close button is invisible, the action view is gone, and the icon is
        // the inactive local one.
        View rule = row(1);
        assertEquals(View.INVISIBLE, rule.findViewById(R.id.button_close).getVisibility());
        assertEquals(View.GONE, rule.findViewById(R.id.action_view).getVisibility());
        assertEquals(R.drawable.ic_pf_local_inactive, shadowOf(((ImageView) rule.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        // Once connected, the close button appears and the icon changes to the active one.
        rule.performClick();
        SshTestServer.waitFor(() -> row(1).findViewById(R.id.button_close).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(1).findViewById(R.id.action_view).getVisibility());
        assertEquals(R.drawable.ic_pf_local_active_blue, shadowOf(((ImageView) row(1).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        // Closing the server side drops the connection. The session stays registered but reports
        // not connected.
        sshd.getActiveSessions().get(0).close(true);
        SshTestServer.waitFor(() -> !SessionManager.getInstance().getPFSessionById(ruleId).isConnected());
        // The adapter is told to rebind, since a dropped session does not refresh the row by
        // itself. The action view then appears, and tapping it removes the session.
        list.getAdapter().notifyDataSetChanged();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.action_view).getVisibility());
        row(1).findViewById(R.id.action_view).performClick();
        SshTestServer.waitFor(() -> SessionManager.getInstance().getPFSessionsIds().isEmpty());
    }

    @Test
    public void dragShadowKeepsViewSizeAndShiftsTouchAndCountsAboveOne() {
        // A detached view laid out at 200 by 80 pixels, used only as the shadow's source.
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 80);
        // The builder is expected to move the touch point down by this dimension.
        float shift = view.getResources().getDimension(R.dimen.touch_point_shift_y);
        List<String> drawn = new ArrayList<>();
        // Records circle and text draws instead of painting, so the assertion can see what the
        // builder drew and in what order.
        Canvas canvas = new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn.add("circle");
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        // For both counts the shadow is as big as the view, and the touch point is (30, 10) moved
        // down by the shift, truncated to an int.
        for (int count : new int[]{1, 3}) {
            CounterDragShadowBuilder builder = new CounterDragShadowBuilder(view, count, new Point(30, 10));
            Point size = new Point();
            Point touch = new Point();
            builder.onProvideShadowMetrics(size, touch);
            assertEquals(new Point(200, 80), size);
            assertEquals(new Point(30, (int) (10 + shift)), touch);
            builder.onDrawShadow(canvas);
        }
        // A count of 1 draws nothing, while a count of 3 draws a circle and then its number.
        assertEquals("[circle, 3]", drawn.toString());
    }
}
