/*
 * Small helpers for views and window layout parameters.
 */
package ui

import android.view.View
import android.view.WindowManager

object CommonUtils {
    fun hide(view: View) {
        // GONE also removes the view from layout, which INVISIBLE does not.
        view.visibility = View.GONE
    }
}

// Lets the window draw into the display cutout (API 28+)
fun WindowManager.LayoutParams.setCutoutMode() {
    layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
}
