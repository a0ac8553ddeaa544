package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import g.e.a.b.e.h_2;

/**
 * Stand-in for Google Sign-In (play-services-auth, not served): there is no Google account on
 * this device, so every sign-in fails, unless a test's own call picks an account.
 */
public final class GoogleSignIn {
    private static GoogleSignInAccount pickedAccount;

    private GoogleSignIn() {
    }

    /** For tests only: the account the user picks on the next sign-in (null: none). */
    public static void pickAccount(GoogleSignInAccount account) {
        pickedAccount = account;
    }

    /** The account that signed in with this ID token, or null: how the Firebase stand-in checks a token. */
    public static GoogleSignInAccount accountForToken(String idToken) {
        return pickedAccount != null && idToken != null && idToken.equals(pickedAccount.getIdToken())
                ? pickedAccount : null;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The activity is ignored.
        return new GoogleSignInClient(options);
    }

    public static h_2<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // The intent is ignored: only the picked account decides the result, and the task is
        // already finished.
        return pickedAccount != null ? h_2.done(pickedAccount, null)
                : h_2.done(null, new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
