/*
 * Caches a remote animation file by its name, and checks a component's type.
 */
package views

import app.model.PageComponent
import app.previewer.utils.PreviewerUtils
import tasks.downloadTo
import java.io.File

fun hasType(component: PageComponent, type: String): Boolean = component.type == type

// Downloads a lottie or gif source into the cache dir once, so its page shows it offline.
class LottieLoader(private val source: Any) {
    fun run(): Boolean {
        val url = source.toString()
        val file = File(File(PreviewerUtils.getAppContext().cacheDir, "lotties"), url.substringAfterLast('/').substringBefore('?'))
        // If the file already exists, the download is skipped, so a changed file with the same
        // name is never fetched again.
        return file.exists() || downloadTo(url, file)
    }
}
