/*
 * Thin facades over Timber: Logger, its alias Logger2 and the shorter AppLog all pass format
 * strings and arguments on unchanged.
 */
package logging

import timber.log.Timber

// The app's logger under the names its files use; each hands on to Timber.
object Logger {
    /**
     * Refers to the object itself, for callers that ask for an instance.
     */
    val instance = this

    fun debug(format: String, vararg args: Any?) = Timber.d(format, *args)
    fun info(format: String, vararg args: Any?) = Timber.i(format, *args)
    fun warn(format: String, vararg args: Any?) = Timber.w(format, *args)
    fun warning(message: String) = Timber.w(message)
    fun error(format: String, vararg args: Any?) = Timber.e(format, *args)
}

typealias Logger2 = Logger

object AppLog {
    /**
     * Points at the Logger object, not at a Timber tree.
     */
    val tree = Logger

    fun i(format: String, vararg args: Any?) = Timber.i(format, *args)
    fun w(format: String, vararg args: Any?) = Timber.w(format, *args)
}
