/*
 * A Runnable that makes the activity's loading layout visible when it runs.
 */
package loaders

import android.view.View
import com.tormenix.previewer.activities.BravoActivity

// Kind 1 (the only one used): shows the loading view
class LoadingRunnable(private val activity: BravoActivity, kind: Int) : Runnable {
    override fun run() {
        // Nothing happens when the activity has no loading layout.
        activity.loadingLayout?.visibility = View.VISIBLE
    }
}
