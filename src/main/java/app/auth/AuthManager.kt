/*
 * Routes sign-in requests from screen components to Firebase Authentication, choosing the provider
 * from an id string and reporting each result through a listener attached to the returned task.
 * signInForProvider is the entry point: it decodes the config carried by the component data,
 * caches it in BravoApp.firebaseConfigStatic and in PreferenceStore under "firebase_config_json",
 * calls initAuth, then dispatches to one provider method. Each provider method gets its instance
 * from getAuth, which rebuilds the shared instance from the stored config when it is missing. When
 * required input is empty, the provider methods show an alert and hide the loading dialog with
 * funcSuccess = true.
 */
package app.auth

import app.auth.phone.PhoneVerificationCallbacks
import events.FirebaseConfigErrorEvent

import configuration.FirebaseConfig

import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import ui.LoadingDialog


import app.deeplink.PreferenceStore

import app.previewer.utils.ImageDecoder

import app.previewer.utils.PreviewerUtils

import components.InputComponent

import helpers.inputValue

import model.ComponentData

import app.bravo.utils.ResultUtils

import app.previewer.util.showResourceAlert

import network.NetworkUtils

import l2.f

import l2.j

import android.content.Intent

import android.text.TextUtils

import com.tormenix.previewer.BravoApp

import com.tormenix.previewer.activities.BravoActivity

import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import com.google.android.gms.common.api.Scope

import com.google.android.gms.common.internal.Preconditions

import com.google.android.gms.tasks.Task

import com.google.android.gms.tasks.Tasks

import com.google.firebase.auth.AuthResult

import com.google.firebase.auth.FirebaseAuth


import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R

import java.util.ArrayList

import java.util.HashMap

import java.util.HashSet

import java.util.concurrent.TimeUnit

import u2.G_2

import u2.L_2

import u2.g_2

import u2.v_2

import v2.B_2

/**
 * Firebase auth handling. Manages Google sign-in flow and email/phone auth. Also handles firebase config storage.
 */
object AuthManager {

    /**
     * Set only by startGoogleSignIn to the dialog passed in; that flow ends by launching an
     * activity for result, so the dialog is kept here rather than handed to a task listener.
     */
    var callback: LoadingDialog? = null
    var pendingJson = ""

    /**
     * Returns the cached FirebaseConfig, or parses it from the stored firebase_config_json string. Returns null if parsing fails.
     */
    fun loadFirebaseConfig(): FirebaseConfig? {
        return try {
            // The in-memory config wins, and the stored JSON is parsed only when it is null. The
            // parsed result is not written back to firebaseConfigStatic, so each call without a
            // cache parses again.
            val config = BravoApp.firebaseConfigStatic
                ?: PreviewerUtils.getJsonParser().decodeFromString(FirebaseConfig.serializer(), PreferenceStore.getString("firebase_config_json") ?: "")
            config
        } catch (e: Exception) {
            Timber.e("Exception parsing stored firebase config json: %s", e.localizedMessage)
            // Subscribers to FirebaseConfigErrorEvent hear about every parse failure; callers
            // still get null and must handle it.
            EventBus.getDefault().post(FirebaseConfigErrorEvent())
            null
        }
    }

    fun listenForTask(
        cx: BravoActivity,
        authTask: u2.o_2?,
        loadingDialog: LoadingDialog?,
        signingOut: Boolean
    ) {
        // With a null authTask, or a null task from it, no LoginRefreshListener is attached, so
        // nothing on this path dismisses loadingDialog.
        if (authTask != null) {
            val task = authTask.n()
            task?.addOnCompleteListener(LoginRefreshListener(cx, loadingDialog, signingOut))
        }
    }

    fun signInForProvider(
        cx: BravoActivity,
        data: ComponentData?,
        emailComp: InputComponent?,
        passwordComp: InputComponent?,
        phoneNumberComp: InputComponent?,
        providerId: String,
        callback: LoadingDialog?
    ) {
        // The same ResultUtils.isEnabled flag makes getAuth use the shared
        // BravoApp.firebaseAuthStatic, so the shared config goes with the shared instance.
        val config: String? = if (ResultUtils.isEnabled) {
            data?.settings?.sharedFirebaseConfig
        } else {
            data?.settings?.firebaseConfig
        }

        if (config != null) {
            try {
                val configJson = NetworkUtils.unwrap(config)
                // Decoding happens before the raw JSON is persisted, so a string that fails to
                // decode throws into the catch and is never written to PreferenceStore.
                BravoApp.firebaseConfigStatic = PreviewerUtils.getJsonParser().decodeFromString(
                    FirebaseConfig.serializer(),
                    configJson ?: ""
                )
                PreferenceStore.putString(
                    "firebase_config_json",
                    configJson ?: ""
                )
                // Runs before dispatch so that getAuth, inside each provider method, finds
                // BravoApp.firebaseAuthStatic already built when the shared flag is on.
                initAuth(
                    cx,
                    BravoApp.firebaseConfigStatic,
                    callback
                )

                // Matching is by exact string, and any id not listed falls to signInWithEmail; for
                // example "firebase-email-password", without the "register:" prefix, signs in
                // rather than registers.
                when (providerId) {
                    "firebase-google" -> startGoogleSignIn(cx, callback)
                    "firebase-anonymous" -> signInAnonymously(cx, callback)
                    "register:firebase-email-password" -> registerWithEmailPassword(
                        cx,
                        emailComp,
                        passwordComp,
                        callback
                    )

                    "firebase-phone" -> startPhoneVerification(
                        cx,
                        phoneNumberComp,
                        callback
                    )

                    "reset-password" -> sendPasswordReset(cx, emailComp, callback)
                    else -> signInWithEmail(cx, emailComp, passwordComp, callback)
                }
            } catch (e: Exception) {
                // This catch also covers the provider calls inside the try, so an exception thrown
                // there, such as a failed Preconditions check, is reported with the missing-config
                // alert.
                Timber.e("Error parsing google-services.json: %s", e.localizedMessage)
                cx.showResourceAlert(R.string.firebase_missing_config_file)
                cx.hideLoading(loadingDialog = callback, funcSuccess = true)
            }
        } else {
            cx.showResourceAlert(R.string.firebase_missing_config_file)
            cx.hideLoading(loadingDialog = callback, funcSuccess = true)
        }
    }

    fun startPhoneVerification(
        mainActivity: BravoActivity,
        phoneInput: InputComponent?,
        loadingDialog: LoadingDialog?
    ) {
        val callback = PhoneVerificationCallbacks(1, mainActivity, loadingDialog)
        val auth = getAuth(cx = mainActivity)

        if (auth != null) {
            // A missing component gives an empty string, which takes the missing-number alert
            // below.
            val phone = phoneInput?.inputValue() ?: ""
            if (TextUtils.isEmpty(phone)) {
                mainActivity.showResourceAlert(R.string.firebase_missing_phone_number)
                mainActivity.hideLoading(loadingDialog = loadingDialog, funcSuccess = true)
                return
            }
            val unit = TimeUnit.SECONDS
            // Converting 60 seconds to seconds gives 60, inside the 0 to 120 range checked next; a
            // constant above 120 would throw, and signInForProvider would report it as a config
            // error.
            val timeout = unit.convert(60L, unit)

            if (timeout < 0L || timeout > 120L) {
                throw IllegalArgumentException("We only support 0-120 seconds for sms-auto-retrieval timeout")
            }
            Preconditions.checkNotEmpty(
                phone,
                "The given phoneNumber is empty. Please set a non-empty phone number with #setPhoneNumber()"
            )
            FirebaseAuth.e(
                v_2(
                    auth,
                    timeout,
                    callback,
                    auth.w,
                    phone,
                    mainActivity
                )
            )
        }
    }

    fun startGoogleSignIn(cx: BravoActivity, callback: LoadingDialog?) {
        // With no server client id the method only logs in the else branch below; the dialog
        // passed in is neither stored nor hidden.
        val serverClientId = loadFirebaseConfig()?.let { ImageDecoder.getServerClientId(it) } ?: ""

        if (serverClientId.isNotEmpty()) {
            // Stored on the object so the dialog outlives this call; the sign-in result comes back
            // through the activity, not through a task listener here.
            this.callback = callback

            val defaultOptions = GoogleSignInOptions.r
            HashSet<Scope>()
            HashMap<Int, Any>()
            Preconditions.checkNotNull(defaultOptions)
            // A copy of the default scope set, so the additions and removal below leave the shared
            // defaults unchanged.
            val scopes = HashSet(defaultOptions.b)
            val existingServerClientId = defaultOptions.n
            val account = defaultOptions.c
            val hostedDomain = defaultOptions.o
            val extensions = GoogleSignInOptions.o(defaultOptions.p)
            val logSessionId = defaultOptions.q
            val requestedServerClientId = loadFirebaseConfig()?.let { ImageDecoder.getServerClientId(it) } ?: ""

            // Reads the config again; the check throws if it is now empty, and checkArgument
            // throws if the defaults already carry a different server client id.
            Preconditions.checkNotEmpty(requestedServerClientId)
            Preconditions.checkArgument(
                existingServerClientId == null || existingServerClientId == requestedServerClientId,
                "two different server client ids provided"
            )

            scopes.add(GoogleSignInOptions.s)
            if (scopes.contains(GoogleSignInOptions.v)) {
                val redundantScope = GoogleSignInOptions.u
                if (scopes.contains(redundantScope)) {
                    scopes.remove(redundantScope)
                }
            }

            if (account == null || !scopes.isEmpty()) {
                scopes.add(GoogleSignInOptions.t)
            }

            val signInOptions = GoogleSignInOptions(
                3,
                ArrayList(scopes),
                account,
                true,
                defaultOptions.e,
                defaultOptions.f,
                requestedServerClientId,
                hostedDomain,
                extensions,
                logSessionId
            )

            val client = v1.a_2(cx, q1.a_2.a, signInOptions, W.a_2(12))
            val applicationContext = client.applicationContext
            val signInMode = client.c()
            // The mode is checked for 0 before use, then shifted by one: mode 3 gives index 2 and
            // the fallback intent, mode 4 gives index 3 and the plain intent, and any other mode,
            // such as 1 or 2, gives the NO_IMPL action.
            val modeIndex = signInMode - 1
            if (signInMode == 0) {
                throw NullPointerException()
            }
            // Pick the sign-in intent that matches the client's sign-in mode
            val intent: Intent
            if (modeIndex != 2) {
                if (modeIndex != 3) {
                    val apiOptions = client.apiOptions
                    w1.h.a.a("getNoImplementationSignInIntent()")
                    intent = w1.h.a(applicationContext, apiOptions)
                    intent.setAction("com.google.android.gms.auth.NO_IMPL")
                } else {
                    intent = w1.h.a(applicationContext, client.apiOptions)
                }
            } else {
                val apiOptions = client.apiOptions
                w1.h.a.a("getFallbackSignInIntent()")
                intent = w1.h.a(applicationContext, apiOptions)
                intent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN")
            }

            // The activity receiving the result must test for this same request code, 79.
            cx.startActivityForResult(intent, 79)
        } else {
            Timber.e(
                "Server client id is empty in handleGoogleLoginAlternative. Config json: %s",
                loadFirebaseConfig()?.toString() ?: PreferenceStore.getString("firebase_config_json")
            )
        }
    }

    fun registerWithEmailPassword(
        cx: BravoActivity,
        emailComp: InputComponent?,
        usernameComp: InputComponent?,
        callback: LoadingDialog?
    ) {
        val email = emailComp?.inputValue() ?: ""
        // signInForProvider passes its passwordComp into this usernameComp parameter, so the
        // second field comes from the password input.
        val username = usernameComp?.inputValue() ?: ""

        // If either field is empty, the alert is shown, the loading view is hidden and the method
        // returns before any auth call is made.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(username)) {
            cx.showResourceAlert(R.string.firebase_missing_email_password)
            cx.hideLoading(loadingDialog = callback, funcSuccess = true)
            return
        }

        val auth = getAuth(cx = cx)
        // Input is checked before auth is fetched here; when getAuth returns null, no listener is
        // attached and this method hides no dialog.
        if (auth != null) {
            Preconditions.checkNotEmpty(email)
            Preconditions.checkNotEmpty(username)
            L_2(auth, email, username, 0).b0(auth, auth.j, auth.n)
                ?.addOnCompleteListener(
                    cx,
                    AuthTaskListener(
                        cx = cx,
                        loadingDialog = callback,
                        authListenerType = AuthTaskListener.SIGN_UP_EMAIL_CREDENTIAL
                    )
                )
        }
    }

    fun initAuth(
        mainActivity: BravoActivity,
        firebaseConfig: FirebaseConfig?,
        loadingDialog: LoadingDialog? = null,
        signingOut: Boolean? = false
    ) {
        // Returns without hiding any dialog; callers passing null get no alert from here.
        if (firebaseConfig == null) return
        // The same projectId string is passed both to j and to f.i below.
        val projectId = firebaseConfig.appConfig?.name ?: ""
        val applicationId =
            ImageDecoder.getServiceConfig(firebaseConfig)?.projectInfo?.appId ?: ""
        val apiKey =
            ImageDecoder.getServiceConfig(firebaseConfig)?.clients?.get(0)?.apiKey ?: ""

        if (NetworkUtils.isValid(applicationId)) {
            Preconditions.checkNotEmpty(applicationId, "ApplicationId must be set.")
            Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.")
            val options = j(applicationId, apiKey, null, null, null, null, projectId)
            BravoApp.firebaseAuthStatic = FirebaseAuth.getInstance(
                f.i(
                    mainActivity,
                    projectId,
                    options
                )
            )
        } else {
            Timber.e("Application ID is null: signingOut = $signingOut")
            // The alert appears only when signingOut is exactly false; true or null suppresses it,
            // while the dialog is hidden in every case.
            if (signingOut == false) mainActivity.showResourceAlert(
                R.string.firebase_null_application_id
            )
            mainActivity.hideLoading(
                loadingDialog = loadingDialog,
                funcSuccess = true
            )
            // Clearing the shared instance makes the next getAuth call retry initAuth from the
            // stored config.
            BravoApp.firebaseAuthStatic = null
        }
    }

    /**
     * Returns the auth instance: the shared one built from the stored config when the feature is enabled
     * (none while signing out), otherwise the activity's own.
     */
    fun getAuth(cx: BravoActivity, signingOut: Boolean = false): FirebaseAuth? {
        var auth: FirebaseAuth? = null
        if (ResultUtils.isEnabled) {
            // With the flag on and signingOut true, the shared instance is neither read nor built,
            // so the result is null.
            if (!signingOut) {
                auth = BravoApp.firebaseAuthStatic
                if (auth == null) {
                    // No dialog is passed, so a failure inside initAuth hides none; the static
                    // stays null and getAuth returns null.
                    initAuth(
                        cx,
                        loadFirebaseConfig(),
                        signingOut = signingOut
                    )
                    auth = BravoApp.firebaseAuthStatic
                }
            }
        } else {
            auth = cx.auth
        }
        return auth
    }

    fun signInWithEmail(
        cx: BravoActivity,
        emailComp: InputComponent?,
        passwordComp: InputComponent?,
        callback: LoadingDialog?
    ) {
        val auth = getAuth(cx = cx)
        if (auth != null) {
            val email = emailComp?.inputValue() ?: ""
            val password = passwordComp?.inputValue() ?: ""
            // Unlike registerWithEmailPassword, input is checked only after auth exists, so with
            // no auth instance empty fields raise no alert.
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                cx.showResourceAlert(R.string.firebase_missing_email_password)
                cx.hideLoading(loadingDialog = callback, funcSuccess = true)
                return
            }
            Preconditions.checkNotEmpty(email)
            Preconditions.checkNotEmpty(password)
            val tenantId = auth.j
            G_2(auth, email, false, null, password, tenantId).b0(auth, tenantId, auth.m)
                ?.addOnCompleteListener(
                    cx, AuthTaskListener(
                        cx = cx,
                        loadingDialog = callback,
                        authListenerType = AuthTaskListener.SIGN_IN_EMAIL
                    )
                )
        }
    }

    fun sendPasswordReset(cx: BravoActivity, emailComp: InputComponent?, callback: LoadingDialog?) {
        val auth = getAuth(cx = cx)

        if (auth != null) {
            val email = emailComp?.inputValue() ?: ""
            if (TextUtils.isEmpty(email)) {
                cx.showResourceAlert(R.string.firebase_missing_email)
                cx.hideLoading(loadingDialog = callback, funcSuccess = true)
                return
            }
            Preconditions.checkNotEmpty(email)
            Preconditions.checkNotEmpty(email)

            val actionCodeSettings = u2.b_2(u2.a_2())
            actionCodeSettings.p = 1
            // This overload of addOnCompleteListener takes no activity, so the listener stays
            // attached after the activity stops.
            L_2(auth, email, actionCodeSettings, 2).b0(auth, auth.j, auth.l)
                ?.addOnCompleteListener(
                    AuthTaskListener(
                        cx = cx,
                        loadingDialog = callback,
                        authListenerType = AuthTaskListener.RESET_PASSWORD
                    )
                )
        }
    }

    fun signInAnonymously(cx: BravoActivity, callback: LoadingDialog?) {
        val auth = getAuth(cx = cx)
        if (auth != null) {
            val currentUser = auth.f_2
            val task: Task<AuthResult>?
            if (currentUser != null && currentUser.p()) {
                // An anonymous user is already signed in, so it is reused
                val anonymousUser = auth.f_2 as v2.e
                anonymousUser.q = false
                // Tasks.forResult returns a task that has already completed, so the listener below
                // runs without a network round trip.
                task = Tasks.forResult(B_2(anonymousUser))
            } else {
                val resultCallback = g_2(auth)
                val tenantId = auth.j
                // Any other state starts a new sign-in through the instance's own fields.
                task = auth.e.zza(auth.a, resultCallback, tenantId)
            }
            // Both branches share the SIGN_IN_ANONYMOUS listener, so it handles a reused user and
            // a new one alike.
            task?.addOnCompleteListener(
                cx, AuthTaskListener(
                    cx = cx,
                    loadingDialog = callback,
                    authListenerType = AuthTaskListener.SIGN_IN_ANONYMOUS
                )
            )
        }
    }
}
