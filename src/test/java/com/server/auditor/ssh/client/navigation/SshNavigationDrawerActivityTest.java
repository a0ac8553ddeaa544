/*
 * Starts the main drawer activity under Robolectric and checks its layout: every listed drawer
 * entry is visible, and the content frame, floating action button and floating action menu all
 * exist. It then posts background visibility events on the shared bus and checks that the
 * activity's background view follows each one, so the activity must already be registered on the
 * bus when setupActivity returns.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.events.BackgroundVisibilityEvent;
import com.server.auditor.ssh.client.utils.BusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SshNavigationDrawerActivityTest {

    @Test
    public void launcherHasDrawerEntriesContentFrameAndFab() {
        SshNavigationDrawerActivity activity = Robolectric.setupActivity(SshNavigationDrawerActivity.class);
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        // The eleven entries cover both signed-out items, such as login and create account, and
        // feature items, so a fresh install shows them all together.
        for (int id : new int[]{R.id.nav_hosts, R.id.nav_quick_connect, R.id.nav_port_forwarding,
                R.id.nav_identities, R.id.nav_keys, R.id.nav_terminal_settings, R.id.nav_login,
                R.id.nav_create_account, R.id.nav_team_keys, R.id.nav_sftp, R.id.nav_tags}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertNotNull(activity.findViewById(R.id.content_frame));
        assertNotNull(activity.findViewById(R.id.floating_action_button));
        assertNotNull(activity.findViewById(R.id.floating_action_menu));

        // Visibility is read straight after each post, so this relies on the bus delivering to the
        // activity before post returns; false must give GONE, not INVISIBLE.
        BusProvider.getInstance().post(new BackgroundVisibilityEvent(false));
        assertEquals(View.GONE, activity.findViewById(R.id.background_view).getVisibility());
        BusProvider.getInstance().post(new BackgroundVisibilityEvent(true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.background_view).getVisibility());
    }
}
