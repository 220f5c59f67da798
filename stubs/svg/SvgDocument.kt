// Stands in for AndroidSVG's SVG: the root's view box and size, and rendering to a Picture of a size.
package svg

import android.graphics.Picture

class SvgDocument(@JvmField val root: Root) {
    class Root(@JvmField val viewBox: Box?, @JvmField val width: Length?, @JvmField val height: Length?)

    class Box(@JvmField val width: Float, @JvmField val height: Float)

    // unit: 1 px, 9 percent.
    class Length(@JvmField val value: Float, @JvmField val unit: Int = 1) {
        fun floatValue(): Float = value
    }

    /**
     * Records a blank picture; AndroidSVG draws the document into it.
     */
    fun renderToPicture(width: Int, height: Int): Picture = Picture().apply {
        beginRecording(width, height)
        endRecording()
    }
}
