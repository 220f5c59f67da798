/*
 * Acts as a Runnable that performs one action on a BravoActivity, picked by an integer kind: 0
 * goes back, 1 calls refreshCurrentPage, 2 sets the wallpaper bitmap as the background, and any
 * other value refreshes the content layout.
 */
package tasks

import android.graphics.drawable.BitmapDrawable
import com.tormenix.previewer.activities.BravoActivity
import files.UriUtils
import app.previewer.util.refreshCurrentPage
import views.refreshLayout

// Runs one UI action on a BravoActivity, chosen by kind
class ActivityTask(val activity: BravoActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> activity.onBackPressed()
            1 -> activity.refreshCurrentPage()
            2 -> {
                // Without a wallpaper file the task ends here, and the background stays as it was.
                val wallpaperUri = UriUtils.getWallpaperFile(activity) ?: return
                activity.backgroundView?.background = BitmapDrawable(
                    activity.resources,
                    activity.loadBitmap(wallpaperUri.absolutePath)
                )
            }
            3 -> activity.contentLayout?.apply { refreshLayout(this) }
            4 -> activity.contentLayout?.apply { refreshLayout(this) }
            5 -> activity.contentLayout?.apply { refreshLayout(this) }
            else -> activity.contentLayout?.apply { refreshLayout(this) }
        }
    }
}
