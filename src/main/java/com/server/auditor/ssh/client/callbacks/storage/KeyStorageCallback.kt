package com.server.auditor.ssh.client.callbacks.storage

interface KeyStorageCallback {
    fun onKeyStored()
}
