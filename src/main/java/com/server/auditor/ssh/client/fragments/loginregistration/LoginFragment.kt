/*
 * Runs the email/password login screen and an optional Google sign-in path, and reports outcomes
 * through BaseUserFragment hooks. setupViews wires the buttons. attemptLogin checks connectivity
 * and the fields, saves a credential and starts the login. onActionCompleted receives the server's
 * answer for login, password reset and team-membership checks: 200 or 201 on login goes to
 * performLogin, and error statuses go to handleLoginError, which may open the two-factor dialog
 * that resends the login with the entered code. Google sign-in returns through onActivityResult,
 * signs into Firebase and then switches the screen into encryption-password mode for that email.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.app.Activity
import android.content.DialogInterface
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.crashlytics.android.Crashlytics
import com.crystalnix.termius.libtermius.wrappers.SessionManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.CredentialRequestResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.gson.Gson
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordHelper
import com.server.auditor.ssh.client.callbacks.ErrorCallbacks
import com.server.auditor.ssh.client.callbacks.storage.KeyStorageCallback
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorAuthDialog
import com.server.auditor.ssh.client.onboarding.OnboardingConfig
import com.server.auditor.ssh.client.synchronization.ResetHeaderEvent
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.MinimalVersionErrorModel
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel
import com.server.auditor.ssh.client.utils.ConnectivityChecker
import com.server.auditor.ssh.client.utils.EmailUtils
import com.server.auditor.ssh.client.utils.BusProvider
import com.server.auditor.ssh.client.utils.analytics.AnalyticsEvents
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker
import com.server.auditor.ssh.client.utils.ui.AuthBlockedDialogBuilder
import com.server.auditor.ssh.client.widget.validation.FieldValidator
import com.server.auditor.ssh.client.widget.validation.ValidationCondition
import g.e.d.u
import java.net.HttpURLConnection

class LoginFragment: BaseUserFragment() {

    /**
     * Created in onCreate and reused for every two-factor round. onActionCompleted,
     * onActivityResult and onDestroy all read it, so onCreate must have run before any of them.
     */
    private lateinit var userProfile2FaDialog: TwoFactorAuthDialog
    /**
     * Assigned in onCreate only while an activity is attached; the Google button handler reads it,
     * so that assignment has to happen before the button can be clicked.
     */
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Exchanges the Google ID token in handleGoogleSignInResult and then supplies the signed-in
     * user's email.
     */
    private lateinit var firebaseAuth: FirebaseAuth

    companion object Factory {
        fun newInstance(email: String?=null): LoginFragment {
            val args = Bundle()
            val fragment = LoginFragment()
            email?.let {
                args.putBoolean("is_already_have_account", true)
                args.putString("already_entered_email", it)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Sets RESULT_FIRST_USER as the activity result before finishing. If the fragment is detached,
     * activity is null and only the sessions are disconnected.
     */
    private fun disconnectAndFinish() {
        // Disconnect all active sessions
        SessionManager.getInstance().disconnectAllSessions()
        activity?.run {
            setResult(Activity.RESULT_FIRST_USER)
            finish()
        }
    }

    /**
     * The login field is read at click time, not at setup, so the reset dialog is prefilled with
     * whatever the user has typed so far.
     */
    private fun setupForgotPasswordButton() {
        val forgotPasswordButton: Button = requireView().findViewById(R.id.buttonForgotPassword)
        forgotPasswordButton.visibility = View.VISIBLE
        forgotPasswordButton.setOnClickListener {
            val loginInput: MaterialEditText = requireView().findViewById(R.id.editTextLogin)
            showResetPasswordDialog(loginInput.text.toString())
        }
    }

    /**
     * The format check runs only when the email is non-empty, because && short-circuits, so an
     * empty field shows only the enter-email error. The password is validated on its own line, so
     * it runs even when the email fails. Example: empty email and empty password return false and
     * show both errors.
     */
    private fun validateLoginFields(): Boolean {
        var validLogin = loginValidator().validate(R.string.enter_email, NonEmptyValidator)
        validLogin = validLogin && loginValidator().validate(R.string.error_incorrect_format, EmailFormatValidator)
        val validPassword = passwordValidator().validate(R.string.error_empty_password, NonEmptyPasswordValidator)
        return validLogin and validPassword
    }

    /**
     * The positive button gets a null listener here and is replaced after show(). A click then
     * runs only the custom handler, so the dialog stays open while the email is invalid.
     */
    private fun showResetPasswordDialog(login: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        val dialogEditTextLayout: LinearLayout =
                View.inflate(activity, R.layout.edit_text_dialog, null) as LinearLayout
        val editText: MaterialEditText = dialogEditTextLayout.findViewById(R.id.editTextDialog)
        editText.setText(login)
        editText.setHint(R.string.email_hint)
        val alertDialog = builder.setTitle(R.string.reset_password_dialog_title)
                .setMessage(R.string.reset_password_dialog_message)
                .setView(dialogEditTextLayout)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create()

        // show() must come before getButton, which returns null until the dialog has been shown.
        alertDialog.show()
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (checkEmailFormat(editText)) {
                // The `it <= ' '` predicate strips spaces and control characters from both ends
                // before the request is sent.
                resetPassword(editText.text.toString().trim { it <= ' ' })
                alertDialog.dismiss()
            }
        }
    }

    /**
     * Only starts the request. The outcome arrives in onActionCompleted under
     * action_reset_password, which dismisses the progress dialog. The isShowing check skips show()
     * when the dialog is already visible.
     */
    private fun resetPassword(login: String) {
        if (!progressDialog().isShowing()) {
            progressDialog().show(context)
        }
        userApi().resetPassword(login)
    }

    private fun checkEmailFormat(editText: MaterialEditText): Boolean {
        return validateEmailFormat(editText)
    }

    /**
     * Unlike validateLoginFields, empty and malformed input share the single
     * error_incorrect_format message.
     */
    private fun validateEmailFormat(emailInput: MaterialEditText): Boolean {
        return FieldValidator(emailInput)
                .validate(
                        R.string.error_incorrect_format,
                        NonEmptyEmailValidator
                )
    }

    private object NonEmptyValidator : ValidationCondition<String> {
        override fun isValid(value: String): Boolean = !TextUtils.isEmpty(value)
    }

    private object EmailFormatValidator : ValidationCondition<String> {
        override fun isValid(value: String): Boolean = EmailUtils.isValidEmail(value)
    }

    /**
     * Combines the non-empty and format rules into one condition, so the reset dialog shows only
     * one message.
     */
    private object NonEmptyEmailValidator : ValidationCondition<String> {
        override fun isValid(value: String): Boolean =
                !TextUtils.isEmpty(value) && EmailUtils.isValidEmail(value)
    }

    /**
     * Same rule as NonEmptyValidator, kept as a separate object for the password field.
     */
    private object NonEmptyPasswordValidator : ValidationCondition<String> {
        override fun isValid(value: String): Boolean = !TextUtils.isEmpty(value)
    }

    /**
     * Opens the system UI for choosing a saved credential. Status.startResolutionForResult starts
     * it from the activity, so the result with request code 2 reaches the activity; this
     * fragment's onActivityResult handles only 31 and 555. Without a resolution nothing happens.
     */
    private fun startCredentialResolution(status: Status) {
        if (status.hasResolution()) {
            try {
                status.startResolutionForResult(
                        activity,
                        2
                )
            } catch (e: IntentSender.SendIntentException) {
                // Nothing is shown on screen when the launch fails, and
                // onCredentialRequestFinished still runs afterwards in onResult.
                r.a.a.a(e, "STATUS: Failed to send resolution.")
            }
        }
    }

    /**
     * Used for the OK button of the auth-blocked dialog. It holds no state, so one object serves
     * every dialog.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
            dialog.dismiss()
        }
    }

    /**
     * Used when stored credentials need an encryption password and after Google sign-in. The email
     * is locked, the login button becomes Done, Google sign-in is hidden and focus moves to the
     * password. The button still calls attemptLogin, so the same validation and login path runs
     * with the typed password.
     */
    private fun enterEncryptionPasswordMode(email: String){
        (activity as? AppCompatActivity)?.supportActionBar?.run {
                setTitle(getString(R.string.enter_encryption_password_title))
        }
        requireView().findViewById<MaterialEditText>(R.id.editTextLogin).apply {
            isEnabled = false
            setText(email)
        }
        requireView().findViewById<MaterialButton>(R.id.login_button).apply {
            text = getText(R.string.done)
        }
        requireView().findViewById<MaterialButton>(R.id.google_sign_in_button).apply {
            visibility = View.GONE
        }

        requireView().findViewById<MaterialEditText>(R.id.editTextPassword).requestFocus()
    }

    /**
     * Order matters: the email from the arguments is set first, and encryption-password mode may
     * then overwrite it with the stored email and disable the field.
     */
    override fun setupViews() {
        super.setupViews()

        arguments?.let {
            if (it.getBoolean("is_already_have_account", false)) {
                val alreadyHaveAnAccountView: LinearLayout = requireView().findViewById(R.id.alreadyHaveAnAccountView)
                alreadyHaveAnAccountView.visibility = View.VISIBLE

                val alreadyEnteredEmail = it.getString("already_entered_email", "")
                requireView().findViewById<MaterialEditText>(R.id.editTextLogin).setText(alreadyEnteredEmail)
            }
        }

        setupForgotPasswordButton()
        requireView().findViewById<MaterialButton>(R.id.login_button).setOnClickListener { _ -> attemptLogin() }

        // The Google button is shown only for this onboarding variant; any other value hides it.
        if(OnboardingConfig.welcomeScreenVariant() == "newWelcomeWithGoogle"){
                requireView().findViewById<MaterialButton>(R.id.google_sign_in_button).apply {
                    visibility = View.VISIBLE
                }
                requireView().findViewById<MaterialButton>(R.id.google_sign_in_button).setOnClickListener { view ->
                    val signInIntent: Intent = googleSignInClient.signInIntent
                    startActivityForResult(signInIntent, 555)
                    progressDialog().show(view.context)
                }
        }
        else{
            requireView().findViewById<MaterialButton>(R.id.google_sign_in_button).apply {
                visibility = View.GONE
            }
        }
        // If an encryption password is required but no email is stored, the screen stays in normal
        // login mode.
        if (userCredentials().isEncryptionPasswordRequired()) {
            userCredentials().email()?.let { enterEncryptionPasswordMode(it) }
        }
    }

    override fun requestCredentials() {
        // When googleApiClient() is null or not connected nothing is requested, and
        // onCredentialRequestFinished is not called from here.
        if (googleApiClient() != null && googleApiClient()!!.isConnected) {
            val credentialBuilder = CredentialRequest.Builder()
            credentialBuilder.setPasswordLoginSupported(true)
            val credentialRequest = credentialBuilder.build()
            // Asks for saved password credentials. Success goes to onCredentialRetrieved,
            // RESOLUTION_REQUIRED launches the picker, and any other status is ignored.
            Auth.CredentialsApi.request(googleApiClient(), credentialRequest)
                    .setResultCallback(object : ResultCallback<CredentialRequestResult> {
                        override fun onResult(credentialRequestResult: CredentialRequestResult) {
                            val status = credentialRequestResult.status
                            if (status.isSuccess) {
                                // Stored credential retrieved
                                onCredentialRetrieved(credentialRequestResult.credential)
                            } else if (status.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                // Getting credential needs to show some UI, start resolution
                                startCredentialResolution(status)
                            }
                            // Runs for every result, including when a resolution was only
                            // launched, so the request is reported finished before the picker
                            // returns.
                            onCredentialRequestFinished()
                        }
                    })
        }
    }

    override fun attemptLogin() {
        // The connectivity callback decides the path. Without a connection only a toast appears
        // and validation does not run, so the field errors stay as they were.
        ConnectivityChecker.checkInternetConnection { isConnected ->
            if (!isConnected) {
                showToast(R.string.toast_internet_available)
            } else if (validateLoginFields()) {
                // prepareLogin must stay before loginWithCredentials, which reads
                // userCredentials().email() to build the saved credential.
                prepareLogin()
                loginWithCredentials()
            }
        }
    }

    /**
     * The email and typed password are saved as a credential before startLogin, so saving does not
     * wait for the server's answer. The result then arrives in onActionCompleted under
     * action_login.
     */
    fun loginWithCredentials() {
        val credentialBuilder = Credential.Builder(userCredentials().email())
        credentialBuilder.setPassword(requireView().findViewById<MaterialEditText>(R.id.editTextPassword).text.toString())
        saveCredential(credentialBuilder.build())
        if (!progressDialog().isShowing()) {
            progressDialog().show(context)
        }
        startLogin()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 31 comes from TeamLoginActivity, started in routeAfterTeamCheck. Result -32
        // also runs ChangePasswordHelper.handleUpgradeRequired before finishing, and RESULT_OK
        // finishes directly. Any other result clears the loading states so the user can try again.
        if (requestCode == 31) {
            if (resultCode == -32) {
                ChangePasswordHelper.handleUpgradeRequired(context)
                finishLogin()
            } else if (resultCode == Activity.RESULT_OK) {
                finishLogin()
            } else {
                userProfile2FaDialog.setLoading(false)
                if (progressDialog().isShowing()) {
                    progressDialog().dismiss()
                }
            }
        } else if (requestCode == 555) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the login screen out of screenshots and recents
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE)
        // Built here, before setupViews or any server callback, because those read the lateinit
        // field.
        userProfile2FaDialog = TwoFactorAuthDialog(activity)
        // requestIdToken with the web client id is what gives account.idToken a value for the
        // Firebase credential in handleGoogleSignInResult.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
        // Build a GoogleSignInClient with the options specified by gso.
        activity?.let {
            googleSignInClient = GoogleSignIn.getClient(it, gso)
            // Initialize FirebaseAuth
            firebaseAuth = FirebaseAuth.getInstance()
            // Outside encryption-password mode, both the Firebase and Google sessions are signed
            // out, so a new Google sign-in starts from a signed-out state. In that mode the
            // existing sessions are kept.
            if(!userCredentials().isEncryptionPasswordRequired()) {
                firebaseAuth.signOut()
                googleSignInClient.signOut()
            }
        }
    }

    /**
     * Receives the results of requests this fragment started, keyed by action name. The bundle
     * carries either the error body or the team-check values.
     */
    override fun onActionCompleted(action: String, statusCode: Int, data: Bundle) {
        when (action) {
            "action_login" -> {
                // Only 200 and 201 count as success; any other status, including other 2xx codes,
                // goes to the error path.
                if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
                    TermiusApplication.setLoggedOut(false)
                    AnalyticsTracker.getInstance()
                            .trackLogin(AnalyticsEvents.AnalyticsAppType.ANDROID_APP, userCredentials().email())
                    BusProvider.getInstance().post(ResetHeaderEvent())
                    performLogin(data)
                } else {
                    userProfile2FaDialog.setLoading(false)
                    // A missing error body becomes an empty string, which Gson parses to null;
                    // handleLoginError's default branch treats null as an unexpected error.
                    handleLoginError(statusCode, data.getString("bundle_error_body") ?: "")
                    if (progressDialog().isShowing()) {
                        progressDialog().dismiss()
                    }
                }
            }
            "action_reset_password" -> {
                if (progressDialog().isShowing()) {
                    progressDialog().dismiss()
                }
                // Any other status only closes the progress dialog, with no message.
                if (statusCode == HttpURLConnection.HTTP_CREATED) {
                    showToast(R.string.toast_password_reset_instructions)
                }
            }
            "action_check_team_membership" -> {
                // Here every 2xx status counts as success, unlike action_login; anything else is
                // handled like a login error.
                if (statusCode < 200 || statusCode > 299) {
                    try {
                        handleLoginError(statusCode, data.getString("bundle_error_body") ?: "")
                    } catch (throwable: Throwable) {
                        r.a.a.b(throwable)
                        Crashlytics.logException(throwable)
                    }
                    userProfile2FaDialog.setLoading(false)
                    if (progressDialog().isShowing()) {
                        progressDialog().dismiss()
                    }
                } else {
                    routeAfterTeamCheck(data)
                }
            }
        }
    }

    /**
     * Team members with unsynced data must first go through TeamLoginActivity, whose result
     * returns as request code 31. Example: a member with 3 unsynced items opens the activity,
     * while a member with 0 items, or a non-member with any count, finishes at once.
     */
    private fun routeAfterTeamCheck(data: Bundle) {
        val isTeamMember = data.getBoolean("bundle_is_team_member", false)
        val unsyncedDataCount = data.getInt("bundle_unsynced_data_count", 0)
        if (isTeamMember && unsyncedDataCount > 0) {
            startActivityForResult(
                    Intent(context, TeamLoginActivity::class.java),
                    31
            )
        } else {
            finishLogin()
        }
    }

    /**
     * The body is parsed as JSON according to the status. 487 reads UserLoginErrorModel for
     * two-factor state, 490 reads MinimalVersionErrorModel and shows its toString, and any other
     * status reads UserLoginErrorModel for blocked-auth or detail messages.
     */
    private fun handleLoginError(status: Int, errorBody: String) {
        try {
            val gson = Gson()
            when (status) {
                487 -> {
                    val errorModel = gson.fromJson(errorBody, UserLoginErrorModel::class.java)
                    if (errorModel.isAuthiCodeRequired) {
                        // The dialog's callback puts the entered code into the auth model and
                        // resends the login through userApi, showing loading until the next answer
                        // arrives.
                        userProfile2FaDialog.show(object : TwoFactorAuthDialog.TwoFactorCodeListener {

                            override fun onCodeEntered(code: String) {
                                userProfile2FaDialog.setLoading(true)
                                userCredentials().authModel()?.authyToken = code
                                userApi().startExperimentalLogin(userCredentials().authModel())
                            }

                        })
                    } else if (errorModel.isAuthyCode) {
                        // A wrong code is shown inside the dialog, which stays open for another
                        // try.
                        userProfile2FaDialog.showError(errorModel.authyError)
                    }
                }
                490 -> {
                    val model = gson.fromJson(errorBody, MinimalVersionErrorModel::class.java)
                    // The message appears both as an error and under the password field, and the
                    // two-factor dialog is closed if it is open.
                    showErrorMessage(model.toString())
                    val passwordEditText = requireView().findViewById<MaterialEditText>(R.id.editTextPassword)
                    passwordEditText.setHideUnderline(false)
                    passwordEditText.error = model.toString()
                    if (userProfile2FaDialog.isShowing()) {
                        userProfile2FaDialog.dismiss()
                    }
                }
                else -> {
                    val errorModel = gson.fromJson(errorBody, UserLoginErrorModel::class.java)
                    if (errorModel != null) {
                        if (errorModel.isAuthBlocked()) {
                            val builder = AlertDialog.Builder(activity)
                            AuthBlockedDialogBuilder(builder)
                                    .configure()
                                    .setPositiveButton(
                                            R.string.ok,
                                            DismissClickListener
                                    )
                                    .show()

                        } else {
                            // The server's detail text takes priority; without it a generic
                            // wrong-credentials message is used.
                            if (!TextUtils.isEmpty(errorModel.detail)) {
                                showErrorMessage(errorModel.detail)
                                requireView().findViewById<MaterialEditText>(R.id.editTextPassword)
                                        .apply {
                                            setHideUnderline(false)
                                            error = errorModel.detail
                                        }
                            } else {
                                showErrorRes(R.string.error_wrong_login_password)
                                requireView().findViewById<MaterialEditText>(R.id.editTextPassword)
                                        .apply {
                                            setHideUnderline(false)
                                            error = getString(R.string.error_wrong_login_password)
                                        }
                            }
                        }
                    } else {
                        showErrorMessage("Unexpected error. Please try again later.")
                        requireView().findViewById<MaterialEditText>(R.id.editTextPassword)
                                .apply {
                                    setHideUnderline(false)
                                    error = "Unexpected error. Please try again later."
                                }
                    }
                }
            }
        } catch (exception: u) {
            // Exceptions of type u are reported here instead of propagating, so the caller's
            // progress cleanup after this call still runs.
            Crashlytics.logException(exception)
        }

    }

    /**
     * storeKeys gets two callbacks. On success the dialogs close and the activity finishes through
     * disconnectAndFinish. On failure the dialogs close and the error text appears in an alert,
     * leaving the user on this screen. The server's response bundle is passed through as data.
     */
    private fun performLogin(data: Bundle?) {
        storeKeys(object : KeyStorageCallback {

            override fun onKeyStored() {
                userProfile2FaDialog.setLoading(false)
                userProfile2FaDialog.dismiss()
                if (progressDialog().isShowing()) {
                    progressDialog().dismiss()
                }
                disconnectAndFinish()
            }
        }, object : ErrorCallbacks.ErrorCallback {
            override fun onError(error: String) {
                if (progressDialog().isShowing()) {
                    progressDialog().dismiss()
                }
                userProfile2FaDialog.setLoading(false)
                userProfile2FaDialog.dismiss()
                AlertDialog.Builder(activity)
                        .setMessage(error)
                        .setTitle("Error")
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
            }

        }, data)

    }

    override fun onDestroy() {
        // Clears the FLAG_SECURE set in onCreate so the host window can be captured again, and
        // closes the two-factor dialog so it does not outlive the fragment.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (userProfile2FaDialog.isShowing()) {
            userProfile2FaDialog.dismiss()
        }
        super.onDestroy()
    }

    /**
     * A null account returns early without touching the progress dialog. Otherwise Firebase
     * sign-in runs, and on success with an email the screen switches to encryption-password mode.
     * Both success and failure then dismiss the progress dialog. The listener is scoped to the
     * activity, so it is removed when the activity stops.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        activity?.let {
            try {
                val account = completedTask.getResult(ApiException::class.java) ?: return
                val credential = GoogleAuthProvider.getCredential(account.idToken, null)
                firebaseAuth.signInWithCredential(credential)
                        .addOnCompleteListener(it, object : OnCompleteListener<AuthResult> {
                            override fun onComplete(task: Task<AuthResult>) {
                                if (task.isSuccessful) {
                                    val firebaseUser = firebaseAuth.currentUser
                                    if (firebaseUser != null) {
                                        firebaseUser.email?.let { email ->
                                            enterEncryptionPasswordMode(email)
                                        }
                                    }else{
                                        r.a.a.b("user is null")
                                    }
                                } else {
                                    r.a.a.b(task.exception)
                                }
                                progressDialog().dismiss()
                            }
                        })
            }catch (e: ApiException) {
                // Covers a Google sign-in that was cancelled or failed: the progress dialog
                // started by the button is closed and the error is reported.
                progressDialog().dismiss()
                Crashlytics.logException(e)
            }
        }
    }
}
