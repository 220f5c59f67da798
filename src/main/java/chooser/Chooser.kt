/*
 * Connects a content chooser to the main screen. Chooser holds a launcher that callers set, and
 * DataStore.instance is a settable process-wide slot for one Chooser. ChooserCallback sends the
 * picked Uri to a PickerAndLoginCallbacks built for the current activity.
 */
package chooser

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import tasks.PickerAndLoginCallbacks

// A content chooser: its launcher.
class Chooser {
    @JvmField
    var launcher: ActivityResultLauncher<String>? = null
}

// The chosen content goes on to the picked-media path of the current BravoActivity
class ChooserCallback(@JvmField val chooser: Chooser, variant: Int) : ActivityResultCallback<Uri?> {
    /**
     * The result is dropped when the weak activity reference is cleared or the current activity is
     * not a BravoActivity.
     */
    override fun onActivityResult(result: Uri?) {
        (BravoApp.currentActivity?.get() as? BravoActivity)?.let { PickerAndLoginCallbacks(it).onActivityResult(result) }
    }
}

// The process-wide holder of the chooser.
class DataStore {
    @JvmField
    var chooser: Chooser? = null

    companion object {
        @JvmField
        var instance: DataStore? = null
    }
}
