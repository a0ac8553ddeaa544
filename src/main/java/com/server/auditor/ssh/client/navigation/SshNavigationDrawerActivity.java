/*
 * The main screen: it sets up the toolbar, drawer toggle and navigation listener, then swaps
 * screens into one content frame through showFragment, each on the back stack so Back returns to
 * the one before. Most drawer items build a fragment, wire a listener back to this activity and
 * show it. Sessions from quick connect and SFTP all end in onSessionStarted, which writes history,
 * counts the host's use and adds a drawer entry. It registers with the event bus in onCreate and
 * unregisters in onDestroy, and the title follows the back stack through updateTitle.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.crystalnix.termius.libtermius.wrappers.TerminalConnectionManager;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.events.BackgroundVisibilityEvent;
import com.server.auditor.ssh.client.fragments.history.HistoryConverter;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.userprofile.TeamKeyManagementFragment;
import com.server.auditor.ssh.client.fragments.editors.choisemanagers.FontManagerFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.SftpListener;
import com.server.auditor.ssh.client.fragments.pfrules.PfRulesFragment;
import com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectFragment;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.sftp.transfer.SftpConnector;
import com.server.auditor.ssh.client.ssh.terminal.pages.TerminalPage;
import com.server.auditor.ssh.client.fragments.hostngroups.HostsAndGroupsFragment;
import com.server.auditor.ssh.client.fragments.editors.choisemanagers.IdentityManagerFragment;
import com.server.auditor.ssh.client.fragments.editors.choisemanagers.KeysManagerFragment;
import com.server.auditor.ssh.client.fragments.editors.choisemanagers.TagManagerFragment;
import com.server.auditor.ssh.client.fragments.identity.CreateIdentityFragment;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.utils.BusProvider;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

/** The launcher: a toolbar, the shared background, a content frame and a drawer of the app's screens. */
public class SshNavigationDrawerActivity extends SshBaseFragmentActivity
        implements NavigationView.OnNavigationItemSelectedListener, QuickConnectFragment.SessionListener,
        SftpListener {

    /**
     * Set in onCreate and used by item selection and showIdentities, so neither may run before
     * onCreate.
     */
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookups below need this layout inflated first.
        inflateContent(R.layout.navigation_drawer_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Makes the toggle icon match whether the drawer is open, as after a restore.
        toggle.syncState();
        ((NavigationView) findViewById(R.id.navigation_view)).setNavigationItemSelectedListener(this);
        // Each push or pop re-titles the toolbar; nothing is set here before the first change.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateTitle);
        // The floating buttons show only on screens that set them up.
        ((FloatingActionMenu) findViewById(R.id.floating_action_menu)).hideMenuButton(false);
        ((FloatingActionButton) findViewById(R.id.floating_action_button)).hide(false);
        // Paired with unregister in onDestroy, so background visibility events reach this activity
        // only while it exists.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onBackgroundVisibilityChanged(BackgroundVisibilityEvent event) {
        // GONE rather than INVISIBLE, so the hidden view takes no space.
        findViewById(R.id.background_view).setVisibility(event.visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Runs for every item, including unhandled ones that return false.
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_login:
                // The action string is the only difference between the two login intents.
                startActivity(new Intent(this, LoginActivity.class).setAction("sa_action_login"));
                return true;
            case R.id.nav_create_account:
                startActivity(new Intent(this, LoginActivity.class));
                return true;
            case R.id.nav_team_keys:
                showFragment(new TeamKeyManagementFragment());
                return true;
            case R.id.nav_terminal_settings: {
                FontManagerFragment fontManager = FontManagerFragment.newInstance(true);
                // Saves straight into the app preferences: the size as a string (14 becomes "14"),
                // and size or scheme only when not null; the font path is always written, so a
                // null font throws.
                fontManager.setSaveListener((size, scheme, font) -> {
                    SharedPreferences.Editor editor = AppSettings.getInstance().getPreferences().edit();
                    if (size != null) editor.putString("fontSize", String.valueOf(size));
                    if (scheme != null) editor.putString("color_scheme_settings", scheme);
                    editor.putString("fontTerminal", font.fontPath).apply();
                });
                showFragment(fontManager);
                return true;
            }
            case R.id.nav_quick_connect:
                QuickConnectFragment quickConnect = new QuickConnectFragment();
                // Sessions started there come back through onSessionStarted.
                quickConnect.setSessionListener(this);
                showFragment(quickConnect);
                return true;
            case R.id.nav_sftp:
                SftpFragment sftp = new SftpFragment();
                // The SFTP screen opens terminals through openConnection on this activity.
                sftp.setListener(this);
                sftp.setConnections(SftpConnector.LOCAL_CONNECTION);
                showFragment(sftp);
                return true;
            case R.id.nav_port_forwarding:
                showFragment(new PfRulesFragment());
                return true;
            case R.id.nav_hosts:
                showFragment(new HostsAndGroupsFragment());
                return true;
            case R.id.nav_identities:
                showIdentities();
                return true;
            case R.id.nav_tags: {
                TagManagerFragment tags = new TagManagerFragment();
                // Shown through its own showIn with this fragment manager rather than through
                // showFragment.
                tags.setItems(SAFactory.getInstance().getTagDBHelper().getItemListWhichNotDeleted());
                tags.setData(null, new ArrayList<>());
                tags.showIn(getSupportFragmentManager());
                return true;
            }
            case R.id.nav_keys: {
                KeysManagerFragment keys = new KeysManagerFragment();
                keys.setItems(new ArrayList<>(SAFactory.getInstance().getStorageKeysHelper().getStorageKeysItemListView()));
                keys.setListener(chosen -> { });
                showFragment(keys);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Records the started session in the history, counts a use of its saved host and lists it, by
     * id and host, under the drawer's active sessions. Quick connect, its suggestions and the SFTP
     * screen's terminal commands all start their sessions through here.
     */
    @Override
    public void onSessionStarted(int sessionId, Connection connection) {
        // Written before the host check, so sessions to unsaved targets are in the history too.
        DatabaseProvider.getInstance().getUsedHostDbAdapter().add(HistoryConverter.toHistoryRow(connection));
        // Only connections that resolve to a saved host id count a use; a UsedHost resolves
        // through its stored host id.
        if (connection.getHostId() != null) {
            DatabaseProvider.getInstance().getStore().countUse(connection.getHostId());
        }
        ((NavigationView) findViewById(R.id.navigation_view)).getMenu().findItem(R.id.nav_active_sessions)
                .getSubMenu().add(0, sessionId, 0, sessionId + " " + connection.getHost());
    }

    @Override
    public void onConnectionRequested(Connection connection) {
        // The session id arrives through the callback; the captured connection is the one recorded
        // for it.
        TerminalConnectionManager.startTerminalSession(this, connection, id -> onSessionStarted(id, connection));
    }

    /** Lists the identities; a chosen one opens in the editor above a new list, which its save returns to. */
    private void showIdentities() {
        IdentityManagerFragment identities = new IdentityManagerFragment();
        identities.setItems(new ArrayList<>(SAFactory.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter()));
        // The picker leaves its screen after this call, so the list and the editor open after that.
        identities.setListener(chosen -> drawerLayout.post(() -> {
            // The new list reads identities from the adapter again, so a saved edit shows when the
            // editor closes back to it.
            showIdentities();
            CreateIdentityFragment editor = new CreateIdentityFragment();
            // The id passed is the identity's own, which is null for one never saved.
            editor.setEditedIdentity(((Identity) chosen).getId(), (Identity) chosen);
            showFragment(editor);
        }));
        showFragment(identities);
    }

    /** Shows the screen in the content frame, one back-stack step above the current one. */
    public void showFragment(Fragment fragment) {
        // replace removes the current fragment, and addToBackStack(null) lets Back restore it;
        // commit runs later, so the frame holds the new screen only once the back-stack listener
        // fires.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void updateTitle() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (current instanceof EditorCallback) {
            // Only these screens set a title; any other fragment keeps the previous one, and an
            // empty frame falls back to the app name.
            setTitle(((EditorCallback) current).getTitleResId());
        } else if (current instanceof TerminalPage) {
            setTitle(((TerminalPage) current).getTitleRes());
        } else if (current == null) {
            setTitle(R.string.app_name);
        }
    }

    /** Opens a terminal session for the SFTP screen, such as an editor on a remote file. */
    @Override
    public void openConnection(Connection connection, long id) {
        // Takes the same path as quick connect, so sessions opened from SFTP land in the history
        // and the drawer too.
        onConnectionRequested(connection);
    }
}
