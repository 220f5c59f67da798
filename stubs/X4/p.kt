// Stands in for kotlin.collections' joinToString under its obfuscated name.
package X4

object p {
    @JvmStatic
    fun r0(bytes: ByteArray, separator: CharSequence, transform: (Byte) -> CharSequence): String =
        bytes.joinToString(separator, transform = transform)
}
