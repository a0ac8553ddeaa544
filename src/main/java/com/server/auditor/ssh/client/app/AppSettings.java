package com.server.auditor.ssh.client.app;

import android.text.TextUtils;

import com.server.auditor.ssh.client.security.storage.EncryptedStore;

/** The app's settings, kept in its default shared preferences. */
public class AppSettings {
    private static final AppSettings INSTANCE = new AppSettings();

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public AppPreferences getPreferences() {
        return new AppPreferences(TermiusApplication.getAppContext());
    }

    public EncryptedStore getEncryptedStore() {
        return new EncryptedStore(TermiusApplication.getAppContext());
    }

    /** The accent: 0 blue, 1 green. */
    public int getThemeId() {
        return getPreferences().getInt("theme_id", 0);
    }

    /** Unpaid unless set: there is no billing here. */
    public boolean hasPremiumAccount() {
        return getPreferences().getBoolean("premium_account", false);
    }

    public boolean isPremiumFeaturesEnabled() {
        return hasPremiumAccount();
    }

    /** For tests only. */
    public void setPremiumAccount(boolean premium) {
        getPreferences().edit().putBoolean("premium_account", premium).apply();
    }

    public boolean isLocalDiscoveryEnabled() {
        return getPreferences().getBoolean("local_discovery", true);
    }

    public boolean isTeamOwner() {
        return getPreferences().getBoolean("team_owner", false);
    }

    /** The account's API key; null when nobody is logged in. */
    public String getApiKey() {
        return getPreferences().getString("api_key", null);
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getApiKey());
    }

    /** The account and sync server; empty means none, so nothing is sent. */
    public String getServerUrl() {
        return getPreferences().getString("server_url", "");
    }

    public void onTrialRegistered() {
        getPreferences().edit().putBoolean("trial_registered", true).apply();
    }

    /** Whether a logged-in account has local changes the server has not got yet. */
    public boolean hasUnsyncedData() {
        return isLoggedIn() && DatabaseProvider.getInstance().getStore().countUnsynced() > 0;
    }
}
