/*
 * Implements KeyManagerContract.Callback around the IdentityRecyclerFragment it holds, and adds no
 * methods of its own.
 */
package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.keymanager.KeyManagerContract;

public final class IdentityRecyclerCallback implements KeyManagerContract.Callback {
    private final IdentityRecyclerFragment recyclerFragment;

    public IdentityRecyclerCallback(IdentityRecyclerFragment recyclerFragment) {
        this.recyclerFragment = recyclerFragment;
    }
}
