package com.google.firebase.auth;

/** Stand-in for Firebase Auth (not served): a credential from another sign-in provider. */
public class AuthCredential {
    final String idToken;

    /**
     * Concrete here; the library's AuthCredential is abstract.
     */
    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
