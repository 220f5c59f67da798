// Stands in for kotlin.text functions under their obfuscated names.
package s5

import java.nio.charset.Charset

object s_2 {
    @JvmStatic
    fun P(s: String, prefix: String, ignoreCase: Boolean): Boolean = s.startsWith(prefix, ignoreCase)

    @JvmStatic
    fun K(a: String?, b: String?, ignoreCase: Boolean): Boolean = a.equals(b, ignoreCase)
}

object l_2 {
    @JvmStatic
    fun T(s: CharSequence, prefix: String, ignoreCase: Boolean): Boolean = s.startsWith(prefix, ignoreCase)

    // indexOf with its defaults bridge: mask bit 2 takes startIndex 0, bit 4 ignoreCase false.
    @JvmStatic
    fun b0(s: CharSequence, other: String, startIndex: Int, ignoreCase: Boolean, mask: Int): Int =
        s.indexOf(other, if (mask and 2 != 0) 0 else startIndex, if (mask and 4 != 0) false else ignoreCase)
}

object a_2 {
    @JvmField
    val a: Charset = Charsets.UTF_8
}
