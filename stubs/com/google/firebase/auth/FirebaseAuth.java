package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import g.e.a.b.e.h_2;

/**
 * Stand-in for Firebase Auth (not served): signs in with a Google ID token only when the Google
 * Sign-In stand-in issued that token, and keeps the user until sign-out.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Finishes at once and fails with a plain Exception, not one of the library's FirebaseAuth
     * exception types.
     */
    public h_2<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = GoogleSignIn.accountForToken(credential.idToken);
        if (account == null) {
            return h_2.done(null, new Exception("The sign-in token is not valid."));
        }
        currentUser = new FirebaseUser(account.getEmail());
        return h_2.done(new AuthResult(currentUser), null);
    }
}
