package com.google.firebase.auth;

/** Stand-in for Firebase Auth (not served): the signed-in user. */
public class FirebaseUser {
    private final String email;

    /**
     * Only the email is kept.
     */
    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
