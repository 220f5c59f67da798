/*
 * Robolectric tests that run each Firebase login flow through AuthManager.signInForProvider and
 * the task listeners it uses. The flows are email sign-in, registration, anonymous, password
 * reset, phone with an SMS code, Google, config errors and account deletion. Each sign-in goes
 * through go, which drains the main looper. It is then checked either by reading the alert on
 * screen with said, or by the success flags that the shared LoadingDialog collects in done. Before
 * each test, up clears BravoApp's static config and auth.
 */
package authtest

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import app.auth.AuthManager
import app.auth.AuthTaskListener
import app.auth.phone.AuthRequestHandler
import app.deeplink.PreferenceStore
import app.pages.clearSessionPrefs
import app.pages.isUserLoggedIn
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import components.InputComponent
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import events.FirebaseConfigErrorEvent
import model.ComponentData
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import platform.InvalidAppException
import tasks.PickerAndLoginCallbacks
import ui.LoadingDialog
import verify.ApiException
import verify.NetworkException
import verify.VerificationRequest
import androidx.appcompat.app.AlertDialog as XDialog

@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    lateinit var a: BravoActivity
    /**
     * Holds the success flags reported to the loader, in order; the event subscriber below adds
     * false.
     */
    val done = ArrayList<Boolean>()
    val d = LoadingDialog { done.add(it) }

    @Before fun up() {
        // Without this, static config and auth would carry over between tests. visionBuild starts
        // false, and the tests that need it turn it on.
        BravoApp.firebaseConfigStatic = null; BravoApp.firebaseAuthStatic = null; app.utils.ResultUtils.visionBuild = false
        a = Robolectric.buildActivity(BravoActivity::class.java).setup().get()
    }

    /**
     * A google-services JSON with one client. id fills mobilesdk_app_id and web fills the oauth
     * client_type, so a test can drop the app id or the type-3 client.
     */
    fun cfg(p: String, id: String = "1:1:android:a", web: Int = 3) =
        """{"project_info":{"project_id":"$p"},"client":[{"client_info":{"mobilesdk_app_id":"$id"},"api_key":[{"current_key":"k"}],"oauth_client":[{"client_id":"web","client_type":$web}]}]}"""
    fun inp(s: String?) = InputComponent(ComponentData(), InputComponent.Data(s))
    /**
     * Runs every queued main-looper task, so posted listeners and alerts finish before the
     * asserts.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * p is the provider string, c is the component's config and shared is its shared config. e, pw
     * and ph fill the email, password and phone inputs.
     */
    fun go(p: String, c: String?, e: String? = null, pw: String? = null, ph: String? = null, shared: String? = null) {
        AuthManager.signInForProvider(a, ComponentData(settings = ComponentData.Settings(shared, c)), inp(e), inp(pw), inp(ph), p, d); idle()
    }
    // The alert on screen, dismissed once read.
    fun alert(): String? = (ShadowDialog.getLatestDialog() as? XDialog)?.takeIf { it.isShowing }?.let { it.dismiss(); it.findViewById<android.widget.TextView>(android.R.id.message)?.text.toString() }
    /**
     * Expects the string alone, or the string followed by a newline and the detail; for example,
     * said(id, "d") wants getString(id) + "\nd". Trailing whitespace in the alert is ignored.
     */
    fun said(id: Int, detail: String? = null) = assertEquals(a.getString(id) + (detail?.let { "\n$it" } ?: ""), alert()?.trimEnd())
    val auth get() = BravoApp.firebaseAuthStatic!!

    @Test fun emailSignIn() {
        app.utils.ResultUtils.visionBuild = true
        // Registers the account, then clears the session prefs and done, so the sign-in below is
        // checked on its own.
        go("register:firebase-email-password", cfg("own"), "e@x.co", "secret1", shared = cfg("shared")); clearSessionPrefs(); done.clear()
        go("firebase-email-password", cfg("own"), "e@x.co", "secret1", shared = cfg("shared"))
        // With visionBuild on, the stored config is the shared one rather than the component's
        // own.
        assertTrue(isUserLoggedIn() && done == listOf(true) && PreferenceStore.getString("firebase_config_json")!!.contains("shared"))
        go("firebase-email-password", cfg("own"), "e@x.co", "wrong1", shared = cfg("shared"))
        said(R.string.firebase_no_user_returned, "The password is invalid or the user does not have a password.")
        go("firebase-email-password", cfg("own"), "e@x.co", "", shared = cfg("shared")); said(R.string.firebase_missing_email_password)
    }

    @Test fun registration() {
        // 0 is View.VISIBLE. A missing email must set the loader layout to 8 (GONE), still report
        // true, and leave auth.f_2 null.
        a.loadingLayout!!.visibility = 0; go("register:firebase-email-password", cfg("reg"), "", "secret1")
        said(R.string.firebase_missing_email_password); assertTrue(done == listOf(true) && auth.f_2 == null && a.loadingLayout!!.visibility == 8)
        go("register:firebase-email-password", cfg("reg"), "r@x.co", "secret1")
        assertTrue(isUserLoggedIn() && done == listOf(true, true))
        // Registering the same address a second time fails with the in-use text.
        go("register:firebase-email-password", cfg("reg"), "r@x.co", "secret1")
        said(R.string.firebase_signup_failed, "The email address is already in use by another account.")
    }

    @Test fun anonymous() {
        go("firebase-anonymous", cfg("anon"))
        val user = auth.f_2!!
        assertTrue(user.p() && isUserLoggedIn())
        // Signing in anonymously again must keep the same user object.
        go("firebase-anonymous", cfg("anon"))
        assertSame(user, auth.f_2)
        // A failed task given to a kind 2 listener shows the login-failed alert with no detail.
        AuthTaskListener(a, d, 2).onComplete(Tasks.forException(Exception("down")))
        idle(); said(R.string.firebase_login_failed)
    }

    @Test fun passwordReset() {
        go("register:firebase-email-password", cfg("rst"), "p@x.co", "secret1")
        go("reset-password", cfg("rst"), "p@x.co"); said(R.string.firebase_reset_password_email_sent)
        // An address with no account gives the error alert with the no-record text.
        go("reset-password", cfg("rst"), "q@x.co")
        said(R.string.firebase_reset_password_email_error, "There is no user record corresponding to this identifier.")
        go("reset-password", cfg("rst"), ""); said(R.string.firebase_missing_email)
    }

    /**
     * Applies code to the text stored under +15550001111 in auth.e.sms and types the result into
     * the latest alert dialog's field. It then presses the dialog's positive button.
     */
    fun enterCode(code: (String) -> String) {
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dlg).view.let { (it as EditText).setText(code(auth.e.sms["+15550001111"]!!)) }
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }

    @Test fun phone() {
        go("firebase-phone", cfg("ph"), ph = "+15550001111"); enterCode { it }
        assertTrue(isUserLoggedIn() && auth.f_2 != null)
        go("firebase-phone", cfg("ph"), ph = "+15550001111"); enterCode { "000000x" }
        said(R.string.firebase_invalid_verification_code)
        // A number too short to be valid fails, with the format message as the detail.
        go("firebase-phone", cfg("ph"), ph = "12"); said(R.string.firebase_invalid_request, "The format of the phone number provided is incorrect.")
        go("firebase-phone", cfg("ph"), ph = ""); said(R.string.firebase_missing_phone_number)
        AuthTaskListener(a, d, 5).onComplete(Tasks.forException(Exception("quota"))); idle(); said(R.string.firebase_invalid_request)
    }

    @Test fun appVerificationStep() {
        go("firebase-anonymous", cfg("ver"))
        val seen = ArrayList<String>()
        val cb = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onCodeSent(verificationId: String) { seen.add("sent") }
            override fun onVerificationCompleted(credential: AuthCredential) {}
            override fun onVerificationFailed(e: InvalidAppException) { seen.add(e.message!!) }
        }
        val q = ArrayList<Runnable>()
        // Runnables are added to q instead of being run, so nothing reaches cb until the queue is
        // drained.
        val req = VerificationRequest(auth, 60, cb, { q.add(it) }, "+15550002222", a)
        for (e in listOf(NetworkException("net"), ApiException("ERROR_UNAUTHORIZED_DOMAIN", "dom"), ApiException("ERROR_OTHER", "other")))
            AuthRequestHandler(req, req.phoneNumber, auth).onComplete(Tasks.forException(e))
        assertTrue(seen.isEmpty()); q.forEach { it.run() }
        // The network error and the unauthorized-domain error reach onVerificationFailed with
        // their messages. The other API error carries on to sending the code.
        assertEquals(listOf("net", "dom", "sent"), seen)
    }

    @Test fun google() {
        go("firebase-google", cfg("goo"))
        val started = shadowOf(a).nextStartedActivityForResult
        // The flow must start for a result with code 79 and pass the client_id of the client whose
        // client_type is 3.
        assertEquals(79, started.requestCode); assertEquals("web", started.intent.getStringExtra("serverClientId"))
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", "g@x.co")); idle()
        assertTrue(isUserLoggedIn() && done == listOf(true))
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null); idle()
        said(R.string.firebase_google_login_error, "12501: Sign in cancelled")
        val cb = PickerAndLoginCallbacks(a)
        cb.onFailure(Exception("Developer console is not set up correctly.")); idle()
        // The callbacks add a SHA-1 hint after the failure's message. The message keeps its own
        // final period and the hint begins with another one, so the expected text has two.
        said(R.string.firebase_google_login_error, "Developer console is not set up correctly.. Please verify that your SHA-1 certificate is added in your Firebase project")
        cb.onComplete(Tasks.forException(Exception("x"))); idle(); said(R.string.firebase_google_login_error)
        // Cleared so that the next go builds its config again, this time with client_type 1.
        BravoApp.firebaseConfigStatic = null
        // Without a type-3 client, no sign-in activity is started.
        go("firebase-google", cfg("goo", web = 1)); assertNull(shadowOf(a).nextStartedActivityForResult)
    }

    @Subscribe fun on(e: FirebaseConfigErrorEvent) { done.add(false) }

    @Test fun configProblems() {
        // A null config and text that isn't JSON both give the missing-config alert and hide the
        // loader.
        for (c in listOf(null, "nope")) {
            a.loadingLayout!!.visibility = 0; go("firebase-email-password", c, "e@x.co", "secret1")
            said(R.string.firebase_missing_config_file); assertEquals(8, a.loadingLayout!!.visibility)
        }
        assertEquals(listOf(true, true), done)
        // A stored config that doesn't parse makes loadFirebaseConfig return null and post
        // FirebaseConfigErrorEvent, which on turns into false.
        PreferenceStore.putString("firebase_config_json", "nope"); EventBus.getDefault().register(this)
        assertNull(AuthManager.loadFirebaseConfig()); EventBus.getDefault().unregister(this)
        assertEquals(false, done.last())
        go("firebase-email-password", cfg("noid", id = ""), "e@x.co", "secret1")
        said(R.string.firebase_null_application_id); assertNull(BravoApp.firebaseAuthStatic)
        AuthManager.initAuth(a, BravoApp.firebaseConfigStatic, d, true); idle(); assertNull(alert())
        app.utils.ResultUtils.visionBuild = true; BravoApp.firebaseConfigStatic = null
        // With no static config, getAuth builds one from the stored preference the first time it
        // is called.
        PreferenceStore.putString("firebase_config_json", cfg("lazy"))
        val lazy = AuthManager.getAuth(a)!!
        // Later calls return the same instance, and passing true returns null here.
        assertTrue(lazy.a.name == "lazy" && AuthManager.getAuth(a) === lazy && AuthManager.getAuth(a, true) == null)
    }

    @Test fun accountDeletionResult() {
        // Marks the user as logged in, so the test can see the deletion clear it.
        app.pages.saveScopedPref(true, "app_user_logged_in")
        AuthTaskListener(a, d, 1).onComplete(Tasks.forResult(null)); idle()
        said(R.string.delete_user_success_message); assertFalse(isUserLoggedIn())
        // A failed deletion shows the error with the exception's message; both outcomes still
        // report true to the loader.
        AuthTaskListener(a, d, 1).onComplete(Tasks.forException(Exception("gone"))); idle()
        said(R.string.delete_user_error_message, "gone"); assertEquals(listOf(true, true), done)
    }
}
