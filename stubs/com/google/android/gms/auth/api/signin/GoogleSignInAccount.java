package com.google.android.gms.auth.api.signin;

/** Stand-in (play-services-auth, not served): a Google account and the ID token it signed in with. */
public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    /**
     * Public here; the library gives GoogleSignInAccount no public constructor.
     */
    public GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
