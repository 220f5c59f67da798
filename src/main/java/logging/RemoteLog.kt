package logging

import android.util.Log

// The crash-report log: messages are kept in order for the next report.
class RemoteLog private constructor() {
    @JvmField
    val entries: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    fun log(message: String, extra: Any?) {
        val entry = if (extra == null) message else "$message $extra"
        entries.add(entry)
        Log.w("RemoteLog", entry)
    }

    companion object {
        private val instance = RemoteLog()

        @JvmStatic
        fun getInstance(): RemoteLog = instance
    }
}
