package com.server.auditor.ssh.client.app.changepassword;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppSettings;

/**
 * Tells whether an app lock is set and of which kind. The PIN and the pattern (cell indexes 0..8
 * in the order drawn) are kept in the app settings under the keys below.
 */
public final class LockChecker {

    public static final String PIN_KEY = "app_lock_pin";
    public static final String PATTERN_KEY = "app_lock_pattern";

    private LockChecker() {
    }

    public static boolean isLockEnabled(Context context) {
        return !TextUtils.isEmpty(getPin(context)) || isPatternLockEnabled(context);
    }

    public static boolean isPatternLockEnabled(Context context) {
        return !TextUtils.isEmpty(getPattern(context));
    }

    public static String getPin(Context context) {
        return preferences().getString(PIN_KEY, null);
    }

    public static String getPattern(Context context) {
        return preferences().getString(PATTERN_KEY, null);
    }

    private static SharedPreferences preferences() {
        return AppSettings.getInstance().getPreferences();
    }
}
