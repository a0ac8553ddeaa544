package com.crashlytics.android;

import android.util.Log;

/** Stand-in for the crash reporting service: non-fatal reports go to the log, nothing is sent. */
public final class Crashlytics {

    private Crashlytics() {
    }

    /**
     * The real library records the throwable as a non-fatal issue for upload; here it only reaches
     * Log.w.
     */
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal", throwable);
    }
}
