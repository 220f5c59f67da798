// Stands in for OneSignal's notification-received event (obfuscated name): d the notification; a(n) completes it, null hides it.
package com.onesignal

import org.json.JSONObject

class G0_2(@JvmField val d: OSNotification?) {
    @JvmField var completed = false
    @JvmField var shown: OSNotification? = null

    fun a(notification: OSNotification?) {
        completed = true
        shown = notification
    }
}

// Stands in for OneSignal's OSNotification: h its additional data, b its id.
class OSNotification(@JvmField val h: JSONObject?, @JvmField val b: String?)
