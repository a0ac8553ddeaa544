package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

/** The application class: keeps the application context for code that has no other, and opens the database. */
public class TermiusApplication extends Application {

    private static Context appContext;
    private static boolean loggedOut;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        DatabaseProvider.getInstance();
    }

    public static void setLoggedOut(boolean loggedOut) {
        TermiusApplication.loggedOut = loggedOut;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
