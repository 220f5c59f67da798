// Stand-in for Google sign-in's intent helper (obfuscated): a is both its logger and the intent builder.
package w1

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

object h {
    @JvmField val a = Logger()

    @JvmStatic fun a(context: Context, options: GoogleSignInOptions): Intent =
        Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra("serverClientId", options.n)

    class Logger {
        fun a(message: String) = Log.d("GoogleSignInCommon", message)
    }
}
