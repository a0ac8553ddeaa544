/*
 * Shell choices for the local editor in spinner order. Each one returns the path hint shown for
 * it, read from the application context at call time. Spinner positions are converted back with
 * fromOrdinal.
 */
package com.server.auditor.ssh.client.fragments.editors.local.base;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.utils.shell.ShellUtils;

enum ShellType {
    SH {
        @Override
        public String getHint() {
            return TermiusApplication.getAppContext().getString(R.string.path_local_sh_hint);
        }
    },
    BASH {
        @Override
        public String getHint() {
            return ShellUtils.getBinaryPath(TermiusApplication.getAppContext(), "bash_bin");
        }
    },
    CUSTOM {
        @Override
        public String getHint() {
            return TermiusApplication.getAppContext().getString(R.string.path_local_hint);
        }
    };

    /**
     * Positions outside 0..2 throw ArrayIndexOutOfBoundsException, so callers must pass a valid
     * spinner position.
     */
    public static ShellType fromOrdinal(int ordinal) {
        return ShellType.values()[ordinal];
    }

    public abstract String getHint();
}
