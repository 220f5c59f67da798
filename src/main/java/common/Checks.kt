/*
 * Shared helpers: a null check that throws, and a toast that can be requested from any thread.
 */
package common

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.previewer.utils.PreviewerUtils

object Checks {
    @JvmStatic
    fun withNonNullProvided(instance: Any?) {
        if (instance == null) throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
    }
}

object Notifier {
    @JvmStatic
    fun show(message: String) {
        // Posted to the main looper, because a toast must be shown from the main thread.
        Handler(Looper.getMainLooper()).post { Toast.makeText(PreviewerUtils.getAppContext(), message, Toast.LENGTH_SHORT).show() }
    }
}
