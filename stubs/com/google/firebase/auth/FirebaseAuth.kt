// Stand-in for Firebase Auth: each project's accounts are kept in memory and answered through real Tasks.
package com.google.firebase.auth

import app.auth.phone.AuthRequestHandler
import android.app.Activity
import authapi.FetchBlock
import authinternal.UserImpl
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.internal.firebase_auth_api.zzagd
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks
import platform.InvalidAppException
import verification.VerificationResult
import verify.ApiException
import verify.VerificationRequest
import java.util.UUID
import java.util.concurrent.Executor

// Results are read through casts, so a Task<AuthResult> takes the app's OnCompleteListener<Any?>.
typealias AuthResult = Any?

class AuthCredential(@JvmField val provider: String, @JvmField val id: String?, @JvmField val secret: String?)

object PhoneAuthProvider {
    @JvmStatic fun getCredential(verificationId: String, smsCode: String) = AuthCredential("phone", verificationId, smsCode)

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onCodeSent(verificationId: String)
        abstract fun onVerificationCompleted(credential: AuthCredential)
        abstract fun onVerificationFailed(e: InvalidAppException)
    }
}

object GoogleAuthProvider {
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?) = AuthCredential("google.com", idToken, accessToken)
}

class FirebaseAuth(@JvmField val a: l2.f) {
    @JvmField val w: Executor = TaskExecutors.MAIN_THREAD
    @JvmField var j: String? = null
    @JvmField var l: String? = null
    @JvmField var m: String? = null
    @JvmField var n: String? = null
    @JvmField var f_2: u2.o_2? = null
    @JvmField val e = Api(this)
    @JvmField val g = Any()
    val currentUser get() = f_2

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = e.signIn(credential)

    // The project's accounts: users by email, phone and uid, passwords, codes sent by SMS.
    class Api(private val auth: FirebaseAuth) {
        private val users = HashMap<String, UserImpl>()
        private val passwords = HashMap<String, String>()
        private val pending = HashMap<String, Pair<String, String>>()
        @JvmField val sms = HashMap<String, String>()

        private fun fail(code: String, message: String): Task<AuthResult> = Tasks.forException(ApiException(code, message))
        private fun user(key: String, email: String?, anonymous: Boolean) =
            users.getOrPut(key) { UserImpl(this, UUID.randomUUID().toString(), email, anonymous).also { users[it.uid] = it } }

        fun exists(uid: String) = users.containsKey(uid)

        @Synchronized fun signIn(email: String, password: String): Task<AuthResult> = when {
            users[email] == null -> fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
            passwords[email] != password -> Tasks.forException(FetchBlock("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."))
            else -> u2.g_2(auth).a(users[email]!!)
        }

        // No email format or password length check here; Firebase rejects a malformed email and a
        // password under six characters.
        @Synchronized fun create(email: String, password: String): Task<AuthResult> = when {
            users.containsKey(email) -> fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            else -> { passwords[email] = password; u2.g_2(auth).a(user(email, email, false)) }
        }

        @Synchronized fun sendReset(email: String): Task<AuthResult> =
            if (users.containsKey(email)) Tasks.forResult(null)
            else fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")

        // Anonymous sign-in: a new anonymous user each time.
        @Synchronized fun zza(app: l2.f, cb: u2.g_2, tenantId: String?): Task<AuthResult> =
            cb.a(user(UUID.randomUUID().toString(), null, true))

        // App verification before a code is sent: a token the service issues.
        fun verifyApp(): Task<Any> = Tasks.forResult(VerificationResult(UUID.randomUUID().toString(), null))

        // Sends a code to a well-formed number; the callbacks run on the executor.
        @Synchronized fun zza(app: l2.f, req: zzagd, callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks, activity: Activity?, executor: Executor) {
            if (!req.phone.matches(Regex("\\+[1-9][0-9]{6,14}"))) {
                executor.execute { callbacks.onVerificationFailed(ApiException("ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")) }
                return
            }
            val id = UUID.randomUUID().toString()
            val code = (100000..999999).random().toString()
            pending[id] = req.phone to code
            // No SMS goes out: the code is only recorded in sms.
            sms[req.phone] = code
            executor.execute { callbacks.onCodeSent(id) }
        }

        @Synchronized fun signIn(c: AuthCredential): Task<AuthResult> {
            if (c.provider == "phone") {
                val (phone, code) = pending[c.id] ?: return Tasks.forException(FetchBlock("ERROR_INVALID_VERIFICATION_ID", "The verification ID used to create the phone auth credential is invalid."))
                if (code != c.secret) return Tasks.forException(FetchBlock("ERROR_INVALID_VERIFICATION_CODE", "The sms verification code used to create the phone auth credential is invalid."))
                pending.remove(c.id)
                return u2.g_2(auth).a(user(phone, null, false))
            }
            // A Google credential passes only if its id token came from this stub's GoogleSignIn,
            // while Firebase verifies the signed Google token.
            val email = GoogleSignIn.tokens[c.id] ?: return Tasks.forException(FetchBlock("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired."))
            return u2.g_2(auth).a(user(email, email, false))
        }
    }

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        @JvmStatic fun getInstance(app: l2.f): FirebaseAuth = synchronized(instances) { instances.getOrPut(app.name) { FirebaseAuth(app) } }

        // Starts phone verification: the app check first, then AuthRequestHandler asks for the code.
        @JvmStatic fun e(options: VerificationRequest) {
            options.auth.e.verifyApp().addOnCompleteListener(AuthRequestHandler(options, options.phoneNumber, options.auth))
        }
    }
}
