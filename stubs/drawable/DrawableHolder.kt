// Stands in for Glide's SimpleResource.
package drawable

import android.graphics.drawable.PictureDrawable

class DrawableHolder(private val drawable: PictureDrawable) : resource.ResourceHolder {
    override fun get(): Any = drawable
}
