// Stand-in for Glide's BitmapPool.
package memory

open class ArrayPool
