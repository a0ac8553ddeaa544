package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

public class TermiusApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        DatabaseProvider.getInstance();
    }
}
