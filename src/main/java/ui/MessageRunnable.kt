/*
 * A Runnable that shows an alert once the activity's window is able to host it.
 */
package ui

import app.previewer.util.showAlertWithDetail
import com.tormenix.previewer.activities.BravoActivity

// Kind 0 (the only one used): shows the string messageId, followed by the message when there is one.
// A message raised before the window is attached (the start page is chosen in onCreate) waits until it is.
class MessageRunnable(private val messageId: Int, private val activity: BravoActivity, kind: Int, private val message: String?) : Runnable {
    override fun run() {
        val decorView = activity.window.decorView
        // An empty message counts as no message. While the decor view is detached, run posts
        // itself back to that view and checks again when it next runs.
        if (decorView.isAttachedToWindow) activity.showAlertWithDetail(messageId, message?.ifEmpty { null }) else decorView.post(this)
    }
}
