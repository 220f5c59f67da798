package authsmoke

import android.os.Looper
import app.auth.AuthManager
import app.auth.phone.AuthRequestHandler
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import components.InputComponent
import configuration.FirebaseConfig
import model.ComponentData
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ui.LoadingDialog
import platform.InvalidAppException
import com.google.android.gms.tasks.Tasks

@RunWith(RobolectricTestRunner::class)
class AuthSmokeTmpTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun input(t: String) = InputComponent(ComponentData(), InputComponent.Data(t))
    val cfg = """{"project_info":{"project_id":"p1"},"client":[{"client_info":{"mobilesdk_app_id":"1:2:android:3"},"api_key":[{"current_key":"k"}],"oauth_client":[{"client_id":"web.apps","client_type":3}]}]}"""

    @Test fun flows() {
        val act = Robolectric.buildActivity(BravoActivity::class.java).get()
        val done = ArrayList<Boolean>()
        val d = LoadingDialog { done.add(it) }
        val data = ComponentData(settings = ComponentData.Settings(cfg, cfg))
        AuthManager.signInForProvider(act, data, input("a@b.co"), input("secret1"), null, "register:firebase-email-password", d)
        idle()
        val auth = BravoApp.firebaseAuthStatic!!
        println("after register: user=" + auth.f_2 + " done=" + done)
        AuthManager.signInForProvider(act, data, input("a@b.co"), input("secret1"), null, "register:firebase-email-password", d)
        idle(); println("re-register done=$done")
        AuthManager.signInForProvider(act, data, input("a@b.co"), input("wrong"), null, "email", d)
        idle(); println("wrong pw done=$done")
        AuthManager.signInForProvider(act, data, input("a@b.co"), input("secret1"), null, "email", d)
        idle(); println("right pw done=$done")
        AuthManager.signInForProvider(act, data, null, null, null, "firebase-anonymous", d)
        idle(); println("anon: ${auth.f_2?.p()} done=$done")
        AuthManager.signInForProvider(act, data, input("x@b.co"), null, null, "reset-password", d)
        idle(); println("reset unknown done=$done")
        AuthManager.signInForProvider(act, data, null, null, input("+15551234567"), "firebase-phone", d)
        idle(); println("phone sms=${auth.e.sms} dialogs=" + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
        AuthManager.signInForProvider(act, data, null, null, null, "firebase-google", d)
        idle(); val started = shadowOf(act).nextStartedActivityForResult
        println("google intent=${started?.intent} code=${started?.requestCode}")
        shadowOf(act).receiveResult(started!!.intent, -1, android.content.Intent().putExtra("googleSignInAccount", "g@b.co"))
        idle(); println("google done=$done user=" + (auth.f_2 as authinternal.UserImpl).userInfo.email)
        timber.log.Timber.d("x")
    }
}
