/*
 * Checks the active network once, synchronously, and passes the answer straight to the callback.
 */
package com.server.auditor.ssh.client.utils

import android.content.Context
import android.net.ConnectivityManager
import com.server.auditor.ssh.client.app.TermiusApplication

/** Tells whether the device has a network connection; the answer comes on the caller's thread. */
object ConnectivityChecker {
    @Suppress("DEPRECATION")
    fun checkInternetConnection(callback: (Boolean) -> Unit) {
        val manager = TermiusApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as not connected; activeNetworkInfo is deprecated, hence the
        // suppression.
        callback(manager.activeNetworkInfo?.isConnected == true)
    }
}
