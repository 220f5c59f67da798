/*
 * Closes the loading dialog, then either updates the login state or shows a login-failed message
 * with the task's error.
 */
package app.auth

import app.previewer.util.runOnUiThreadWithId
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.tormenix.previewer.activities.BravoActivity
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import ui.LoadingDialog

// Ends a login once the user's refresh task ends.
class LoginRefreshListener(private val activity: BravoActivity, private val dialog: LoadingDialog?, newUser: Boolean) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        // The dialog is hidden first, whatever the outcome, so it never stays on screen after the
        // task ends.
        activity.hideDialog(dialog, true)
        if (task.isSuccessful) activity.updateLoginState(false, true)
        else activity.runOnUiThreadWithId(R.string.firebase_login_failed, task.exception?.localizedMessage)
    }
}
