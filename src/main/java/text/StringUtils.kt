/*
 * Text helpers for building safe file-name text, for reading a single JSON value, and for Base64.
 */
package text

import android.util.Base64
import network.NetworkUtils
import org.json.JSONObject

object StringUtils {
    /**
     * Every character that isn't a letter, a digit, _ or - becomes _; for example, a b.c gives
     * a_b_c.
     */
    fun sanitize(value: String): String = value.replace(Regex("[^A-Za-z0-9_-]"), "_")

    fun jsonValue(json: String, key: String): String? = try {
        // A missing key, a JSON null or malformed JSON all give null; numbers and nested objects
        // come back as their JSON text.
        JSONObject(json).opt(key)?.takeIf { it != JSONObject.NULL }?.toString()
    } catch (e: Exception) {
        null
    }

    fun hasText(value: String?): Boolean = !value.isNullOrBlank()

    fun pageIdFromUrl(url: String): String? = NetworkUtils.urlToPageId(url)

    // Base64 of the UTF-8 text, on one line, so it fits in a header.
    fun encode(value: String): String = Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
}
