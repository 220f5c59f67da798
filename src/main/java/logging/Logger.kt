package logging

import timber.log.Timber

// The app's logger under the names its files use; each hands on to Timber.
object Logger {
    @JvmField val instance = this

    @JvmStatic fun debug(format: String, vararg args: Any?) = Timber.d(format, *args)
    @JvmStatic fun info(format: String, vararg args: Any?) = Timber.i(format, *args)
    @JvmStatic fun warn(format: String, vararg args: Any?) = Timber.w(format, *args)
    @JvmStatic fun warning(message: String) = Timber.w(message)
    @JvmStatic fun error(format: String, vararg args: Any?) = Timber.e(format, *args)
}

typealias Logger2 = Logger

object AppLog {
    @JvmField val tree = Logger

    @JvmStatic fun i(format: String, vararg args: Any?) = Timber.i(format, *args)
    @JvmStatic fun w(format: String, vararg args: Any?) = Timber.w(format, *args)
}
