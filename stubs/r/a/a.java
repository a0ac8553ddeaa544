package r.a;

import android.util.Log;

/** Stand-in for the app's obfuscated logger, kept under its name: format-style log lines. */
public final class a {

    private a() {
    }

    public static void a(String format, Object... args) {
        Log.d("log", args.length == 0 ? format : String.format(format, args));
    }

    public static void e(String message) {
        Log.e("log", message);
    }

    public static void a(Throwable throwable, String message) {
        Log.w("log", message, throwable);
    }

    public static void b(Throwable throwable) {
        Log.w("log", throwable);
    }

    public static void b(String message) {
        Log.w("log", message);
    }
}
