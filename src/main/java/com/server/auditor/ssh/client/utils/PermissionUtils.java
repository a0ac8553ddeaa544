/*
 * Checks and requests WRITE_EXTERNAL_STORAGE. A request goes through a fragment, so its answer
 * arrives in that fragment's onRequestPermissionsResult with the given requestCode, which lets the
 * fragment tell it apart from its other requests.
 */
package com.server.auditor.ssh.client.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/** The storage permission that local terminals and the local SFTP pane use. */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean hasStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
}
