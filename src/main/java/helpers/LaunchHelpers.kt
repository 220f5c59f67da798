/*
 * Launch helpers: where the app comes from, build and tracking flags, request headers and a font
 * cache reset.
 */
package helpers

import android.content.Context
import app.deeplink.PreferenceStore
import app.utils.AppUtils
import app.utils.ResultUtils
import com.tormenix.previewer.BravoApp
import fonts.FontPaths
import model.AppConfig
import okhttp3.Request
import java.io.File

// The URL of the app to load: the one being opened, else the stored one.
fun appUrl(): String? = BravoApp.currentAppUrl ?: PreferenceStore.getString("current_app_url")

fun containsTag(tag: String, tags: List<String>): Boolean = tag in tags

fun isPreviewBuild(): Boolean = ResultUtils.isVisionBuild()

// An app opened by URL is loaded from the apps service.
fun isRemoteApp(): Boolean = appUrl()?.startsWith("http") == true

/**
 * Tracking stays on unless the tracking_disabled flag is set.
 */
fun isTrackingEnabled(context: Context): Boolean = !PreferenceStore.hasFlag("tracking_disabled")

// A cache is worth resetting only when an app was loaded and one is stored.
fun needsUpdate(app: AppConfig?): Boolean = app != null && PreferenceStore.getString("current_json") != null

fun newRequestBuilder(): Request.Builder = AppUtils.defaultHeaders()

// Drops the app's cached fonts so they are downloaded again.
fun resetCache(app: AppConfig?) {
    // Only the font files are deleted; a missing file is ignored, because File.delete then just
    // returns false.
    app?.details?.fonts?.forEach { File(FontPaths.localPath(it)).delete() }
}
