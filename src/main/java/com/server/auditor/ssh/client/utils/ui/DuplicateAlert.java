/*
 * Shows the duplicate warning at once: the save button runs the caller's listener, while cancel
 * has no listener and only closes the dialog. Nothing is kept after show, so every call builds a
 * new dialog.
 */
package com.server.auditor.ssh.client.utils.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;

/** Warns that an equal item is already saved; the positive button saves anyway. */
public final class DuplicateAlert {

    private DuplicateAlert() {
    }

    public static void show(Activity activity, DialogInterface.OnClickListener overwriteListener) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.duplicate_alert_message)
                .setPositiveButton(R.string.duplicate_alert_save, overwriteListener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
