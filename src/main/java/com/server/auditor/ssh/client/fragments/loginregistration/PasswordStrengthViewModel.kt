/*
 * Scores a password synchronously with a shared, lazily built Zxcvbn and publishes the Strength
 * through LiveData. The breach check hashes the password on a daemon thread, asks the configured
 * range endpoint for the hash's prefix and looks up the suffix's count, then posts the result to
 * the main thread. A generation counter, raised by reset, lets only the newest check reach its
 * callback. The future type and the experiment variant are plain values that the screens read.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.nulabinc.zxcvbn.Strength
import com.nulabinc.zxcvbn.Zxcvbn
import com.server.auditor.ssh.client.app.AppSettings
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread

/**
 * The new password's strength (zxcvbn) and its breach check: only the first five hex digits of
 * the password's SHA-1 go to the breach range API (its address is a setting), which answers with
 * the suffixes it knows and their counts.
 */
class PasswordStrengthViewModel : ViewModel() {
    private val strength = MutableLiveData<Strength>()
    /**
     * Both setup and setFutureType overwrite this value; the shared default holds until one of
     * them is called.
     */
    private var futureType = LoginRegistrationDefaults.FutureTypeProvider.provide()
    private var generation = 0

    fun setup(defaultFutureType: Int) {
        futureType = defaultFutureType
    }

    fun setFutureType(futureType: Int) {
        this.futureType = futureType
    }

    fun futureType() = futureType

    fun strengthLiveData(): LiveData<Strength> = strength

    /** "baseline" (no breach check), "restricted-registration" (Done waits for a strong or unbreached password) or another. */
    fun experimentVariant(): String =
        AppSettings.getInstance().getPreferences().getString("registration_variant", "breach-check") ?: "breach-check"

    /** Drops the answer of a breach check still running for the text before. */
    fun reset() {
        generation++
    }

    fun evaluatePassword(password: String) {
        // LiveData's value may only be set on the main thread, so this must be called there.
        strength.value = zxcvbn.measure(password)
    }

    /** Calls back on the main thread with the times the password was seen in breaches, or -1 when the check failed. */
    fun checkPasswordBreach(password: String, callback: (Int) -> Unit) {
        // Read on the calling thread and compared on the main thread after the check. A reset in
        // between raises generation, and the count is then dropped.
        val asked = generation
        val main = Handler(Looper.getMainLooper())
        // A daemon thread does not keep the process alive while a request is still waiting.
        thread(isDaemon = true) {
            val count = try {
                breachCount(password)
            } catch (e: Exception) {
                -1
            }
            main.post { if (asked == generation) callback(count) }
        }
    }

    private fun breachCount(password: String): Int {
        val hash = MessageDigest.getInstance("SHA-1").digest(password.toByteArray())
            .joinToString("") { "%02X".format(it) }
        val server = AppSettings.getInstance().getPreferences().getString("breach_api_url", "")
        require(!server.isNullOrEmpty()) { "No breach range API is set" }
        // Trailing slashes are trimmed, so a server setting with or without one gives the same
        // request path.
        val connection = URL(server.trimEnd('/') + "/range/" + hash.substring(0, 5)).openConnection() as HttpURLConnection
        check(connection.responseCode == HttpURLConnection.HTTP_OK) { "Breach range API answered ${connection.responseCode}" }
        val suffix = hash.substring(5)
        return connection.inputStream.bufferedReader().useLines { lines ->
            lines.map { it.trim().split(':') }.firstOrNull { it[0].equals(suffix, true) }?.get(1)?.toInt() ?: 0
        }
    }

    companion object {
        /**
         * Built on first use and shared by every instance of the view model.
         */
        private val zxcvbn by lazy { Zxcvbn() }
    }
}
