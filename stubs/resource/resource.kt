// Stands in for Glide's Resource and a pooled buffer entry.
package resource

interface ResourceHolder {
    fun get(): Any
}

class BufferEntry
