// Stand-in for Glide's image reading roles: the buffered stream, the image reader and BitmapResource.
package image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cache.Resource
import com.bumptech.glide.load.ImageHeaderParser
import memory.ArrayPool
import java.io.BufferedInputStream
import java.io.InputStream

class ByteStream(stream: InputStream) : BufferedInputStream(stream, 64 * 1024) {
    var markLimit: Int
        get() = marklimit
        set(value) { marklimit = value }
    val buffer: ByteArray get() = buf
}

interface ResourceCallback {
    fun imageOrientation(): Int
    fun decodeBitmap(options: BitmapFactory.Options): Bitmap?
    fun stopGrowingBuffers()
    fun imageType(): ImageHeaderParser.ImageType?
}

/**
 * The pool is ignored; Glide's BitmapResource returns its bitmap to the pool on recycle.
 */
class ImageResource(private val bitmap: Bitmap, pool: ArrayPool) : Resource<Bitmap> {
    override fun get() = bitmap

    companion object {
        @JvmStatic fun obtain(bitmap: Bitmap?, pool: ArrayPool): Resource<Bitmap>? = bitmap?.let { ImageResource(it, pool) }
    }
}
