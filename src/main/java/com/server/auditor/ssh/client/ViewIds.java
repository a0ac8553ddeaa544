package com.server.auditor.ssh.client;

/** View ids of the account screens, equal to the ids the layouts hold. */
public final class ViewIds {
    public static final int buttonForgotPassword = R.id.buttonForgotPassword;
    public static final int editTextLogin = R.id.editTextLogin;
    public static final int editTextPassword = R.id.editTextPassword;
    public static final int login_button = R.id.login_button;
    public static final int google_sign_in_button = R.id.google_sign_in_button;
    public static final int alreadyHaveAnAccountView = R.id.alreadyHaveAnAccountView;
    public static final int keys_recycler = R.id.keys_recycler;
    public static final int keys_swipe_refresh_layout = R.id.keys_swipe_refresh_layout;
    public static final int toolbar = R.id.toolbar;

    private ViewIds() {
    }
}
