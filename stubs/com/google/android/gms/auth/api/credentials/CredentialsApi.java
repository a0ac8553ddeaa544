package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/** Stand-in for Smart Lock for Passwords (play-services-auth, not served): no credential is stored here. */
public class CredentialsApi {

    /**
     * Both arguments are ignored.
     */
    public PendingRequest request(GoogleApiClient client, CredentialRequest request) {
        return new PendingRequest();
    }

    public static class PendingRequest {
        public void setResultCallback(ResultCallback<CredentialRequestResult> callback) {
            // Runs at once, always with SIGN_IN_REQUIRED and no credential.
            callback.onResult(new CredentialRequestResult(new Status(CommonStatusCodes.SIGN_IN_REQUIRED), null));
        }
    }
}
