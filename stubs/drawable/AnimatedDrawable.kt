// Stand-in for Glide's GifDrawable: holds the GIF's bytes and draws its first frame.
package drawable

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class AnimatedDrawable(@JvmField val bytes: ByteArray) : Drawable() {
    private val frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    override fun draw(canvas: Canvas) {
        frame?.let { canvas.drawBitmap(it, null, bounds, null) }
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
