/*
 * Registers on the event bus for the fragment's whole life and turns each account API result into
 * an onActionCompleted call while a view exists. A login reads the form through UserCredentials.
 * prepareLogin snapshots the email and the Base64 password into an AuthModel, which startLogin
 * then sends, and a successful registration runs the same two steps. For a login result, storeKeys
 * holds the key save in pendingLogin and asks for the team check, and finishLogin later runs that
 * save once. storage, by contrast, saves a new account's key at once; both write the key to the
 * app preferences.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.auth.FirebaseAuth
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppSettings
import com.server.auditor.ssh.client.app.SAFactory
import com.server.auditor.ssh.client.callbacks.ErrorCallbacks
import com.server.auditor.ssh.client.callbacks.storage.KeyStorageCallback
import com.server.auditor.ssh.client.synchronization.api.AccountApi
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthModel
import com.server.auditor.ssh.client.utils.BusProvider
import com.server.auditor.ssh.client.widget.validation.FieldValidator
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The login and registration screens' base: the form (fragment_login) and its credentials, the
 * account server calls, whose answers come back through [onActionCompleted], the progress
 * dialog, and storing the account's key once a login or registration succeeds.
 */
abstract class BaseUserFragment : Fragment() {
    private val progressDialog = ProgressDialogHolder()
    private val userCredentials = UserCredentials()
    /**
     * The key save waiting for finishLogin; null when none is waiting.
     */
    private var pendingLogin: (() -> Unit)? = null

    /** The form's credentials; after a Google sign-in or for an SSO login the email is the account's. */
    inner class UserCredentials {
        private var authModel: AuthModel? = null

        /**
         * Scoped to the activity, so this is the same instance that any fragment of that activity
         * gets this way. It is null once the fragment is detached.
         */
        private fun loginViewModel() = activity?.let { ViewModelProvider(it).get(LoginViewModel::class.java) }

        /**
         * Null when the view is gone or the field is missing.
         */
        private fun text(id: Int) = view?.findViewById<MaterialEditText>(id)?.text?.toString()

        fun isGoogleSignIn() = FirebaseAuth.getInstance().currentUser != null

        /**
         * True for a Google sign-in or an SSO login; a plain email login gives false.
         */
        fun isEncryptionPasswordRequired() = isGoogleSignIn() || loginViewModel()?.isSsoLogin == true

        /**
         * Takes the first value that is set: the signed-in Google user's email, then the SSO email
         * when the view model marks an SSO login, then the typed login with spaces trimmed. For
         * example, a typed "  name  " gives "name".
         */
        fun email(): String? = FirebaseAuth.getInstance().currentUser?.email
            ?: loginViewModel()?.takeIf { it.isSsoLogin }?.ssoEmail
            ?: text(R.id.editTextLogin)?.trim()

        fun password(): String? = text(R.id.editTextPassword)

        /** The password as the account server takes it. */
        fun encodedPassword(): String? = password()?.let { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }

        fun preferences(): SharedPreferences = AppSettings.getInstance().getPreferences()

        fun authModel() = authModel

        /**
         * Captures the form at call time. authModel stays null until the first call and does not
         * follow later edits.
         */
        internal fun prepare() {
            authModel = AuthModel(email(), encodedPassword())
        }
    }

    class ProgressDialogHolder {
        private var dialog: ProgressDialog? = null

        fun isShowing() = dialog?.isShowing == true

        fun show(context: Context?) {
            context ?: return
            // Dismissing first keeps a second show from leaving the earlier dialog on screen with
            // no reference left to close it.
            dismiss()
            dialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait), true)
        }

        fun dismiss() {
            dialog?.dismiss()
            dialog = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BusProvider.getInstance().register(this)
    }

    override fun onDestroy() {
        BusProvider.getInstance().unregister(this)
        // Dismissed here so the dialog does not outlive the fragment.
        progressDialog.dismiss()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Runs after setupViews, so onCredentialRetrieved finds the login fields.
        requestCredentials()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onApiResult(result: AccountApi.Result) {
        // Results that arrive after the view is gone are dropped.
        if (view != null) onActionCompleted(result.action, result.status, result.data)
    }

    abstract fun onActionCompleted(action: String, statusCode: Int, data: Bundle)

    open fun setupViews() {}

    /** Asks Smart Lock for a saved credential. */
    open fun requestCredentials() {}

    open fun attemptLogin() {}

    open fun submitRegistration() {}

    open fun onRegistrationReset() {}

    /**
     * Made fresh on each call from the current view; requireView throws when there is no view.
     */
    fun loginValidator() = FieldValidator(requireView().findViewById(R.id.editTextLogin))

    fun passwordValidator() = FieldValidator(requireView().findViewById(R.id.editTextPassword))

    fun progressDialog() = progressDialog

    fun userCredentials() = userCredentials

    fun userApi(): AccountApi = SAFactory.getInstance().authApi()

    /**
     * Both accessors return the same authApi.
     */
    fun settingsApi(): AccountApi = SAFactory.getInstance().authApi()

    /** Smart Lock needs a connected Play services client; none can be made here, so none is asked. */
    fun googleApiClient(): GoogleApiClient? = null

    /** Smart Lock keeps a credential only through a connected client, and there is none here. */
    fun saveCredential(credential: Credential) {}

    fun onCredentialRetrieved(credential: Credential?) {
        credential ?: return
        // The credential's id fills the login field and its password fills the password field.
        requireView().findViewById<MaterialEditText>(R.id.editTextLogin).setText(credential.id)
        requireView().findViewById<MaterialEditText>(R.id.editTextPassword).setText(credential.password)
    }

    fun onCredentialRequestFinished() {}

    fun prepareLogin() = userCredentials.prepare()

    /**
     * Sends the AuthModel from the last prepareLogin call, or null if there was none.
     */
    fun startLogin() = userApi().startExperimentalLogin(userCredentials.authModel())

    fun onRegistrationSucceeded() {
        prepareLogin()
        startLogin()
    }

    /** Hides the keyboard so the progress and the answer are seen. */
    fun onRequestStarted() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Uses the view's window token; without a view or the service, nothing happens.
        view?.let { imm?.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    fun onRequestFinished() {}

    /** A login's key is stored once the team check lets the login finish (see [finishLogin]). */
    fun storeKeys(callback: KeyStorageCallback, errorCallback: ErrorCallbacks.ErrorCallback, data: Bundle?) {
        val apiKey = data?.getString("bundle_api_key")
        // A missing or empty key reports an error and leaves any pending login untouched.
        if (apiKey.isNullOrEmpty()) {
            errorCallback.onError(getString(R.string.error_no_account_key))
            return
        }
        // Replaces any earlier pending login, so only the latest key is saved.
        pendingLogin = {
            saveApiKey(apiKey)
            callback.onKeyStored()
        }
        // The save happens only if finishLogin is called afterwards.
        userApi().checkTeamMembership(apiKey)
    }

    fun finishLogin() {
        // Cleared before it runs, so a repeated call finds nothing and the key is saved at most
        // once.
        val login = pendingLogin ?: return
        pendingLogin = null
        login()
    }

    /** A new account's key is stored at once. */
    fun storage(callback: KeyStorageCallback, errorCallback: ErrorCallbacks.ErrorCallback, data: Bundle) {
        val apiKey = data.getString("bundle_api_key")
        if (apiKey.isNullOrEmpty()) {
            errorCallback.onError(getString(R.string.error_no_account_key))
        } else {
            saveApiKey(apiKey)
            callback.onKeyStored()
        }
    }

    private fun saveApiKey(apiKey: String) {
        // apply writes to disk in the background, while the in-memory preferences hold the key at
        // once.
        AppSettings.getInstance().getPreferences().edit().putString("api_key", apiKey).apply()
    }

    fun showToast(@StringRes message: Int) = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()

    fun showErrorMessage(message: String?) = Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()

    fun showErrorRes(@StringRes message: Int) = showErrorMessage(getString(message))

    /** The error under the login field. */
    fun showLoginError(@StringRes message: Int) {
        // Sets the error text on the login field itself rather than showing a toast.
        requireView().findViewById<MaterialEditText>(R.id.editTextLogin).error = getString(message)
    }
}
