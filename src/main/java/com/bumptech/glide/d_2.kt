package com.bumptech.glide

import app.model.ParsedOptions
import app.previewer.utils.PreviewerUtils
import com.tormenix.previewer.BravoApp
import kotlinx.serialization.json.JsonElement
import model.AppConfig
import model.InterstitialAd

// The loaded app's page lookups.
object d_2 {
    private fun pages(): List<InterstitialAd> = BravoApp.currentApp?.details?.menu?.pages ?: emptyList()

    private fun tagged(tag: String) = pages().find { it.type == "page:$tag" || it.tags?.contains(tag) == true }

    // The loaded app's id.
    @JvmStatic
    fun j(): String = BravoApp.currentApp?.appId ?: ""

    // A page by id, alias or url.
    @JvmStatic
    fun p(id: String?): InterstitialAd? = if (id == null) null else pages().find { it.pageId == id || it.alias == id || it.url == id }

    @JvmStatic
    fun q(tag: String): InterstitialAd? = tagged(tag)

    // The intro page.
    @JvmStatic
    fun o(): InterstitialAd? = tagged("intro")

    // The home page: the one tagged home, else the first.
    @JvmStatic
    fun n(): InterstitialAd? = tagged("home") ?: pages().firstOrNull()

    @JvmStatic
    fun r(): InterstitialAd? = tagged("paywall")

    // The page for a scope.
    @JvmStatic
    fun u(scope: String?): InterstitialAd? = if (scope == null) null else tagged("scope:$scope")

    @JvmStatic
    fun e(): AppConfig.Menu? = BravoApp.currentApp?.details?.menu

    @JvmStatic
    fun t(tag: String): InterstitialAd? = tagged(tag)

    // Display options from a JSON object or text; a plain text is a url. Errors give null unless strict.
    @JvmStatic
    fun v(raw: Any?, strict: Boolean): ParsedOptions? = try {
        val json = PreviewerUtils.getJsonParser().json
        when {
            raw is JsonElement -> json.decodeFromJsonElement(ParsedOptions.serializer(), raw)
            raw is String && raw.trimStart().startsWith("{") -> json.decodeFromString(ParsedOptions.serializer(), raw)
            raw is String -> ParsedOptions(url = raw)
            else -> null
        }
    } catch (e: Exception) {
        if (strict) throw e else null
    }

    // The url of a lottie or gif source.
    @JvmStatic
    fun k(source: String?, strict: Boolean): String? = v(source, strict)?.url
}
