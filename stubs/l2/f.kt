// Stand-in for FirebaseApp (f) and FirebaseOptions (j) under their obfuscated names.
package l2

import android.content.Context

class f private constructor(@JvmField val context: Context, @JvmField val name: String) {
    fun checkNotDeleted() {}

    companion object {
        private val apps = HashMap<String, f>()

        // The app made earlier under this name is returned, as sign-in initialises it on every tap.
        @JvmStatic fun i(context: Context, name: String, options: j): f = synchronized(apps) { apps.getOrPut(name) { f(context, name) } }
    }
}

class j(applicationId: String, apiKey: String, databaseUrl: String?, gaTrackingId: String?, gcmSenderId: String?, storageBucket: String?, projectId: String?)
