/*
 * Highlights the drawer menu entry of a link's page in the current activity.
 */
package components

import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.tormenix.previewer.BravoApp
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import app.model.Link

object AnimationController {
    // Marks the drawer entry of the item's page as selected and fades it in
    @JvmStatic
    fun applyAnimation(item: Link) {
        // Does nothing when there is no current activity or it has no menu_list.
        val list = BravoApp.currentActivity?.get()?.findViewById<ViewGroup>(R.id.menu_list) ?: return
        for (i in 0 until list.childCount) list.getChildAt(i).run {
            // Every other entry is deselected, so only the matching one stays selected and
            // animates.
            isSelected = tag == item.pageId
            if (isSelected) startAnimation(AnimationUtils.loadAnimation(list.context, R.anim.fade_in))
        }
    }
}
