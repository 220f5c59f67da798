/*
 * Loads the app description over HTTP and attaches it to a login session. A fetch happens only
 * when the session isn't loaded yet or a reload is asked for.
 */
package repository

import ads.LoginSession
import app.previewer.utils.PreviewerUtils
import com.tormenix.previewer.BravoApp
import helpers.appUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.AppConfig
import okhttp3.Request
import timber.log.Timber

object SessionRepository {
    // The app description at url, read whatever the status (an error body carries statusCode and message).
    fun fetchApp(url: String): AppConfig? = try {
        // execute blocks the calling thread, and use closes the response once the body has been
        // decoded.
        BravoApp.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use {
            PreviewerUtils.getJsonParser().decodeFromString(AppConfig.serializer(), it.body!!.string())
        }
    } catch (e: Exception) {
        Timber.e("Could not load app %s: %s", url, e.localizedMessage)
        null
    }

    // A loaded session is kept unless reload asks for a fresh one; null when the app can't be had. The fetch runs on IO.
    suspend fun fetchSession(session: LoginSession?, reload: Boolean = false): LoginSession? {
        if (!reload && session?.loaded == true) return session
        // Returns null when there is no app url, when the fetch fails, or when the body's
        // statusCode is anything other than 200. A missing statusCode counts as success.
        val app = appUrl()?.let { withContext(Dispatchers.IO) { fetchApp(it) } }?.takeIf { it.statusCode == null || it.statusCode == 200 } ?: return null
        // The given session is updated in place; a new session is made only when none was passed
        // in.
        return (session ?: LoginSession(null)).apply { this.app = app }
    }
}
