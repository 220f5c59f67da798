// Stand-in for Glide's Resource, Key, EngineResource and the active resources' weak references.
package cache

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

fun interface Resource<T> {
    fun get(): T
}

interface ResourceKey

interface ResourceListener {
    fun onResourceReleased(key: ResourceKey?, resource: ResourceValue)
}

class ResourceValue(@JvmField val resource: Resource<*>, @JvmField val cacheable: Boolean, recyclable: Boolean,
                    key: ResourceKey?, listener: ResourceListener?)

// Keeps the resource of a memory-cacheable value so it can be cached again once the value is collected.
class ResourceWeakReference(@JvmField val key: ResourceKey?, value: ResourceValue?, queue: ReferenceQueue<ResourceValue>) : WeakReference<ResourceValue>(value, queue) {
    @JvmField val cacheable = value?.cacheable == true
    /**
     * Glide keeps it only if active-resource retention is enabled too, and rejects null keys.
     */
    @JvmField var resource: Resource<*>? = if (cacheable) value?.resource else null
}
