// Stand-in for Glide's BitmapBytesTranscoder.
package transcode

import android.graphics.Bitmap
import cache.Resource
import options.DecodeOptions
import java.io.ByteArrayOutputStream

class DrawableTransformer {
    fun transcode(resource: Resource<Bitmap>?, options: DecodeOptions): Resource<*>? {
        val out = ByteArrayOutputStream()
        // Unlike Glide, the input bitmap resource is not recycled here.
        resource?.get()?.compress(Bitmap.CompressFormat.JPEG, 100, out) ?: return null
        return Resource { out.toByteArray() }
    }
}
