/*
 * Drives phone sign-in. When a code is sent, the user is asked for it in a numeric dialog, and a
 * credential built from it and the verification id signs in through AuthManager with an
 * AuthTaskListener. Automatic verification takes the same sign-in path; failure closes the loading
 * dialog and shows the error.
 */
package app.auth.phone

import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import app.auth.AuthManager
import app.auth.AuthTaskListener
import app.previewer.util.runOnUiThreadWithId
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.tormenix.previewer.activities.BravoActivity
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import platform.InvalidAppException
import ui.LoadingDialog

// The phone sign-in callbacks: the sent code is asked for, then signs in with the phone listener type.
class PhoneVerificationCallbacks(kind: Int, private val activity: BravoActivity, private val dialog: LoadingDialog?) : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

    override fun onCodeSent(verificationId: String) {
        // Only digits can be typed, to match a numeric code.
        val input = EditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        AlertDialog.Builder(activity).setTitle(R.string.firebase_enter_verification_code).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> onVerificationCompleted(PhoneAuthProvider.getCredential(verificationId, input.text.toString())) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> activity.hideDialog(dialog, true) }
            .show()
    }

    override fun onVerificationCompleted(credential: AuthCredential) {
        // If getAuth gives null, no sign-in starts and the dialog is left as it is. The listener
        // is bound to the activity, so it is dropped once the activity stops.
        AuthManager.getAuth(activity)?.signInWithCredential(credential)?.addOnCompleteListener(activity, AuthTaskListener(activity, dialog, 5))
    }

    override fun onVerificationFailed(e: InvalidAppException) {
        activity.hideDialog(dialog, true)
        activity.runOnUiThreadWithId(R.string.firebase_invalid_request, e.localizedMessage)
    }
}
