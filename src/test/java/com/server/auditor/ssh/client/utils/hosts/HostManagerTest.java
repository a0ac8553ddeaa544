/*
 * Exercises HostManager's create and update path against the Robolectric-backed database. A host
 * with a group, two tags, an SSH identity and a jump-host chain is saved, read back through the
 * host adapter, and updated several times. The boolean updateHost returns is expected to be false
 * when nothing changed and true after a real change. The static helpers are package-private so
 * HostDuplicatorTest can reuse them.
 */
package com.server.auditor.ssh.client.utils.hosts;

import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.exceptions.HostSaveException;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HostManagerTest {
    /**
     * These are instance fields, and JUnit builds a new test instance per test method, so each
     * test gets its own manager.
     */
    private final SAFactory factory = SAFactory.getInstance();
    private final HostManager manager = factory.createHostManager(factory.getSyncServiceHelper());

    /**
     * Builds SSH properties with the given port and an identity holding user and password. The
     * identity's other two arguments are passed as null and false.
     */
    static SshProperties ssh(int port, String user, String password) {
        SshProperties ssh = new SshProperties();
        ssh.setPort(port);
        ssh.setIdentity(new Identity(user, password, null, false));
        return ssh;
    }

    /**
     * Finds a host's tags by scanning every tag-host link that is not deleted and looking up each
     * matching tag by its local id. A host with no links gives an empty list.
     */
    static List<TagDBModel> tagsOf(long hostId) {
        List<TagDBModel> tags = new ArrayList<>();
        for (TagHostDBModel link : SAFactory.getInstance().getTagHostsHelper().getItemListWhichNotDeleted()) {
            if (link.getHostId() == hostId) {
                tags.add(SAFactory.getInstance().getTagDBHelper().getItemByLocalId(link.getTagId()));
            }
        }
        return tags;
    }

    /**
     * A TreeSet sorts the titles and drops duplicates, so the comparisons below hold whatever
     * order the tags come back in.
     */
    static TreeSet<String> titles(List<TagDBModel> tags) {
        TreeSet<String> titles = new TreeSet<>();
        for (TagDBModel tag : tags) {
            titles.add(tag.getTitle());
        }
        return titles;
    }

    @Test
    public void savesReadsAndUpdatesHostWithGroupTagsAndChain() throws Exception {
        GroupDBModel group = new GroupDBModel("Servers", null);
        // The group's id is read below through getIdInDatabase, so saveGroup is relied on to set
        // it on the model passed in.
        manager.saveGroup(group, null, null);
        long jumpId = manager.createHost(new Host("jump.example", "jump", ssh(22, "admin", null),
                null, null, null, null), null, null);
        Host jump = factory.getHostDBAdapter().getApplicationModel(jumpId);

        SshProperties ssh = ssh(2222, "root", "secret");
        ssh.setColorScheme("Monokai");
        // The last argument, true, is what getBackspaceType reports after the host is read back.
        Host host = new Host("db.example", "db", ssh, null, null,
                factory.getGroupDBAdapter().getItemByLocalId(group.getIdInDatabase()), true);
        long id = manager.createHost(host, new ChainingHost(null, Collections.singletonList(jump)),
                Arrays.asList(new TagDBModel("prod"), new TagDBModel("db")));

        Host saved = factory.getHostDBAdapter().getApplicationModel(id);
        assertEquals("db", saved.getAlias());
        assertEquals("ssh://root@db.example:2222", saved.getUri().toString());
        assertEquals("secret", saved.getSshProperties().getIdentity().getPassword());
        assertEquals("Monokai", saved.getSshProperties().getColorScheme());
        assertEquals("Servers", saved.getGroup().getTitle());
        assertTrue(saved.getBackspaceType());
        assertEquals(Collections.singletonList(jump), saved.getChainingHost().getHostList());
        assertEquals(new TreeSet<>(Arrays.asList("db", "prod")), titles(tagsOf(id)));
        // Two hosts are listed: the jump host and this one.
        assertEquals(2, factory.getHostDBAdapter().getItemsForBaseAdapter().size());
        // The identity typed into the host is not listed with the saved identities.
        assertTrue(factory.getIdentityDBAdapter().getItemsForBaseAdapter().isEmpty());

        // Saving the unchanged model with its own chain and tags reports false.
        assertFalse(manager.updateHost(id, saved, saved.getChainingHost(), tagsOf(id)));

        saved.getSshProperties().setPort(2200);
        assertTrue(manager.updateHost(id, saved, saved.getChainingHost(), tagsOf(id)));
        assertEquals(2200, (int) factory.getHostDBAdapter().getApplicationModel(id)
                .getSshProperties().getPort());

        List<TagDBModel> oneTag = tagsOf(id);
        oneTag.removeIf(tag -> tag.getTitle().equals("prod"));
        // An empty ChainingHost drops the chain, which then reads back as null, and the list
        // without prod removes that tag's link.
        assertTrue(manager.updateHost(id, saved, new ChainingHost(), oneTag));
        assertEquals(Collections.singleton("db"), titles(tagsOf(id)));
        assertNull(factory.getHostDBAdapter().getApplicationModel(id).getChainingHost());
        // Null chain and null tags right after that leave everything as it is, so false is
        // expected.
        assertFalse(manager.updateHost(id, saved, null, null));

        // An id with no saved host must make updateHost throw HostSaveException; fail() runs if it
        // returns instead.
        try {
            manager.updateHost(id + 100, saved, null, null);
            fail();
        } catch (HostSaveException expected) {
        }
    }
}
