// Stands in for the Pandora debug tool's screen launcher; the tool is not in this build, so only the request is kept.
package tech.linjiang.pandora.ui

import android.content.Context

object Dispatcher {
    @JvmField var lastStarted: Int? = null

    @JvmStatic fun start(context: Context, type: Int) { lastStarted = type }
}
