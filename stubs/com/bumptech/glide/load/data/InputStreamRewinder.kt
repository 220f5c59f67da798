// Stand-in for Glide's InputStreamRewinder: b is its buffered stream, marked so it can be read again.
package com.bumptech.glide.load.data

import image.ByteStream
import java.io.InputStream

class InputStreamRewinder(stream: InputStream) {
    @JvmField val b = ByteStream(stream).apply { mark(5 * 1024 * 1024) }
}
