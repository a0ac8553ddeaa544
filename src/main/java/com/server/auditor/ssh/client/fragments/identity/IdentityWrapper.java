package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.models.Identity;

/**
 * Bus event carrying the identity that CreateIdentityFragment posts once it is saved.
 */
public final class IdentityWrapper {
    public final Identity identity;

    public IdentityWrapper(Identity identity) {
        this.identity = identity;
    }
}
