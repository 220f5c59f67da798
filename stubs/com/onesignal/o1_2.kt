// Stands in for the OneSignal SDK facade (obfuscated name): it keeps what it is given.
package com.onesignal

object o1_2 {
    @JvmField var subscribed = false
    @JvmField var externalUserId: String? = null
    @JvmField var email: String? = null

    // Push permission granted: the device is subscribed.
    @JvmStatic fun K() { subscribed = true }
    @JvmStatic fun T(key: String, value: String) {}
    @JvmStatic fun X(externalId: String, handler: Any?) { externalUserId = externalId }
    @JvmStatic fun W(email: String) { this.email = email }
}
