/*
 * Drives the identity editor inside the navigation-drawer activity under Robolectric by typing
 * into its fields, tapping the save menu item, and then reading back what the identity database
 * adapter holds. Each test opens the identities screen through the drawer. It then either starts a
 * new identity from the floating button or opens an existing one for editing, and checks screen
 * titles, stored rows and the list adapter. The test instance also subscribes to the event bus and
 * collects IdentityWrapper posts, so it can tell whether a new identity is announced before or
 * after the duplicate dialog is confirmed. The main looper is idled after every UI step, because
 * fragment swaps, saves and dialogs only settle once its queued work has run.
 */
package com.server.auditor.ssh.client.fragments.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.changepassword.LockChecker;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.utils.BusProvider;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IdentityEditorTest {

    private SshNavigationDrawerActivity activity;
    /**
     * Filled by onIdentity, and only while this instance is registered with BusProvider, which
     * happens in the duplicate test alone.
     */
    private final List<Identity> posted = new ArrayList<>();

    /**
     * Event-bus callback for IdentityWrapper posts; it records the wrapped identity so a test can
     * count announcements.
     */
    @Subscribe
    public void onIdentity(IdentityWrapper wrapper) {
        posted.add(wrapper.identity);
    }

    /**
     * Builds a fully set-up drawer activity and selects a drawer menu entry as if it were tapped.
     * Idling lets the fragment swap finish before any view is looked up by id.
     */
    private void open(int entry) {
        activity = Robolectric.setupActivity(SshNavigationDrawerActivity.class);
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navigation_view))
                .getMenu().findItem(entry));
        ShadowLooper.idleMainLooper();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Saves through the toolbar item R.id.save. The idle afterwards lets the write and any
     * following navigation or dialog happen before the caller asserts.
     */
    private void save() {
        shadowOf(activity).clickMenuItem(R.id.save);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads identities straight from the database adapter rather than from the UI, so assertions
     * reflect what was actually persisted.
     */
    private List<Identity> saved() {
        return SAFactory.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter();
    }

    @Test
    public void createsThenEditsAnIdentityFromTheLauncher() {
        open(R.id.nav_identities);
        activity.findViewById(R.id.floating_action_button).performClick();
        ShadowLooper.idleMainLooper();
        // The floating button opens the editor in create mode, which the test recognises by its
        // title.
        assertEquals(activity.getString(R.string.create_new_identity), activity.getTitle().toString());
        type(R.id.title_edit_text, "Work");
        type(R.id.username_edit_text, "alice");
        type(R.id.password_edit_text, "secret");
        save();

        assertEquals(1, saved().size());
        assertEquals("alice", saved().get(0).getUsername());
        assertEquals("secret", saved().get(0).getPassword());
        ListView list = activity.findViewById(R.id.listViewWithItems);
        assertEquals(1, list.getAdapter().getCount());

        // Position 0 is the one saved identity; the view argument can be null because only the
        // position selects the item.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.edit_ssh_identity), activity.getTitle().toString());
        assertEquals("alice", ((EditText) activity.findViewById(R.id.username_edit_text)).getText().toString());
        type(R.id.username_edit_text, "bob");
        type(R.id.title_edit_text, "Home");
        save();
        // The count staying at one shows that editing updated the existing row instead of
        // inserting a second one.
        assertEquals(1, saved().size());
        assertEquals("bob", saved().get(0).getUsername());
        // After this save the editor closes and the selection list returns. The list is looked up
        // again because the screen was rebuilt, and it now shows the new title.
        assertEquals(activity.getString(R.string.select_identity), activity.getTitle().toString());
        list = activity.findViewById(R.id.listViewWithItems);
        assertEquals("Home", ((Identity) list.getItemAtPosition(0)).getTitle());
    }

    @Test
    public void duplicateWaitsForOverwriteAndSharedNeedsOwner() {
        open(R.id.nav_identities);
        // Seeds a visible identity with the same title, username and password that are typed
        // below, so the new entry is a duplicate.
        IdentityDBModel existing = new IdentityDBModel("alice", "pw", "Work", false);
        existing.setVisible(true);
        SAFactory.getInstance().getIdentityApiAdapter().postItem(existing);
        // Registration is paired with the unregister in finally, so the bus never keeps this test
        // instance after a failed assertion.
        BusProvider.getInstance().register(this);
        try {
            activity.findViewById(R.id.floating_action_button).performClick();
            ShadowLooper.idleMainLooper();
            type(R.id.title_edit_text, "Work");
            type(R.id.username_edit_text, "alice");
            type(R.id.password_edit_text, "pw");
            save();
            // Saving a duplicate only shows a dialog. There is still one row and no bus post, so
            // nothing is announced before it is written.
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertEquals(1, saved().size());
            assertTrue("announced before it was saved", posted.isEmpty());
            // Confirming with the positive button completes the save, giving two rows, exactly one
            // event, and two list items.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(2, saved().size());
            assertEquals(1, posted.size());
            assertEquals(2, ((ListView) activity.findViewById(R.id.listViewWithItems)).getAdapter().getCount());
        } finally {
            BusProvider.getInstance().unregister(this);
        }

        // Marks the stored identity as shared and opens it directly in a fresh editor through
        // setEditedIdentity and showFragment, bypassing the list.
        Identity shared = saved().get(0);
        shared.setShared(true);
        CreateIdentityFragment editor = new CreateIdentityFragment();
        editor.setEditedIdentity(shared.getId(), shared);
        activity.showFragment(editor);
        ShadowLooper.idleMainLooper();
        type(R.id.username_edit_text, "mallory");
        save();
        // Saving a shared identity shows a dialog instead of writing, so the stored username stays
        // unchanged.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("alice", saved().get(0).getUsername());
    }

    @Test
    public void passwordIsRevealedOnlyAfterTheLockConfirms() {
        // A PIN stored under LockChecker.PIN_KEY turns the lock on, so revealing the password has
        // to go through the PIN screen. commit() writes before the activity is built.
        AppSettings.getInstance().getPreferences().edit().putString(LockChecker.PIN_KEY, "1234").commit();
        open(R.id.nav_identities);
        activity.findViewById(R.id.floating_action_button).performClick();
        ShadowLooper.idleMainLooper();
        EditText password = activity.findViewById(R.id.password_edit_text);
        activity.findViewById(R.id.pass_lock_button).performClick();

        // The lock button starts PinScreenActivity with the confirm action. Until a result comes
        // back, the field still has a transformation method, which keeps it masked.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PinScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("pin_screen_action_confirm", started.getAction());
        assertNotNull(password.getTransformationMethod());
        // Delivering RESULT_OK clears the transformation method, so the typed text is shown.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertNull(password.getTransformationMethod());
    }
}
