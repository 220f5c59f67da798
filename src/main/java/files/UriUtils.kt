/*
 * File and install helpers that use the app's own storage and preferences.
 */
package files

import android.content.Context
import android.net.Uri
import app.deeplink.PreferenceStore
import java.io.File

object UriUtils {
    // True once after the installed build changed since the last launch: the cached app may be stale.
    fun shouldUpdateApp(context: Context): Boolean {
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
        val stored = PreferenceStore.getString("app_install_time")
        PreferenceStore.putString("app_install_time", installed)
        // Returns false on the first launch, when nothing is stored. The new time is written
        // before the comparison result is returned, so the next call returns false again.
        return stored != null && stored != installed
    }

    fun getWallpaperFile(context: Context): File? =
        File(context.filesDir, "wallpaper.png").takeIf { it.exists() }

    // Copies the content behind the uri into the cache dir; null when it cannot be read.
    fun fileFromUri(context: Context, uri: Uri): File? = try {
        // Named after the URI's last segment, so two picks with the same name overwrite each
        // other; with no segment, the name "picked" is used.
        val file = File(context.cacheDir, uri.lastPathSegment?.substringAfterLast('/') ?: "picked")
        // A null stream from the resolver also gives null.
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
            file
        }
    } catch (e: Exception) {
        null
    }
}
