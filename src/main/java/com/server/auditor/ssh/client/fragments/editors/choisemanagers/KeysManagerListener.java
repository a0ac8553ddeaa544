/*
 * Implements the key manager contract's listener and keeps the KeysManagerFragment it was built
 * with; it declares no listener methods of its own.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import com.server.auditor.ssh.client.keymanager.KeyManagerContract;

public final class KeysManagerListener implements KeyManagerContract.Listener {

    private final KeysManagerFragment fragment;

    public KeysManagerListener(KeysManagerFragment fragment) {
        this.fragment = fragment;
    }

}
