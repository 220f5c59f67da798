/*
 * A Runnable that, depending on kind, either re-renders a page fragment or resets local data.
 */
package ui

import androidx.fragment.app.Fragment
import app.previewer.util.setLoadingVisible
import app.session.BravoFragment

// Kind 0: shows a page fragment's page again; kind 4: clears the local databases and shows the loading view
class PageRunnable(private val fragment: Fragment, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // Kind 0 expects a BravoFragment and clears refreshing only after render returns.
            0 -> (fragment as BravoFragment).run { render(); refreshing = false }
            // A fragment with no activity skips the reset, and kinds other than 0 and 4 do
            // nothing.
            4 -> fragment.activity?.run { databaseList().forEach { deleteDatabase(it) }; setLoadingVisible(true) }
        }
    }
}
