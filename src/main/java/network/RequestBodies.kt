/*
 * Builds OkHttp request bodies from text, encoded in the media type's charset.
 */
package network

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object RequestBodies {
    fun create(content: String, type: MediaType): RequestBody {
        // A type without a charset parameter, such as application/json, falls back to UTF-8.
        val bytes = content.toByteArray(type.charset() ?: Charsets.UTF_8)
        return bytes.toRequestBody(type, 0, bytes.size)
    }
}
