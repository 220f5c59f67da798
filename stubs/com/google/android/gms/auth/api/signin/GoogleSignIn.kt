// Stand-in for Google sign-in: its options and the account that the sign-in intent's result holds.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class GoogleSignInOptions(version: Int, @JvmField val b: ArrayList<Scope>, @JvmField val c: Account?, idTokenRequested: Boolean, @JvmField val e: Boolean,
                          @JvmField val f: Boolean, @JvmField val n: String?, @JvmField val o: String?, extensions: Map<Int, *>, @JvmField val q: String?) {
    @JvmField val p = ArrayList(extensions.values)

    companion object {
        @JvmField val s = Scope("email")
        @JvmField val t = Scope("openid")
        @JvmField val u = Scope("https://www.googleapis.com/auth/games_lite")
        @JvmField val v = Scope("https://www.googleapis.com/auth/games")
        @JvmField val r = GoogleSignInOptions(3, arrayListOf(t, Scope("profile")), null, false, false, false, null, null, emptyMap<Int, Any>(), null)

        @JvmStatic fun o(list: ArrayList<*>?): Map<Int, *> = HashMap<Int, Any?>().apply { list?.forEachIndexed { i, x -> put(i, x) } }
    }
}

class GoogleSignInAccount(@JvmField val idToken: String)

object GoogleSignIn {
    // The id tokens issued to signed-in accounts: the email each stands for.
    @JvmField val tokens = HashMap<String, String>()

    // The sign-in screen returns the chosen account's email in "googleSignInAccount"; none means cancelled.
    @JvmStatic fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        // Only a string extra is read here, and its absence means cancelled, whereas Google
        // Sign-In reads a parcelled result carrying its own status.
        val email = data?.getStringExtra("googleSignInAccount") ?: return Tasks.forException(ApiException(Status(12501, "Sign in cancelled")))
        // The id token is a random UUID, not a signed JWT.
        val token = UUID.randomUUID().toString()
        synchronized(tokens) { tokens[token] = email }
        return Tasks.forResult(GoogleSignInAccount(token))
    }
}
