/*
 * Checks that group settings cascade: a child group's SSH and telnet properties are merged over
 * its parent's, so any value the child leaves unset comes from the parent and any value it sets
 * wins. Three groups are saved through a HostManager: a parent with SSH settings, a child with
 * some SSH settings plus telnet, and a plain group with neither. They are then read back through
 * the package loaders, the connection-type resolver and the merged getters on property objects.
 * Last, a host-level loader fills a host's own unset SSH values from its group chain.
 */
package com.server.auditor.ssh.client.utils.groupproperties;

import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.hosts.HostManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GroupPropertiesTest {
    @Test
    public void parentValuesAreInheritedAndOwnValuesWin() {
        HostManager manager = SAFactory.getInstance().createHostManager(
                SAFactory.getInstance().getSyncServiceHelper());
        SshProperties parentSsh = new SshProperties();
        parentSsh.setColorScheme("Solarized");
        parentSsh.setFontSize(14);
        parentSsh.setPort(2022);
        // The parent has no parent of its own (null) and only SSH properties. The id returned here
        // is what the child group points at.
        long parentId = manager.saveGroup(new GroupDBModel("Parent", null), parentSsh, null);
        SshProperties childSsh = new SshProperties();
        childSsh.setFontSize(10);
        TelnetProperties childTelnet = new TelnetProperties();
        childTelnet.setCharset("KOI8-R");
        // The child sets only font size 10 for SSH, so its colour scheme and port can only come
        // from the parent.
        long childId = manager.saveGroup(new GroupDBModel("Child", parentId), childSsh, childTelnet);
        long plainId = manager.saveGroup(new GroupDBModel("Plain", null), null, null);

        // Merging gives Solarized and port 2022 from the parent, and font size 10 from the child
        // in place of the parent's 14.
        SshProperties merged = SshPropertiesLoader.load(childId);
        assertEquals("Solarized", merged.getColorScheme());
        assertEquals(10, (int) merged.getFontSize());
        assertEquals(2022, (int) merged.getPort());
        assertEquals("KOI8-R", TelnetPropertiesLoader.load(childId).getCharset());
        // The child ends up with SSH (inherited and its own) and telnet of its own, so it resolves
        // to both. The parent has only SSH, and the plain group with neither resolves to none.
        assertEquals(ConnectionType.both_ssh_telnet, ConnectionTypeResolver.resolve(childId));
        assertEquals(ConnectionType.ssh, ConnectionTypeResolver.resolve(parentId));
        assertEquals(ConnectionType.none, ConnectionTypeResolver.resolve(plainId));

        // An empty SshProperties falls back to the child group's merged values. Once it sets its
        // own scheme, Monokai wins over the inherited Solarized.
        SshProperties own = new SshProperties();
        assertEquals("Solarized", own.getMergedColorScheme(childId));
        assertEquals(10, (int) own.getMergeFontSize(childId));
        own.setColorScheme("Monokai");
        assertEquals("Monokai", own.getMergedColorScheme(childId));
        // The test expects LocalProperties to take font size 14 from the parent's SSH settings.
        // With nothing set anywhere for the plain group, the scheme stays null.
        assertEquals(14, (int) new LocalProperties().getMergeFontSize(parentId));
        assertNull(new LocalProperties().getMergedColorScheme(plainId));

        // A host's own SSH settings are filled from its group where they are not set.
        Host host = new Host("h", "h", own, null, null,
                SAFactory.getInstance().getGroupDBAdapter().getItemByLocalId(childId), null);
        // This is the loader in utils.ssh, not this package's SshPropertiesLoader. It changes the
        // host's SSH properties in place, keeping its own Monokai and taking port 2022 from the
        // group chain.
        com.server.auditor.ssh.client.utils.ssh.SshPropertiesLoader.load(host);
        assertEquals("Monokai", host.getSshProperties().getColorScheme());
        assertEquals(2022, (int) host.getSshProperties().getPort());
    }
}
