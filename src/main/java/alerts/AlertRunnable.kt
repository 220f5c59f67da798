/*
 * Wraps an alert request in a Runnable, so it can be handed to anything that runs one.
 */
package alerts

import app.previewer.util.showMessageAlert
import com.tormenix.previewer.activities.BravoActivity

// Kind 1: shows the message and error as an alert
class AlertRunnable(private val activity: BravoActivity, private val error: String?, private val message: String?, private val kind: Int) : Runnable {
    override fun run() {
        // Any kind but 1 makes run do nothing; message is passed before error here.
        if (kind == 1) activity.showMessageAlert(false, message, error)
    }
}
