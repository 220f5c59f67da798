// Stand-in for slf4j's logger role as the app's merged class implements it (EventRecodingLogger).
package log

interface EventLogger {
    fun logArgument(str: String)
    fun logMessage(str: String)
    fun debug(str: String)
    fun error(str: String, th: Throwable?)
    fun logObject(obj: Any?, str: String)
    fun getName(): String
}
