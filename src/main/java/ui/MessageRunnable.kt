package ui

import app.previewer.util.showAlertWithDetail
import com.tormenix.previewer.activities.BravoActivity

// Kind 0: shows the string messageId, followed by the message when there is one
class MessageRunnable(private val messageId: Int, private val activity: BravoActivity, private val kind: Int, private val message: String?) : Runnable {
    override fun run() {
        if (kind == 0) activity.showAlertWithDetail(messageId, message?.ifEmpty { null })
    }
}
