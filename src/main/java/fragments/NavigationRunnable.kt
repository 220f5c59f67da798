package fragments

import app.deeplink.DeepLinkRouter
import com.tormenix.previewer.activities.BravoActivity
import events.NavigationEvent

typealias BravoFragment = app.session.BravoFragment

// Kind 4 (the only one used): the delayed navigation to the event's url or page id
class NavigationRunnable(kind: Int, private val event: NavigationEvent, private val activity: BravoActivity) : Runnable {
    override fun run() = DeepLinkRouter.openPageAndSelectMenu(activity, com.bumptech.glide.d_2.p(event.url ?: event.pageId))
}
