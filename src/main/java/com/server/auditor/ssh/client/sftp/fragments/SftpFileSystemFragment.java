/*
 * Shows one pane's file listing from an SftpManager and drives navigation through it.
 * setFileSystem attaches this pane as the manager's listener and asks for a listing; results come
 * back through onFilesListed, and render rebuilds the rows by filtering and sorting files into
 * shown, which entryAt maps row positions back to. open and navigate push the current path onto
 * the back and forward stacks around each cd. HostChooser gathers candidate connections on a
 * background thread and hands the pick to the OnHostSelectedListener, while file actions and
 * transfers go to the SftpTransferManager that the owner sets.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.crystalnix.termius.libtermius.wrappers.SessionManager;
import com.crystalnix.termius.libtermius.wrappers.sftp.SftpManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.security.storage.EncryptedStore;
import com.server.auditor.ssh.client.sftp.transfer.SftpConnector;
import com.server.auditor.ssh.client.sftp.transfer.SftpTransferManager;
import com.server.auditor.ssh.client.transfer.RemoteFileSystem;

import core.common.android.sftp.file.model.FileEntry;
import shared.core.app.files.sorting.model.FileSystemSortingEnum;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/** One pane of the SFTP screen: the folder listing of one file system, its host chooser and history. */
public class SftpFileSystemFragment extends Fragment implements SftpManager.Listener {

    /**
     * Receives the connection picked in HostChooser, or null when the host button is pressed.
     */
    public interface OnHostSelectedListener {
        /** A null host asks for the host chooser. */
        void onHostSelected(Connection host);
    }

    private SftpTransferManager transferManager;
    private OnHostSelectedListener hostSelectedListener;
    private final HostChooser hostChooser = new HostChooser();
    private final TerminalPanel terminalPanel = new TerminalPanel();
    /**
     * Owned by this pane: a replaced manager is detached and disconnected, and onDestroy
     * disconnects the current one.
     */
    private SftpManager fileSystem;
    /**
     * Read once when the pane is created: Abc_show when hidden files are shown, Abc_hide
     * otherwise.
     */
    private FileSystemSortingEnum sortingType = AppSettings.getInstance().getPreferences()
            .getBoolean("show_hidden_settings", true) ? FileSystemSortingEnum.Abc_show : FileSystemSortingEnum.Abc_hide;
    private boolean viewPagerMode;
    /**
     * The last unfiltered listing; shown holds the visible, sorted subset that the list rows index
     * into.
     */
    private List<FileEntry> files = new ArrayList<>();
    private final List<FileEntry> shown = new ArrayList<>();
    /**
     * Visited paths with the most recent on top; both stacks are cleared whenever the file system
     * changes.
     */
    private final Deque<String> back = new ArrayDeque<>();
    private final Deque<String> forward = new ArrayDeque<>();
    /**
     * Non-null only while connecting, which shows the progress bar with this text.
     */
    private String progressText;
    /**
     * Set only when the connection may be cancelled; render hides the cancel button while it is
     * null, so the click never runs a null action.
     */
    private Runnable cancelConnect;
    private ArrayAdapter<String> adapter;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sftp_file_system_fragment, container, false);
        view.findViewById(R.id.sftp_host_button).setOnClickListener(v -> {
            if (hostSelectedListener != null) hostSelectedListener.onHostSelected(null);
        });
        // XOR with 2 pairs ordinal 0 with 2 and 1 with 3; render then reads the new value both for
        // the ordering and for hiding dot-files.
        view.findViewById(R.id.sftp_sort_button).setOnClickListener(v -> setSortingType(
                FileSystemSortingEnum.values()[sortingType.ordinal() ^ 2]));
        view.findViewById(R.id.sftp_back_button).setOnClickListener(v -> navigate(back, forward));
        view.findViewById(R.id.sftp_forward_button).setOnClickListener(v -> navigate(forward, back));
        view.findViewById(R.id.sftp_progress_cancel).setOnClickListener(v -> cancelConnect.run());
        ListView list = view.findViewById(R.id.sftp_file_list);
        adapter = new ArrayAdapter<>(inflater.getContext(), R.layout.simple_list_item);
        list.setAdapter(adapter);
        // Multiple choice lets rows be marked, so a copy can take several files.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // In multiple-choice mode the ListView has already toggled the tapped row when this runs,
        // so the count adjusted by that row's new state is the number marked before the tap. E.g.
        // nothing marked, tap a row: count 1, minus 1 gives 0, so the row opens; with one other
        // row marked the result is 1 and the tap only marks.
        list.setOnItemClickListener((parent, item, position, id) -> {
            // While rows are marked, a tap marks or unmarks its row; otherwise it opens the row.
            if (list.getCheckedItemCount() + (list.isItemChecked(position) ? -1 : 1) > 0) return;
            // Undoes the check that the tap itself made, so opening a row leaves nothing marked.
            list.setItemChecked(position, false);
            FileEntry file = entryAt(position);
            // A null entry is the ".." row, which opens the parent folder.
            if (file == null) {
                open(parentPath());
            } else if (file.isDirectory()) {
                open(SftpManager.join(getCurrentPath(), file.getName()));
            } else {
                transferManager.openFile(this, file);
            }
        });
        // Only file rows consume the long press; the ".." row returns false and gets no action
        // dialog.
        list.setOnItemLongClickListener((parent, item, position, id) -> {
            FileEntry file = entryAt(position);
            if (file != null) transferManager.showTransferDialog(this, file);
            return file != null;
        });
        render();
        return view;
    }

    /** The pane's file system closes with it. */
    @Override
    public void onDestroy() {
        if (fileSystem != null) fileSystem.disconnect(true);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // With the view dropped, render does nothing until onCreateView runs again, while new
        // listings are still kept in files.
        view = null;
        super.onDestroyView();
    }

    private void render() {
        if (view == null) return;
        // Size_show and Size_hide sort by size; Abc_show and Size_show keep dot-files.
        boolean bySize = sortingType == FileSystemSortingEnum.Size_show || sortingType == FileSystemSortingEnum.Size_hide;
        boolean hidden = sortingType == FileSystemSortingEnum.Abc_show || sortingType == FileSystemSortingEnum.Size_show;
        shown.clear();
        for (FileEntry file : files) {
            // Names starting with "." are left out unless the sorting type shows hidden files.
            if (hidden || !file.getName().startsWith(".")) shown.add(file);
        }
        // Folders always come first; then the largest size first, or case-insensitive name order.
        // E.g. folder "b", file "A" of 10 bytes and file "c" of 99 bytes: by name b/, A, c; by
        // size b/, c, A.
        Collections.sort(shown, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : bySize ? Long.compare(b.getSize(), a.getSize()) : a.getName().compareToIgnoreCase(b.getName()));
        // Choices are cleared as well, so marks do not carry over to whatever rows land at the
        // same positions.
        adapter.clear();
        ((ListView) view.findViewById(R.id.sftp_file_list)).clearChoices();
        // The ".." row sits at position 0 whenever the path has a parent, which is why entryAt and
        // toggleMark shift positions by one.
        if (parentPath() != null) adapter.add("..");
        for (FileEntry file : shown) {
            adapter.add(file.isDirectory() ? file.getName() + "/"
                    : file.getName() + "  (" + SftpTransferManager.formatFileSize(file.getSize(), true) + ")");
        }
        ((Button) view.findViewById(R.id.sftp_host_button)).setText(getTitle());
        ((Button) view.findViewById(R.id.sftp_sort_button)).setText(bySize ? R.string.sftp_sort_size : R.string.sftp_sort_name);
        ((TextView) view.findViewById(R.id.sftp_path)).setText(getCurrentPath());
        view.findViewById(R.id.sftp_back_button).setEnabled(canNavigateBack());
        view.findViewById(R.id.sftp_forward_button).setEnabled(canNavigateForward());
        // The progress bar and its text show only while progressText is set.
        view.findViewById(R.id.sftp_progress).setVisibility(progressText == null ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.sftp_progress_text)).setText(progressText);
        view.findViewById(R.id.sftp_progress_cancel).setVisibility(cancelConnect == null ? View.GONE : View.VISIBLE);
    }

    private FileEntry entryAt(int position) {
        // Position 0 with a parent is the ".." row and returns null; every file row sits one
        // position lower in the list than in shown.
        if (parentPath() == null) return shown.get(position);
        return position == 0 ? null : shown.get(position - 1);
    }

    /** Marks or unmarks the file's row, for a copy of several files. */
    public void toggleMark(FileEntry file) {
        ListView list = view.findViewById(R.id.sftp_file_list);
        // Adds the ".." row's offset to the file's index in shown to get its list row.
        int position = shown.indexOf(file) + (parentPath() == null ? 0 : 1);
        list.setItemChecked(position, !list.isItemChecked(position));
    }

    /** The marked files and the given one, which a copy takes together. */
    public List<FileEntry> getMarkedFiles(FileEntry file) {
        List<FileEntry> marked = new ArrayList<>();
        // The array can keep positions whose value is false after unmarking, hence the valueAt
        // test; the ".." row maps to null and is skipped.
        SparseBooleanArray checked = ((ListView) view.findViewById(R.id.sftp_file_list)).getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            FileEntry entry = checked.valueAt(i) ? entryAt(checked.keyAt(i)) : null;
            // The given file is skipped here and added last, so it appears once even when it was
            // also marked.
            if (entry != null && entry != file) marked.add(entry);
        }
        marked.add(file);
        return marked;
    }

    private String parentPath() {
        String path = getCurrentPath();
        // "" (no file system) and "/" have no parent. E.g. "/home/user" gives "/home"; for "/home"
        // lastIndexOf is 0, which max raises to 1, giving "/".
        return path.length() <= 1 ? null : path.substring(0, Math.max(1, path.lastIndexOf('/')));
    }

    private void open(String path) {
        // Entering a new folder makes any forward history stale, so it is dropped.
        back.push(getCurrentPath());
        forward.clear();
        fileSystem.cd(path);
    }

    private void navigate(Deque<String> from, Deque<String> to) {
        if (from.isEmpty()) return;
        // The current path moves to the opposite stack before cd, so going back and then forward
        // returns to the starting folder.
        to.push(getCurrentPath());
        fileSystem.cd(from.pop());
    }

    @Override
    public void onFilesListed(String path, List<FileEntry> files) {
        // Each listing replaces files outright and re-renders; with no view, only files is kept.
        this.files = files;
        render();
    }

    @Override
    public void onError(String message) {
        // A detached fragment has no context for the toast, so the message is dropped.
        if (getContext() != null) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /** The copy has ended: its progress dialog goes, an uploaded temp file is removed, both panes are listed anew. */
    @Override
    public void onTransferFinished() {
        // Dismissed before the reference is cleared, so the dialog is not left showing without a
        // handle to it.
        if (transferManager.getProgressDialog() != null) transferManager.getProgressDialog().dismiss();
        transferManager.clearProgressDialog();
        transferManager.cleanupAfterUpload();
        transferManager.refreshFragment(this);
        transferManager.refreshOtherFragment(this);
    }

    public void setViewPagerMode(boolean viewPagerMode) {
        this.viewPagerMode = viewPagerMode;
    }

    /** As a page, the pane lists its folder anew whenever the visible page changes. */
    public void onPageChanged() {
        if (viewPagerMode && fileSystem != null) fileSystem.ls();
    }

    public void setTransferManager(SftpTransferManager transferManager) {
        this.transferManager = transferManager;
    }

    public SftpTransferManager getTransferManager() {
        return transferManager;
    }

    public boolean canNavigateBack() {
        return !back.isEmpty();
    }

    public boolean canNavigateForward() {
        return !forward.isEmpty();
    }

    public FileSystemSortingEnum getSortingType() {
        return sortingType;
    }

    public void setSortingType(FileSystemSortingEnum sortingType) {
        this.sortingType = sortingType;
        render();
    }

    public void setOnHostSelectedListener(OnHostSelectedListener listener) {
        hostSelectedListener = listener;
    }

    public HostChooser getHostChooser() {
        return hostChooser;
    }

    public Connection getChooserState() {
        return fileSystem == null ? null : fileSystem.getSshConnection();
    }

    public void clearContent() {
        files = new ArrayList<>();
        progressText = null;
        render();
    }

    public void setFileSystem(RemoteFileSystem fileSystem) {
        // A different manager is detached and disconnected first, so its later callbacks no longer
        // reach this pane; passing the same one again only resets history and lists it anew.
        if (this.fileSystem != null && this.fileSystem != fileSystem) {
            this.fileSystem.setListener(null);
            this.fileSystem.disconnect(true);
        }
        // The cast requires an SftpManager; any other RemoteFileSystem throws ClassCastException
        // here.
        this.fileSystem = (SftpManager) fileSystem;
        this.fileSystem.setListener(this);
        // The history holds paths of the previous file system, so it is dropped.
        back.clear();
        forward.clear();
        progressText = null;
        fileSystem.ls();
        render();
    }

    /** Shows that the pane is connecting to the address; with isBack the user may cancel. */
    public void showConnectionProgress(URI uri, long id, Runnable cancel, boolean isBack) {
        // A null URI puts an empty host into the connecting message.
        progressText = TermiusApplication.getAppContext().getString(R.string.sftp_connecting,
                uri == null ? "" : uri.getHost());
        // Without isBack the cancel action is dropped and the cancel button stays hidden.
        cancelConnect = isBack ? cancel : null;
        render();
    }

    public void setFiles(List<FileEntry> files) {
        this.files = files;
        render();
    }

    public String getCurrentPath() {
        // Empty when no file system is set, which parentPath treats as having no parent.
        return fileSystem == null ? "" : fileSystem.getCurrentPath();
    }

    public TerminalPanel getTerminalPanel() {
        return terminalPanel;
    }

    public RemoteFileSystem getFileSystemManager() {
        return fileSystem;
    }

    /** The local storage, the SSH host or the bucket shown. */
    public String getTitle() {
        if (fileSystem == null) return "";
        Connection connection = fileSystem.getSshConnection();
        // The local connection is titled with the local-storage string; any other connection, or
        // none, uses the manager's own title.
        return connection != null && connection.getHostType() == HostType.local
                ? TermiusApplication.getAppContext().getString(R.string.sftp_local_storage) : fileSystem.getTitle();
    }

    /** Lists local storage, the saved SSH hosts and, when both S3 keys are stored, the buckets. */
    public class HostChooser {

        public void show(Connection current) {
            // Database and network calls run on this thread; the dialog is built back on the UI
            // thread.
            new Thread(() -> {
                List<Connection> hosts = new ArrayList<>();
                List<String> titles = new ArrayList<>();
                // Local storage is always offered first.
                hosts.add(SftpConnector.LOCAL_CONNECTION);
                titles.add(TermiusApplication.getAppContext().getString(R.string.sftp_local_storage));
                for (Host host : DatabaseProvider.getInstance().getHostDbAdapter().getItemsForBaseAdapter()) {
                    // Only hosts whose type is ssh or both_ssh_telnet are offered.
                    if (host.getType() == ConnectionType.ssh || host.getType() == ConnectionType.both_ssh_telnet) {
                        hosts.add(host);
                        // Shows the alias, or the address when the alias is empty.
                        titles.add(TextUtils.isEmpty(host.getAlias()) ? host.getHost() : host.getAlias());
                    }
                }
                String error = addBuckets(hosts, titles);
                // If the fragment has lost its activity meanwhile nothing is shown; a bucket error
                // is toasted before the chooser opens.
                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    if (error != null) onError(error);
                    if (isAdded()) new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.sftp_choose_host)
                            .setSingleChoiceItems(titles.toArray(new String[0]), hosts.indexOf(current), (dialog, which) -> {
                                dialog.dismiss();
                                hostSelectedListener.onHostSelected(hosts.get(which));
                            })
                            .show();
                });
            }).start();
        }

        private String addBuckets(List<Connection> hosts, List<String> titles) {
            EncryptedStore store = AppSettings.getInstance().getEncryptedStore();
            // A missing or unreadable key falls back to an empty byte array, which the check below
            // turns into no bucket listing.
            String accessKey = new String(store.getBytes("613537C447A8182B3109229DB0C8", new byte[0]));
            String secretKey = new String(store.getBytes("61CEEB4A59130A82D768BC147474", new byte[0]));
            if (accessKey.isEmpty() || secretKey.isEmpty()) return null;
            String endpoint = AppSettings.getInstance().getPreferences().getString("s3_endpoint", "");
            try {
                AmazonS3Client client = SftpManager.s3Client(new BasicAWSCredentials(accessKey, secretKey), null, endpoint);
                for (Bucket bucket : client.listBuckets()) {
                    // getBucketLocation answers "US" for the US Standard region, which the
                    // connection is given as us-east-1.
                    String region = client.getBucketLocation(bucket.getName());
                    hosts.add(new HostBucketWrapper(new SftpFragment.S3Connection(accessKey, secretKey, bucket,
                            "US".equals(region) ? "us-east-1" : region)));
                    titles.add("S3: " + bucket.getName());
                }
            } catch (RuntimeException e) {
                return e.getMessage();
            }
            return null;
        }
    }

    /** The terminal sessions open beside the SFTP screen, such as the editor sessions it started. */
    public static class TerminalPanel extends DialogFragment {

        public void show(FragmentManager fragmentManager) {
            // A second show would add another dialog under the same tag; isAdded skips it while
            // one is open.
            if (!isAdded()) show(fragmentManager, "terminal_panel");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            List<String> sessions = new ArrayList<>();
            // Each session is labelled by its SFTP command when it has one, otherwise by its host.
            for (ActiveConnection connection : SessionManager.getInstance().getActiveTerminalConnection()) {
                sessions.add(connection.getSftpCommand() != null ? connection.getSftpCommand() : connection.getHost());
            }
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.sftp_terminal_panel)
                    .setItems(sessions.toArray(new String[0]), null).setPositiveButton(R.string.ok, null).create();
        }
    }
}
