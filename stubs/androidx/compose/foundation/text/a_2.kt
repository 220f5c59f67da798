// Stands in for outlined string concatenations under their obfuscated name.
package androidx.compose.foundation.text

object a_2 {
    @JvmStatic
    fun l(a: String, b: String): String = a + b

    @JvmStatic
    fun m(a: String, b: String, c: String): String = a + b + c
}
