package chooser

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher

// A content chooser: its launcher and the last item chosen.
class Chooser {
    @JvmField
    var launcher: ActivityResultLauncher<String>? = null
    @JvmField
    var result: Uri? = null
}

class ChooserCallback(@JvmField val chooser: Chooser, @JvmField val variant: Int) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(result: Uri?) {
        chooser.result = result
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
