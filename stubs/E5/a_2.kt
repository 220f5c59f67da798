// Stands in for kotlinx-serialization's KSerializer under its obfuscated name; hands on to it.
package E5

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor

class a_2(@JvmField val serializer: KSerializer<Any?>) {
    fun d(): b_2 = b_2(serializer.descriptor)
}

class b_2(@JvmField val descriptor: SerialDescriptor) {
    fun c(): Boolean = descriptor.isNullable
}
