// Stand-in for Firebase Auth's runnable that reports a verification failure (kind 20).
package tasks

import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks
import platform.InvalidAppException

class CallbackRunnable(kind: Int) : Runnable {
    @JvmField var callback: OnVerificationStateChangedCallbacks? = null
    @JvmField var error: InvalidAppException? = null

    override fun run() {
        error?.let { callback?.onVerificationFailed(it) }
    }
}
