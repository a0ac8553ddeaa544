/*
 * Receives the total size of a remote-to-remote selection, compares it with the limit chosen in
 * settings, and then copies directly, warns first, or offers an scp command to run in a terminal
 * instead. It keeps the arguments of the original request so whichever route is chosen can resume
 * it through the transfer manager. It closes the manager's progress dialog when the user backs out
 * or switches to scp.
 */
package com.server.auditor.ssh.client.sftp.transfer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;

import core.common.android.sftp.file.model.FileEntry;

import java.util.List;

import r.a.a;

class TransferSizeChecker implements SizeCheckCallback {

    final SftpFileSystemFragment fragment;
    final List<FileEntry> files;
    final String remotePath;
    final TransferProgressListener progressListener;
    final SftpTransferManager transferManager;

    TransferSizeChecker(SftpTransferManager transferManager, SftpFileSystemFragment fragment, List<FileEntry> files, String remotePath, TransferProgressListener progressListener) {
        this.transferManager = transferManager;
        this.fragment = fragment;
        this.files = files;
        this.remotePath = remotePath;
        this.progressListener = progressListener;
    }

    /**
     * Shows the generated command in an editable field; the positive button runs the edited text
     * through openTerminalWithCommand, the negative one hides the keyboard and closes.
     */
    private void showScriptInputDialog(String script) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.edit_text_dialog, null);
        final EditText text = (EditText) view.findViewById(R.id.editTextDialog);
        text.setText(script);

        transferManager.dialogs.showDialog(fragment, R.string.script, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch(id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        transferManager.openTerminalWithCommand(fragment, text.getText().toString());
                        dialog.cancel();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                        dialog.dismiss();
                        break;
                }
            }
        }, text, view);
    }

    /**
     * Parses strings such as '10 MB' into bytes with binary multiples, so 10 MB gives 10 * 1024 *
     * 1024 = 10485760; units other than kB, MB and GB leave the number unscaled.
     */
    private long parseSizeLimit(String sizeStr) {
        String[] parts =  sizeStr.split(" ");
        long size;
        try {
            size = Long.parseLong(parts[0]);
        } catch (Exception ex) {
            size = 0L;
        }
        if (parts.length > 1) {
            if (parts[1].equals("kB")) {
                size *= 1024;
            } else if (parts[1].equals("MB")) {
                size *= 1024 * 1024;
            } else if (parts[1].equals("GB")) {
                size *= 1024 * 1024 * 1024;
            }
        }
        // An unparsable or zero number becomes Long.MAX_VALUE, so no transfer exceeds the limit.
        if(size == 0) {
            a.e("Possible incorrect size");
            size = Long.MAX_VALUE;
        }
        return size;
    }

    @Override
    public void onSizeChecked(long totalSize) {
        SharedPreferences sharedPreferences = AppSettings.getInstance().getPreferences();
        String[] scpSizes = fragment.getActivity().getResources().getStringArray(R.array.max_scp_size);
        // The saved index into the size array; with nothing saved the middle entry is used, for
        // example index 2 of a five-entry array.
        long sizeLimit = parseSizeLimit(scpSizes[sharedPreferences.getInt(
                transferManager.maxSizeLimitKey, scpSizes.length / 2)]);

        DialogInterface.OnClickListener choiceCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Choosing scp closes the progress dialog, since the copy will then run in
                        // a terminal.
                        transferManager.progressDialog.dismiss();
                        transferManager.clearProgressDialog();
                        dialog.cancel();
                        // The command runs on the connection chosen in dialogs, which decides
                        // which side gets the user@host prefix.
                        String script = transferManager.buildScpCommand(fragment, files, remotePath, transferManager.dialogs.getConnectionUri());
                        showScriptInputDialog(script);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining scp copies directly despite the size.
                        transferManager.transferBetweenRemoteHosts(fragment, files, remotePath, progressListener);
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelCallback = dialog -> {
            if (transferManager.progressDialog != null) {
                transferManager.progressDialog.dismiss();
                transferManager.clearProgressDialog();
            }
        };

        // scp is offered only when both panels have an SSH connection; otherwise a plain warning
        // lets the user go ahead or cancel.
        if (totalSize > sizeLimit &&
                fragment.getFileSystemManager().getSshConnection() != null &&
                transferManager.getOtherFragment(fragment).getFileSystemManager().getSshConnection() != null) {
            transferManager.dialogs.showScpSuggestionDialog(
                    fragment, choiceCallback, cancelCallback,
                    transferManager.getOtherFragment(fragment));
        } else if (totalSize > sizeLimit) {
            transferManager.dialogs.showSizeWarningDialog(
                    fragment,
                    (dialog, which) -> {
                        transferManager.transferBetweenRemoteHosts(fragment, files, remotePath, progressListener);
                    },
                    cancelCallback,
                    transferManager.getOtherFragment(fragment));
        } else {
            // Within the limit, copy at once.
            transferManager.transferBetweenRemoteHosts(fragment, files, remotePath, progressListener);
        }
    }
}
