// Stand-in for GoogleSignInClient (obfuscated).
package v1

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

class a_2(activity: Activity, api: Any, @JvmField val apiOptions: GoogleSignInOptions, settings: W.a_2) {
    @JvmField val applicationContext: Context = activity.applicationContext

    // The sign-in mode (one-based): 4 is the plain sign-in intent, which the stand-in service offers.
    fun c() = 4
}
