// Stand-in for Timber under its obfuscated name: c.a is the Forest, a() logs debug and c() errors.
package f7

import timber.log.Timber

object c {
    @JvmField val a = this

    fun a(format: String, vararg args: Any?) = Timber.d(format, *args)
    fun c(format: String, vararg args: Any?) = Timber.e(format, *args)
}
