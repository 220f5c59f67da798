// Stand-in for Glide's transcoders: a drawable to bytes, and a GIF drawable to its bytes.
package transcoder

import android.graphics.drawable.Drawable
import cache.Resource
import drawable.AnimatedDrawable
import options.DecodeOptions

interface Transcoder {
    fun transcode(resource: Resource<Drawable?>, options: DecodeOptions): Resource<*>?
}

class AnimatedTransformer {
    fun transcode(resource: Resource<*>, options: DecodeOptions): Resource<*>? {
        val bytes = (resource.get() as AnimatedDrawable).bytes
        return Resource { bytes }
    }
}
