// Stand-in for Glide's ImageHeaderParser.
package com.bumptech.glide.load

import pool.BufferPool
import java.io.InputStream

interface ImageHeaderParser {
    fun getType(stream: InputStream): ImageType
    fun getOrientation(stream: InputStream, pool: BufferPool): Int

    /**
     * Only two types; Glide's enum also lists JPEG, GIF, WEBP and others.
     */
    enum class ImageType { PNG, UNKNOWN }
}
