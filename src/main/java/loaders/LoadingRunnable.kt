package loaders

import android.view.View
import com.tormenix.previewer.activities.BravoActivity

// Kind 1: shows the loading view
class LoadingRunnable(private val activity: BravoActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) activity.loadingLayout?.visibility = View.VISIBLE
    }
}
