package app.maps

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import chooser.ChooserCallback
import okhttp3.Response

object HexUtils {
    // The body text of a response, null when there is none or it can't be read.
    @JvmStatic
    fun readBodyString(response: Response): String? = runCatching { response.body?.string() }.getOrNull()

    // Registers the chooser's result callback on the fragment and keeps the launcher in the chooser.
    @JvmStatic
    fun register(fragment: Fragment, callback: ChooserCallback) {
        callback.chooser.launcher = fragment.registerForActivityResult(ActivityResultContracts.GetContent(), callback)
    }
}
