package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;

/** Stand-in for play-services-auth's entry point (not served): Smart Lock credentials only. */
public final class Auth {
    /**
     * A plain instance here; the library's CredentialsApi is an interface.
     */
    public static final CredentialsApi CredentialsApi = new CredentialsApi();

    private Auth() {
    }
}
