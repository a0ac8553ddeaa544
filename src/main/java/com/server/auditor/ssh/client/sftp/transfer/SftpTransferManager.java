/*
 * Copies files between the two panels of the SFTP screen and picks a route from the host types of
 * the source panel and the other panel: local to local, local to remote, remote to local, or
 * remote to remote after a size check. Opening a remote file downloads it into a shared temp
 * folder and hands it to a viewer activity. When the viewer returns, the user can upload the
 * edited copy back or discard it. awaitingTempFileResult is set before that download and cleared
 * in handleActivityResult before uploadPending is set for the upload, and transferFiles routes by
 * both flags. One progress dialog and the latest progress monitor are shared by all transfers.
 */
package com.server.auditor.ssh.client.sftp.transfer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.crystalnix.termius.libtermius.wrappers.TerminalConnectionManager;
import com.crystalnix.termius.libtermius.wrappers.sftp.SftpManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

import core.common.android.sftp.file.model.FileEntry;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import r.a.a;

public class SftpTransferManager {

    /**
     * Shared temp folder under external storage; it holds files downloaded for opening and is the
     * local source when they are uploaded back, and deleteTempFiles empties it but keeps the
     * folder itself.
     */
    private static final String tempFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Server_Auditor_Temp";

    /**
     * Replaced on every transferFiles call; the dialog's cancel button and startUpload always use
     * the latest one.
     */
    private TransferProgressListener progressMonitor;

    /**
     * Indexed by the position of the checked radio button in runEditorCommand, so the order must
     * match the layout's buttons; the trailing space separates the editor from the quoted path.
     */
    private String[] editorCommands = {"vi ", "vim ", "emacs ", "nano "};
    /**
     * True from choosing to open a remote file until handleActivityResult clears it; while set,
     * getSourcePath sends downloads into the temp folder and the monitor's onEnd opens the
     * downloaded file.
     */
    boolean awaitingTempFileResult = false;
    /**
     * Full path of the downloaded file; openLocalFile falls back to it when called with null, and
     * handleActivityResult uploads it.
     */
    private String tempFilePath;
    private String tempFolderAbsolutePath;
    Fragment sftpFragment;
    AlertDialog progressDialog;
    /**
     * The panels of the screen; every other-panel lookup returns the first entry not equal to the
     * given panel, so the code expects exactly two.
     */
    private List<Fragment> fragments;
    String maxSizeLimitKey = "Max_size_limit_scp";
    SftpDialogs dialogs = new SftpDialogs();

    /**
     * Panel that started the temp-file download; handleActivityResult shows its dialog and uploads
     * back through it.
     */
    private SftpFileSystemFragment transferFragment;
    /**
     * Set by the Upload button of the temp-file dialog and cleared by the progress dialog's cancel
     * button or cleanupAfterUpload; while set, transferFiles takes the upload branch, which copies
     * from the temp folder into the source panel's current directory.
     */
    private boolean uploadPending = false;

    /**
     * Returns the first panel other than from; throws NullPointerException when the list holds no
     * other panel, and the cast expects every entry to be a SftpFileSystemFragment.
     */
    final SftpFileSystemFragment getOtherFragment(SftpFileSystemFragment from) {
        for (Fragment fragment : fragments) {
            if (!from.equals(fragment)) {
                return (SftpFileSystemFragment) fragment;
            }
        }

        throw new NullPointerException();
    }

    private String getOtherFragmentPath(SftpFileSystemFragment from) {
        for (Fragment fragment : fragments) {
            if (!from.equals(fragment)) {
                return ((SftpFileSystemFragment) fragment).getCurrentPath();
            }
        }

        throw new NullPointerException();
    }

    public AlertDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Returns the destination directory: the temp folder while a file is being downloaded for
     * opening, otherwise the current directory of the other panel.
     */
    private String getSourcePath(SftpFileSystemFragment sourceFragment) {
        return awaitingTempFileResult ? tempFolderAbsolutePath : getOtherFragmentPath(sourceFragment);
    }

    public void refreshFragment(final SftpFileSystemFragment fragment) {
        fragment.getFileSystemManager().ls();
    }

    /**
     * Wraps one entry in a list so single and multi-file transfers share the same routing.
     */
    public void transferFile(SftpFileSystemFragment sourceFragment, FileEntry file) {
        List<FileEntry> files = new ArrayList<>();
        files.add(file);
        transferFiles(sourceFragment, files);
    }

    public void refreshOtherFragment(SftpFileSystemFragment currentFragment) {
        getOtherFragment(currentFragment).getFileSystemManager().ls();
    }

    /**
     * Asks the source panel's manager for the total size of the chosen entries; the
     * TransferSizeChecker callback then compares it with the configured limit and either copies
     * directly or first offers scp or a warning.
     */
    private void checkSizeAndTransfer(final SftpFileSystemFragment sourceFragment, final List<FileEntry> files, final String remotePath,
                                      TransferProgressListener progressListener) {

        sourceFragment.getFileSystemManager().calculateSizeChoosen(sourceFragment.getCurrentPath(), files,
                new TransferSizeChecker(this, sourceFragment, files, remotePath, progressListener));
    }

    /**
     * In the upload case the temp folder is the source and the source panel's own current
     * directory the destination, sent through that panel's manager; otherwise the source panel's
     * directory is copied to remotePath through the other panel's manager, which holds the remote
     * connection.
     */
    private void transferFromLocalStorage(final SftpFileSystemFragment sourceFragment, final List<FileEntry> files, final String remotePath,
                                          TransferProgressListener progressListener) {

        if (uploadPending) {
            String path = sourceFragment.getCurrentPath();
            SftpManager manager = (SftpManager) sourceFragment.getFileSystemManager();
            manager.startTransferFilesFromLocalStorageToRemoteHost(tempFolderPath,
                    path,
                    manager,
                    files,
                    progressListener);
        } else {
            String path = sourceFragment.getCurrentPath();
            SftpManager manager = (SftpManager) getOtherFragment(sourceFragment).getFileSystemManager();
            manager.startTransferFilesFromLocalStorageToRemoteHost(path,
                    remotePath,
                    manager,
                    files,
                    progressListener);
        }
    }

    /**
     * Creates the shared temp folder when it is missing; no transfer is started here.
     */
    private void ensureTempFolder(final SftpFileSystemFragment fragment, final List<FileEntry> files, final String remotePath,
                                         TransferProgressListener progressListener) {
        File tempFolder = new File(tempFolderPath);
        if (!tempFolder.exists()) {
            tempFolder.mkdir();
        }
    }

    /**
     * Remote-to-remote entry point: with neither flag set the request goes on to the size check,
     * while the other branches only reset uploadPending, the first one also making sure the temp
     * folder exists.
     */
    private void startTransfer(final SftpFileSystemFragment sourceFragment, final List<FileEntry> files, final String remotePath,
                               TransferProgressListener progressListener) {
        if (uploadPending) {
            uploadPending = false;
            ensureTempFolder(sourceFragment, files, remotePath, progressListener);
        } else if (!awaitingTempFileResult) {
            checkSizeAndTransfer(sourceFragment, files, remotePath, progressListener);
        } else {
            uploadPending = false;
        }
    }

    public SftpTransferManager(SftpFragment sftpFragment) {
        this.sftpFragment = sftpFragment;
    }

    /**
     * Must be set before any transfer or lookup, since every other-panel search iterates this
     * list.
     */
    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    /**
     * Files on a local panel are opened straight away with a viewer; remote files first get a
     * dialog to edit them in a terminal or to download and open them.
     */
    public void openFile(SftpFileSystemFragment fragment, FileEntry file) {
        if (fragment.getFileSystemManager().getSshConnection() != null && fragment.getFileSystemManager().getSshConnection().getHostType() == HostType.local) {
            openLocalFile(sftpFragment, fragment.getCurrentPath() + File.separator + file.getName());
        } else {
            showFileActionDialog(fragment, file, fragment.getCurrentPath() + File.separator + file.getName());
        }
    }

    /**
     * Lets the next showProgressDialog build a fresh dialog.
     */
    public void clearProgressDialog() {
        progressDialog = null;
    }

    /**
     * Ends the upload cycle: clears uploadPending so the next transfer is routed by host type
     * again, and empties the temp folder; does nothing when no upload is pending.
     */
    public void cleanupAfterUpload() {
        if (uploadPending) {
            uploadPending = false;
            deleteTempFiles();
        }
    }

    /**
     * Runs script in a terminal; the appended ' && exit' closes the session only when the script
     * succeeds, and the newline submits it. On the navigation-drawer activity the connection
     * chosen in dialogs is simply requested; otherwise putPath is tried on a panel whose
     * connection URI matches it, and a new terminal session starts when that returns false or no
     * panel matches.
     */
    void openTerminalWithCommand(final SftpFileSystemFragment fragment, String script) {
        SnippetItem snippetItem = new SnippetItem(null, script + " && exit\n", -1L, true);

        Connection sshConnectionWithSnippet = dialogs.getConnection();
        sshConnectionWithSnippet.getOrCreateSshPropertiesIfNotExist().setStartupSnippet(snippetItem);
        if (fragment.getActivity() instanceof SshNavigationDrawerActivity) {
            ((SshNavigationDrawerActivity) fragment.getActivity()).onConnectionRequested(sshConnectionWithSnippet);
        } else {
            // The current panel is tried first, then the other panel if it shares the chosen
            // connection.
            if (fragment.getFileSystemManager().getSshConnection().getUri().equals(dialogs.getConnectionUri())) {
                if (!fragment.getFileSystemManager().putPath(script)) {
                    if (getOtherFragment(fragment).getFileSystemManager().getSshConnection().getUri().equals(dialogs.getConnectionUri())
                            && getOtherFragment(fragment).getFileSystemManager().putPath(script)) {
                        return;
                    }
                    TerminalConnectionManager.startTerminalSession(fragment.getActivity(), sshConnectionWithSnippet);
                }
            } else if (getOtherFragment(fragment).getFileSystemManager().getSshConnection().getUri().equals(dialogs.getConnectionUri())) {
                if (!getOtherFragment(fragment).getFileSystemManager().putPath(script)) {
                    // Here the other panel's own connection object carries the snippet, not the
                    // one from dialogs.
                    Connection connection = getOtherFragment(fragment).getFileSystemManager().getSshConnection();
                    connection.getOrCreateSshPropertiesIfNotExist().setStartupSnippet(snippetItem);
                    TerminalConnectionManager.startTerminalSession(fragment.getActivity(), connection);
                }
            } else {
                TerminalConnectionManager.startTerminalSession(fragment.getActivity(), sshConnectionWithSnippet);
            }
        }
    }

    /**
     * Host type of the first other panel that has a connection.
     **/
    public HostType getOtherHostType(SftpFileSystemFragment current) {
        HostType type = null;
        for (Fragment fragment : fragments) {
            if (!current.equals(fragment)) {
                SftpFileSystemFragment sftpFileSystemFragment = (SftpFileSystemFragment) fragment;
                if (sftpFileSystemFragment.getFileSystemManager().getSshConnection() != null) {
                    type = sftpFileSystemFragment.getFileSystemManager().getSshConnection().getHostType();
                    break;
                }
            }
        }
        // Stays null when no other panel has a connection, and transferFiles then treats the other
        // side as remote.
        return type;
    }

    public boolean isUploadPending() {
        return uploadPending;
    }

    /**
     * The editor choice is read from view when the positive button is pressed, so the same
     * inflated view goes both to the dialog and to runEditorCommand.
     */
    public void showEditorDialog(final SftpFileSystemFragment fragment,
                                 final String filePath) {
        @SuppressLint("InflateParams") final View view = View.inflate(fragment.getContext(), R.layout.dialog_select_editor_layout, null);
        EditText customEditor = (EditText) view.findViewById(R.id.edit_text_custom_editor);
        dialogs.showDialog(fragment, R.string.sftp_remote_file_select_editor_title, (dialog, which) -> {
            runEditorCommand(fragment, filePath, view);
        }, customEditor, view);
    }

    public void startUpload(SftpFileSystemFragment sourceFragment, List<FileEntry> files, String remotePath){
        a.a("--- Start upload file");
        transferFromLocalStorage(sourceFragment, files, remotePath, progressMonitor);
    }

    /**
     * Entry point for every copy: remotePath is the destination directory from getSourcePath, and
     * the progress dialog is shown before routing so every branch reports into the same monitor.
     */
    public void transferFiles(SftpFileSystemFragment sourceFragment, List<FileEntry> files) {
        String remotePath = getSourcePath(sourceFragment);

        View dialogView = LayoutInflater.from(sourceFragment.getActivity()).inflate(R.layout.progress_layout, null);

        progressMonitor = createProgressMonitor(sourceFragment, dialogView);

        showProgressDialog(sourceFragment.getActivity(), dialogView);

        // An upload started from the temp-file dialog takes precedence over host-type routing.
        if (uploadPending) {
            startUpload(sourceFragment, files, remotePath);
        } else if (sourceFragment.getFileSystemManager().getSshConnection() != null
                && sourceFragment.getFileSystemManager().getSshConnection().getHostType() == HostType.local) {

            if (getOtherHostType(sourceFragment) == HostType.local) {
                // local->local
                ((SftpManager) sourceFragment.getFileSystemManager()).startTransferFromLocalToLocal(sourceFragment.getCurrentPath(),
                        remotePath, files, progressMonitor);
            } else {
                // local->remote
                transferFromLocalStorage(sourceFragment, files, remotePath, progressMonitor);
            }
        } else {
            // Remote source with a local other side: the download goes into remotePath, which is
            // the temp folder while a file is being opened.
            if (getOtherHostType(sourceFragment) == HostType.local) {
                // remote->local
                ((SftpManager) sourceFragment.getFileSystemManager()).startTransferFilesFromRemoteHostToLocalStorage(sourceFragment.getCurrentPath(),
                        files,
                        remotePath,
                        (SftpManager) sourceFragment.getFileSystemManager(),
                        progressMonitor);
            } else if (!awaitingTempFileResult && (sourceFragment.getFileSystemManager().isLegacy() || getOtherFragment(sourceFragment).getFileSystemManager().isLegacy())) {
                // remote->remote (legacy)
                startTransfer(sourceFragment, files, remotePath, progressMonitor);
            }else if(awaitingTempFileResult){
                ((SftpManager) sourceFragment.getFileSystemManager()).startTransferFilesFromRemoteHostToLocalStorage(sourceFragment.getCurrentPath(),
                        files,
                        remotePath,
                        (SftpManager) sourceFragment.getFileSystemManager(),
                        progressMonitor);
            } else {
                // Non-legacy remote-to-remote also goes through startTransfer and the size check,
                // while a download for opening is handled by the branch above and skips it.
                startTransfer(sourceFragment, files, remotePath, progressMonitor);
            }
        }
    }

    /**
     * Deletes the contents of the temp folder but leaves the folder, so later downloads can reuse
     * it.
     */
    public void deleteTempFiles() {
        File dir = new File(tempFolderPath);

        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteRecursively(child);
            }
        }
    }

    /**
     * Builds an scp command line to run on destinationHost, which defaults to the source panel's
     * host; each side that is not destinationHost gets a user@host: prefix and, when its port is
     * not 22, a -P flag. Example: current host on port 22, other host b on port 2222,
     * destinationHost null, one file f in /src and path /dst give 'scp -P 2222 /src/f u@b:/dst',
     * with u the other host's user info.
     */
    String buildScpCommand(final SftpFileSystemFragment sourceFragment, final List<FileEntry> files,
                                   final String path, URI destinationHost) {
        StringBuilder scpCommandBuilder = new StringBuilder("scp");
        scpCommandBuilder.append(" ");
        URI other = getOtherFragment(sourceFragment).getFileSystemManager().getSshConnection().getUri();
        URI current = sourceFragment.getFileSystemManager().getSshConnection().getUri();
        if (destinationHost == null) {
            destinationHost = current;
        }

        if (!destinationHost.equals(current)) {
            if (current.getPort() != 22) {
                scpCommandBuilder.append("-P ").append(current.getPort()).append(" ");
            }
        }
        if (!destinationHost.equals(other)) {
            if (other.getPort() != 22) {
                scpCommandBuilder.append("-P ").append(other.getPort()).append(" ");
            }
        }

        // A single directory among the entries makes the whole copy recursive; the flag is added
        // only once.
        for (FileEntry file : files) {
            if (file.isDirectory()) {
                scpCommandBuilder.append("-r ");
                break;
            }
        }

        // When the source host is not destinationHost, all source paths sit inside one
        // double-quoted remote argument.
        if (!destinationHost.equals(current)) {
            scpCommandBuilder.append(current.getUserInfo()).append("@").append(current.getHost()).append(":").append("\"");
        }

        for (FileEntry sshFile : files) {
            scpCommandBuilder
                    .append(sourceFragment.getCurrentPath()).append('/').append(sshFile.getName())
                    .append(" ");
        }

        if (!destinationHost.equals(current)) {
            scpCommandBuilder.append("\" ");
        }

        // The destination path is host-qualified only when the other panel's host is not the one
        // running the command.
        if (!destinationHost.equals(other)) {
            scpCommandBuilder.append(other.getUserInfo()).append("@").append(other.getHost()).append(":").append(path);
        } else {
            scpCommandBuilder.append(path);
        }

        return scpCommandBuilder.toString();
    }

    /**
     * Copies straight between the two panels' remote managers, from the source directory into
     * remotePath.
     */
    protected void transferBetweenRemoteHosts(final SftpFileSystemFragment sourceFragment, final List<FileEntry> files,
                                              final String remotePath, TransferProgressListener progressListener) {
        ((SftpManager) sourceFragment.getFileSystemManager()).startTransferFilesBetweenRemoteHosts(sourceFragment.getCurrentPath(), remotePath,
                (SftpManager) sourceFragment.getFileSystemManager(),
                (SftpManager) getOtherFragment(sourceFragment).getFileSystemManager(), files, progressMonitor);
    }

    /**
     * The dialog is built once and reused until clearProgressDialog nulls it; it is not cancelable
     * by back or outside touch, so the cancel button is the way out.
     */
    private void showProgressDialog(Context context, View dialogView) {
        if (progressDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(R.string.sftp_transfer_title);

            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stops the current monitor so its next onProgress returns false, and drops a
                    // pending upload; dialog.cancel() then runs the cancel listener below.
                    if (progressMonitor != null) {
                        progressMonitor.stop();
                    }
                    uploadPending = false;
                    dialog.cancel();
                }
            });
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    clearProgressDialog();
                    // Cancels transferring on both panels' managers, since the routes above run
                    // transfers through either one.
                    for (Fragment fragment : fragments) {
                        ((SftpManager) ((SftpFileSystemFragment) fragment).getFileSystemManager()).cancelTransferring();
                    }
                }
            });

            progressDialog = dialogBuilder.create();
        }

        progressDialog.show();
    }

    /**
     * Binds the views of the newly inflated progress layout to a new SftpTransferProgressMonitor;
     * the title may wrap over several lines instead of being cut with an ellipsis.
     */
    private TransferProgressListener createProgressMonitor(SftpFileSystemFragment fragment, View dialogView) {
        TextView titleView = (TextView) dialogView.findViewById(R.id.spiner_dropdown_title);
        titleView.setEllipsize(null);
        titleView.setSingleLine(false);

        TextView fromView = (TextView) dialogView.findViewById(R.id.tvTransferFrom);
        TextView toView = (TextView) dialogView.findViewById(R.id.tvTransferTo);
        TextView sizeView = (TextView) dialogView.findViewById(R.id.textViewSubLeftAt);
        TextView percentView = (TextView) dialogView.findViewById(R.id.textViewToday);
        ProgressBar fileProgressBar = (ProgressBar) dialogView.findViewById(R.id.progressBarSubscript);
        TextView totalSizeView = (TextView) dialogView.findViewById(R.id.textViewTotal);
        TextView totalPercentView = (TextView) dialogView.findViewById(R.id.textViewCurrent);
        ProgressBar totalProgressBar = (ProgressBar) dialogView.findViewById(R.id.additionalProgressBar);

        return new SftpTransferProgressMonitor(this, fragment, titleView, totalProgressBar, fromView, toView,
                sizeView, percentView, fileProgressBar, totalSizeView, totalPercentView);
    }

    /**
     * Builds an editor command for filePath followed by '; exit' and runs it in the terminal of
     * the given panel's index, so the shell closes when the editor quits.
     */
    private void runEditorCommand(SftpFileSystemFragment fragment, String filePath, View dialogView) {
        RadioGroup editorRadioGroup = (RadioGroup) dialogView.findViewById(R.id.editors_radio_group);
        EditText customEditor = (EditText) dialogView.findViewById(R.id.edit_text_custom_editor);

        // Index of the panel in fragments, passed to runSnippetInSftp; stays 0 when the panel is
        // not found.
        int fragmentIndex = 0;
        for (Fragment f : fragments) {
            if (fragment.equals(f)) {
                fragmentIndex = fragments.indexOf(f);
                break;
            }
        }

        StringBuilder command = new StringBuilder();
        int selectedEditorIndex = editorRadioGroup.indexOfChild(editorRadioGroup.findViewById(editorRadioGroup.getCheckedRadioButtonId()));
        String editor;
        // The last radio button is the custom-editor option, whose text field supplies the
        // command; any other position maps into editorCommands.
        if (selectedEditorIndex == editorRadioGroup.getChildCount() - 1) {
            editor = customEditor.getText().toString().trim() + " ";
        } else {
            editor = editorCommands[selectedEditorIndex];
        }

        // Example: vim and /home/u/a b.txt give: vim '/home/u/a b.txt'; exit.
        command.append(editor).append(quoteForShell(filePath)).append("; exit");
        saveEditorChoice(fragment.getActivity(), editor);

        ((SftpFragment) sftpFragment).runSnippetInSftp(command.toString(), fragmentIndex);
        // In tab mode the terminal panel is shown so the editor becomes visible.
        if (((SftpFragment) sftpFragment).isTabsEnabled()) {
            fragment.getTerminalPanel().show(fragment.getChildFragmentManager());
        }
    }

    /**
     * Like runEditorCommand but with a caller-supplied command, which must end in a space because
     * the quoted path is appended directly.
     */
    public void runCommandInTerminal(SftpFileSystemFragment fragment, String filePath, String command) {
        int fragmentIndex = 0;
        for (Fragment f : fragments) {
            if (fragment.equals(f)) {
                fragmentIndex = fragments.indexOf(f);
                break;
            }
        }
        saveEditorChoice(fragment.getActivity(), command);

        String fullCommand = command + quoteForShell(filePath) + "; exit";

        ((SftpFragment) sftpFragment).runSnippetInSftp(fullCommand, fragmentIndex);
        if (((SftpFragment) sftpFragment).isTabsEnabled()) {
            fragment.getTerminalPanel().show(fragment.getChildFragmentManager());
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it literally; for example it's becomes 'it'\''s'.
     */
    private static String quoteForShell(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Keeps two entries: lastButOne becomes the stored lastEditor when that is non-empty,
     * otherwise keeps its stored value, and the new choice is written as lastEditor unless it
     * equals lastButOne, in which case lastEditor is emptied. Example: stored lastEditor 'vim '
     * and choice 'vim ' give lastButOne 'vim ' and lastEditor ''; choosing 'nano ' next keeps
     * lastButOne 'vim ' and stores 'nano '.
     */
    public void saveEditorChoice(Context context, String editor) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("sharedPreferenceSftpEditorsRate", Context.MODE_PRIVATE);
        String lastEditor, lastButOne, currentChoice, toSave;

        lastEditor = sharedPreferences.getString("lastEditor", "");
        lastButOne = TextUtils.isEmpty(lastEditor) ? sharedPreferences.getString("lastButOne", "") : lastEditor;

        currentChoice = String.valueOf(editor);
        toSave = currentChoice.equals(lastButOne) ? "" : currentChoice;

        SharedPreferences.Editor editorPref = sharedPreferences.edit();
        editorPref.putString("lastEditor", toSave);
        editorPref.putString("lastButOne", lastButOne);
        editorPref.apply();

    }

    /**
     * The negative button opens the editor chooser; the positive one downloads the file into the
     * temp folder so it can be opened locally.
     */
    private void showFileActionDialog(final SftpFileSystemFragment fragment, final FileEntry file, final String filePath) {
        dialogs.showDialog(fragment, R.string.sftp_remote_file_action_title, (di, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    showEditorDialog(fragment, filePath);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // Set before the transfer so getSourcePath routes the download into the temp
                    // folder and onEnd opens the result.
                    awaitingTempFileResult = true;

                    boolean folderExists = true;
                    File dir = new File(tempFolderPath);
                    if (!dir.exists()) {
                        folderExists = dir.mkdir();
                    }

                    if (folderExists) {
                        tempFolderAbsolutePath = dir.getAbsolutePath();
                        this.tempFilePath = String.format("%s/%s", dir.getAbsolutePath(), file.getName());
                        transferFragment = fragment;
                        transferFile(fragment, file);
                    } else {
                        // The folder could not be created, so the flag is reset and later
                        // transfers route normally.
                        awaitingTempFileResult = false;
                        Toast.makeText(fragment.getActivity(),
                                fragment.getActivity().getString(R.string.sftp_toast_tem_folder_creation_error),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }, null, null);
    }

    /**
     * A null filePath means the file just downloaded into the temp folder; the viewer's result
     * returns to handleActivityResult under request code 7.
     */
    void openLocalFile(Fragment fragment, String filePath) {
        String path;
        if (filePath == null) {
            path = tempFilePath;
        } else {
            path = filePath;
        }

        File file = new File(path);

        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent intentOpenFile = new Intent();
        intentOpenFile.setAction(Intent.ACTION_VIEW);
        // The text after the last dot picks the MIME type, so report.TXT looks up txt; a name
        // without a dot is looked up whole, and an unknown type falls back to text/plain.
        String fileNameSplit[] = file.getName().split("\\.");
        String mimeType = myMime.getMimeTypeFromExtension(fileNameSplit[fileNameSplit.length - 1].toLowerCase(Locale.US));

        if (mimeType == null) {
            mimeType = "text/plain";
        }
        Uri fileData = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // for fileprovider
            try {
                fileData = FileProvider.getUriForFile(fragment.getActivity(),
                        "com.server.auditor.ssh.client.fileprovider", file);
            } catch (IllegalArgumentException e) {
                Toast.makeText(fragment.getContext(), fragment.getString(R.string.sftp_toast_wrong_file), Toast.LENGTH_SHORT).show();
                Crashlytics.logException(e);
                return;
            }
        } else {
            fileData = Uri.fromFile(file);
        }

        intentOpenFile.setDataAndType(fileData, mimeType);
        // Write permission lets the viewer save changes that handleActivityResult can then offer
        // to upload.
        intentOpenFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            fragment.startActivityForResult(intentOpenFile, 7);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.sftp_toast_wrong_file), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The field starts with the last path segment and the cursor at its end; parts is kept so
     * applyRename can swap that segment.
     */
    public void showRenameDialog(final SftpFileSystemFragment fragment, final String path) {

        LinearLayout view = (LinearLayout) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.edit_text_dialog, null);
        final EditText editText = (EditText) view.findViewById(R.id.editTextDialog);
        final String[] parts = path.split(File.separator);

        String oldName = "";

        if (parts.length != 0) {
            oldName = parts[parts.length - 1];
        }

        editText.setText(oldName);
        editText.setSelection(oldName.length());
        dialogs.showDialog(fragment, R.string.sftp_rename_dialog_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                applyRename(dialog, editText, parts, fragment, path);
            }
        }, editText, view);
    }

    private void applyRename(DialogInterface dialog, EditText editText, String[] parts, SftpFileSystemFragment fragment, String path) {
        String newName;
        if (!TextUtils.isEmpty(editText.getText().toString()))
            newName = editText.getText().toString().trim();
        else
            newName = "Untitled";

        // Only the last segment changes, so the item stays in its directory: /home/u/a.txt renamed
        // to b.txt joins back to /home/u/b.txt, the leading empty part restoring the root slash.
        parts[parts.length - 1] = newName;

        String newPath = TextUtils.join(File.separator, parts);

        fragment.getFileSystemManager().rename(path, newPath);
        dialog.dismiss();
        // Panels that are remote or have no connection show their terminal panel after the rename.
        if ((fragment.getFileSystemManager().getSshConnection() == null || fragment.getFileSystemManager().getSshConnection().getHostType() != HostType.local)
                && fragment.getTerminalPanel() != null) {
            fragment.getTerminalPanel().show(fragment.getChildFragmentManager());
        }
    }

    /**
     * Human-readable size: SI uses base 1000 with k, M, G and so on, binary uses 1024 with Ki, Mi
     * and so on, and the exponent is the integer part of the logarithm in that base. Example: 1536
     * with si false gives exponent 1, prefix Ki and '1.5 KiB'; 999 returns '999 B'.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Depth-first, because a directory can be deleted only once its children are gone; returns
     * whether dir itself was deleted.
     */
    private boolean deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteRecursively(child);
            }
        }

        return dir.delete();
    }

    /**
     * Handles the viewer's return for a downloaded temp file, whatever the result code. The flag
     * is cleared first so the upload below routes by uploadPending instead of into the temp folder
     * again; Upload sends the temp file back through transferFile and Discard empties the temp
     * folder.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7 && awaitingTempFileResult) {
            awaitingTempFileResult = false;
            final File tempFile = new File(tempFilePath);

            @SuppressLint("InflateParams") final View dialogView = View.inflate(transferFragment.getContext(), R.layout.sftp_dialog_temp_file, null);

            final Dialog tempDialog = dialogs.showDialog(transferFragment, R.string.sftp_local_temp_file_action, null, null, dialogView);


            dialogView.findViewById(R.id.buttonUpload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    uploadPending = true;
                    // The entry's length is read from the temp file when the button is pressed, so
                    // edits saved by the viewer are included.
                    transferFile(transferFragment, new FileEntry(tempFile.getName(),
                            tempFile.getAbsolutePath(), tempFile.length(), tempFile.isDirectory(), 0));
                    tempDialog.dismiss();
                }
            });

            dialogView.findViewById(R.id.buttonDiscard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteTempFiles();
                    tempDialog.dismiss();
                }
            });
        }
    }

    public void showTransferDialog(SftpFileSystemFragment sftpFileSystemFragment, FileEntry selectedFile) {
        dialogs.showTransferDialog(sftpFileSystemFragment, selectedFile);
    }
}
