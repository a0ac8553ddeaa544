/*
 * Checks that HostDuplicator.duplicate makes an independent copy of a saved host. The copy is
 * equal as a model and has the same jump chain and tags, but it gets its own host, SSH config and
 * identity rows. As a result, editing the copy leaves the source's stored rows unchanged. The test
 * also checks the failure path: a tag with a null title makes the save fail, the error callback
 * runs, and no extra host is left. Results come back through the success and error callbacks.
 */
package com.server.auditor.ssh.client.utils.hosts;

import android.content.ContentValues;

import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.DataStore;
import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HostDuplicatorTest {
    @Test
    public void copyGetsItsOwnRowsAndSourceStaysUntouched() {
        SAFactory factory = SAFactory.getInstance();
        HostManager manager = factory.createHostManager(factory.getSyncServiceHelper());
        DataStore store = DatabaseProvider.getInstance().getStore();
        // A jump host for the source to chain through. It is read back as a stored model before
        // being put in the chain.
        long jumpId = manager.createHost(new Host("jump", "jump", HostManagerTest.ssh(22, "a", null),
                null, null, null, null), null, null);
        // The source has port 2222, a root identity with a password, one chained jump host and the
        // tag web.
        long sourceId = manager.createHost(new Host("src", "src", HostManagerTest.ssh(2222, "root", "pw"),
                        null, null, null, false),
                new ChainingHost(null, Collections.singletonList(factory.getHostDBAdapter().getApplicationModel(jumpId))),
                Collections.singletonList(new TagDBModel("web")));
        // Raw rows are captured before duplication so they can be compared after the copy is
        // edited. The SSH config row is found through the host row's ssh_config_id column.
        ContentValues sourceRow = store.row(SAOpenHelper.HOSTS, sourceId);
        ContentValues sourceSsh = store.row(SAOpenHelper.SSH_CONFIGS, sourceRow.getAsLong("ssh_config_id"));

        Host source = factory.getHostDBAdapter().getApplicationModel(sourceId);
        List<TagDBModel> tags = HostManagerTest.tagsOf(sourceId);
        // One-element arrays let the callbacks store a result, since a lambda cannot assign a
        // local variable. The value stays -1 if the success callback never runs.
        long[] copyId = {-1};
        HostDuplicator.duplicate(manager, source, source.getChainingHost(), tags,
                id -> copyId[0] = id, cause -> fail(String.valueOf(cause)));

        Host copy = factory.getHostDBAdapter().getApplicationModel(copyId[0]);
        assertNotNull(copy);
        assertNotEquals(sourceId, copyId[0]);
        // The models compare equal even though their ids differ, so the copy carries the same
        // settings.
        assertEquals(source, copy);
        assertEquals(source.getChainingHost().getHostList(), copy.getChainingHost().getHostList());
        assertEquals(Collections.singleton("web"), HostManagerTest.titles(HostManagerTest.tagsOf(copyId[0])));
        ContentValues copyRow = store.row(SAOpenHelper.HOSTS, copyId[0]);
        ContentValues copySsh = store.row(SAOpenHelper.SSH_CONFIGS, copyRow.getAsLong("ssh_config_id"));
        // Different ssh_config_id and identity_id values show the copy has new rows rather than
        // sharing the source's. That is what keeps the edit below from reaching the source.
        assertNotEquals(sourceRow.getAsLong("ssh_config_id"), copyRow.getAsLong("ssh_config_id"));
        assertNotEquals(sourceSsh.getAsLong("identity_id"), copySsh.getAsLong("identity_id"));

        // Changing the copy leaves the source as it was.
        copy.getSshProperties().setPort(1);
        // updateHost declares a checked exception, so it is wrapped to fail the test.
        try {
            manager.updateHost(copyId[0], copy, null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // ContentValues equality compares every column, so any write to the source's host row or
        // SSH config row would show up here.
        assertEquals(sourceRow, store.row(SAOpenHelper.HOSTS, sourceId));
        assertEquals(sourceSsh, store.row(SAOpenHelper.SSH_CONFIGS, sourceRow.getAsLong("ssh_config_id")));

        // A failed save reports through the error callback and leaves no host behind.
        int hosts = factory.getHostDBAdapter().getItemListWhichNotDeleted().size();
        Throwable[] error = {null};
        // A tag with a null title is expected to make the save fail. The success callback fails
        // the test if it is ever reached.
        HostDuplicator.duplicate(manager, source, null, Arrays.asList(new TagDBModel((String) null)),
                id -> fail(), cause -> error[0] = cause);
        assertNotNull(error[0]);
        assertEquals(hosts, factory.getHostDBAdapter().getItemListWhichNotDeleted().size());
    }
}
