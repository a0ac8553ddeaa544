/*
 * Shows a one-item checkbox dialog for showing hidden files, seeded from "show_hidden_settings"
 * with true as the default. The checked state lives in a one-element array that the checkbox
 * callback updates. Only OK saves it and then calls the listener; Cancel leaves the preference
 * untouched.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;

/** The SFTP options: whether hidden files are shown ("show_hidden_settings"). */
public class SftpSortDialog {

    public void show(FragmentActivity activity, DialogInterface.OnClickListener listener) {
        SharedPreferences preferences = AppSettings.getInstance().getPreferences();
        boolean[] checked = {preferences.getBoolean("show_hidden_settings", true)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sftp_preferences)
                .setMultiChoiceItems(new CharSequence[]{activity.getString(R.string.sftp_show_hidden)}, checked,
                        (dialog, which, isChecked) -> checked[0] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Saving before the callback lets the listener read the new value from the
                    // preferences.
                    preferences.edit().putBoolean("show_hidden_settings", checked[0]).apply();
                    listener.onClick(dialog, which);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
