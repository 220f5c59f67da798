/*
 * Routes a page-open request to BravoActivity.openModal and passes url on as the interstitial url.
 */
package navigation

import app.previewer.util.openModal
import com.tormenix.previewer.activities.BravoActivity

object Navigation {
    // Shows the interstitial page, then the app at url
    fun openPage(activity: BravoActivity, target: String?, isPreviewer: Boolean, url: String, kind: Int) =
        activity.openModal(target, isPreviewer = isPreviewer, interstitialUrl = url)
}
