/*
 * Thin static wrappers over app state. ResultUtils forwards to app.utils.ResultUtils and to the
 * stored auth token, and BravoUtils builds the loaded app's base URL and its requests through
 * AppUtils.
 */
package app.bravo.utils

import app.pages.AppPages
import app.pages.readAuthToken
import app.utils.AppUtils
import okhttp3.Request

object ResultUtils {
    @JvmStatic
    fun containsEnabled(options: List<String>): Boolean = "enabled" in options

    // The previewer has loaded an app (AppUtils' isPreviewerLoaded).
    @JvmStatic
    fun isOffline(): Boolean = app.utils.ResultUtils.isPreviewerLoaded()

    @JvmStatic
    fun shouldRestartApp(): Boolean = isOffline()

    @JvmStatic
    fun isDevBuild(): Boolean = app.utils.ResultUtils.isVisionBuild()

    // The previewer build takes the shared Firebase config.
    @JvmStatic
    val isEnabled: Boolean get() = isDevBuild()

    // The previewer's user holds a bearer token.
    @JvmStatic
    fun isAuthenticated(): Boolean = !readAuthToken().isNullOrEmpty()
}

object BravoUtils {
    // The loaded app's API base URL.
    @JvmStatic
    fun getAppKey(): String = "https://apps-service.example/apps/" + AppPages.appId()

    // mask 6: isVisionApp and isBundledApp take their defaults.
    @JvmStatic
    fun buildRequest(mask: Int, isVisionApp: Boolean?, isBundledApp: Boolean?, url: String): Request = AppUtils.getRequest(url)

    @JvmStatic
    fun defaultHeaders(): Request.Builder = AppUtils.defaultHeaders()
}
