/*
 * Keeps a process-wide, in-memory list of log messages.
 */
package logging

// The crash-report log: messages are kept in order for the next report.
object RemoteLog {
    /**
     * The list is synchronized, so appends from several threads don't collide.
     */
    val entries: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    fun getInstance() = this

    fun log(message: String, extra: Any?) {
        entries.add(message)
    }
}
