/*
 * Makes a view measure, lay out and draw again.
 */
package views

import android.view.View

fun refreshLayout(view: View) {
    view.requestLayout()
    view.invalidate()
}
