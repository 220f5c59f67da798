/*
 * Small page helpers: opening the chat as a ModalActivity with is_chat set, a stored screen
 * height, and redrawing a page after its location arrives.
 */
package app.deeplink

import android.content.Intent
import android.location.Location
import app.previewer.util.refreshCurrentPage
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import com.tormenix.previewer.activities.ModalActivity
import logging.Logger
import model.Page

object ChatNavigation {
    @JvmStatic
    fun openChat(activity: BravoActivity) = activity.startActivity(Intent(activity, ModalActivity::class.java).putExtra("is_chat", true))
}

object DensityHolder {
    @JvmField
    var screenHeight = android.content.res.Resources.getSystem().displayMetrics.heightPixels
}

// Keeps the location the page asked for and shows the page again with it
fun locationUpdate(activity: BravoActivity, page: Page, location: Location, purpose: String?) {
    // Set first, so it is in place by the time refreshCurrentPage runs.
    BravoApp.lastLocation = location
    Logger.info("Location for page %s: %s", page.id, purpose)
    activity.refreshCurrentPage()
}
