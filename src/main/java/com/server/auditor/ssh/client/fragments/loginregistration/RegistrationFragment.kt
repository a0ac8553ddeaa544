/*
 * Runs the sign-up screen, where a user enters an email and sets a password, or takes the email
 * from a Google account. Each password edit goes to PasswordStrengthViewModel, and its strength
 * LiveData drives the strength bar, the warnings and an optional breach check that can enable or
 * disable the Done button. Done runs a fixed chain: a connectivity check, local validation, a
 * server check that the email is free, then a normal or a trial registration. Server replies come
 * back through onActionCompleted, keyed by action name, and they either finish the activity with a
 * result code or show an error. The progress dialog is shown at the start of a request and must be
 * dismissed on every branch that ends one.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.crashlytics.android.Crashlytics
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.gson.Gson
import com.nulabinc.zxcvbn.Strength
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.SAFactory
import com.server.auditor.ssh.client.app.AppSettings
import com.server.auditor.ssh.client.billing.BillingConstants
import com.server.auditor.ssh.client.callbacks.ErrorCallbacks
import com.server.auditor.ssh.client.callbacks.storage.KeyStorageCallback
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity
import com.server.auditor.ssh.client.onboarding.OnboardingConfig
import com.server.auditor.ssh.client.synchronization.api.models.SASettings
import com.server.auditor.ssh.client.synchronization.api.models.user.AmplitudeSession
import com.server.auditor.ssh.client.synchronization.api.models.user.User
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.MinimalVersionErrorModel
import com.server.auditor.ssh.client.utils.EmailUtils
import com.server.auditor.ssh.client.utils.ThemeUtils
import com.server.auditor.ssh.client.utils.ConnectivityChecker
import com.server.auditor.ssh.client.utils.BusProvider
import com.server.auditor.ssh.client.utils.analytics.AnalyticsEvents
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics

import g.e.a.b.e.h_2

import java.net.HttpURLConnection
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_login.*

class RegistrationFragment : BaseUserFragment() {

    // Created in onCreate, so it is ready before onViewCreated passes the future type and before
    // setupViews starts observing strength.
    private lateinit var passwordStrengthStatusViewModel: PasswordStrengthViewModel
    // Set only inside the activity?.let block of onCreate, so it stays uninitialised if the
    // fragment is created without an activity.
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var firebaseAuth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the password screen out of screenshots and the recents preview.
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // Scoped to this fragment, so the strength state lasts across configuration changes for as
        // long as the fragment does.
        val viewModel = ViewModelProvider(this)[PasswordStrengthViewModel::class.java]
        passwordStrengthStatusViewModel = viewModel
        viewModel.setup(LoginRegistrationDefaults.FutureTypeProvider.provide())
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        // When the stored credentials are not from a Google sign-in, both the Firebase session and
        // the Google client are signed out, so a later Google sign-in starts with no account
        // already cached.
        activity?.let {
            googleSignInClient = GoogleSignIn.getClient(it, gso)
            firebaseAuth = FirebaseAuth.getInstance()
            if (!userCredentials().isGoogleSignIn()) {
                firebaseAuth.signOut()
                googleSignInClient.signOut()
            }
        }
    }

    // The secure flag sits on the activity's window, which can outlive this fragment, so it is
    // cleared here to undo what onCreate set.
    override fun onDestroy() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onDestroy()
    }

    companion object {

        /**
         * "is_trial" is always written and decides the registration call in registerNewUser.
         * "future_type" is written only when futureType is non-null, and onViewCreated then falls
         * back to 109.
         */
        fun newInstance(
                trial: Boolean = false,
                futureType: Int? = null
        ): RegistrationFragment {
            val args = Bundle()
            val fragment = RegistrationFragment()
            args.putBoolean("is_trial", trial)
            futureType?.let { args.putInt("future_type", it) }
            fragment.arguments = args
            return fragment
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreate has set up the view model, so this value is the one later read by
        // futureType() for the trial flag and the analytics call.
        arguments?.let { arguments ->
            passwordStrengthStatusViewModel.setFutureType(
                    arguments.getInt("future_type", 109)
            )
        }
    }

    // Builds the form once the base views exist. It prefills the email, hides the login-only
    // controls and wires the strength observer, the account link and Done. With a stored Google
    // sign-in it goes straight to the locked-email step.
    override fun setupViews() {
        super.setupViews()
        if (!TextUtils.isEmpty(userCredentials().email())) {
            editTextLogin.setText(userCredentials().email())
        }
        // Hidden, yet validateInput still saves its isChecked state to the sync-identities
        // preference.
        checkBoxSyncSshKeyPassword.visibility = View.GONE
        buttonForgotPassword.visibility = View.GONE
        editTextPassword.floatingLabelText = getString(R.string.set_password_hint)
        observePasswordStrength()
        setupAlreadyHaveAccountButton()
        setupDoneButton()
        // The Google button is shown only for the "newWelcomeWithGoogle" welcome variant. Any
        // other value hides it.
        if (OnboardingConfig.welcomeScreenVariant() == "newWelcomeWithGoogle") {
            google_sign_in_button.visibility = View.VISIBLE
            google_sign_in_button.setOnClickListener {
                val signInIntent = googleSignInClient.signInIntent
                // 7837 is the request code of the Google sign-in intent.
                startActivityForResult(signInIntent, 7837)
                // The dialog is shown before the sign-in screen returns and is dismissed later in
                // handleGoogleSignInResult.
                progressDialog().show(it.context)
            }
        } else {
            google_sign_in_button.visibility = View.GONE
        }
        if (userCredentials().isGoogleSignIn()) {
            userCredentials().email()?.let {
                setupEmailStep(it)
            }
        }
    }

    // Only request code 7837 is handled, matching the sign-in intent started from the Google
    // button. Other codes only reach the superclass.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            7837 -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleGoogleSignInResult(task)
            }
        }
    }

    // Goes no further when offline, so no request is started and no dialog appears. Otherwise
    // onRequestStarted pairs with the onRequestFinished call at the top of onActionCompleted.
    override fun submitRegistration() {
        ConnectivityChecker.checkInternetConnection { isNetworkAvailable ->
            if (!isNetworkAvailable) {
                showToast(R.string.toast_internet_available)
            } else {
                onRequestStarted()
                if (!progressDialog().isShowing()) {
                    progressDialog().show(context)
                }
                // Each failing branch of validateInput dismisses the dialog itself. On success it
                // stays up until onActionCompleted reports the server result.
                validateInput()
            }
        }
    }

    // Turns a Google account result into a Firebase sign-in and, on success, moves to the email
    // step with the Firebase user's email. A null account leaves the method early. The completion
    // listener dismisses the progress dialog on both success and failure. An ApiException thrown
    // in the try also dismisses it, and the exception goes to Crashlytics.
    private fun handleGoogleSignInResult(task: h_2<GoogleSignInAccount>) {
        activity?.let {
            try {
                val account = task.a(ApiException::class.java) ?: return
                // The ID token is there because onCreate's sign-in options requested it with the
                // default web client id.
                val credential = GoogleAuthProvider.getCredential(account.idToken, null)
                firebaseAuth.signInWithCredential(credential)
                        .a(it) { task ->
                            if (task.e()) {
                                val firebaseUser = firebaseAuth.currentUser
                                if (firebaseUser != null) {
                                    // A Firebase user with no email stays on the current step, and
                                    // the dialog is still dismissed below.
                                    firebaseUser.email?.let { email ->
                                        setupEmailStep(email)
                                    }
                                } else {
                                    r.a.a.b("user is null")
                                }
                            } else {
                                r.a.a.b(task.a())
                            }
                            progressDialog().dismiss()
                        }
            } catch (e: ApiException) {
                progressDialog().dismiss()
                Crashlytics.logException(e)
            }

        }
    }

    // Checks run in order: empty email, bad email format, empty password. Only the first failure
    // is reported. TextUtils.isEmpty is true for null, so the email is known to be non-null when
    // the format check runs.
    private fun validateInput() {
        if (TextUtils.isEmpty(userCredentials().email())) {
            progressDialog().dismiss()
            showLoginError(R.string.enter_email)
        } else if (!EmailUtils.isValidEmail(userCredentials().email()!!)) {
            progressDialog().dismiss()
            showLoginError(R.string.error_incorrect_format)
        } else if (TextUtils.isEmpty(userCredentials().password())) {
            progressDialog().dismiss()
            editTextPassword.error = getString(R.string.error_empty_password)
        } else {
            // Saved before the network check, so the preference is written even if the email later
            // turns out to be taken.
            userCredentials().preferences()
                    .edit()
                    .putBoolean(getString(R.string.settings_key_sync_identities), checkBoxSyncSshKeyPassword.isChecked)
                    .apply()
            registerNewUserAfterCheck()
        }
    }

    private fun registerNewUserAfterCheck() {
        // The answer comes back through onActionCompleted under "action_check_username".
        SAFactory.getInstance().authApi().checkUserName(userCredentials().email()!!)
    }

    // Used when an "action_login" reply is neither 200 nor 201. It shows the same message in the
    // login error area and on the password field, with the underline turned back on.
    private fun showWrongPasswordError() {
        if (progressDialog().isShowing()) {
            progressDialog().dismiss()
        }
        showLoginError(R.string.error_wrong_login_password)
        editTextPassword.setHideUnderline(false)
        editTextPassword.error = getString(R.string.error_wrong_login_password)
    }

    // An empty warning hides the warning view and leaves placeholder1 alone. A non-empty one takes
    // placeholder1's place.
    private fun showPasswordWarning(text: String) {
        if (text.isNotEmpty()) {
            placeholder1.visibility = View.GONE
            password_strength_warning.text = text
            password_strength_warning.visibility = View.VISIBLE
        } else {
            password_strength_warning.visibility = View.GONE
        }
    }

    // Checks the current text of the password field, not the password held in the Strength object
    // that showHibpEventsPrompt receives.
    private fun checkPasswordBreach(callback: (Int) -> Unit) =
            passwordStrengthStatusViewModel.checkPasswordBreach(editTextPassword.text.toString(), callback)

    // Switches the form to its password step for a known email. The email field is locked, the
    // Google button and the account link are hidden, and focus moves to the password field. It is
    // called for a stored Google sign-in and after a Firebase sign-in.
    private fun setupEmailStep(email: String) {
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(
                getString(R.string.set_encryption_password_title)
        )
        editTextLogin.isEnabled = false
        editTextLogin.setText(email)
        login_button.text = getText(R.string.done)

        setupPasswordRequirementNote()

        google_sign_in_button.visibility = View.GONE
        alreadyHaveAnAccountLayout.visibility = View.GONE

        password_requirement_note.visibility = View.VISIBLE
        editTextPassword.requestFocus()
    }

    private fun hideHibpViews() {
        check_password_hibp_events.visibility = View.GONE
        hibp_checking_progress.visibility = View.GONE
        hibp_info.visibility = View.GONE
    }

    // Only part 2 of the note is styled and clickable. For example, with a part 1 of 10
    // characters, start is 11, and with a part 2 of 20 characters, end is 31, so the spans cover
    // indices 11 to 31.
    private fun setupPasswordRequirementNote() {
        val noteStart = getString(R.string.password_requirement_note_part1)
        val noteEnd = getString(R.string.password_requirement_note_part2)
        val spannable = SpannableStringBuilder(noteStart)
        // The +1 skips the single space appended next, so the span covers only part 2.
        val start = noteStart.length + 1
        spannable.append(' ').append(noteEnd)
        val end = spannable.length
        val accentColor = ThemeUtils.getThemeColor(password_requirement_note.context, R.attr.colorAccent)
        spannable.setSpan(ForegroundColorSpan(accentColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val link = getString(R.string.learn_more_about_encryption_link)
                // resolveActivity checks that some app can open the link. If none can, the dialog
                // shows the link as plain text.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                activity?.let { activity ->
                    if (intent.resolveActivity(activity.packageManager) != null) {
                        startActivity(intent)
                    } else {
                        AlertDialog.Builder(activity)
                                .setTitle(R.string.message_could_not_open_browser)
                                .setMessage(link)
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                    }
                }
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
        password_requirement_note.movementMethod = LinkMovementMethod.getInstance()
        password_requirement_note.setText(spannable, TextView.BufferType.SPANNABLE)
    }

    private fun setupDoneButton() {
        login_button.setText(R.string.done)
        login_button.setOnClickListener { submitRegistration() }
    }

    // Each text change resets the view model and evaluates the new password, and the result comes
    // back through the LiveData observer. Under "restricted-registration" the Done button stays
    // disabled below a score of 4. Other variants leave it enabled. Under "baseline", scores below
    // 4 show no warnings and score 4 shows no breach prompt.
    private fun observePasswordStrength() {
        password_strength_bar.visibility = View.VISIBLE
        passwordStrengthStatusViewModel.strengthLiveData().observe(this, Observer<Strength> { strength ->
            strength?.let {
                login_button.isEnabled = passwordStrengthStatusViewModel.experimentVariant() != "restricted-registration"
                updateStrengthBar(it)
                placeholder1.visibility = View.VISIBLE
                // The top score always enables Done, whatever the variant, and replaces the zxcvbn
                // feedback with the breach-check prompt.
                if (it.score == 4) {
                    login_button.isEnabled = true
                    if (passwordStrengthStatusViewModel.experimentVariant() != "baseline") {
                        hidePasswordWarnings()
                        showHibpEventsPrompt(it)
                        hibp_info.visibility = View.GONE
                    } else {
                        hideHibpViews()
                        hibp_info.visibility = View.GONE
                    }
                } else {
                    if (passwordStrengthStatusViewModel.experimentVariant() != "baseline") {
                        showStrengthFeedback(it)
                    } else {
                        hideHibpViews()
                        hidePasswordWarnings()
                    }
                }
            }
        })
        editTextPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Reset runs before each evaluation, so state from the previous text does not mix
                // with the new result.
                passwordStrengthStatusViewModel.reset()
                passwordStrengthStatusViewModel.evaluatePassword(s.toString())
            }
        })
    }

    override fun onRegistrationReset() {}

    private fun updateStrengthBar(strength: Strength) {
        password_strength_bar.setStrength(strength)
    }

    // An empty password hides the warnings and the breach views, so the form clears when the field
    // is cleared.
    private fun showStrengthFeedback(strength: Strength) {
        if (strength.password.isNotEmpty()) {
            hideHibpViews()
            // Feedback is always taken in English, whatever the device locale.
            showPasswordWarning(strength.feedback.getWarning(Locale.ENGLISH))
            showSuggestions(strength.feedback.getSuggestions(Locale.ENGLISH))
        } else {
            hidePasswordWarnings()
            hideHibpViews()
        }
    }

    private fun hidePasswordWarnings() {
        password_strength_warning.visibility = View.GONE
        password_strength_suggestion1.visibility = View.GONE
        password_strength_suggestion2.visibility = View.GONE
    }

    // At most two suggestions are shown. A list of three shows the first two. An empty list shows
    // a default suggestion in the first slot and hides the second.
    private fun showSuggestions(suggestions: List<String>) {
        if (suggestions.isNotEmpty()) {
            placeholder1.visibility = View.GONE
            password_strength_suggestion1.text = suggestions[0]
            password_strength_suggestion1.visibility = View.VISIBLE
            if (suggestions.size > 1) {
                password_strength_suggestion2.text = suggestions[1]
                password_strength_suggestion2.visibility = View.VISIBLE
            } else {
                password_strength_suggestion2.visibility = View.GONE
            }
        } else {
            password_strength_suggestion1.visibility = View.VISIBLE
            password_strength_suggestion1.setText(
                    R.string.default_password_strength_suggestion
            )
            password_strength_suggestion2.visibility = View.GONE
        }
    }

    // Shows a prompt to run the breach check. Tapping it starts the check, and the result callback
    // reshapes the warnings, the bar and the Done button. A failed check calls this method again,
    // which shows the prompt and sets a new click listener so the user can retry.
    private fun showHibpEventsPrompt(strength: Strength) {
        placeholder1.visibility = View.GONE
        hibp_checking_progress.visibility = View.GONE
        check_password_hibp_events.visibility = View.VISIBLE
        check_password_hibp_events.setOnClickListener {
            login_button.isEnabled = passwordStrengthStatusViewModel.experimentVariant() != "restricted-registration"
            hidePasswordWarnings()
            showHibpChecking()
            // The callback receives the breach count; a negative value means the check failed.
            checkPasswordBreach { breachCount ->
                check_password_hibp_events.visibility = View.GONE
                hibp_checking_progress.visibility = View.GONE
                hibp_info.visibility = View.VISIBLE
                // The info link is wired each time a result arrives. It opens the same way as the
                // requirement note, with a dialog if no app can open it.
                hibp_info.setOnClickListener {
                    val link = getString(R.string.how_we_check_passwords)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    activity?.let { fragmentActivity ->
                        if (intent.resolveActivity(fragmentActivity.packageManager) != null) {
                            startActivity(intent)
                        } else {
                            AlertDialog.Builder(fragmentActivity)
                                    .setTitle(R.string.message_could_not_open_browser)
                                    .setMessage(link)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show()
                        }
                    }
                }
                // A breached password changes the score on the same Strength object the LiveData
                // sent, so the bar drops to empty. Done then follows the variant rule again.
                if (breachCount > 0) {
                    password_strength_suggestion1.text = ""
                    password_strength_suggestion1.visibility = View.GONE
                    password_strength_suggestion2.text = ""
                    password_strength_suggestion2.visibility = View.GONE
                    password_strength_warning.text = getString(R.string.password_was_breached_message)
                    password_strength_warning.visibility = View.VISIBLE
                    strength.score = 0
                    password_strength_bar.setStrength(strength)
                    login_button.isEnabled = passwordStrengthStatusViewModel.experimentVariant() != "restricted-registration"
                    AvoAnalytics.getInstance().trackPasswordBreachCheck(AnalyticsEvents.PasswordBreached.YES)
                } else if (breachCount == 0) {
                    password_strength_warning.text = ""
                    password_strength_warning.visibility = View.GONE
                    password_strength_suggestion1.text = getString(R.string.password_is_not_pwned_message)
                    password_strength_suggestion1.visibility = View.VISIBLE
                    password_strength_suggestion2.text = ""
                    password_strength_suggestion2.visibility = View.GONE
                    login_button.isEnabled = true
                    AvoAnalytics.getInstance().trackPasswordBreachCheck(AnalyticsEvents.PasswordBreached.NO)
                } else {
                    showHibpEventsPrompt(strength)
                    password_strength_warning.text = getString(R.string.hibp_checking_something_went_wrong)
                    password_strength_warning.visibility = View.VISIBLE
                    password_strength_suggestion1.text = ""
                    password_strength_suggestion1.visibility = View.GONE
                    password_strength_suggestion2.text = ""
                    password_strength_suggestion2.visibility = View.GONE
                    hibp_info.visibility = View.GONE
                    // A failed check still enables Done, so the user is not stuck when the check
                    // itself fails.
                    login_button.isEnabled = true
                }
            }
        }
    }

    private fun showHibpChecking() {
        check_password_hibp_events.visibility = View.GONE
        hibp_checking_progress.visibility = View.VISIBLE
    }

    // The login screen is posted to the main thread's queue, so it starts after this click handler
    // has already called finish. With FLAG_ACTIVITY_FORWARD_RESULT, LoginActivity's result goes to
    // the caller of this activity.
    private fun setupAlreadyHaveAccountButton() {
        alreadyHaveAnAccountLayout.visibility = View.VISIBLE
        alreadyHaveAnAccount.setOnClickListener {
            Handler().post {
                val intent = Intent(context, LoginActivity::class.java)
                intent.action = "sa_action_login"
                intent.putExtra("is_need_update_subscription", true)
                intent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
                startActivity(intent)
            }
            activity?.finish()
        }
    }

    // Falls back to the incorrect-format message when the reply bundle has no
    // "bundle_result_message".
    private fun showResultError(bundle: Bundle) {
        val message = bundle.getString("bundle_result_message", getString(R.string.error_incorrect_format))
        if (progressDialog().isShowing()) progressDialog().dismiss()
        showErrorMessage(message)
    }

    // Builds the User from the stored credentials, the saved purchase "tooken" and SKU (defaulting
    // to "" and DEFAULT_SKU), and a session object sent only when both the session id and the
    // device id are non-null. The encoded password is passed twice.
    private fun registerNewUser() {
        val tooken = userCredentials().preferences().getString("sa_pro_purchase_tooken", "")
        val sku = userCredentials().preferences().getString("sa_pro_subscription_sku", BillingConstants.DEFAULT_SKU)
        val packageName = requireActivity().packageName
        val user = User(
                userCredentials().email(),
                userCredentials().encodedPassword(),
                userCredentials().encodedPassword(),
                if (AvoAnalytics.getInstance().sessionId != null && AvoAnalytics.getInstance().deviceId != null) AmplitudeSession(
                        AvoAnalytics.getInstance().sessionId!!,
                        AvoAnalytics.getInstance().deviceId,
                        null
                ) else null,
                "google_play",
                tooken,
                sku,
                "",
                packageName
        )

        // "is_trial" is always written by newInstance, so that factory decides between the
        // trial call and the normal one. The trial call's flag is true only for future type 117.
        if (requireArguments().getBoolean("is_trial", false)) {
            val shouldNotifyUser = passwordStrengthStatusViewModel.futureType() == 117
            SAFactory.getInstance().authApi().registrationForTrial(user, shouldNotifyUser)
        } else {
            SAFactory.getInstance().authApi().registration(user)
        }
    }

    // Hands the reply bundle to storage. Only after the key is stored are the first settings sent
    // and the activity finished. The dialog is dismissed in both callbacks. Finishing happens only
    // while the fragment is visible, so a fragment no longer on screen just dismisses the dialog.
    private fun storeKeyAndFinish(bundle: Bundle) {
        storage(object : KeyStorageCallback {
            override fun onKeyStored() {
                if (progressDialog().isShowing()) progressDialog().dismiss()
                if (isVisible) {
                    val settings = SASettings(activity)
                    settingsApi().putSettingsFirstly(settings)
                    // The normal path returns result 1, and the trial path in onActionCompleted returns
                    // 2.
                    requireActivity().setResult(1, requireActivity().intent)
                    requireActivity().finish()
                }
            }
        }, object : ErrorCallbacks.ErrorCallback {
            override fun onError(message: String) {
                if (progressDialog().isShowing())
                    progressDialog().dismiss()
                AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setTitle("Registration")
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
            }
        }, bundle)
    }

    // Receives every server reply. onRequestFinished runs first for every action. Each branch
    // either moves the chain forward (check username, then register) or dismisses the dialog and
    // shows an error.
    override fun onActionCompleted(action: String, resultCode: Int, data: Bundle) {
        onRequestFinished()
        when (action) {
            "action_registration" -> if (resultCode == HttpURLConnection.HTTP_CREATED) {
                // The purchase "tooken" and SKU are removed only after a 201, so a failed
                // registration keeps them for a retry.
                val editor = userCredentials().preferences().edit()
                editor.remove("sa_pro_purchase_tooken")
                editor.remove("sa_pro_subscription_sku")
                editor.apply()
                onRegistrationSucceeded()
            } else {
                showResultError(data)
            }
            "action_registration_for_trial" -> if (resultCode == 201) {
                AvoAnalytics.getInstance().trackTrialAccountCreated(
                        userCredentials().email(),
                        AvoAnalytics.getInstance().futureTypeProperty(
                                passwordStrengthStatusViewModel.futureType()
                        ),
                        userCredentials().isGoogleSignIn()
                )
                // The email and plain password go back in the activity's intent with result 2 for
                // TrialLoginActivity to read. The trial flag is recorded in AppSettings before
                // finishing.
                activity?.let {
                    it.intent.putExtra(TrialLoginActivity.EMAIL_KEY, userCredentials().email())
                    it.intent.putExtra(TrialLoginActivity.PASSWORD, userCredentials().password())
                    it.setResult(2, it.intent)

                    val provider = AppSettings.getInstance()
                    provider.onTrialRegistered()

                    it.finish()
                }
            } else if (resultCode == 490) {
                val errorBody = data.getString("bundle_error_body")
                val model = Gson()
                        .fromJson(errorBody, MinimalVersionErrorModel::class.java)
                showErrorMessage(model.toString())
                editTextPassword.setHideUnderline(false)
                editTextPassword.error = model.toString()
                if (progressDialog().isShowing()) {
                    progressDialog().dismiss()
                }
            } else {
                showResultError(data)
            }
            "action_check_username" -> if (resultCode == HttpURLConnection.HTTP_OK) {
                // A true "bundle_result" means the email is free and registration goes ahead. A
                // missing key counts as false, the same as an email already in use.
                val isUsernameCorrect = data.getBoolean("bundle_result", false)
                if (isUsernameCorrect) {
                    registerNewUser()
                } else {
                    if (progressDialog().isShowing()) progressDialog().dismiss()
                    showLoginError(R.string.this_email_already_used)

                    activity?.let { fragmentActivity ->
                        val builder = AlertDialog.Builder(fragmentActivity)
                        builder.setTitle(R.string.existing_account)
                        builder.setMessage(R.string.existing_account_dialog_text)
                        // OK posts an ExistingAccountEvent on the bus with whatever is in the
                        // email field when the button is pressed.
                        builder.setPositiveButton(resources.getText(R.string.ok)) { _, _ ->
                            BusProvider.getInstance().post(ExistingAccountEvent(editTextLogin.text.toString()))
                        }
                        builder.setNegativeButton(resources.getText(R.string.cancel).toString()
                                .toUpperCase(Locale.ENGLISH)) { dialogInterface, _ -> dialogInterface.cancel() }

                        val dialog = builder.create()
                        // Button colours are set in the show listener because the dialog's buttons
                        // are only available once it is shown.
                        dialog.setOnShowListener {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(fragmentActivity, R.color.accent))
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(fragmentActivity, R.color.black_alpha_54))
                        }
                        dialog.show()
                    }
                }
            } else {
                val message = data.getString("bundle_result_message", getString(R.string.error_incorrect_format))
                if (progressDialog().isShowing())
                    progressDialog().dismiss()
                showErrorMessage(message)
            }
            "action_login" -> if (resultCode == HttpURLConnection.HTTP_OK || resultCode == HttpURLConnection.HTTP_CREATED) {
                storeKeyAndFinish(data)
            } else {
                showWrongPasswordError()
            }
        }
    }

}
