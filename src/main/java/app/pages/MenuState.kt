/*
 * Keeps the selected menu item and answers questions about the current app's menu. It also logs
 * page refreshes and draws a component's local media into an image view. Lookups give null or
 * false when no app is loaded.
 */
package app.pages

import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.widget.ImageView
import app.previewer.utils.PreviewerUtils
import model.AssetRef
import com.tormenix.previewer.BravoApp
import model.Page

// The menu's state and lookups.
object MenuState {
    // The selected menu item's name.
    @JvmField
    var selectedItem: String? = null

    @JvmStatic
    fun menuType(): String? = BravoApp.currentApp?.details?.menu?.type

    // The menu is a side drawer.
    @JvmStatic
    fun isDrawerMenu(): Boolean = menuType() == "menu:drawer"

    // The menu's own page.
    @JvmStatic
    fun menuPage(): Page? = BravoApp.currentApp?.details?.menu?.pages?.find { it.type?.startsWith("menu:") == true }

    @JvmStatic
    fun selectItem(name: String?) {
        selectedItem = name
    }

    // A page was refreshed.
    @JvmStatic
    fun logRefresh(pageId: String?) = PreviewerUtils.addLogEntry("refresh", pageId ?: "", "page")

    // Shows a component's local media in its image view: a video as its thumbnail, else the image.
    @JvmStatic
    fun showLocalMedia(view: ImageView, url: String?, name: String?, type: String, style: Any?, layout: Any?, action: Any?, source: AssetRef,
          tint: Any?, a: Boolean, b: Boolean, c: Any?, d: Any?, e: Boolean, f: Any?) {
        // Only "component:input-video" gets a thumbnail; any other type is decoded as an image
        // from the same path, which gives null if it can't be read.
        view.setImageBitmap(if (type == "component:input-video") ThumbnailUtils.createVideoThumbnail(source.path, MediaStore.Images.Thumbnails.MINI_KIND)
            else BitmapFactory.decodeFile(source.path))
        view.contentDescription = name
    }
}
