// Stand-in for Glide's GifDrawable: holds the GIF's bytes.
package drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Draws nothing, unlike GifDrawable, which draws frames.
 */
class AnimatedDrawable(@JvmField val bytes: ByteArray) : Drawable() {
    override fun draw(canvas: Canvas) {}
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
