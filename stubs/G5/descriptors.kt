// Stands in for kotlinx-serialization's descriptor internals under their obfuscated names.
package G5

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.encoding.CompositeDecoder

// ClassSerialDescriptorBuilder: element names (b) and their descriptors (c).
class a_2(serialName: String) {
    @JvmField val b = ArrayList<String>()
    @JvmField val c = ArrayList<SerialDescriptor>()
}

// SerialDescriptorImpl
@OptIn(kotlinx.serialization.SealedSerializationApi::class)
class f(
    override val serialName: String,
    override val kind: SerialKind,
    override val elementsCount: Int,
    typeParameters: List<SerialDescriptor>,
    private val builder: a_2,
) : SerialDescriptor {
    override fun getElementName(index: Int) = builder.b[index]
    override fun getElementIndex(name: String) = builder.b.indexOf(name).takeIf { it >= 0 } ?: CompositeDecoder.UNKNOWN_NAME
    /**
     * Always empty here, and no element is ever optional, while the library's descriptor reports
     * each element's annotations and optionality.
     */
    override fun getElementAnnotations(index: Int) = emptyList<Annotation>()
    override fun getElementDescriptor(index: Int) = builder.c[index]
    override fun isElementOptional(index: Int) = false
}
