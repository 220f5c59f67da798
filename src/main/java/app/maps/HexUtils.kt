/*
 * Reads a response body as text, giving null instead of throwing, and registers a chooser's
 * GetContent launcher on a fragment.
 */
package app.maps

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import chooser.ChooserCallback
import okhttp3.Response

object HexUtils {
    @JvmStatic
    fun readBodyString(response: Response): String? = runCatching { response.body?.string() }.getOrNull()

    @JvmStatic
    fun register(fragment: Fragment, callback: ChooserCallback) {
        // As with any registerForActivityResult call, this must run before the fragment is
        // started.
        callback.chooser.launcher = fragment.registerForActivityResult(ActivityResultContracts.GetContent(), callback)
    }
}
