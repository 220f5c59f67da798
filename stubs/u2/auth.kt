// Stand-in for Firebase Auth's internal classes under their obfuscated names (user, sign-in calls, options).
package u2

import authinternal.AuthResultImpl
import authinternal.UserImpl
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth

// FirebaseUser: n() reloads it, p() tells whether it is anonymous.
abstract class o_2 {
    abstract fun n(): Task<Any?>?
    abstract fun p(): Boolean
}

// Email and password sign-in.
class G_2(auth: FirebaseAuth, private val email: String, b: Boolean, x: Any?, private val password: String, tenantId: String?) {
    fun b0(auth: FirebaseAuth, tenantId: String?, x: Any?): Task<AuthResult>? = auth.e.signIn(email, password)
}

// Kind 0 creates a user with the password in third; kind 2 sends a password reset email.
class L_2(auth: FirebaseAuth, private val email: String, private val third: Any?, private val kind: Int) {
    fun b0(auth: FirebaseAuth, tenantId: String?, x: Any?): Task<AuthResult>? =
        if (kind == 0) auth.e.create(email, third as String) else auth.e.sendReset(email)
}

// Makes a signed-in user the current one.
class g_2(private val auth: FirebaseAuth) {
    fun a(user: UserImpl): Task<AuthResult> {
        auth.f_2 = user
        return Tasks.forResult(AuthResultImpl(user))
    }
}

typealias v_2 = verify.VerificationRequest

// ActionCodeSettings and its builder; p is the request type (1: password reset).
class a_2
class b_2(builder: a_2) {
    @JvmField var p = 0
}
