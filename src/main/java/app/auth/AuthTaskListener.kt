/*
 * Handles the completed Task of one authentication request, with listenerType choosing the branch
 * and activity and dialog fixed at construction for every branch to use. Successful email sign-in
 * or sign-up passes the current user on to AuthManager.listenForTask. Successful anonymous or
 * credential sign-in refreshes the user and attaches a LoginRefreshListener. Failures, password
 * resets and deletions hide the dialog and show a string resource through runOnUiThreadWithId.
 * Each branch except password reset also logs its outcome.
 */
package app.auth

import app.previewer.util.runOnUiThreadWithId
import authapi.FetchBlock
import authinternal.AuthResultImpl
import authinternal.UserImpl
import com.tormenix.previewer.activities.BravoActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import ui.LoadingDialog
import logging.Logger

/**
 * Handles Task results from Authentication.
 */
class AuthTaskListener(
    cx: BravoActivity, loadingDialog: LoadingDialog?,
    authListenerType: Int
) : OnCompleteListener<Any?> {
    @JvmField val activity = cx
    @JvmField val dialog = loadingDialog
    @JvmField val listenerType = authListenerType

    /**
     * Codes accepted as authListenerType; a value matching none of them is handled by the else
     * branch as a phone-credential sign-in.
     */
    companion object {
        const val SIGN_IN_EMAIL = 0
        const val DELETE_ACCOUNT = 1
        const val SIGN_IN_ANONYMOUS = 2
        const val SIGN_UP_EMAIL_CREDENTIAL = 3
        const val RESET_PASSWORD = 4
    }

    override fun onComplete(task: Task<Any?>) {
        when (listenerType) {
            // On success the auth object is read twice, once for the logged email and once for
            // listenForTask, and the dialog is not hidden here but passed on with false as the
            // last argument.
            SIGN_IN_EMAIL -> if (task.isSuccessful) {

                // A null user gives a null email, which the log call receives unchanged.
                val userEmail = AuthManager.getAuth(activity, false)?.f_2
                    ?.let { (it as UserImpl).userInfo.email }
                Logger.instance.info("signInWithEmailAndPassword: success. User: %s", userEmail)

                AuthManager.listenForTask(
                    activity,
                    AuthManager.getAuth(activity, false)?.f_2,
                    dialog, false
                )

            } else {
                Logger.instance.info("signInWithEmailAndPassword: failure %s", task.exception?.localizedMessage)
                // Failure paths hide the dialog before showing their message, so the loading UI
                // does not stay up behind it.
                activity.hideDialog(dialog, true)

                // The exception's localized message, which may be null, becomes the argument for
                // the string resource.
                activity.runOnUiThreadWithId(
                    R.string.firebase_no_user_returned,
                    task.exception?.localizedMessage
                )
            }

            SIGN_IN_ANONYMOUS -> {
                // If the result or its user is null, the safe-call chain stops and no refresh
                // listener is attached.
                if (task.isSuccessful) {
                    Logger.instance.info("signInAnonymously: success")
                    (task.result as AuthResultImpl?)
                        ?.user
                        ?.refresh()
                        ?.addOnCompleteListener(LoginRefreshListener(activity, dialog, false))

                } else {
                    Logger.instance.error("signInAnonymously:failure: %s", task.exception?.localizedMessage)
                    activity.hideDialog(dialog, true)
                    activity.runOnUiThreadWithId(R.string.firebase_login_failed, null)
                }
            }

            SIGN_UP_EMAIL_CREDENTIAL -> if (task.isSuccessful) {

                val userEmail = AuthManager.getAuth(activity, false)?.f_2
                    ?.let { (it as UserImpl).userInfo.email }
                Logger.instance.info("createUserWithEmailAndPassword: success. User: %s", userEmail)

                // Same as the email sign-in success path, except that true is passed as the last
                // argument.
                AuthManager.listenForTask(
                    activity,
                    AuthManager.getAuth(activity, false)?.f_2,
                    dialog, true
                )

            } else {
                Logger.instance.error("createUserWithEmail:failure %s", task.exception?.localizedMessage)
                activity.hideDialog(dialog, true)

                activity.runOnUiThreadWithId(
                    R.string.firebase_signup_failed,
                    task.exception?.localizedMessage
                )
            }

            RESET_PASSWORD -> {
                // The dialog is hidden whatever the outcome, since no further task is chained;
                // only the error message receives the exception text.
                activity.hideDialog(dialog, true)

                if (task.isSuccessful)
                    activity.runOnUiThreadWithId(
                        R.string.firebase_reset_password_email_sent,
                        null
                    )
                else
                    activity.runOnUiThreadWithId(
                        R.string.firebase_reset_password_email_error,
                        task.exception?.localizedMessage
                    )
            }

            DELETE_ACCOUNT -> {
                if (task.isSuccessful) {
                    Logger.instance.info("User account deleted")
                    activity.hideDialog(dialog, true)
                    // The login state is updated before the success message is shown.
                    activity.updateLoginState(true, true)
                    activity.runOnUiThreadWithId(R.string.delete_user_success_message, null)
                } else {
                    Logger.instance.error("Error deleting account: %s", task.exception?.localizedMessage)
                    activity.hideDialog(dialog, true)
                    activity.runOnUiThreadWithId(
                        R.string.delete_user_error_message,
                        task.exception?.localizedMessage
                    )
                }
            }

            // Phone number credential sign-in
            else -> {
                if (task.isSuccessful) {
                    Logger.instance.info("signInWithPhoneAuthCredential: success")
                    (task.result as AuthResultImpl?)
                        ?.user
                        ?.refresh()
                        ?.addOnCompleteListener(LoginRefreshListener(activity, dialog, false))

                } else {
                    Logger.instance.error(
                        "signInWithCredential:failure: %s",
                        task.exception?.localizedMessage
                    )

                    // A FetchBlock exception gets the invalid-verification-code message and every
                    // other failure gets the invalid-request message; neither passes the exception
                    // text.
                    if (task.exception is FetchBlock) {
                        activity.hideDialog(dialog, true)
                        activity.runOnUiThreadWithId(
                            R.string.firebase_invalid_verification_code,
                            null
                        )
                    } else {
                        activity.hideDialog(dialog, true)
                        activity.runOnUiThreadWithId(R.string.firebase_invalid_request, null)
                    }
                }
            }
        }
    }
}
