/*
 * Looks up pages in the current app's menu by id, alias, url or tag, and turns an option value
 * into ParsedOptions. With no app loaded the page list is empty, so every lookup gives null.
 */
package app.pages

import app.model.ParsedOptions
import app.previewer.utils.PreviewerUtils
import com.tormenix.previewer.BravoApp
import kotlinx.serialization.json.JsonElement
import model.AppConfig
import model.Page

// The loaded app's page lookups.
object AppPages {
    private fun pages(): List<Page> = BravoApp.currentApp?.details?.menu?.pages ?: emptyList()

    // The loaded app's id.
    @JvmStatic
    fun appId(): String = BravoApp.currentApp?.appId ?: ""

    @JvmStatic
    fun findPage(id: String?): Page? = if (id == null) null else pages().find { it.pageId == id || it.alias == id || it.url == id }

    @JvmStatic
    fun findTaggedPage(tag: String): Page? = pages().find { it.type == "page:$tag" || it.tags?.contains(tag) == true }

    @JvmStatic
    fun introPage(): Page? = findTaggedPage("intro")

    @JvmStatic
    fun homePage(): Page? = findTaggedPage("home") ?: pages().firstOrNull()

    @JvmStatic
    fun paywallPage(): Page? = findTaggedPage("paywall")

    @JvmStatic
    fun scopePage(scope: String?): Page? = if (scope == null) null else findTaggedPage("scope:$scope")

    @JvmStatic
    fun menu(): AppConfig.Menu? = BravoApp.currentApp?.details?.menu

    // Display options from a JSON object or text; a plain text is a url. Errors give null unless strict.
    @JvmStatic
    fun parseOptions(raw: Any?, strict: Boolean): ParsedOptions? = try {
        val json = PreviewerUtils.getJsonParser().json
        when {
            raw is JsonElement -> json.decodeFromJsonElement(ParsedOptions.serializer(), raw)
            // Leading spaces are skipped, so text that starts with { after spaces is parsed as
            // JSON.
            raw is String && raw.trimStart().startsWith("{") -> json.decodeFromString(ParsedOptions.serializer(), raw)
            raw is String -> ParsedOptions(url = raw)
            else -> null
        }
    } catch (e: Exception) {
        if (strict) throw e else null
    }

    // The url of a lottie or gif source.
    @JvmStatic
    fun mediaUrl(source: String?, strict: Boolean): String? = parseOptions(source, strict)?.url
}
