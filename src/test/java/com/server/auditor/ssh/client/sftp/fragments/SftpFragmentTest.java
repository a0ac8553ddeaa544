/*
 * Drives the two-pane SFTP screen under Robolectric against a real SFTP server, MINA sshd on a
 * free loopback port, whose root is a temporary folder. setUp seeds that folder and the app
 * database with one host, opens the drawer activity on its SFTP entry, and waits until both panes
 * list rows. Tests pick hosts through a pane's chooser, click or long-press rows by their shown
 * text, and check both the rows and the real files. await waits out background work, and the stub
 * shell records the first line each terminal types.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.crystalnix.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.security.storage.EncryptedStore;
import com.server.auditor.ssh.client.sftp.transfer.SftpTransferManager;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import shared.core.app.files.sorting.model.FileSystemSortingEnum;

/** The SFTP screen against an SFTP server on this machine (MINA sshd, user u, password p). */
@RunWith(RobolectricTestRunner.class)
public class SftpFragmentTest {

    /**
     * A fresh folder per test, so server files never leak between tests.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    /**
     * Server root; remote "/" maps here, so "/docs/readme.txt" is root/docs/readme.txt on disk.
     */
    protected File root;
    protected SshServer sshd;
    /**
     * The SFTP fragment in the content frame; its leftFragment and rightFragment are the two
     * panes.
     */
    protected SftpFragment sftp;
    /** The first line each terminal session typed into the server's shell. */
    protected final List<String> typed = new CopyOnWriteArrayList<>();

    /** One external storage for all tests, as the temp folder and the file provider keep the first they see. */
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "sftp-test-storage");

    /**
     * Order matters: storage and server files must exist before the activity starts, so the first
     * local listing already sees a clean directory.
     */
    @Before
    public void setUp() throws Exception {
        // Walks the tree deepest paths first, so each file is deleted before its parent folder;
        // otherwise leftovers from an earlier test would appear in the local pane.
        if (STORAGE.exists()) Files.walk(STORAGE.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        root = temporaryFolder.newFolder("srv");
        new File(root, "docs").mkdir();
        // Five bytes, so tests expect the row "readme.txt  (5 B)".
        Files.write(new File(root, "docs/readme.txt").toPath(), "hello".getBytes());
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port, read back through getPort when the host is saved.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only user u with password p logs in; the "wrong password" host in a later test is
        // refused here.
        sshd.setPasswordAuthenticator((user, password, session) -> "u".equals(user) && "p".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        // The stub shell reads input on its own thread so start returns at once. It writes no
        // output and never calls the exit callback, so terminal sessions stay open until the app
        // disconnects them.
        sshd.setShellFactory(channel -> new Command() {
            private InputStream in;

            public void setInputStream(InputStream in) {
                this.in = in;
            }

            public void setOutputStream(OutputStream out) {
            }

            public void setErrorStream(OutputStream err) {
            }

            public void setExitCallback(ExitCallback callback) {
            }

            public void start(ChannelSession channel, Environment env) {
                new Thread(() -> {
                    try {
                        // Only the first line is kept, and tests compare it with the whole command
                        // the app typed, including its trailing exit.
                        typed.add(new BufferedReader(new InputStreamReader(in)).readLine());
                    } catch (IOException ignored) {
                    }
                }).start();
            }

            public void destroy(ChannelSession channel) {
            }
        });
        sshd.start();
        SshProperties ssh = new SshProperties();
        ssh.setPort(sshd.getPort());
        ssh.setIdentity(new Identity("u", "p", null, false));
        // The chooser lists this host under its title "test server", the text choose looks for.
        DatabaseProvider.getInstance().getStore().saveHost(null, new Host("127.0.0.1", "test server", ssh, null, null, null, null), null, null);

        // Granted before the activity is created, so any storage permission check it makes at
        // start already passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SshNavigationDrawerActivity activity = Robolectric.setupActivity(SshNavigationDrawerActivity.class);
        // Calls the drawer listener directly, as a tap on the SFTP entry would.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.nav_sftp));
        // The fragment replacement is not immediate, so the cast below waits until the frame
        // really holds an SftpFragment.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SftpFragment);
        sftp = (SftpFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        await(() -> rows(sftp.leftFragment).size() > 0 && rows(sftp.rightFragment).size() > 0);
    }

    /**
     * Sessions are closed before the activity finishes and the server stops, so no connection is
     * left waiting on a server that has gone.
     */
    @After
    public void tearDown() throws Exception {
        SessionManager.getInstance().disconnectAllSftpSessions();
        SessionManager.getInstance().disconnectAllSessions();
        sftp.getActivity().finish();
        sshd.stop(true);
    }

    /**
     * Polls up to 1500 rounds, each advancing the main looper by 20 ms and sleeping 20 ms of real
     * time, about 30 s at most. The looper step runs posted UI work; the real sleep lets network
     * threads progress. A final idle flushes what is left, and the assert fails the test on
     * timeout.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Rows are each item's String.valueOf, such as "docs/" or "readme.txt  (5 B)". A pane without
     * a view yet gives an empty list, so await can poll before the pane exists.
     */
    protected static List<String> rows(SftpFileSystemFragment pane) {
        List<String> rows = new ArrayList<>();
        if (pane.getView() == null) return rows;
        ListView list = pane.getView().findViewById(R.id.sftp_file_list);
        for (int i = 0; i < list.getCount(); i++) rows.add(String.valueOf(list.getItemAtPosition(i)));
        return rows;
    }

    /**
     * Finds the row by its exact shown text and clicks that position with no view, which is enough
     * to reach the item click listener.
     */
    protected static void click(SftpFileSystemFragment pane, String row) {
        ListView list = pane.getView().findViewById(R.id.sftp_file_list);
        list.performItemClick(null, rows(pane).indexOf(row), 0);
    }

    /** Long-presses the row and picks an action: 0 copy (with the marked rows), 1 rename, 2 mark, 3 edit. */
    protected static void action(SftpFileSystemFragment pane, String row, int action) {
        ListView list = pane.getView().findViewById(R.id.sftp_file_list);
        // Calls the long-click listener directly with no view; the action dialog it opens is then
        // the latest alert dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows(pane).indexOf(row), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /** Picks the item with that title in the pane's host chooser. */
    protected static void choose(SftpFileSystemFragment pane, String title) throws InterruptedException {
        // The previous latest dialog is kept so await can wait until a different one appears, that
        // is until the chooser is open.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pane.getView().findViewById(R.id.sftp_host_button).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(chooser).getItems()) items.add(item.toString());
        // The index comes from the shown titles, so a title not in the list would not match any
        // item.
        shadowOf(chooser).clickOnItem(items.indexOf(title));
    }

    /**
     * The left pane is linked to no server at start; choosing the host opens the one session,
     * shows the cancel control while connecting, and lands at "/".
     */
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
        // ".." goes back up to "/", and back navigation still reports available afterwards.
        click(left, "..");
        await(() -> "/".equals(left.getCurrentPath()));
        assertTrue(left.canNavigateBack());
    }

    @Test
    public void filesAreUploadedDownloadedRenamedAndCopiedBetweenHosts() throws Exception {
        SftpFileSystemFragment left = sftp.leftFragment;
        SftpFileSystemFragment right = sftp.rightFragment;
        Files.write(new File(right.getCurrentPath(), "up.txt").toPath(), "upload".getBytes());
        Files.write(new File(right.getCurrentPath(), "up2.txt").toPath(), "2".getBytes());
        Files.write(new File(root, "docs/b.txt").toPath(), "b".getBytes());
        choose(left, "test server");
        await(() -> rows(left).contains("docs/"));
        right.getFileSystemManager().ls();
        await(() -> rows(right).contains("up2.txt  (1 B)"));

        // Action 2 marks up2.txt; copying up.txt with action 0 then sends both the pressed row and
        // the marked one.
        action(right, "up2.txt  (1 B)", 2);
        action(right, "up.txt  (6 B)", 0);
        await(() -> rows(left).contains("up.txt  (6 B)") && rows(left).contains("up2.txt  (1 B)"));
        assertEquals("upload", new String(Files.readAllBytes(new File(root, "up.txt").toPath())));
        // No progress dialog is left once the upload finishes.
        assertNull(left.getTransferManager().getProgressDialog());

        click(left, "docs/");
        await(() -> rows(left).contains("readme.txt  (5 B)"));
        action(left, "readme.txt  (5 B)", 2);
        // While a row is marked, clicking b.txt opens no dialog and adds it to the marked rows,
        // which is why both files reach the right pane below.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(left, "b.txt  (1 B)");
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        action(left, "readme.txt  (5 B)", 0);
        await(() -> rows(right).contains("readme.txt  (5 B)") && rows(right).contains("b.txt  (1 B)"));

        action(left, "readme.txt  (5 B)", 1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.editTextDialog)).setText("");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> rows(left).contains("Untitled  (5 B)"));
        assertTrue(new File(root, "docs/Untitled").exists());

        // Now both panes use the same server, so copying /docs/Untitled to the right pane at "/"
        // puts it at root/Untitled.
        choose(right, "test server");
        await(() -> rows(right).contains("docs/"));
        action(left, "Untitled  (5 B)", 0);
        await(() -> rows(right).contains("Untitled  (5 B)"));
        assertEquals("hello", new String(Files.readAllBytes(new File(root, "Untitled").toPath())));
    }

    @Test
    public void openedRemoteFileIsViewedThenUploadedBack() throws Exception {
        SftpFileSystemFragment left = sftp.leftFragment;
        Files.write(new File(sftp.rightFragment.getCurrentPath(), "local.txt").toPath(), "x".getBytes());
        sftp.rightFragment.getFileSystemManager().ls();
        await(() -> rows(sftp.rightFragment).contains("local.txt  (1 B)"));
        click(sftp.rightFragment, "local.txt  (1 B)");
        ShadowActivity activity = shadowOf(sftp.getActivity());
        Intent view = activity.getNextStartedActivityForResult().intent;
        // The viewer intent must use the file provider authority and the MIME type taken from the
        // ".txt" name.
        assertEquals("com.server.auditor.ssh.client.fileprovider", view.getData().getAuthority());
        assertEquals("text/plain", view.getType());

        choose(left, "test server");
        await(() -> rows(left).contains("docs/"));
        click(left, "docs/");
        await(() -> rows(left).contains("readme.txt  (5 B)"));
        click(left, "readme.txt  (5 B)");
        // The positive button confirms the download before the file is opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download lands under the external storage set in setUp.
        File temp = new File(STORAGE, "Server_Auditor_Temp/readme.txt");
        await(() -> activity.peekNextStartedActivityForResult() != null);
        Intent opened = activity.getNextStartedActivityForResult().intent;
        assertTrue(opened.getData().getPath().endsWith("readme.txt"));
        assertEquals("hello", new String(Files.readAllBytes(temp.toPath())));

        Files.write(temp.toPath(), "changed".getBytes());
        // Handing back RESULT_OK for the opened intent brings up the dialog with the upload
        // button.
        activity.receiveResult(opened, Activity.RESULT_OK, null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonUpload).performClick();
        // "changed" is 7 bytes, so the row shows 7 B once the upload lands, and the temp copy is
        // removed afterwards.
        await(() -> rows(left).contains("readme.txt  (7 B)"));
        assertEquals("changed", new String(Files.readAllBytes(new File(root, "docs/readme.txt").toPath())));
        assertFalse(temp.exists());
    }

    @Test
    public void failedConnectFallsBackToLocalAndCloseAllEndsSessions() throws Exception {
        SftpFileSystemFragment left = sftp.leftFragment;
        SshProperties ssh = new SshProperties();
        ssh.setPort(sshd.getPort());
        ssh.setIdentity(new Identity("u", "wrong", null, false));
        DatabaseProvider.getInstance().getStore().saveHost(null, new Host("127.0.0.1", "wrong password", ssh, null, null, null, null), null, null);
        choose(left, "wrong password");
        // The hidden progress bar marks the end of the failed attempt; the server rejects password
        // "wrong".
        await(() -> left.getView().findViewById(R.id.sftp_progress).getVisibility() == View.GONE);
        assertEquals(HostType.local, left.getFileSystemManager().getSshConnection().getHostType());
        Toolbar toolbar = sftp.getActivity().findViewById(R.id.toolbar);
        BooleanSupplier closeAll = () -> toolbar.getMenu().findItem(R.id.close_all_sftp).isEnabled();
        assertFalse(closeAll.getAsBoolean());

        choose(left, "test server");
        choose(sftp.rightFragment, "test server");
        // One SFTP session per pane, so two ids are needed before close-all is checked.
        await(() -> SessionManager.getInstance().getSFTPSessionIds().size() == 2 && rows(sftp.rightFragment).contains("docs/"));
        assertTrue(closeAll.getAsBoolean());
        shadowOf(sftp.getActivity()).clickMenuItem(R.id.close_all_sftp);
        // Close-all must end the sessions on the server and in the app, turn both panes back to
        // local and disable the item again.
        await(() -> sshd.getActiveSessions().isEmpty() && SessionManager.getInstance().getSFTPSessionIds().isEmpty());
        await(() -> left.getFileSystemManager().getSshConnection().getHostType() == HostType.local
                && sftp.rightFragment.getFileSystemManager().getSshConnection().getHostType() == HostType.local);
        assertFalse(closeAll.getAsBoolean());
    }

    @Test
    public void hiddenFilesAndSortOrderFollowTheOptions() throws Exception {
        SftpFileSystemFragment right = sftp.rightFragment;
        File dir = new File(right.getCurrentPath());
        Files.write(new File(dir, ".hidden").toPath(), "h".getBytes());
        Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
        // 1500 zero bytes show as "1.5 kB", in 1000-byte units.
        Files.write(new File(dir, "b.txt").toPath(), new byte[1500]);
        right.getFileSystemManager().ls();
        await(() -> rows(right).contains(".hidden  (1 B)"));
        assertTrue(rows(right).indexOf("a.txt  (1 B)") < rows(right).indexOf("b.txt  (1.5 kB)"));
        // The sort button changes this pane's order, so b.txt now comes before a.txt.
        right.getView().findViewById(R.id.sftp_sort_button).performClick();
        assertTrue(rows(right).indexOf("a.txt  (1 B)") > rows(right).indexOf("b.txt  (1.5 kB)"));

        shadowOf(sftp.getActivity()).clickMenuItem(R.id.sftp_preferences);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The first option is picked and confirmed; afterwards .hidden is gone from the right
        // pane.
        options.getListView().performItemClick(null, 0, 0);
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rows(right).contains(".hidden  (1 B)"));
        // Each pane keeps its own kind of sorting, size-based on the right after the sort button
        // and name-based on the left, with hiding added to both.
        assertEquals(FileSystemSortingEnum.Size_hide, right.getSortingType());
        assertEquals(FileSystemSortingEnum.Abc_hide, sftp.leftFragment.getSortingType());
        // With true the units are decimal: 1500 / 1000 = 1.5 kB. With false they are binary: 1 <<
        // 20 = 1048576 bytes is 1.0 MiB. 999 stays below the first unit and is shown in bytes.
        assertEquals("1.5 kB", SftpTransferManager.formatFileSize(1500, true));
        assertEquals("1.0 MiB", SftpTransferManager.formatFileSize(1 << 20, false));
        assertEquals("999 B", SftpTransferManager.formatFileSize(999, true));
    }

    @Test
    public void remoteFileIsEditedInATerminal() throws Exception {
        SftpFileSystemFragment left = sftp.leftFragment;
        choose(left, "test server");
        await(() -> rows(left).contains("docs/"));
        click(left, "docs/");
        await(() -> rows(left).contains("readme.txt  (5 B)"));
        // Action 3 opens the editor chooser; its second radio button is vim.
        action(left, "readme.txt  (5 B)", 3);
        AlertDialog editors = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) editors.findViewById(R.id.editors_radio_group)).getChildAt(1).performClick();
        editors.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The terminal types the quoted full path, then exit, so the session ends when the editor
        // quits.
        await(() -> typed.contains("vim '/docs/readme.txt'; exit"));
        await(() -> SessionManager.getInstance().getActiveTerminalConnection().size() == 1);
        // The terminal connection keeps a shorter command built from the file name alone.
        assertEquals("vim readme.txt", SessionManager.getInstance().getActiveTerminalConnection().get(0).getSftpCommand());
        // The chosen editor is remembered with its trailing space, as the prefix of the command.
        assertEquals("vim ", sftp.getActivity().getSharedPreferences("sharedPreferenceSftpEditorsRate", Context.MODE_PRIVATE).getString("lastEditor", null));
        assertTrue(left.getTerminalPanel().isAdded());
    }

    @Test
    public void scpIsSuggestedOverTheSizeLimitAndRunsOnTheChosenHost() throws Exception {
        // With the limit at 0, the 2 << 20 byte file (2097152 bytes, shown as 2.1 MB) is over it,
        // so the copy offers scp instead of an SFTP transfer.
        AppSettings.getInstance().getPreferences().edit().putInt("Max_size_limit_scp", 0).commit();
        Files.write(new File(root, "docs/big.bin").toPath(), new byte[2 << 20]);
        SftpFileSystemFragment left = sftp.leftFragment;
        choose(left, "test server");
        // Both panes use the same server, so the scp command can copy on that host.
        choose(sftp.rightFragment, "test server");
        await(() -> rows(left).contains("docs/") && rows(sftp.rightFragment).contains("docs/"));
        click(left, "docs/");
        await(() -> rows(left).contains("big.bin  (2.1 MB)"));
        action(left, "big.bin  (2.1 MB)", 0);
        await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                .equals(sftp.getString(R.string.sftp_scp_suggestion_title)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(sftp.getString(R.string.script)));
        AlertDialog script = ShadowAlertDialog.getLatestAlertDialog();
        // The script dialog is filled with the source path and the target pane's folder, and can
        // be edited before running.
        assertEquals("scp /docs/big.bin /", ((EditText) script.findViewById(R.id.editTextDialog)).getText().toString());
        script.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stub shell only records the command, so the missing root/big.bin shows that no SFTP
        // copy ran in its place.
        await(() -> typed.contains("scp /docs/big.bin / && exit"));
        assertFalse(new File(root, "big.bin").exists());
    }

    @Test
    public void s3PaneListsABucketAndWarnsOverTheSizeLimit() throws Exception {
        BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials("identity", "credential")
                .build(BlobStoreContext.class);
        BlobStore store = context.getBlobStore();
        store.createContainerInLocation(null, "bucket");
        store.putBlob("bucket", store.blobBuilder("notes/a.txt").payload("s3 data").build());
        store.putBlob("bucket", store.blobBuilder("big.bin").payload(new byte[2 << 20]).build());
        S3Proxy proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret").build();
        proxy.start();
        try {
            // start may return before the proxy is serving, so the test waits for STARTED before
            // reading its port.
            await(() -> "STARTED".equals(proxy.getState()));
            AppSettings.getInstance().getPreferences().edit().putString("s3_endpoint", "http://127.0.0.1:" + proxy.getPort())
                    .putInt("Max_size_limit_scp", 0).commit();
            // The access and secret the proxy checks are stored under two fixed keys of the
            // encrypted store, so the app can sign its S3 requests.
            EncryptedStore keys = AppSettings.getInstance().getEncryptedStore();
            keys.putBytes("6150B9DD15CA7CE6C1BE16FFDD83", "access".getBytes());
            keys.putBytes("61CEEB4A59130A82D768BC147474", "secret".getBytes());
            SftpFileSystemFragment left = sftp.leftFragment;
            choose(left, "S3: bucket");
            // "notes/" is shown as a folder built from the key prefix of "notes/a.txt".
            await(() -> rows(left).contains("notes/"));
            click(left, "notes/");
            await(() -> rows(left).contains("a.txt  (7 B)"));
            click(left, "a.txt  (7 B)");
            // Clicking an S3 file opens a dialog whose negative button is Cancel.
            assertEquals(sftp.getString(R.string.cancel),
                    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            action(left, "a.txt  (7 B)", 2);
            // The long-press menu on an S3 row has 3 items.
            assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
            action(left, "a.txt  (7 B)", 0);
            await(() -> rows(sftp.rightFragment).contains("a.txt  (7 B)"));

            choose(sftp.rightFragment, "test server");
            await(() -> rows(sftp.rightFragment).contains("docs/"));
            click(left, "..");
            await(() -> rows(left).contains("big.bin  (2.1 MB)"));
            // Copying from S3 to the SFTP host over the 0 limit shows a size warning rather than
            // the scp suggestion; accepting it still copies the file.
            action(left, "big.bin  (2.1 MB)", 0);
            await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                    .equals(sftp.getString(R.string.sftp_size_warning_title)));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> rows(sftp.rightFragment).contains("big.bin  (2.1 MB)"));
        } finally {
            proxy.stop();
            context.close();
        }
    }
}
