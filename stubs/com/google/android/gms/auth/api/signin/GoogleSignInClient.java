package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/** Stand-in (play-services-auth, not served): starts a Google sign-in. */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        // Only the server client id goes into the intent; requestEmail is left out.
        return new Intent(ACTION_SIGN_IN).putExtra("server_client_id", options.serverClientId);
    }

    /** No account stays signed in between sign-ins here, so there is nothing to forget. */
    public void signOut() {
    }
}
