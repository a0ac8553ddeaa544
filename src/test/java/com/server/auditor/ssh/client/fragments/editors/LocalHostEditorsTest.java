/*
 * Drives the local terminal editor through the hosts screen and checks four flows: creating,
 * editing, duplicating, and applying group defaults. Each test seeds the database with saveLocal
 * or the host manager, then works the UI through the base class helpers (open the hosts list, tap
 * rows, type into fields, press menu items). Results are read back from the stored hosts, not from
 * the screen. Helpers that change a Spinner call idle before the next step, so the editor has seen
 * the new selection.
 */
package com.server.auditor.ssh.client.fragments.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.platform.os.OsType;
import com.server.auditor.ssh.client.utils.shell.ShellUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalHostEditorsTest extends EditorTestBase {

    /**
     * Stores a local host with the fixed shell path /system/bin/sh and the Android OS type, and
     * returns its database id. The tests use that path to check that a duplicate leaves its source
     * unchanged.
     */
    private long saveLocal(String alias, String charset) {
        LocalProperties properties = new LocalProperties();
        properties.setLocalPath("/system/bin/sh");
        properties.setCharset(charset);
        Host host = new Host("Local terminal", alias, null, null, properties, null, null);
        host.setOsModelType(OsType.android);
        return save(host, null, null);
    }

    /**
     * Spinner selection callbacks are delivered later, not inside setSelection, so idling here
     * lets the editor react before the next save.
     */
    private void selectShell(int position) {
        ((Spinner) content().findViewById(R.id.localTerminalSpinner)).setSelection(position);
        idle();
    }

    @Test
    public void newLocalHostSavesShellAndNeedsCustomPath() {
        openHosts();
        menu(R.id.new_local_terminal);
        type(content(), R.id.alias_edit_text, "shell");
        // Shell position 2 is the choice that needs a typed path, so saving with the path field
        // empty must fail.
        selectShell(2);
        menu(R.id.save);
        // A failed save marks the path field with an error and stores nothing, so the hosts list
        // is still empty.
        assertNotNull(((EditText) content().findViewById(R.id.path_local_edit_text)).getError());
        assertTrue(hosts().isEmpty());

        // Position 1 takes its path from the bundled bash binary, so the same empty path field no
        // longer blocks the save.
        selectShell(1);
        menu(R.id.save);
        Host host = hosts().get(0);
        assertEquals("shell", host.getAlias());
        assertEquals(ShellUtils.getBinaryPath(activity, "bash_bin"), host.getLocalProperties().getLocalPath());
        assertEquals(OsType.android, host.getOsModelType());
    }

    @Test
    public void editLocalHostUpdatesIt() {
        long id = saveLocal("shell", null);
        openHosts();
        tap("shell");
        tap("Edit");
        type(content(), R.id.path_local_edit_text, "/bin/zsh");
        menu(R.id.save);
        // A single stored host shows the edit updated the row in place and did not add a new one.
        assertEquals(1, hosts().size());
        assertEquals("/bin/zsh", host(id).getLocalProperties().getLocalPath());

        // A host deleted meanwhile is not saved: the editor says so and stays open.
        tap("shell");
        tap("Edit");
        // The row is removed directly in the store while the editor is open. The save then finds
        // no host with that id, shows a toast naming the id, and keeps the editor showing.
        DatabaseProvider.getInstance().getStore().delete(SAOpenHelper.HOSTS, id);
        menu(R.id.save);
        assertEquals("No host " + id, ShadowToast.getTextOfLatestToast());
        assertNotNull(content().findViewById(R.id.path_local_edit_text));
    }

    @Test
    public void duplicateLocalHostNeedsCustomPathAndKeepsSource() {
        long id = saveLocal("shell", null);
        openHosts();
        tap("shell");
        tap("Duplicate");
        type(content(), R.id.alias_edit_text, "copy");
        // The duplicate starts as a copy of the source. Switching to the shell that needs a path,
        // with none typed, blocks the save, so only the source exists.
        selectShell(2);
        menu(R.id.save);
        assertEquals(1, hosts().size());

        type(content(), R.id.path_local_edit_text, "/bin/zsh");
        menu(R.id.save);
        Host copy = hosts().get(1);
        assertEquals("copy", copy.getAlias());
        assertEquals(OsType.android, copy.getOsModelType());
        // The source keeps its original path, so editing the copy never wrote through to it.
        assertEquals("/system/bin/sh", host(id).getLocalProperties().getLocalPath());
    }

    @Test
    public void groupDefaultsFillOnlyEmptyValues() {
        // Creates group "prod" whose only default is a KOI8-R charset, next to a host "own" that
        // has its own UTF-16 charset.
        SshProperties defaults = new SshProperties();
        defaults.setCharset("KOI8-R");
        SAFactory.getInstance().createHostManager(SAFactory.getInstance().getSyncServiceHelper())
                .saveGroup(new GroupDBModel("prod", null), defaults, null);
        saveLocal("own", "UTF-16");
        openHosts();
        menu(R.id.new_local_terminal);
        pickGroup();
        // A new host in the group shows the group charset only as a hint, since its own charset is
        // empty.
        assertEquals("KOI8-R", charsetRow().getHint().toString());
        // Going back leaves the new host unsaved, so "own" remains the only stored host.
        activity.onBackPressed();
        idle();

        tap("own");
        tap("Edit");
        pickGroup();
        // "own" already has a charset, so the group default neither replaces the text nor shows as
        // a hint. The field keeps the plain charset hint.
        assertEquals("UTF-16", charsetRow().getText().toString());
        assertEquals(activity.getString(R.string.charset_hint), charsetRow().getHint().toString());
        menu(R.id.save);
        assertEquals("UTF-16", hosts().get(0).getLocalProperties().getCharset());
        assertEquals("prod", hosts().get(0).getGroup().getTitle());
    }

    /**
     * Opens the group chooser from the group row and picks "prod". The tests call this after
     * creating that group.
     */
    private void pickGroup() {
        content().findViewById(R.id.group_text_view).performClick();
        idle();
        tap("prod");
    }

    private TextView charsetRow() {
        // The returned view must be a TextView, since callers read both its text and its hint.
        return content().findViewById(R.id.local_charset_editor_layout);
    }
}
