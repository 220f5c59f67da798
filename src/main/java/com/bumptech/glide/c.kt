package com.bumptech.glide

import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.widget.ImageView
import app.previewer.utils.PreviewerUtils
import model.AssetRef
import com.tormenix.previewer.BravoApp
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import model.InterstitialAd

// The menu's state and lookups; n is kotlinx-serialization's nullable.
object c {
    // The selected menu item's name.
    @JvmField
    var selectedItem: String? = null

    @JvmStatic
    fun m(): String? = BravoApp.currentApp?.details?.menu?.type

    // The menu is a side drawer.
    @JvmStatic
    fun a(): Boolean = m() == "menu:drawer"

    // The menu's own page.
    @JvmStatic
    fun l(): InterstitialAd? = BravoApp.currentApp?.details?.menu?.pages?.find { it.type?.startsWith("menu:") == true }

    @JvmStatic
    fun u(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun i(name: String?) {
        selectedItem = name
    }

    // A page was refreshed.
    @JvmStatic
    fun j(pageId: String?) = PreviewerUtils.addLogEntry("refresh", pageId ?: "", "page")

    @JvmStatic
    fun <T : Any> n(serializer: KSerializer<T>): KSerializer<T?> = serializer.nullable

    // Shows a component's local media in its image view: a video as its thumbnail, else the image.
    @JvmStatic
    fun E(view: ImageView, url: String?, name: String?, type: String, style: Any?, layout: Any?, action: Any?, source: AssetRef,
          tint: Any?, a: Boolean, b: Boolean, c: Any?, d: Any?, e: Boolean, f: Any?) {
        view.setImageBitmap(if (type == "component:input-video") ThumbnailUtils.createVideoThumbnail(source.path, MediaStore.Images.Thumbnails.MINI_KIND)
            else BitmapFactory.decodeFile(source.path))
        view.contentDescription = name
    }
}
