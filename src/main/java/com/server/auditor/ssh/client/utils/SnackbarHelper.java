/*
 * Builds, without showing, a Snackbar on the anchor whose action text uses the activity theme's
 * mainActiveColor; the caller adds any action and calls show().
 */
package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.server.auditor.ssh.client.R;

/** Snackbars anchored to a view of the screen. */
public final class SnackbarHelper {

    private SnackbarHelper() {
    }

    public static Snackbar createSnackbar(Activity activity, View anchor, String text, int duration) {
        Snackbar snackbar = Snackbar.make(anchor, text, duration);
        snackbar.setActionTextColor(ThemeUtils.getThemeColor(activity, R.attr.mainActiveColor));
        return snackbar;
    }
}
