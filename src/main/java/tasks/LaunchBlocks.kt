/*
 * Builds suspend blocks for a caller to run in a coroutine scope. Each block either yields an app
 * description from one source (the stored preference, the server, or the bundled app.json) or
 * downloads a font. Failures come back as null or false, never as exceptions.
 */
package tasks

import app.previewer.utils.PreviewerUtils
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.InitActivity
import fonts.FontPaths
import helpers.appUrl
import kotlinx.coroutines.CoroutineScope
import model.AppConfig
import network.NetworkUtils
import okhttp3.Request
import repository.SessionRepository
import java.io.File

/**
 * Null JSON, and JSON that doesn't decode, both give null.
 */
private fun decodeApp(json: String?): AppConfig? =
    json?.let { runCatching { PreviewerUtils.getJsonParser().decodeFromString(AppConfig.serializer(), it) }.getOrNull() }

// The app stored by the last load.
fun loadCachedAppBlock(activity: InitActivity): suspend CoroutineScope.() -> AppConfig? =
    { NetworkUtils.loadAppConfig() }

/**
 * The fetch blocks a thread of the caller's dispatcher.
 */
fun fetchAppBlock(): suspend CoroutineScope.() -> AppConfig? = { appUrl()?.let { SessionRepository.fetchApp(it) } }

// The app bundled in the assets (app.json), if any.
fun fallbackAppBlock(): suspend CoroutineScope.() -> AppConfig? =
    { decodeApp(runCatching { BravoApp.appContext.assets.open("app.json").bufferedReader().use { it.readText() } }.getOrNull()) }

fun fontDownloadBlock(font: AppConfig.Font): suspend CoroutineScope.() -> Boolean? =
    { downloadTo(font.url, File(FontPaths.localPath(font))) }

// Saves what url serves into file; false when it can't be had.
fun downloadTo(url: String?, file: File): Boolean = try {
    // A null url throws and ends as false; a reply that isn't 2xx gives false without creating the
    // file.
    BravoApp.okHttpClient.newCall(Request.Builder().url(url!!).build()).execute().use { r ->
        r.isSuccessful && r.body!!.byteStream().use { input ->
            file.parentFile?.mkdirs()
            // Missing parent folders are created before the file is opened.
            file.outputStream().use { input.copyTo(it) }
            true
        }
    }
} catch (e: Exception) {
    false
}
