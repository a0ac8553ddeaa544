/*
 * Builds the SFTP screen's alert dialogs and keeps one piece of state: the Connection picked in
 * the scp suggestion dialog. showScpSuggestionDialog sets it to the first pane's host and updates
 * it on each choice, so a listener called from that dialog can read the pick through getConnection
 * or getConnectionUri. showDialog and showTransferDialog choose their buttons and items through
 * hasSsh, that is, by whether the pane's SSH connection is a remote host.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.crystalnix.termius.libtermius.wrappers.sftp.SftpManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.server.auditor.ssh.client.sftp.transfer.SftpTransferManager;

import core.common.android.sftp.file.model.FileEntry;

import java.net.URI;
import java.util.Arrays;

/** The SFTP screen's dialogs; the scp dialog keeps the host chosen to run scp. */
public class SftpDialogs {

    private Connection connection;

    /**
     * A dialog whose positive button goes to the listener. Its negative button goes there too where it is an action
     * (edit the remote file, close the script dialog); elsewhere it cancels.
     */
    public Dialog showDialog(SftpFileSystemFragment fragment, int titleRes, DialogInterface.OnClickListener listener,
                             EditText focusView, View content) {
        // Only the remote-file action dialog gets Open instead of OK; offering Edit also needs a
        // remote SSH host.
        boolean fileAction = titleRes == R.string.sftp_remote_file_action_title;
        boolean edit = fileAction && hasSsh(fragment);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity()).setTitle(titleRes).setView(content);
        // Without a listener the dialog gets no buttons at all.
        if (listener != null) {
            // E.g. the script dialog: OK and Cancel both reach the listener, which tells them
            // apart by its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
            builder.setPositiveButton(fileAction ? R.string.sftp_open : R.string.ok, listener)
                    .setNegativeButton(edit ? R.string.sftp_edit : R.string.cancel,
                            edit || titleRes == R.string.script ? listener : null);
        }
        AlertDialog dialog = builder.show();
        if (focusView != null) {
            focusView.requestFocus();
            // Asks the window to show the soft keyboard, so the focused field can be typed into at
            // once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return dialog;
    }

    /** Edit runs in a terminal on the pane's SSH host, so only an SSH pane offers it. */
    private static boolean hasSsh(SftpFileSystemFragment fragment) {
        Connection connection = fragment.getFileSystemManager().getSshConnection();
        // A null connection or a non-remote host type, such as local, counts as no SSH.
        return connection != null && connection.getHostType() == HostType.remote;
    }

    /**
     * The actions on one file: copy it with the marked files to the other pane, rename it, mark it, or (on an SSH
     * pane) edit it in a terminal.
     */
    public void showTransferDialog(SftpFileSystemFragment fragment, FileEntry file) {
        SftpTransferManager manager = fragment.getTransferManager();
        // The full path joins the pane's current folder and the file's name; rename and edit both
        // work on it.
        String path = SftpManager.join(fragment.getCurrentPath(), file.getName());
        String[] actions = fragment.getResources().getStringArray(R.array.sftp_file_actions);
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(file.getName())
                .setItems(Arrays.copyOf(actions, hasSsh(fragment) ? 4 : 3), (dialog, which) -> {
                    if (which == 0) {
                        manager.transferFiles(fragment, fragment.getMarkedFiles(file));
                    } else if (which == 1) {
                        manager.showRenameDialog(fragment, path);
                    } else if (which == 2) {
                        fragment.toggleMark(file);
                    } else {
                        manager.showEditorDialog(fragment, path);
                    }
                })
                .show();
    }

    /** Offers to run scp on one of the two SSH hosts (POSITIVE) or to copy through this device (NEGATIVE). */
    public void showScpSuggestionDialog(SftpFileSystemFragment fragment, DialogInterface.OnClickListener listener,
                                        DialogInterface.OnCancelListener cancelListener, SftpFileSystemFragment other) {
        Connection[] hosts = {fragment.getFileSystemManager().getSshConnection(),
                other.getFileSystemManager().getSshConnection()};
        // Matches the preselected index 0, so pressing a button without touching the list still
        // has a host.
        connection = hosts[0];
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.sftp_scp_suggestion_title)
                .setSingleChoiceItems(new CharSequence[]{hosts[0].getUri().getAuthority(), hosts[1].getUri().getAuthority()},
                        0, (dialog, which) -> connection = hosts[which])
                .setPositiveButton(R.string.sftp_run_scp, listener)
                .setNegativeButton(R.string.sftp_transfer_anyway, listener)
                .setOnCancelListener(cancelListener)
                .show();
    }

    /**
     * Positive goes on through the listener; Negative cancels the dialog, so it reaches
     * cancelListener the same way a back press does.
     */
    public void showSizeWarningDialog(SftpFileSystemFragment fragment, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener, SftpFileSystemFragment other) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.sftp_size_warning_title)
                .setMessage(R.string.sftp_size_warning)
                .setPositiveButton(R.string.sftp_transfer_anyway, listener)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(cancelListener)
                .show();
    }

    public Connection getConnection() {
        return connection;
    }

    public URI getConnectionUri() {
        // Null until a scp suggestion dialog has set a connection.
        return connection == null ? null : connection.getUri();
    }
}
