package com.server.auditor.ssh.client.sftp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The SFTP screen against an SFTP server on this machine (MINA sshd, user u, password p). */
@RunWith(RobolectricTestRunner.class)
public class SftpFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File root;
    protected SshServer sshd;
    protected SftpFragment sftp;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("srv");
        new File(root, "docs").mkdir();
        Files.write(new File(root, "docs/readme.txt").toPath(), "hello".getBytes());
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "u".equals(user) && "p".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        SshProperties ssh = new SshProperties();
        ssh.setPort(sshd.getPort());
        ssh.setIdentity(new Identity("u", "p", null, false));
        DatabaseProvider.getInstance().getStore().saveHost(null, new Host("127.0.0.1", "test server", ssh, null, null, null, null), null, null);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SshNavigationDrawerActivity activity = Robolectric.setupActivity(SshNavigationDrawerActivity.class);
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.nav_sftp));
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SftpFragment);
        sftp = (SftpFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        await(() -> rows(sftp.leftFragment).size() > 0 && rows(sftp.rightFragment).size() > 0);
    }

    @After
    public void tearDown() throws Exception {
        sftp.getActivity().finish();
        sshd.stop(true);
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    protected static List<String> rows(SftpFileSystemFragment pane) {
        List<String> rows = new ArrayList<>();
        if (pane.getView() == null) return rows;
        ListView list = pane.getView().findViewById(R.id.sftp_file_list);
        for (int i = 0; i < list.getCount(); i++) rows.add(String.valueOf(list.getItemAtPosition(i)));
        return rows;
    }

    protected static void click(SftpFileSystemFragment pane, String row) {
        ListView list = pane.getView().findViewById(R.id.sftp_file_list);
        list.performItemClick(null, rows(pane).indexOf(row), 0);
    }

    /** Long-presses the row and picks an action: 0 copy, 1 rename, 2 edit. */
    protected static void action(SftpFileSystemFragment pane, String row, int action) {
        ListView list = pane.getView().findViewById(R.id.sftp_file_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows(pane).indexOf(row), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /** Picks the item with that title in the pane's host chooser. */
    protected static void choose(SftpFileSystemFragment pane, String title) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pane.getView().findViewById(R.id.sftp_host_button).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(chooser).getItems()) items.add(item.toString());
        shadowOf(chooser).clickOnItem(items.indexOf(title));
    }

    @Test
    public void paneConnectsToPickedHostAndNavigatesFolders() throws Exception {
        SftpFileSystemFragment left = sftp.leftFragment;
        assertEquals(Collections.emptyList(), new ArrayList<>(sshd.getActiveSessions()));
        choose(left, "test server");
        assertEquals(View.VISIBLE, left.getView().findViewById(R.id.sftp_progress_cancel).getVisibility());
        await(() -> rows(left).contains("docs/"));
        assertEquals("/", left.getCurrentPath());
        click(left, "docs/");
        await(() -> rows(left).contains("readme.txt  (5 B)"));
        assertEquals("/docs", left.getCurrentPath());
        click(left, "..");
        await(() -> "/".equals(left.getCurrentPath()));
        assertTrue(left.canNavigateBack());
    }
}
