package com.server.auditor.ssh.client.callbacks

class ErrorCallbacks {
    interface ErrorCallback {
        fun onError(error: String)
    }
}
