package com.google.android.gms.auth.api.credentials;

/** Stand-in (play-services-auth, not served): an account id and its password. */
public class Credential {
    /**
     * Only id and password here; the library's Credential also carries a name, a picture and an
     * account type.
     */
    private final String id;
    private final String password;

    private Credential(String id, String password) {
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public static class Builder {
        private final String id;
        private String password;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Credential build() {
            return new Credential(id, password);
        }
    }
}
