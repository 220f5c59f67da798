// Stands in for an outlined string builder under its obfuscated name.
package androidx.appcompat.app

object b_2 {
    @JvmStatic
    fun m(i1: Int, i2: Int, s1: String, s2: String, s3: String): String = s1 + i1 + s2 + i2 + s3
}
