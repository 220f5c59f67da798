/*
 * OkHttp helpers that turn text into a media type and read a response body as text without
 * consuming it.
 */
package http

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response

object HttpUtils {
    fun mediaType(value: String): MediaType = value.toMediaType()

    // Peeks, so the body stays readable for the response's owner.
    fun bodyText(response: Response): String? = try {
        // The peek stops at 1L shl 20 = 1,048,576 bytes, and any failure while reading gives null.
        response.peekBody(1L shl 20).string()
    } catch (e: Exception) {
        null
    }
}
