package com.google.firebase.auth;

/** Stand-in for Firebase Auth (not served): turns a Google ID token into a credential. */
public final class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // The access token is ignored.
        return new AuthCredential(idToken);
    }
}
