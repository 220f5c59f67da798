package ui

import app.previewer.util.showAlertWithDetail
import com.tormenix.previewer.activities.BravoActivity

// Kind 0 (the only one used): shows the string messageId, followed by the message when there is one
class MessageRunnable(private val messageId: Int, private val activity: BravoActivity, kind: Int, private val message: String?) : Runnable {
    override fun run() = activity.showAlertWithDetail(messageId, message?.ifEmpty { null })
}
