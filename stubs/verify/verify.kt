// Stand-in for Firebase Auth's phone options, callback wrapper and exceptions.
package verify

import android.app.Activity
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks
import platform.InvalidAppException
import java.util.concurrent.Executor

// PhoneAuthOptions.
class VerificationRequest(@JvmField val auth: FirebaseAuth, @JvmField val timeoutSeconds: Long, @JvmField val callbacks: OnVerificationStateChangedCallbacks,
                          @JvmField val executor: Executor, @JvmField val phoneNumber: String, @JvmField val activity: Activity?) {
    @JvmField var directCallbacks = false
}

// Wraps the callbacks of a request sent without an app token.
class VerificationCallbacks(kind: Int, request: VerificationRequest, private val callbacks: OnVerificationStateChangedCallbacks) : OnVerificationStateChangedCallbacks() {
    override fun onCodeSent(verificationId: String) = callbacks.onCodeSent(verificationId)
    override fun onVerificationCompleted(credential: AuthCredential) = callbacks.onVerificationCompleted(credential)
    override fun onVerificationFailed(e: InvalidAppException) = callbacks.onVerificationFailed(e)
}

class NetworkException(message: String?) : InvalidAppException(message)

open class ApiException(@JvmField val errorCode: String, message: String?) : InvalidAppException(message)
