// Stand-in for Glide's BitmapBytesTranscoder.
package transcode

import android.graphics.Bitmap
import cache.Resource
import options.DecodeOptions
import java.io.ByteArrayOutputStream

class DrawableTransformer(private val format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, private val quality: Int = 100) {
    fun transcode(resource: Resource<Bitmap>?, options: DecodeOptions): Resource<*>? {
        val out = ByteArrayOutputStream()
        resource?.get()?.compress(format, quality, out) ?: return null
        return Resource { out.toByteArray() }
    }
}
