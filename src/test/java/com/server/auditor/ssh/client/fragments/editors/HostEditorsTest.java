/*
 * Robolectric tests of the host, group, chain and environment-variable editors, each starting from
 * the hosts list and checking what ends up in the database. Setup data is saved directly with the
 * base-class helpers; each test then taps rows by their shown text and saves through the options
 * menu. Results are read back by local id or from the full hosts list. The drag test also installs
 * the ViewCompat shadow, so a long press on a host row starts a drag that the base class can feed
 * with events.
 */
package com.server.auditor.ssh.client.fragments.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.changepassword.LockChecker;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostEditorsTest extends EditorTestBase {

    /**
     * Builds an SSH host with default SSH properties and null for the other constructor arguments,
     * which is enough for the editors to open and save it.
     */
    private static Host remote(String address, String alias) {
        return new Host(address, alias, new SshProperties(), null, null, null, null);
    }

    @Test
    public void newHostNeedsHostnameThenSavesForm() {
        openHosts();
        menu(R.id.new_host);
        // The SSH section is looked up once, because the port, username and password fields are
        // found inside it rather than in the content frame.
        View ssh = activity.findViewById(R.id.expandable_ssh);
        type(content(), R.id.alias_edit_text, "web");
        // Saving with an alias but no hostname must set an error on the hostname field and write
        // nothing.
        menu(R.id.save);
        assertNotNull(((EditText) activity.findViewById(R.id.host_edit_text)).getError());
        assertTrue(hosts().isEmpty());

        type(content(), R.id.host_edit_text, "example.org");
        type(ssh, R.id.port_edit_text, "2222");
        type(ssh, R.id.username_edit_text, "root");
        menu(R.id.save);
        Host host = hosts().get(0);
        assertEquals("example.org", host.getHost());
        assertEquals("web", host.getAlias());
        assertEquals(Integer.valueOf(2222), host.getSshProperties().getPort());
        assertEquals("root", host.getSshProperties().getIdentity().getUsername());
        // Only SSH fields were filled, so no telnet properties are stored.
        assertNull(host.getTelnetProperties());
    }

    @Test
    public void editHostUpdatesIt() {
        long id = save(remote("a.org", "a"), null, null);
        openHosts();
        // Tapping the host row opens a dialog of actions, and tap finds Edit in that showing
        // dialog first.
        tap("a");
        tap("Edit");
        assertEquals("a.org", ((EditText) activity.findViewById(R.id.host_edit_text)).getText().toString());
        type(content(), R.id.alias_edit_text, "b");
        menu(R.id.save);
        // Still one host: saving an edit updates the row with the same id instead of adding a new
        // one.
        assertEquals(1, hosts().size());
        assertEquals("b", host(id).getAlias());
    }

    @Test
    public void duplicateHostCopiesChainAndTags() {
        long jump = save(remote("j.org", "j"), null, null);
        // Host a chains through j and carries the tag prod, so the copy must bring both along
        // while a keeps its own alias.
        long id = save(remote("a.org", "a"), new ChainingHost(null, Collections.singletonList(host(jump))),
                Collections.singletonList(new TagDBModel("prod")));
        openHosts();
        tap("a");
        tap("Duplicate");
        type(content(), R.id.alias_edit_text, "copy");
        menu(R.id.save);
        assertEquals(3, hosts().size());
        // The copy is the third host saved, after j and a.
        Host copy = hosts().get(2);
        assertNotEquals(id, copy.getId());
        assertEquals("copy", copy.getAlias());
        assertEquals("j.org", copy.getChainingHost().getHostList().get(0).getHost());
        assertEquals("prod", TagsEditorLayout.extractTags(copy).get(0).getTitle());
        assertEquals("a", host(id).getAlias());
    }

    @Test
    public void chainEditorLeavesOutEditedAndChainedHosts() {
        long id = save(remote("a.org", "a"), null, null);
        save(remote("b.org", "b"), null, null);
        save(remote("c.org", "c"), null, null);
        openHosts();
        tap("a");
        tap("Edit chain");
        tap(activity.getString(R.string.chaining_add_host));
        // The list of hosts offered for the chain must not include the host being edited.
        assertNull(withText(content(), "a"));
        tap("b");
        tap(activity.getString(R.string.chaining_add_host));
        // Once b is in the chain it is no longer offered.
        assertNull(withText(content(), "b"));
        tap("c");
        menu(R.id.save);
        List<Host> chain = host(id).getChainingHost().getHostList();
        // The host added later comes first in the saved chain: c, then b, although b was picked
        // first.
        assertEquals(Arrays.asList("c.org", "b.org"), Arrays.asList(chain.get(0).getHost(), chain.get(1).getHost()));

        tap("a");
        tap("Edit chain");
        tap(activity.getString(R.string.chaining_clear_all));
        menu(R.id.save);
        // Clearing every chain host saves no chaining host at all, rather than an empty one.
        assertNull(host(id).getChainingHost());
    }

    @Test
    public void passwordShowsOnlyAfterAppLockConfirms() {
        openHosts();
        menu(R.id.new_host);
        View ssh = activity.findViewById(R.id.expandable_ssh);
        EditText password = ssh.findViewById(R.id.password_edit_text);
        // With no PIN stored, the lock button toggles at once: a null transformation method means
        // the password shows as plain text, a non-null one means it is masked.
        ssh.findViewById(R.id.pass_lock_button).performClick();
        assertNull(password.getTransformationMethod());
        ssh.findViewById(R.id.pass_lock_button).performClick();
        assertNotNull(password.getTransformationMethod());

        // Once a PIN is stored, revealing needs the PIN screen, and the field stays masked until
        // that screen returns RESULT_OK.
        AppSettings.getInstance().getPreferences().edit().putString(LockChecker.PIN_KEY, "1234").apply();
        ssh.findViewById(R.id.pass_lock_button).performClick();
        Intent pinScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PinScreenActivity.class.getName(), pinScreen.getComponent().getClassName());
        assertNotNull(password.getTransformationMethod());
        shadowOf(activity).receiveResult(pinScreen, Activity.RESULT_OK, null);
        assertNull(password.getTransformationMethod());
    }

    @Test
    public void environmentVariablesNeedPremium() {
        openHosts();
        menu(R.id.new_host);
        // Without premium, adding a variable starts the onboarding activity instead of opening the
        // variable form.
        tap(activity.getString(R.string.env_variables_add));
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AppSettings.getInstance().setPremiumAccount(true);
        activity.onBackPressed();
        // With premium now set, the host editor is opened again, and the add button leads to the
        // variable form.
        menu(R.id.new_host);
        tap(activity.getString(R.string.env_variables_add));
        type(content(), R.id.variable_name_edit_text, "LANG");
        type(content(), R.id.variable_value_edit_text, "C");
        menu(R.id.save);
        // The saved variable shows as a single row in the form name = value.
        assertNotNull(withText(content(), "LANG = C"));
        // A second tap on the last row's remove button, before the rows are bound again, removes nothing more.
        tap(activity.getString(R.string.env_variables_add));
        type(content(), R.id.variable_name_edit_text, "HOME");
        type(content(), R.id.variable_value_edit_text, "/root");
        menu(R.id.save);
        // Row 1 is HOME, the second and last of the two rows.
        View remove = ((RecyclerView) content().findViewById(R.id.variables_list)).getChildAt(1).findViewById(R.id.close_button);
        remove.performClick();
        remove.performClick();
        type(content(), R.id.host_edit_text, "a.org");
        menu(R.id.save);
        // Only LANG is left, stored in the SSH properties as a JSON object string.
        assertEquals("{\"LANG\":\"C\"}", hosts().get(0).getSshProperties().getEnvironmentVariables());
    }

    @Test
    public void groupIsSavedAndCannotBeItsOwnParent() {
        openHosts();
        menu(R.id.new_group);
        type(content(), R.id.alias_edit_text, "prod");
        menu(R.id.save);
        menu(R.id.new_group);
        type(content(), R.id.alias_edit_text, "child");
        // Tapping the group field opens the list of groups to pick a parent from.
        content().findViewById(R.id.group_text_view).performClick();
        idle();
        tap("prod");
        menu(R.id.save);
        List<GroupDBModel> groups = SAFactory.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();
        // The first group is prod and the second is child, whose parent id must equal prod's local
        // id.
        assertEquals(groups.get(0).getIdInDatabase(), (long) groups.get(1).getParentGroupId());

        // Group rows show their title through the group_list_item string, so the text to tap is
        // built from it.
        tap(activity.getString(R.string.group_list_item, "prod"));
        content().findViewById(R.id.group_text_view).performClick();
        idle();
        // Prod's parent picker must offer neither prod itself nor its child, which the list shows
        // indented by four spaces.
        assertNull(withText(content(), "prod"));
        assertNull(withText(content(), "    child"));
        activity.onBackPressed();
        idle();
        // After the picker is closed, renaming saves onto the same group id.
        type(content(), R.id.alias_edit_text, "production");
        menu(R.id.save);
        assertEquals("production", SAFactory.getInstance().getGroupDBAdapter()
                .getItemByLocalId(groups.get(0).getIdInDatabase()).getTitle());
    }

    @Test
    @Config(shadows = Drags.class, instrumentedPackages = "androidx.core.view")
    public void hostsDraggedOntoGroupMoveIntoIt() {
        long a = save(remote("a.org", "a"), null, null);
        long b = save(remote("b.org", "b"), null, null);
        openHosts();
        menu(R.id.new_group);
        type(content(), R.id.alias_edit_text, "prod");
        menu(R.id.save);
        String prod = activity.getString(R.string.group_list_item, "prod");
        // The group row is found once so its animations can be read after the drag has passed over
        // it.
        View groupRow = withText(content(), prod);
        // Over the group and on to host b: the group zooms in and back out, and nothing moves.
        assertNotNull(drag(withText(content(), "a"), groupRow, withText(content(), "b")));
        // The first animation scales the row up to 1.2 while the drag is over it, and the second
        // scales it back to 1 once the drag moves on.
        List<Animation> zooms = shadowOf(groupRow).getAnimations();
        assertEquals(1.2f, (float) ReflectionHelpers.getField(zooms.get(0), "mToX"), 0);
        assertEquals(1f, (float) ReflectionHelpers.getField(zooms.get(1), "mToX"), 0);
        // Dropping onto another host moves nothing into a group.
        assertNull(host(a).getGroup());

        // Each drop onto the group row moves the dragged host into that group.
        drag(withText(content(), "a"), withText(content(), prod));
        drag(withText(content(), "b"), withText(content(), prod));
        long group = SAFactory.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().get(0).getIdInDatabase();
        assertEquals(group, host(a).getGroup().getIdInDatabase());
        assertEquals(group, host(b).getGroup().getIdInDatabase());
        // After both moves, b's row is indented further than the group row, which puts it under
        // the group.
        assertTrue(withText(content(), "b").getPaddingStart() > withText(content(), prod).getPaddingStart());
    }
}
