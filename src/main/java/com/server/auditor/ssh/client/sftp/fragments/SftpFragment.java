/*
 * Hosts two file-browser panes, left and right, and keeps each one connected to an SFTP host, an
 * S3 bucket or the local file system. Callers record what each pane should show in
 * ConnectionHolder fields, and a delayed runnable then opens those connections through a shared
 * SftpConnector. The inner ConnectionOpener reacts to host picks in a pane, shows progress, and on
 * failure or disconnect drops the pane back to the local connection. Pane order is fixed: index 0
 * is the left pane and index 1 the right. The same order holds in the pager, in navigation checks
 * and in snippet runs.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.services.s3.model.Bucket;
import com.crystalnix.termius.libtermius.wrappers.SessionManager;
import com.google.android.material.tabs.TabLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.fragments.containers.BaseFloatingButtonFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.SftpListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.security.storage.EncryptedStore;
import com.server.auditor.ssh.client.sftp.dialogs.SftpSortDialog;
import com.server.auditor.ssh.client.tags.pager.SftpPagerAdapter;
import com.server.auditor.ssh.client.transfer.RemoteFileSystem;
import com.server.auditor.ssh.client.sftp.transfer.SftpConnectionCallback;
import com.server.auditor.ssh.client.sftp.transfer.SftpConnector;
import com.server.auditor.ssh.client.sftp.transfer.SftpTransferManager;
import com.server.auditor.ssh.client.utils.PermissionUtils;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ssh.SshPropertiesLoader;

import shared.core.app.files.sorting.model.FileSystemSortingEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Works either as a side-by-side layout, with both panes added to fixed containers, or as a
 * ViewPager with one pane per tab, chosen by isViewPagerLayout.
 */
public class SftpFragment extends BaseFloatingButtonFragment
        implements EditorCallback {

    /**
     * Holds exactly one kind of target: each constructor sets its own field and leaves the other
     * null, so callers test which getter is non-null to pick the SFTP or S3 path.
     */
    public static class ConnectionHolder {
        private Connection connection = null;
        private S3Connection s3Connection = null;

        public ConnectionHolder(Connection connection) {
            this.connection = connection;
        }

        public ConnectionHolder(S3Connection s3Connection) {
            this.s3Connection = s3Connection;
        }

        /**
         * Does not look at the held S3Connection; it reads two entries from the app's encrypted
         * store, each defaulting to an empty byte array, and needs both to be non-empty.
         */
        public boolean hasS3Credentials() {
            EncryptedStore encryptedStore = AppSettings.getInstance().getEncryptedStore();
            String accessKey = new String(encryptedStore.getBytes("613537C447A8182B3109229DB0C8", new byte[0]));
            String secretKey = new String(encryptedStore.getBytes("61CEEB4A59130A82D768BC147474", new byte[0]));
            return !TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(secretKey);
        }

        public S3Connection getS3Connection() {
            return s3Connection;
        }

        public Connection getConnection() {
            return connection;
        }
    }

    /**
     * Carries what a bucket connection needs (keys, bucket, region) so it can travel through a
     * Parcel and rebuild AWS credentials on demand.
     */
    public static class S3Connection implements Parcelable {

        public static final Parcelable.Creator<S3Connection> CREATOR = new Parcelable.Creator<S3Connection>() {
            @Override
            public S3Connection createFromParcel(Parcel source) {
                return new S3Connection(source);
            }

            @Override
            public S3Connection[] newArray(int size) {
                return new S3Connection[size];
            }
        };
        private Bucket mBucket;
        private String mRegionName;
        private String mAccessKey;
        private String mSecretKey;

        public S3Connection(String accessKey, String secretKey, Bucket bucket, String regionName) {
            mBucket = bucket;
            mRegionName = regionName;
            mAccessKey = accessKey;
            mSecretKey = secretKey;
        }

        /**
         * Builds a new credentials object on each call from the stored key pair.
         */
        public com.amazonaws.auth.BasicAWSCredentials getAWSCredentials() {
            return new com.amazonaws.auth.BasicAWSCredentials(mAccessKey, mSecretKey);
        }

        public Bucket getBucket() {
            return mBucket;
        }

        public String getRegionName() {
            return mRegionName;
        }

        public void setBucket(Bucket bucket) {
            this.mBucket = bucket;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match the Parcel constructor below, since Parcel reads values back
         * by position: access key, secret key, serialized bucket, region.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.mAccessKey);
            dest.writeString(this.mSecretKey);
            dest.writeSerializable(this.mBucket);
            dest.writeString(this.mRegionName);
        }

        /**
         * Reads fields in the same order writeToParcel wrote them; the bucket comes back through
         * Java serialization and is cast to Bucket.
         */
        protected S3Connection(Parcel in) {
            this.mAccessKey = in.readString();
            this.mSecretKey = in.readString();
            this.mBucket = (Bucket) in.readSerializable();
            this.mRegionName = in.readString();
        }
    }
    /**
     * Request code that ties the storage permission request to its answer in
     * onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_CODE = 10;
    /**
     * Target for the left pane; stays null until a setter or updateConnections runs, and
     * connectIfReady waits for it.
     */
    protected ConnectionHolder leftConnection;

    // Right sftp connection
    protected ConnectionHolder rightConnection;
    // Selected sftp connection
    protected ConnectionHolder selectedConnection;
    /**
     * Only read through isTabsEnabled in this class.
     */
    protected boolean tabsEnabled = true;
    private TabLayout tabLayout;
    protected ViewPager viewPager;

    /**
     * Replaced with fresh instances in onCreateView, so identity checks such as
     * equals(leftFragment) compare against the panes of the current view.
     */
    protected SftpFileSystemFragment leftFragment = new SftpFileSystemFragment();
    protected SftpFileSystemFragment rightFragment = new SftpFileSystemFragment();
    /**
     * Pane list in fixed order, left then right, shared with the transfer manager and the pager
     * adapter.
     */
    private final List<Fragment> pages = new ArrayList<>(2);
    private final ConnectionOpener connectionOpener = new ConnectionOpener();
    private final SftpSortDialog sortDialog = new SftpSortDialog();

    private SftpListener listener;
    private SftpConnectionCallback leftCallback;
    private SftpConnectionCallback rightCallback;
    private SftpConnector connector;
    private SftpTransferManager transferManager;

    /**
     * The one connect runnable waiting on the handler, or null once it has started or when none
     * was scheduled.
     */
    private Runnable pendingRefresh;
    /**
     * The no-argument constructor binds the handler to the looper of the thread that builds the
     * fragment, so posted connects run on that thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The transfer manager sees the result before the base class does.
        transferManager.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Left null when the fragment is not attached to an activity.
     */
    private void initConnector() {
        if (getActivity() != null) {
            connector = new SftpConnector(getActivity());
        }
    }

    /**
     * Used only by the two-pane layout, where both panes sit in fixed containers instead of pager
     * pages.
     */
    private void addFileSystemFragments() {
        FragmentTransaction sftpTransaction = getChildFragmentManager().beginTransaction();
        sftpTransaction.replace(R.id.first_filesystem_fragment, leftFragment);
        sftpTransaction.replace(R.id.second_filesystem_fragment, rightFragment);
        sftpTransaction.commit();
    }

    /**
     * Debounces connection requests: each call cancels the previous runnable and posts a new one
     * 500 ms out, so several setter calls in a row lead to one connect pass.
     */
    private void scheduleConnect() {
        if (handler == null) return;
        // Only the latest request is run, after a short delay
        if (pendingRefresh != null) {
            handler.removeCallbacks(pendingRefresh);
        }
        pendingRefresh = () -> {
            // A runnable that fires after the fragment is detached does nothing and leaves
            // pendingRefresh set.
            if (!isAdded()) return;

            // Cleared before connecting so onStart does not reschedule a pass that has already
            // run.
            pendingRefresh = null;
            // For each pane the order is: an SFTP or local Connection first, then an S3 bucket
            // only if stored credentials exist, else the local connection. For example, an S3
            // holder with no stored keys is replaced by the local connection.
            if (leftConnection != null && leftConnection.getConnection() != null && leftCallback != null) {
                // isBack is false here, unlike the host-pick path in ConnectionOpener, which
                // passes true.
                connectionOpener.connectWithAuth(leftFragment, leftConnection.getConnection(), false);
                connector.connect(leftConnection.getConnection(), leftConnection.getConnection().getId(), leftCallback);

            } else if (leftConnection != null && leftConnection.getS3Connection() != null && leftCallback != null
                    && leftConnection.hasS3Credentials()) {
                connectionOpener.connectWithAuth(leftFragment, new HostBucketWrapper(leftConnection.getS3Connection()), false);
                connector.connectToBucket(leftConnection.getS3Connection().getAWSCredentials(),
                        leftConnection.getS3Connection().getBucket(),
                        leftConnection.getS3Connection().getRegionName(), leftCallback);

            } else {
                // The holder is overwritten so later reads of leftConnection see the local target
                // actually in use.
                leftConnection = new ConnectionHolder(SftpConnector.LOCAL_CONNECTION);
                connector.connect(leftConnection.getConnection(), leftConnection.getConnection().getId(), leftCallback);
            }

            // Same decision for the right pane, using its own callback so results reach the right
            // fragment.
            if (rightConnection != null && rightConnection.getConnection() != null && rightCallback != null) {
                connectionOpener.connectWithAuth(rightFragment, rightConnection.getConnection(), false);
                connector.connect(rightConnection.getConnection(), rightConnection.getConnection().getId(), rightCallback);

            } else if (rightConnection != null && rightConnection.getS3Connection() != null && rightCallback != null
                    && rightConnection.hasS3Credentials()) {
                connectionOpener.connectWithAuth(rightFragment, new HostBucketWrapper(rightConnection.getS3Connection()), false);
                connector.connectToBucket(rightConnection.getS3Connection().getAWSCredentials(),
                        rightConnection.getS3Connection().getBucket(),
                        rightConnection.getS3Connection().getRegionName(), rightCallback);
            } else {
                rightConnection = new ConnectionHolder(SftpConnector.LOCAL_CONNECTION);
                connector.connect(rightConnection.getConnection(),rightConnection.getConnection().getId(), rightCallback);
            }
        };
        handler.postDelayed(pendingRefresh, 500);
    }

    /**
     * Nothing is scheduled until a left target has been set; the right pane falls back to local
     * inside scheduleConnect.
     */
    private void connectIfReady() {
        if (leftConnection != null) {
            scheduleConnect();
        }
    }

    private void requestStoragePermission(int requestCode) {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    @Override
    public int getTitleResId() {
        return R.string.sftp_label;
    }

    /**
     * In pager mode only the visible pane counts; side by side both panes must allow it. For
     * example, left true and right false gives false.
     */
    public boolean canNavigateBack() {
        boolean result;
        if (viewPager != null) {
            if (viewPager.getCurrentItem() == 0) {
                result = leftFragment.canNavigateBack();
            } else {
                result = rightFragment.canNavigateBack();
            }
        } else {
            result = leftFragment.canNavigateBack();
            if (result) {
                result = rightFragment.canNavigateBack();
            }
        }
        return result;
    }

    /**
     * Same rule as canNavigateBack: the visible page in pager mode, else both panes must agree.
     */
    public boolean canNavigateForward() {
        boolean result;
        if (viewPager != null) {
            if (viewPager.getCurrentItem() == 0) {
                result = leftFragment.canNavigateForward();
            } else {
                result = rightFragment.canNavigateForward();
            }
        } else {
            result = leftFragment.canNavigateForward();
            if (result) {
                result = rightFragment.canNavigateForward();
            }
        }
        return result;
    }

    public void showSortDialog() {
        sortDialog.show(getActivity(), (dialog, which) -> {
            // Only the positive button applies changes. With the setting off, a pane on Size_show
            // becomes Size_hide, and one already on Abc_hide stays unchanged.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                SharedPreferences preferences = AppSettings.getInstance().getPreferences();
                for (Fragment fileSystemFragment : pages) {
                    SftpFileSystemFragment sftpFileSystemFragment = (SftpFileSystemFragment) fileSystemFragment;
                    // Default used if the pane's current type matches no case.
                    FileSystemSortingEnum sortingEnum = FileSystemSortingEnum.Abc_show;

                    // Keeps each pane's Abc or Size ordering and only switches its show/hide
                    // variant to match the setting, which defaults to true.
                    if (preferences.getBoolean("show_hidden_settings", true)) {
                        switch (sftpFileSystemFragment.getSortingType()) {
                            case Abc_hide:
                                sortingEnum = FileSystemSortingEnum.Abc_show;
                                break;
                            case Size_hide:
                                sortingEnum = FileSystemSortingEnum.Size_show;
                                break;
                            case Abc_show:
                            case Size_show:
                                sortingEnum = sftpFileSystemFragment.getSortingType();
                                break;
                        }
                    } else {
                        switch (sftpFileSystemFragment.getSortingType()) {
                            case Abc_hide:
                            case Size_hide:
                                sortingEnum = sftpFileSystemFragment.getSortingType();
                                break;
                            case Abc_show:
                                sortingEnum = FileSystemSortingEnum.Abc_hide;
                                break;
                            case Size_show:
                                sortingEnum = FileSystemSortingEnum.Size_hide;
                                break;
                        }
                    }
                    sftpFileSystemFragment.setSortingType(sortingEnum);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sftp_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clearing first keeps the list at two entries when the view is created again for the same
        // fragment.
        pages.clear();
        leftFragment = new SftpFileSystemFragment();
        leftFragment.setViewPagerMode(isViewPagerLayout());
        rightFragment = new SftpFileSystemFragment();
        rightFragment.setViewPagerMode(isViewPagerLayout());

        // Each pane gets its own callback, so connection results are routed by the fragment
        // captured in it.
        leftCallback = connectionOpener.createCallback(leftFragment);
        rightCallback = connectionOpener.createCallback(rightFragment);
        connectionOpener.setUpHostListener(leftFragment);
        connectionOpener.setUpHostListener(rightFragment);

        // One transfer manager is shared by both panes and knows both through the pages list, so
        // it can move files between them.
        transferManager = new SftpTransferManager(this);
        leftFragment.setTransferManager(transferManager);
        rightFragment.setTransferManager(transferManager);
        pages.add(leftFragment);
        pages.add(rightFragment);
        transferManager.setFragments(pages);

        // Called after the panes and callbacks exist; its returned view is not used, as this
        // method inflates its own layout below.
        super.onCreateView(inflater, container, savedInstanceState);

        View sftpFrameworkView;

        if (isViewPagerLayout()) {
            sftpFrameworkView = inflater.inflate(R.layout.sftp_view_pager_fragment, container, false);
        } else {
            sftpFrameworkView = inflater.inflate(R.layout.sftp_fragment, container, false);
        }

        // Only present in layouts that contain a pager; null in the side-by-side layout.
        viewPager = sftpFrameworkView.findViewById(R.id.view_pager);
        if (viewPager != null) {
            viewPager.setSaveEnabled(false);
            attachPageListener(viewPager);
            SftpPagerAdapter adapter = new SftpPagerAdapter(getChildFragmentManager());
            adapter.setFragments(pages);
            viewPager.setAdapter(adapter);
            // Tabs are attached to the activity's tab layout on phones, or whenever the pager
            // layout is in use.
            if(!getResources().getBoolean(R.bool.isTablet) || isViewPagerLayout()) {
                tabLayout = getActivity().findViewById(R.id.tabLayout);
                tabLayout.setupWithViewPager(viewPager);
            }
        }

        // The second container exists only in the side-by-side layout.
        if (sftpFrameworkView.findViewById(R.id.second_filesystem_fragment) != null) {
            addFileSystemFragments();
        }

        // Connecting waits for storage permission; without it the request is made and connecting
        // resumes in onRequestPermissionsResult.
        if (PermissionUtils.hasStoragePermission(getActivity())) {
            connectIfReady();
        } else {
            requestStoragePermission(STORAGE_PERMISSION_CODE);
        }

        // connectIfReady only posts a delayed runnable, so the connector created here is in place
        // before that runnable reads it.
        initConnector();

        return sftpFrameworkView;
    }

    /**
     * Returns false, so the side-by-side layout is used unless a subclass overrides it.
     */
    protected boolean isViewPagerLayout() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.sftp_preferences:
                showSortDialog();
                return true;
            case R.id.close_all_sftp:
                // After every SFTP session closes, both panes are pointed at the local connection
                // and a new connect pass is scheduled.
                SessionManager.getInstance().disconnectAllSftpSessions();
                setBothConnections(SftpConnector.LOCAL_CONNECTION);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.close_all_sftp);
        if (item != null) {
            // Close-all is enabled when any SFTP session exists or either pane holds an S3 target.
            boolean closeAllEnabled =
                    SessionManager.getInstance().getSFTPSessionIds().size() > 0
                    || (leftConnection != null && leftConnection.getS3Connection() != null)
                    || (rightConnection != null && rightConnection.getS3Connection() != null);
            item.setEnabled(closeAllEnabled);
            ThemeUtils.tintMenuItem(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer to the storage request leads on to connecting, since grantResults is not
        // read.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            connectIfReady();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A connect that onStop cancelled runs again.
        if (pendingRefresh != null) scheduleConnect();
        // On phones the activity's tab bar is visible only while this fragment is started and is
        // hidden again in onStop.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        // Cancels a pending connect so it cannot run after the fragment stops; onStart runs it again.
        if (pendingRefresh != null) handler.removeCallbacks(pendingRefresh);
        super.onStop();
        if (!getResources().getBoolean(R.bool.isTablet)) {
            getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
        }
    }

    public boolean isTabsEnabled() {
        return tabsEnabled;
    }

    /**
     * Drops "; exit" and splits at the quoted path. The editor is kept, plus the last segment of
     * the unquoted path: "vim '/etc/hosts'; exit" gives "vim hosts".
     */
    private String buildSftpCommandLabel(String command) {
        // The split is limited to two parts so only the first space-quote pair divides editor from
        // path.
        String[] editCommand = command.replace("; exit", "").split(" '", 2);
        String editor = editCommand[0];
        // Drops the closing quote and turns each shell escape back into a single quote, e.g. "vim
        // '/tmp/it'\''s'; exit" gives the path "/tmp/it's" and the label "vim it's".
        String fileName = editCommand[1].substring(0, editCommand[1].length() - 1).replace("'\\''", "'");
        String[] splitName = fileName.split("/");
        return editor + " " + splitName[splitName.length - 1];
    }

    /**
     * Only records targets: left is the given connection and right is local. Nothing connects
     * until connectIfReady or scheduleConnect runs.
     */
    public void setConnections(Connection connection) {
        leftConnection = new ConnectionHolder(connection);
        rightConnection = new ConnectionHolder(SftpConnector.LOCAL_CONNECTION);
    }

    /**
     * The first entry fills the left pane and every later entry overwrites the right pane. An
     * entry with a null URI means local. Both holders end up holding a Connection.
     */
    public void updateConnections(List<Connection> connectionList) {
        // With a left target already set before the call, every entry goes to the right pane. For
        // example, [A, B, C] with no left target gives left A and right C.
        for (Connection connection : connectionList) {
            if (leftConnection != null && leftConnection.getConnection() != null) {
                if (connection.getUri() == null) {
                    rightConnection = new ConnectionHolder(SftpConnector.LOCAL_CONNECTION);
                } else {
                    rightConnection = new ConnectionHolder(connection);
                }
            } else {
                if (connection.getUri() == null) {
                    leftConnection = new ConnectionHolder(SftpConnector.LOCAL_CONNECTION);
                } else {
                    leftConnection = new ConnectionHolder(connection);
                }
            }
        }
        // An empty list, or one that filled neither side, leaves both panes on the local
        // connection.
        if (leftConnection == null || leftConnection.getConnection() == null) {
            leftConnection = new ConnectionHolder(SftpConnector.LOCAL_CONNECTION);
        }
        if (rightConnection == null || rightConnection.getConnection() == null) {
            rightConnection = new ConnectionHolder(SftpConnector.LOCAL_CONNECTION);
        }
    }

    /**
     * Page changes are reported to both panes, not just the newly shown one.
     */
    private void attachPageListener(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (leftFragment != null) {
                    leftFragment.onPageChanged();
                }
                if (rightFragment != null) {
                    rightFragment.onPageChanged();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * A fragment that is neither current pane changes no holder, but a connect pass is still
     * scheduled.
     */
    public void setFileSystemConnection(SftpFileSystemFragment sftpFileSystemFragment, Connection connection) {
        if (sftpFileSystemFragment.equals(leftFragment)) {
            leftConnection = new ConnectionHolder(connection);
        } else if (sftpFileSystemFragment.equals(rightFragment)) {
            rightConnection = new ConnectionHolder(connection);
        }
        scheduleConnect();
    }

    public void setBothConnections(Connection connection) {
        leftConnection = new ConnectionHolder(connection);
        rightConnection = new ConnectionHolder(connection);
        scheduleConnect();
    }

    public void setListener(SftpListener listener) {
        this.listener = listener;
    }

    /**
     * Turns host picks and connection events into connect calls for one pane at a time, always
     * keyed by which fragment it was given.
     */
    private class ConnectionOpener {

        /**
         * These Connection fields shadow the outer holders inside this class, so the callbacks
         * below update them, while connectS3 and connectDirect name SftpFragment.this to set the
         * outer holders.
         */
        private Connection leftConnection;
        private Connection rightConnection;

        private void setUpHostListener(SftpFileSystemFragment fragment) {
            // A null pick means no host was chosen, so the pane's host chooser opens with the
            // pane's own chooser state.
            fragment.setOnHostSelectedListener(host -> {
                if (host == null) {
                    fragment.getHostChooser().show(fragment.getChooserState());
                } else {
                    handleConnection(host, fragment);
                }
            });
        }

        private void handleConnection(Connection connection, SftpFileSystemFragment fragment) {
            if (connection instanceof Host) {
                // SSH properties are loaded into the host before its type decides how to connect.
                SshPropertiesLoader.load((Host) connection);
            }
            // SSH and combined SSH/Telnet show the progress and cancel UI; local connects without
            // it; a type of none connects only for a bucket wrapper; other types do nothing.
            switch (connection.getType()) {
                case both_ssh_telnet:
                case ssh:
                    connectDirect(fragment, connection, true);
                    break;
                case local:
                    connectDirect(fragment, connection, false);
                    break;
                case none:
                    if (connection instanceof HostBucketWrapper) {
                        connectS3((HostBucketWrapper) connection, fragment);
                    }
                    break;
                default:
                    break;
            }
        }

        private SftpConnectionCallback createCallback(SftpFileSystemFragment fragment) {
            return new SftpConnectionCallback() {
                @Override
                public void onConnectionFailed(String reason) {
                    // Switches to the UI thread before touching the pane, and drops the event if
                    // the fragment has been detached by then.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (!isAdded()) {
                                return;
                            }
                            fragment.clearContent();
                            // Falls back to the local connection through handleConnection, which
                            // also updates the outer holder in connectDirect.
                            if (fragment.equals(leftFragment)) {
                                leftConnection = SftpConnector.LOCAL_CONNECTION;
                                handleConnection(leftConnection, fragment);
                            } else {
                                rightConnection = SftpConnector.LOCAL_CONNECTION;
                                handleConnection(rightConnection, fragment);
                            }
                        });
                    }
                }

                @Override
                public void onDisconnected() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (!isAdded()) {
                                return;
                            }
                            fragment.clearContent();
                            if (fragment.equals(leftFragment)) {
                                leftConnection = SftpConnector.LOCAL_CONNECTION;
                                handleConnection(leftConnection, fragment);
                            } else {
                                rightConnection = SftpConnector.LOCAL_CONNECTION;
                                handleConnection(rightConnection, fragment);
                            }
                        });
                    }
                }

                @Override
                public void onConnected(RemoteFileSystem filesystem) {
                    if (!isAdded()) {
                        return;
                    }
                    if (fragment.equals(leftFragment)) {
                        // Stores the connection the file system reports, which may differ from the
                        // one requested.
                        leftConnection = filesystem.getSshConnection();
                    } else {
                        rightConnection = filesystem.getSshConnection();
                    }
                    fragment.setFileSystem(filesystem);
                    // Close-all follows the panes' sessions.
                    getActivity().invalidateOptionsMenu();
                    // setupWithViewPager rebuilds the tabs, so the selected index is read first
                    // and restored without animation.
                    if (tabLayout != null) {
                        int index = tabLayout.getSelectedTabPosition();
                        tabLayout.setupWithViewPager(viewPager);
                        viewPager.setCurrentItem(index, false);
                    }
                }
            };
        }

        /**
         * The outer holder is replaced before connecting so a later connect pass reconnects the
         * same bucket.
         */
        private void connectS3(HostBucketWrapper bucket, SftpFileSystemFragment fragment) {
            connectWithAuth(fragment, bucket, true);
            if (fragment.equals(leftFragment)) {
                SftpFragment.this.leftConnection = new ConnectionHolder(bucket.getS3Connection());
                connector.connectToBucket(bucket.getS3Connection().getAWSCredentials(),
                        bucket.getS3Connection().getBucket(),
                        bucket.getS3Connection().getRegionName(), leftCallback);
            } else {
                SftpFragment.this.rightConnection = new ConnectionHolder(bucket.getS3Connection());
                connector.connectToBucket(bucket.getS3Connection().getAWSCredentials(),
                        bucket.getS3Connection().getBucket(),
                        bucket.getS3Connection().getRegionName(), rightCallback);
            }
        }

        /**
         * The progress view's cancel action closes the session with this connection's id and
         * reports a cancelled login as a failure through the pane's callback, which falls back to
         * local.
         */
        private void connectWithAuth(SftpFileSystemFragment fragment, Connection connection, boolean isBack) {
            fragment.showConnectionProgress(connection.getUri(), connection.getId(), () -> {
                SessionManager.getInstance().disconnectSftpSession(connection.getId(), true);
                if (fragment.equals(leftFragment)) {
                    leftCallback.onConnectionFailed(getString(R.string.toast_auth_canceled));
                } else {
                    rightCallback.onConnectionFailed(getString(R.string.toast_auth_canceled));
                }
            }, isBack);

            // Empties the pane's listing while the connection is in progress.
            fragment.setFiles(new ArrayList<>());
        }

        /**
         * Only isNeedAuth decides whether progress is shown; the holder update and connect happen
         * either way.
         */
        private void connectDirect(SftpFileSystemFragment fragment, Connection connection, boolean isNeedAuth) {
            if (isNeedAuth) {
                connectWithAuth(fragment, connection, true);
            }
            if (fragment.equals(leftFragment)) {
                SftpFragment.this.leftConnection = new ConnectionHolder(connection);
                connector.connect(connection, connection.getId(), leftCallback);
            } else {
                SftpFragment.this.rightConnection = new ConnectionHolder(connection);
                connector.connect(connection, connection.getId(), rightCallback);
            }
        }
    }

    public void runSnippetInSftp(String command, int fragmentIndex) {
        // Index 0 is the left pane and 1 the right; any other value keeps the previous
        // selectedConnection.
        switch (fragmentIndex) {
            case 0:
                selectedConnection = leftConnection;
                break;
            case 1:
                selectedConnection = rightConnection;
        }

        Connection connection = selectedConnection.getConnection();

        ActiveConnection activeConnection = null;
        // Prefers a live terminal session whose host id matches the pane's connection, so the
        // snippet runs with that session's settings.
        for (ActiveConnection active : SessionManager.getInstance().getActiveTerminalConnection()) {
            if (active.getHostId()!= null && active.getHostId().equals(connection.getId())) {
                activeConnection = active;
                break;
            }
        }

        Connection targetHost;
        if (activeConnection != null ) {
            // Works on a clone so the snippet and edit flags do not change the pane's own
            // connection.
            targetHost = activeConnection.cloneConnection();
        } else {
            targetHost = connection.cloneConnection();
        }

        // The snippet is built from the command alone, with -1 as its id.
        SnippetItem snippetItem = new SnippetItem(command, -1L);

        // A target without SSH properties gets no startup snippet but still gets the edit label
        // and flag.
        if (targetHost.getSshProperties() != null) {
            targetHost.getSshProperties().setStartupSnippet(snippetItem);
        }
        targetHost.setSftpCommand(buildSftpCommandLabel(command));
        targetHost.setSftpEdit(true);

        // Without a listener the prepared connection is dropped and nothing opens.
        if (listener != null) {
            listener.openConnection(targetHost, targetHost.getId());
        }
    }
}
