// Stand-in for Play services' Preconditions under its obfuscated name; hands on to the real one.
package com.google.android.gms.common.internal

object K_2 {
    @JvmStatic fun e(s: String?): String = Preconditions.checkNotEmpty(s)
    @JvmStatic fun f(s: String?, message: Any): String = Preconditions.checkNotEmpty(s, message)
    @JvmStatic fun <T> i(o: T): T = Preconditions.checkNotNull(o)
    @JvmStatic fun a(message: String, condition: Boolean) = Preconditions.checkArgument(condition, message)
}
