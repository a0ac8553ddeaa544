/*
 * Builds the dialog once in the constructor, reading the menu item's title at that moment, with a
 * single OK button that only closes it. Each show call displays a new dialog made from that
 * builder.
 */
package com.server.auditor.ssh.client.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;

import com.server.auditor.ssh.client.R;

/** Tells that the screen's item holds changes not synced yet, under the menu item's title. */
public class UnsyncedDataDialog {

    private final AlertDialog.Builder builder;

    public UnsyncedDataDialog(Activity activity, String message, MenuItem item) {
        builder = new AlertDialog.Builder(activity)
                .setTitle(item.getTitle())
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);
    }

    public void show() {
        builder.show();
    }
}
