/*
 * Wraps each account-server endpoint in a fire-and-forget call. send serializes the request object
 * with Gson, makes the blocking request through call on a daemon thread, copies the wanted parts
 * of the JSON answer into a Bundle, and posts a Result tagged with the action name. Results are
 * told apart only by that action string, since every call posts on the same bus. call is also used
 * directly, and blocking, by SyncServiceHelper.
 */
package com.server.auditor.ssh.client.synchronization.api

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.server.auditor.ssh.client.app.AppSettings
import com.server.auditor.ssh.client.app.DatabaseProvider
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.synchronization.api.models.SASettings
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthModel
import com.server.auditor.ssh.client.synchronization.api.models.user.User
import com.server.auditor.ssh.client.utils.BusProvider
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * The account server's user, auth and settings calls (the server address is a setting). Each
 * runs on a background thread; its answer is posted on the bus, from the main thread, as a [Result].
 */
class AccountApi {

    /**
     * status is the HTTP code, or -1 when no answer was received, either from a network failure or
     * because no server is set.
     */
    class Result(val action: String, val status: Int, val data: Bundle)

    /**
     * Sent without an API key; a successful answer that lacks "key" stores a null api key.
     */
    fun startExperimentalLogin(authModel: AuthModel?) = send("action_login", "POST", "/api/v1/login/", authModel) { data, body ->
        data.putString("bundle_api_key", body.get("key")?.asString)
    }

    fun resetPassword(email: String) = send("action_reset_password", "POST", "/api/v1/password/reset/", mapOf("email" to email))

    fun checkTeamMembership(apiKey: String) = send("action_check_team_membership", "GET", "/api/v1/team/membership/", null, apiKey) { data, body ->
        data.putBoolean("bundle_is_team_member", body.get("is_team_member")?.asBoolean ?: false)
        // Counted on the worker thread, and only when the membership check succeeded.
        data.putInt("bundle_unsynced_data_count", DatabaseProvider.getInstance().getStore().countUnsynced().toInt())
    }

    fun checkUserName(email: String) = send("action_check_username", "POST", "/api/v1/username/check/", mapOf("username" to email)) { data, body ->
        data.putBoolean("bundle_result", body.get("result")?.asBoolean ?: false)
    }

    fun registration(user: User) = send("action_registration", "POST", "/api/v1/registration/", user)

    /**
     * notifyUser goes into the query string as true or false.
     */
    fun registrationForTrial(user: User, notifyUser: Boolean) =
        send("action_registration_for_trial", "POST", "/api/v1/registration/trial/?notify_user=$notifyUser", user)

    /**
     * The API key is read when this method is called, not when the request runs; a null key sends
     * no Authorization header.
     */
    fun putSettingsFirstly(settings: SASettings) =
        send("action_put_settings", "POST", "/api/v1/settings/", settings, AppSettings.getInstance().getApiKey())

    private fun send(action: String, method: String, path: String, body: Any?, apiKey: String? = null,
                     onSuccess: (Bundle, JsonObject) -> Unit = { _, _ -> }) {
        // Daemon, so a pending request never keeps the process from exiting.
        thread(isDaemon = true) {
            val data = Bundle()
            // An IOException becomes status -1 with an empty body, so it takes the error branch
            // below.
            val (status, text) = try {
                call(method, path, body?.let { Gson().toJson(it) }, apiKey)
            } catch (e: IOException) {
                -1 to ""
            }
            // Empty, malformed or non-object answers all become an empty JsonObject, so callbacks
            // find absent keys and fall back to their defaults.
            val json = try {
                JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
            } catch (e: RuntimeException) {
                null
            } ?: JsonObject()
            // Only a 2xx status runs onSuccess. Otherwise the raw body and any string "detail" go
            // into the bundle; for example, a 400 whose body has detail "Bad email" stores both.
            if (status in 200..299) {
                onSuccess(data, json)
            } else {
                data.putString("bundle_error_body", text)
                json.get("detail")?.takeIf { it.isJsonPrimitive }?.let { data.putString("bundle_result_message", it.asString) }
            }
            val result = Result(action, status, data)
            // Posting from the main thread means subscribers using EventBus's default mode run on
            // the main thread.
            Handler(Looper.getMainLooper()).post { BusProvider.getInstance().post(result) }
        }
    }

    companion object {
        /** One blocking request to the account server: the HTTP status and the body's text. */
        @JvmStatic
        @Throws(IOException::class)
        fun call(method: String, path: String, json: String?, apiKey: String?): Pair<Int, String> {
            val server = AppSettings.getInstance().getServerUrl()
            // An empty server setting fails like a network error, which send turns into -1.
            if (TextUtils.isEmpty(server)) throw IOException("No account server is set")
            // trimEnd keeps a single slash between server and path when the setting ends in "/".
            val connection = URL(server.trimEnd('/') + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.setRequestProperty("X-App-Version", appVersion().toString())
            apiKey?.let { connection.setRequestProperty("Authorization", "ApiKey $it") }
            if (json != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(json.toByteArray()) }
            }
            val status = connection.responseCode
            // An error status has its body on errorStream, which may be null; the body then reads
            // as an empty string.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            return status to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        }

        @Suppress("DEPRECATION")
        private fun appVersion(): Int {
            val context = TermiusApplication.getAppContext()
            return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        }
    }
}
