/*
 * Downloads the app's missing font files one at a time during startup and skips any font whose URL
 * contains "figma". Each download runs on the IO dispatcher in the caller's scope and is awaited
 * before the next font begins. A failed download is only logged and does not stop the loop.
 */
package tasks

import com.tormenix.previewer.activities.InitActivity
import fonts.FontPaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import model.AppConfig
import timber.log.Timber
import java.io.File

class FontCacheTask(private val app: AppConfig?, private val initActivity: InitActivity) {
    suspend fun run(coroutineScope: CoroutineScope) {
        app?.details?.fonts?.forEach {
            val file = File(FontPaths.localPath(it))
            // A null URL does not count as figma, so such a font is still attempted when its file
            // is missing.
            if (!file.exists() && it.url?.contains("figma", ignoreCase = false) != true) {
                val coroutine = coroutineScope.async(
                    Dispatchers.IO,
                    block = fontDownloadBlock(it)
                )
                val fontDownloaded = coroutine.await()
                // A null result is treated as a failure, the same as false.
                if (fontDownloaded != true) {
                    Timber.e(
                        "Error caching FONTS: Error downloading %s",
                        it.url
                    )
                }

            } else if (it.url?.contains("figma", false) == true) {
                Timber.d(
                    "ASSETCACHING FONTS: Font is custom (can't  be downloaded): %s",
                    it.url
                )
            }
        }
    }
}
