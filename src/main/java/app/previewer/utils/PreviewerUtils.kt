/*
 * PreviewerUtils gathers static helpers that read and write the app-wide state held in BravoApp,
 * and one object that implements many callback interfaces. The companion stores the current app
 * and config both in memory and as JSON in preferences, loads chat settings lazily, adds network
 * log entries and binary-searches a sorted byte list of dotted names. Instance methods size and
 * render SVG documents, format day names, run date-time queries picked by the construction-time
 * variant, and point media readers at asset file regions. The shared DataStore singleton holds the
 * chooser, so the chooser is created and registered once per store.
 */
package app.previewer.utils

import app.maps.HexUtils
import app.pages.PageHelpers
import app.previewer.util.ErrorAlertClickListener
import app.previewer.util.runOnUiThreadWithId
import cache.CacheKey
import cache.CacheOptions
import cache.KeyUpdater
import calendar.DayLabelFormatter
import chooser.Chooser
import chooser.ChooserCallback
import chooser.DataStore
import clock.TimeSource
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import com.bumptech.glide.l_2
import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar
import com.google.firebase.perf.config.RemoteConfigManager
import common.Checks
import common.Notifier
import components.Container
import config.CometChatSettings
import config.ConfigEndpoint
import drawable.DrawableHolder
import executor.RequestExecutor
import imageloading.GlideRequests
import javax.inject.Provider
import json.JsonFormat
import kotlinx.serialization.builtins.nullable
import logging.AppLog
import manager.LifecycleSource
import manager.RequestsFactory
import manager.TreeNode
import media.DataSourceInitializer
import model.AppConfig
import org.slf4j.Logger
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatterBuilder
import org.threeten.bp.format.TextStyle
import org.threeten.bp.temporal.ChronoField
import org.threeten.bp.temporal.TemporalAccessor
import org.threeten.bp.temporal.TemporalQueries
import org.threeten.bp.temporal.TemporalQuery
import org.threeten.bp.temporal.TemporalUnit
import pool.BufferFactory
import app.deeplink.PreferenceStore
import registrar.ComponentCreator
import resource.BufferEntry
import resource.ResourceHolder
import session.NetworkLog
import storage.FileCache
import svg.SvgDocument
import transcode.Transcoder
import kotlin.math.ceil
import okhttp3.OkHttpClient
import org.slf4j.ILoggerFactory
import android.content.Context
import android.graphics.Picture
import android.graphics.drawable.PictureDrawable
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import androidx.fragment.app.Fragment
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.security.MessageDigest
import java.util.Date
import java.util.Locale

/**
 * The variant is fixed at construction and only read by queryFrom, where it picks which temporal
 * lookup runs.
 */
class PreviewerUtils(@JvmField val variant: Int) : ILoggerFactory, DayLabelFormatter, TemporalQuery<Any?>, FileCache, RequestsFactory, ComponentCreator, Provider<Any>, KeyUpdater, TimeSource, BufferFactory, DataSourceInitializer, Transcoder {

    companion object {
        @JvmField
        var instance: PreviewerUtils? = null

        @JvmStatic
        fun addLogEntry(type: String, content: String, component: String) {
            // Each entry is stamped with the wall-clock time of the call as HH:mm:ss in the
            // default locale, so entries from different days cannot be told apart by time alone.
            BravoApp.logs.add(
                NetworkLog(
                    type,
                    content,
                    SimpleDateFormat(
                        "HH:mm:ss",
                        Locale.getDefault()
                    ).format(Date(System.currentTimeMillis())), component
                )
            )
        }

        @JvmStatic
        fun getAppContext(): Context {
            // Throws a NullPointerException if the application object or its context is not yet
            // available.
            return BravoApp.instance!!.applicationContext!!
        }

        @JvmStatic
        fun showMessage(messageId: Int) {
            val activity = BravoApp.currentActivity?.get()
            // Nothing happens unless the activity is still referenced and is a BravoActivity; the
            // id is then shown on its UI thread with an empty extra string.
            if (activity is BravoActivity) {
                val activity = BravoApp.currentActivity!!.get()!!
                (activity as BravoActivity).runOnUiThreadWithId(messageId, "")
            }
        }

        @JvmStatic
        fun getDataStore(): DataStore {
            var store = DataStore.instance
            // Created on the first call and stored back into DataStore.instance, so later calls
            // return that same store.
            if (store == null) {
                store = DataStore()
                DataStore.instance = store
            }
            return store
        }

        @JvmStatic
        fun getHttpClient(): OkHttpClient = BravoApp.okHttpClient

        @JvmStatic
        fun getJsonParser(): JsonFormat = BravoApp.jsonParser

        // Other names callers use.
        fun json() = getJsonParser()
        fun httpClient() = getHttpClient()
        fun storeConfig(app: AppConfig?, url: String?) = setCurrentApp(app, url)

        @JvmStatic
        fun isFlagSet(): Boolean = BravoApp.primaryFlag == true || BravoApp.secondaryFlag == true

        @JvmStatic
        fun saveConfig(configJson: ConfigEndpoint) {
            AppLog.i("App saved config in both cache and prefs")
            // The in-memory copy is replaced before the JSON is written, so readers of BravoApp
            // see the new config even if persisting fails.
            BravoApp.configEndpoint = configJson

            PageHelpers.saveScopedPref(
                getJsonParser().encodeToString(
                    ConfigEndpoint.serializer(),
                    configJson
                ), "config_endpoint_json"
            )
        }

        @JvmStatic
        fun setCurrentApp(app: AppConfig?, url: String?) {
            BravoApp.currentApp = app
            // A null url keeps the previously stored URL in memory and in preferences.
            url?.let {
                BravoApp.currentAppUrl = it
                PreferenceStore.putString("current_app_url", it)
            }
            // Runs after currentApp is assigned, so the stored JSON always matches the app just
            // set; a null app is saved as serialized null through the nullable serializer.
            PreferenceStore.putString(
                "current_json", getJsonParser().encodeToString(
                    AppConfig.serializer().nullable,
                    BravoApp.currentApp
                )
            )

            // The lookup maps are rebuilt only when the matching list exists, so a null app leaves
            // the old maps in place; with duplicate ids, associateBy keeps the last entry.
            app?.content?.navigation?.pages?.let { pages ->
                BravoApp.pagesById = pages.associateBy { it.id }.toMutableMap()
            }
            app?.content?.screens?.let { screens ->
                BravoApp.screensById = screens.associateBy { it.id }
            }
            app?.content?.resources?.let { resources ->
                BravoApp.resourcesById = resources.associateBy { it.id }.toMutableMap()
            }
        }

        @JvmStatic
        fun loadCometChatSettings(): CometChatSettings? {
            return try {
                // The cached settings are returned first; only on a cache miss is the versioned
                // preference read and parsed.
                BravoApp.cometChatSettings ?: run {
                    // A missing preference returns null right away and caches nothing, so the next
                    // call reads preferences again.
                    val jsonString =
                        PreferenceStore.getString(PageHelpers.versionedAppKey("cometchat_settings"))
                            ?: return null
                    val settings = getJsonParser().decodeFromString(
                        CometChatSettings.serializer(),
                        jsonString
                    )
                    BravoApp.cometChatSettings = settings
                    settings
                }

            } catch (e: Exception) {
                // A parse failure is logged and reported as null, leaving the cache empty.
                AppLog.w("CometChat settings are null: %s", e.localizedMessage)
                null
            }
        }

        @JvmStatic
        fun stopPreview() {
            BravoApp.previewPlayer?.let {
                // Acts only on a playing preview: it pauses, rewinds to position 0 and drops every
                // pending message on the handler, since a null token removes all of them.
                if (!it.isPaused) {
                    it.player.pause()
                    BravoApp.previewPlayer?.player?.seekTo(0)
                    BravoApp.previewPlayer?.handler?.removeCallbacksAndMessages(null)
                }
            }
        }

        /**
         * Binary search over the sorted, newline-separated suffix list in [bytes]
         * for the labels starting at [labelIndex]; returns the matching line or null.
         */
        @JvmStatic
        fun binarySearch(bytes: ByteArray, labels: Array<ByteArray>, labelIndex: Int): String? {
            // low and high are byte offsets into the list, not line indexes; each probe is snapped
            // back to the start of the line holding mid. The list must end with a newline, or the
            // scan for the line end runs past the array.
            var low = 0
            var high = bytes.size
            while (low < high) {
                var mid = (low + high) / 2
                // Step back to the newline before the middle entry.
                while (mid > -1 && bytes[mid] != '\n'.code.toByte()) {
                    mid--
                }
                val lineStart = mid + 1
                // Scanning starts one byte in, so every line is taken to hold at least one byte.
                var end = 1
                while (bytes[lineStart + end] != '\n'.code.toByte()) {
                    end++
                }
                val lineEnd = lineStart + end
                val publicSuffixLength = lineEnd - lineStart

                var currentLabelIndex = labelIndex
                var currentLabelByteIndex = 0
                var publicSuffixByteIndex = 0
                var expectDot = false
                var compareResult = 0
                // Compares the labels joined by dots, byte by byte, against the line. For labels
                // ["co","uk"] and the line "co.uk", the bytes c and o match, the label ends, a dot
                // is compared next, then u and k, and the loop stops at the line's end with a
                // result of 0.
                while (true) {
                    val byte0: Int
                    if (expectDot) {
                        byte0 = '.'.code
                        expectDot = false
                    } else {
                        // Masking with 0xff compares bytes as unsigned, so bytes above 127 sort
                        // after ASCII, matching the byte order of the list.
                        byte0 = labels[currentLabelIndex][currentLabelByteIndex].toInt() and 0xff
                    }
                    val byte1 = bytes[lineStart + publicSuffixByteIndex].toInt() and 0xff
                    compareResult = byte0 - byte1
                    if (compareResult != 0) break
                    publicSuffixByteIndex++
                    currentLabelByteIndex++
                    if (publicSuffixByteIndex == publicSuffixLength) break
                    if (labels[currentLabelIndex].size == currentLabelByteIndex) {
                        if (currentLabelIndex == labels.size - 1) break
                        currentLabelIndex++
                        expectDot = true
                        // Set to -1 because the increment after the dot comparison brings it to 0,
                        // the first byte of the next label.
                        currentLabelByteIndex = -1
                    }
                }

                if (compareResult < 0) {
                    // Moves the search window to the newline just before this line; a negative
                    // result means the labels sort before it, as "co" before "uk".
                    high = lineStart - 1
                } else if (compareResult > 0) {
                    low = lineEnd + 1
                } else {
                    // All compared bytes matched, so the shorter side sorts first. Labels ["co"]
                    // against the line "co.uk" leave 0 label bytes and 3 line bytes, so the search
                    // moves lower; equal counts mean an exact match.
                    val publicSuffixBytesLeft = publicSuffixLength - publicSuffixByteIndex
                    var labelBytesLeft = labels[currentLabelIndex].size - currentLabelByteIndex
                    for (i in currentLabelIndex + 1 until labels.size) {
                        labelBytesLeft += labels[i].size
                    }
                    if (labelBytesLeft < publicSuffixBytesLeft) {
                        high = lineStart - 1
                    } else if (labelBytesLeft > publicSuffixBytesLeft) {
                        low = lineEnd + 1
                    } else {
                        return String(bytes, lineStart, publicSuffixLength, StandardCharsets.UTF_8)
                    }
                }
            }
            return null
        }
    }

    /**
     * Always uses variant 16, which queryFrom handles in its final branch as the local-time
     * lookup.
     */
    constructor(callback: ErrorAlertClickListener) : this(16)

    fun getOrCreateChooser(context: Fragment): Chooser {
        return getDataStore().chooser ?: run {
            val chooser = Chooser()
            // Registration happens only when no chooser is stored yet, so repeated calls return
            // the stored chooser without registering a second callback.
            HexUtils.register(context, ChooserCallback(chooser, 1))
            getDataStore().chooser = chooser
            chooser
        }
    }

    fun logMessage(message: String) {
        Notifier.show(message)
    }

    override fun format(dateTime: DayOfWeek): CharSequence {
        // Gives the short day name in the default locale, for example MONDAY formats as "Mon"
        // under an English locale.
        return DateTimeFormatterBuilder()
            .appendText(ChronoField.DAY_OF_WEEK, TextStyle.SHORT)
            .toFormatter(
                Locale.getDefault()
            )
            .format(dateTime)
    }

    /**
     * Always returns null, for any key.
     */
    override fun cacheFile(key: CacheKey): File? = null

    override fun transformSvg(resource: ResourceHolder, options: CacheOptions): ResourceHolder {
        val svg = resource.get() as SvgDocument
        val viewBox = svg.root.viewBox
        val docWidth = svg.root.width
        val docHeight = svg.root.height

        // Size from the document's width/height, else scale one of them by the view box, else 512x512.
        val picture: Picture = when {
            // The document's own size is used only when both width and height exist and neither
            // has unit 9; each is rounded up to whole pixels.
            docWidth != null && docWidth.unit != 9 && docHeight != null && docHeight.unit != 9 -> {
                val width = ceil(docWidth.floatValue()).toInt()
                val height = ceil(docHeight.floatValue()).toInt()
                svg.renderToPicture(width, height)
            }

            docWidth != null && viewBox != null -> {
                val width = ceil(docWidth.floatValue()).toInt()
                // Height keeps the view box aspect ratio: width 100 with a 200 by 50 view box
                // gives ceil(100 * 50 / 200) = 25, rendering 100 by 25.
                val height = ceil(docWidth.floatValue() * viewBox.height / viewBox.width).toInt()
                svg.renderToPicture(width, height)
            }

            docHeight != null && viewBox != null -> {
                // Width keeps the view box aspect ratio: height 30 with a 40 by 20 view box gives
                // ceil(30 * 40 / 20) = 60, rendering 60 by 30.
                val width = ceil(docHeight.floatValue() * viewBox.width / viewBox.height).toInt()
                val height = ceil(docHeight.floatValue()).toInt()
                svg.renderToPicture(width, height)
            }

            else -> svg.renderToPicture(512, 512)
        }

        return DrawableHolder(PictureDrawable(picture))
    }

    override fun createBuffer(): Any {
        return BufferEntry()
    }

    /**
     * Adds nothing to the digest, so the value has no effect on keys built with it.
     */
    override fun updateDigest(
        keyWrapper: ByteArray,
        value: Any?,
        messageDigest: MessageDigest
    ) = Unit

    override fun getLogger(name: String): Logger {
        // Every logger name yields the same PendingSession instance.
        return PendingSession.instance
    }

    override fun getComponents(container: Container): Any? {
        return AnalyticsConnectorRegistrar.`_lambda$getComponents$0`(container)
    }

    override fun onRequestExecuted(key: CacheKey, executor: RequestExecutor) {

    }

    override fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    override fun createGlideRequests(
        glide: com.bumptech.glide.b_2,
        lifecycle: LifecycleSource?,
        treeNode: TreeNode?,
        context: Context?
    ): l_2 {
        return GlideRequests(glide, lifecycle, treeNode, context)
    }


    // The variant chosen at construction decides which lookup this instance performs.
    override fun queryFrom(accessor: TemporalAccessor): Any? {
        return when (variant) {
            2 -> {
                val zone = accessor.query(TemporalQueries.zoneId())
                // Returns only region-based zones; a plain ZoneOffset, or no zone at all, gives
                // null.
                if (zone != null && zone !is ZoneOffset) zone else null
            }

            // Variants 5 and 6 pass this same object to the accessor as the query and cast the
            // answer to the expected type.
            5 -> accessor.query(this@PreviewerUtils) as ZoneId?
            6 -> accessor.query(this@PreviewerUtils) as TemporalUnit?
            7 -> {
                if (accessor.isSupported(ChronoField.OFFSET_SECONDS)) {
                    // For example, an OFFSET_SECONDS value of 3600 gives the offset +01:00.
                    ZoneOffset.ofTotalSeconds(accessor.get(ChronoField.OFFSET_SECONDS))
                } else {
                    null
                }
            }

            else -> {
                // All other variants, 16 included, read the time of day: a NANO_OF_DAY of
                // 3,600,000,000,000 gives 01:00.
                if (accessor.isSupported(ChronoField.NANO_OF_DAY)) {
                    LocalTime.ofNanoOfDay(accessor.getLong(ChronoField.NANO_OF_DAY))
                } else {
                    null
                }
            }
        }
    }

    override fun get(): Any {
        val instance = RemoteConfigManager.getInstance()
        // The singleton is passed through Checks.withNonNullProvided before it is returned.
        Checks.withNonNullProvided(instance)
        return instance
    }

    @Throws(IOException::class)
    override fun setExtractorSource(
        extractor: MediaExtractor,
        source: Any?
    ) {
        // The source must be an AssetFileDescriptor, or the cast throws ClassCastException;
        // passing its start offset and length limits reading to the asset's own region of the
        // file.
        val afd = source as android.content.res.AssetFileDescriptor
        extractor.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
    }

    override fun setRetrieverSource(
        retriever: MediaMetadataRetriever,
        source: Any?
    ) {
        // Same rule as setExtractorSource: the source is cast to AssetFileDescriptor, and only its
        // offset and length region is given to the retriever.
        val afd = source as android.content.res.AssetFileDescriptor
        retriever.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
    }
}
