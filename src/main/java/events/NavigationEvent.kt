package events

import android.os.Bundle

// A request to show a page: tag names a modal or popup page, active/flag keep the current page when false
class NavigationEvent(
    val pageId: String? = null,
    val url: String? = null,
    fromDeepLink: Boolean = false,
    val active: Boolean? = null,
    val flag: Boolean? = null,
    val tag: String? = null
)

// A page to show inside a dialog, keyed by its id
class ChildFragmentEvent(val key: String, val args: Bundle? = null)
