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

    // The loaded app's id.
    @JvmStatic
    fun j(): String = BravoApp.currentApp?.appId ?: ""

    @JvmStatic
    fun p(id: String?): InterstitialAd? = if (id == null) null else pages().find { it.pageId == id || it.alias == id || it.url == id }

    @JvmStatic
    fun q(tag: String): InterstitialAd? = pages().find { it.type == "page:$tag" || it.tags?.contains(tag) == true }

    @JvmStatic
    fun o(): InterstitialAd? = q("intro")

    @JvmStatic
    fun n(): InterstitialAd? = q("home") ?: pages().firstOrNull()

    @JvmStatic
    fun r(): InterstitialAd? = q("paywall")

    @JvmStatic
    fun u(scope: String?): InterstitialAd? = if (scope == null) null else q("scope:$scope")

    @JvmStatic
    fun e(): AppConfig.Menu? = BravoApp.currentApp?.details?.menu

    @JvmStatic
    fun t(tag: String): InterstitialAd? = q(tag)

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
