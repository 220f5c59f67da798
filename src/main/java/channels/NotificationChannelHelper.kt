/*
 * Sets up notification channels. prepare registers the chat channel with the system; buildChannel
 * only builds the default channel, for a caller to register.
 */
package channels

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import app.previewer.utils.PreviewerUtils
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R

object NotificationChannelHelper {
    // Creates the chat channel, so chat pushes have one too.
    @JvmStatic fun prepare() {
        // Creating a channel whose id already exists does not duplicate it, so running this on
        // every start is harmless.
        val context = PreviewerUtils.getAppContext()
        val id = context.getString(R.string.cometchat_notification_id)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel(id, "Chat", NotificationManager.IMPORTANCE_HIGH))
    }

    @JvmStatic fun buildChannel(): NotificationChannel =
        NotificationChannel("default_notification_channel_id", "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
}
