/*
 * Builds the absolute path of a named binary inside the app's private files directory; the file
 * itself is not checked or created.
 */
package com.server.auditor.ssh.client.utils.shell;

import android.content.Context;

import java.io.File;

/** Paths of the shell binaries the app keeps in its own files folder. */
public final class ShellUtils {

    private ShellUtils() {
    }

    public static String getBinaryPath(Context context, String binaryName) {
        return new File(context.getFilesDir(), binaryName).getAbsolutePath();
    }
}
