/*
 * Uses AccountTestBase's fake server and helpers to log a team member in through LoginActivity,
 * open the team keys screen from the drawer and check that every member's key is listed. It then
 * leaves the screen while a request is in flight, checks that the late answer causes no uncaught
 * exception, and checks that returning asks again. With no login, opening the screen sends no
 * request.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.loginregistration.AccountTestBase;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.api.models.TeamKeysResponse;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TeamKeyManagementTest extends AccountTestBase {

    private SshNavigationDrawerActivity launcher;

    /**
     * Launches the drawer activity once per test and navigates to team keys on every call; each
     * navigation sends a new request, which the request counts below depend on.
     */
    private RecyclerView openTeamKeys() {
        if (launcher == null) launcher = launch(SshNavigationDrawerActivity.class, new Intent());
        launcher.onNavigationItemSelected(((NavigationView) launcher.findViewById(R.id.navigation_view))
                .getMenu().findItem(R.id.nav_team_keys));
        idle();
        return launcher.findViewById(R.id.keys_recycler);
    }

    @Test
    public void loggedInTeamMemberSeesTheMembersKeys() throws Exception {
        server.createAccount("ann@example.com", "s3cret-pass");
        server.createAccount("bob@example.com", "other-pass");
        server.addTeamMember("ops", "ann@example.com", "laptop", "ssh-ed25519 AAAA ann");
        server.addTeamMember("ops", "bob@example.com", "desktop", "ssh-rsa BBBB bob");
        LoginActivity login = launchLogin("sa_action_login");
        type(login, R.id.editTextLogin, "ann@example.com");
        type(login, R.id.editTextPassword, "s3cret-pass");
        click(login, R.id.login_button);
        // Login finishes its activity once it succeeds.
        waitFor(login::isFinishing);

        RecyclerView keys = openTeamKeys();
        // Keys load asynchronously, so the test waits for both members' keys to arrive.
        waitFor(() -> keys.getAdapter().getItemCount() == 2);
        Set<String> owners = new HashSet<>();
        for (TeamKeysResponse.TeamKey key : ((TeamKeysAdapter) keys.getAdapter()).getKeys()) owners.add(key.getOwner());
        assertEquals(new HashSet<>(Arrays.asList("ann@example.com", "bob@example.com")), owners);

        // Leaving before the answer comes drops it, and the keys load again on return.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The swapped handler records any uncaught exception from the late response so it can be
        // asserted; the previous handler is restored before the check.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        Menu menu = ((NavigationView) launcher.findViewById(R.id.navigation_view)).getMenu();
        launcher.onNavigationItemSelected(menu.findItem(R.id.nav_team_keys));
        launcher.getSupportFragmentManager().executePendingTransactions();
        launcher.onNavigationItemSelected(menu.findItem(R.id.nav_quick_connect));
        launcher.getSupportFragmentManager().executePendingTransactions();
        // The second request is the one left unanswered by navigating away; the sleep and idle
        // give its response time to arrive after the fragment has gone.
        waitFor(() -> server.getTeamKeyRequests() == 2);
        Thread.sleep(300);
        idle();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(crash[0]);
        // Coming back sends a third request and lists both keys again.
        RecyclerView again = openTeamKeys();
        waitFor(() -> server.getTeamKeyRequests() == 3 && again.getAdapter().getItemCount() == 2);
    }

    @Test
    public void withoutAnApiKeyNothingIsAsked() throws Exception {
        // No account is logged in here; the sleep and idle give any request a chance to be sent
        // before the count is checked.
        RecyclerView keys = openTeamKeys();
        Thread.sleep(200);
        idle();
        assertEquals(0, keys.getAdapter().getItemCount());
        assertEquals(0, server.getTeamKeyRequests());
    }
}
