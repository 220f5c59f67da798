/*
 * Static helpers: app readiness checks, the login fallback page, option measurements, sign-in
 * config reads, and an image's type or orientation taken from a list of Glide header parsers. The
 * parser helpers share firstKnown, which marks the stream, tries each parser in order and rewinds
 * after every try.
 */
package app.previewer.utils

import app.model.ParsedOptions
import com.bumptech.glide.load.ImageHeaderParser
import com.tormenix.previewer.BravoApp
import configuration.FirebaseConfig
import configuration.ServiceConfig
import model.Page
import pool.BufferPool
import java.io.InputStream

object ImageDecoder {
    @JvmStatic
    fun isReady(): Boolean = BravoApp.currentApp != null

    @JvmStatic
    fun isPreviewRestricted(): Boolean = app.utils.PreviewState.active

    // The login page stands in where the user may not go.
    @JvmStatic
    fun getFallbackPage(): Page? = BravoApp.currentApp?.details?.menu?.pages?.find { it.type == "page:login" }

    // The height a component's options take; hidden ones count only when enabled.
    @JvmStatic
    fun countItems(options: ParsedOptions, enabled: Boolean): Int = if (enabled || options.visible != false) options.height ?: 0 else 0

    @JvmStatic
    fun hasChildren(options: ParsedOptions): Boolean = !options.items.isNullOrEmpty()

    @JvmStatic
    fun childCount(options: ParsedOptions): Int = options.items?.size ?: 0

    // The sign-in config's web OAuth client id (client type 3).
    @JvmStatic
    fun getServerClientId(config: FirebaseConfig): String? = config.clients?.flatMap { it.oauthClients.orEmpty() }?.find { it.clientType == 3 }?.clientId

    // The sign-in config's app entry.
    @JvmStatic
    fun getServiceConfig(config: FirebaseConfig): ServiceConfig? = config.clients?.firstOrNull()

    // The first parser that knows the image wins; the stream is rewound after each.
    @JvmStatic
    fun getType(parsers: List<ImageHeaderParser>, stream: InputStream, pool: BufferPool): ImageHeaderParser.ImageType? =
        firstKnown(parsers, stream, ImageHeaderParser.ImageType.UNKNOWN) { it.getType(stream) }

    @JvmStatic
    fun getOrientation(parsers: List<ImageHeaderParser>, stream: InputStream, pool: BufferPool): Int =
        firstKnown(parsers, stream, -1) { it.getOrientation(stream, pool) }

    private fun <T> firstKnown(parsers: List<ImageHeaderParser>, stream: InputStream, unknown: T, read: (ImageHeaderParser) -> T): T {
        // The mark limit, 5 * 1024 * 1024 bytes, is how far a parser may read before reset can
        // still rewind.
        stream.mark(5 * 1024 * 1024)
        for (parser in parsers) {
            // reset in finally rewinds even when a parser throws, though the exception still
            // leaves firstKnown.
            val value = try { read(parser) } finally { stream.reset() }
            // Example: getType returns the first answer other than UNKNOWN, and getOrientation the
            // first other than -1.
            if (value != unknown) return value
        }
        return unknown
    }
}
