/*
 * Runs a deferred navigation to a page on the main screen.
 */
package fragments

import app.deeplink.DeepLinkRouter
import app.pages.AppPages
import com.tormenix.previewer.activities.BravoActivity
import events.NavigationEvent

typealias BravoFragment = app.session.BravoFragment

// Kind 4 (the only one used): the delayed navigation to the event's url or page id
class NavigationRunnable(kind: Int, private val event: NavigationEvent, private val activity: BravoActivity) : Runnable {
    /**
     * A url, when set, is used as the page key instead of pageId.
     */
    override fun run() = DeepLinkRouter.openPageAndSelectMenu(activity, AppPages.findPage(event.url ?: event.pageId))
}
