/*
 * Handles a received OneSignal push event. When the notification's data has an "event" of
 * "app.updated", it posts AppUpdateEvent(true) on the default EventBus and passes null to the
 * event's a method. Any other push with data is logged to Analytics as "Push Received" before the
 * notification itself is passed to a. Pushes without a notification or without data skip
 * analytics.
 */
package com.tormenix.previewer.notifications

import analytics.Analytics
import android.content.Context
import com.onesignal.G0_2
import device.DeviceInfo
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import updates.AppUpdateEvent

class SilentPushUpdatesNotificationServiceExtension {
    @Throws(JSONException::class)
    fun remoteNotificationReceived(
        context: Context,
        notificationReceivedEvent: G0_2
    ) {
        val notification = notificationReceivedEvent.d


        if (notification != null) {
            val data = notification.h


            if (data != null) {
                if (data.has("event")) {
                    val event = data.getString("event")

                    if (event == "app.updated") {
                        // DO NOT DISPLAY THIS NOTIFICATION AND TRIGGER UPDATE
                        EventBus.getDefault().post(AppUpdateEvent(true))
                        notificationReceivedEvent.a(null)
                        return
                    }
                }

                // A null b turns into the text "null" through the string template.
                val pushId = "${notification.b}"
                val deviceId = DeviceInfo.getId()
                // A fresh UUID per push, so each Analytics event bundle gets its own event id.
                val eventId = UUID.randomUUID().toString()
                val bundle = Analytics.createEventBundle(deviceId, eventId)
                bundle.putString("push_id", pushId)
                Analytics.logEvent(true, "Push Received", bundle)
                Analytics.flush(true)
                Analytics.recordEvent("Push Received", pushId)
                notificationReceivedEvent.a(notification)
            } else {
                notificationReceivedEvent.a(notification)
            }
        } else {
            notificationReceivedEvent.a(notification)
        }
    }
}
