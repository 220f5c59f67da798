// Stands in for kotlinx-serialization's Encoder under its obfuscated name; hands on to it.
package H5

import kotlinx.serialization.encoding.Encoder

class d_2(@JvmField val encoder: Encoder) {
    fun x(serializer: E5.a_2, value: Any?) = encoder.encodeSerializableValue(serializer.serializer, value)
    fun e() = encoder.encodeNull()
}
