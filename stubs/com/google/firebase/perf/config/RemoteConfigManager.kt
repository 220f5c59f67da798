// Stands in for Firebase Performance's remote config holder: one instance.
package com.google.firebase.perf.config

object RemoteConfigManager {
    @JvmStatic
    fun getInstance() = this
}
