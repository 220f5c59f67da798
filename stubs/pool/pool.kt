// Stand-in for Glide's byte-array pool (BufferPool) and pool factory (BufferFactory).
package pool

open class BufferPool

interface BufferFactory {
    fun createBuffer(): Any
}
