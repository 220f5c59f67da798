package chooser

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher

// A content chooser: its launcher.
class Chooser {
    @JvmField
    var launcher: ActivityResultLauncher<String>? = null
}

class ChooserCallback(@JvmField val chooser: Chooser, variant: Int) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) = Unit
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
