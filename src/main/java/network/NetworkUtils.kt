/*
 * Stateless string and URL helpers, together with the loader for the stored app description.
 * loadAppConfig reads the current_json preference and decodes it with the shared parser. It gives
 * null when nothing is stored or when decoding fails.
 */
package network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import app.deeplink.PreferenceStore
import app.previewer.utils.PreviewerUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import model.AppConfig

object NetworkUtils {
    // Non-blank text: it also checks stored tokens.
    fun isValidUrl(s: String?): Boolean = !s.isNullOrBlank()

    fun isValid(s: String?): Boolean = !s.isNullOrBlank()

    fun isValidAppId(appId: String?): Boolean = !appId.isNullOrBlank()

    fun extractAppId(url: String): String = Regex("/apps/([^/?#]+)").find(url)?.groupValues?.get(1) ?: ""

    fun urlToPageId(url: String): String = url.substringBefore('?').trimEnd('/').substringAfterLast('/')

    fun toApiUrl(baseUrl: String): String = baseUrl.trimEnd('/') + "/apps/"

    fun isValidJson(s: String): Boolean = runCatching { Json.parseToJsonElement(s) }.isSuccess

    // A config sent as a JSON string literal gives its content; anything else is returned as it is.
    fun unwrap(s: String): String? =
        runCatching { (Json.parseToJsonElement(s) as? JsonPrimitive)?.takeIf { it.isString }?.content }.getOrNull() ?: s

    /**
     * True when either fine or coarse location has been granted.
     */
    fun hasLocationPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    // The app last stored by PreviewerUtils.setCurrentApp.
    fun loadAppConfig(): AppConfig? = PreferenceStore.getString("current_json")?.let {
        // A stored value that no longer decodes gives null instead of throwing.
        runCatching { PreviewerUtils.getJsonParser().decodeFromString(AppConfig.serializer(), it) }.getOrNull()
    }

    /**
     * Base64 of the UTF-8 bytes, written on one line.
     */
    fun encode(s: String): String = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    // Hidden text is never decoded: callers fall back to the configured text.
    fun decode(s: String): String? = null
}
