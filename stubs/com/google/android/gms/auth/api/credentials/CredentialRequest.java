package com.google.android.gms.auth.api.credentials;

/** Stand-in (play-services-auth, not served): what kind of saved credential is asked for. */
public class CredentialRequest {
    /**
     * A public field here; the library reads this flag through isPasswordLoginSupported() instead.
     */
    public final boolean passwordLoginSupported;

    private CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public static class Builder {
        private boolean passwordLoginSupported;

        public Builder setPasswordLoginSupported(boolean supported) {
            passwordLoginSupported = supported;
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported);
        }
    }
}
