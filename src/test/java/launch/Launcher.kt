/*
 * Drives a real launch under Robolectric and prints an outline of the screen it ends on. The run
 * serves a data directory over a local server, polls InitActivity through the main looper until it
 * hands off or finishes, then builds the next activity and walks its view tree.
 */
package launch

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import appsservice.AppsServiceServer
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.InitActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

// The README's start command: the host's part only. Serves the sample app from the apps-service replacement, points
// the app's service hosts at it, starts InitActivity and prints what the screen that the app reaches holds.
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        // The launch.data and launch.app system properties override the served directory and app
        // id. The server is started before its URL is handed to the app.
        val server = AppsServiceServer(File(System.getProperty("launch.data", "stubs/appsservice/sample"))).apply { start() }
        val shown = launch(server, "https://apps-service.example/devices/apps/" + System.getProperty("launch.app", "sample"))
        println("Screen: ${shown.javaClass.simpleName}")
        println(describe(shown.window.decorView, ""))
        server.stop()
    }

    companion object {
        // Starts InitActivity on the app at url, runs the launch, and returns the activity it ends on.
        fun launch(server: AppsServiceServer, url: String): android.app.Activity {
            // The property is set before the client is rebuilt, so the new client is built after
            // the services URL points at the local server.
            System.setProperty("bravo.services.url", server.url())
            BravoApp.okHttpClient = BravoApp.buildHttpClient()
            val intent = Intent(BravoApp.appContext, InitActivity::class.java).putExtra("new_app_url", url)
            val init: ActivityController<InitActivity> = Robolectric.buildActivity(InitActivity::class.java, intent).setup()
            val app = shadowOf(BravoApp.instance)
            var next: Intent? = null
            // Polls up to 100 times, 100 ms apart, for about 10 s in total. Each pass runs queued
            // main-thread work, then stops on a started activity or a finishing InitActivity. The
            // sleep gives background loading time to complete.
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                next = app.peekNextStartedActivity()
                if (next != null || init.get().isFinishing) break
                Thread.sleep(100)
            }
            // Consumes the started intent. If there is none, the launch stayed on InitActivity,
            // and that activity is returned.
            next = app.nextStartedActivity ?: return init.get()
            // The next activity is built from the class named in the intent, and the looper is
            // idled once more so its first posted work runs.
            val shown = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            return shown
        }

        /**
         * Hidden or gone views return empty text, which drops their whole subtree. A view gets its
         * own line only with text or an id, and children of a skipped view keep the parent's
         * indent, so the outline stays compact.
         */
        fun describe(v: View, indent: String): String {
            if (v.visibility != View.VISIBLE) return ""
            val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
            val own = if (text.isNotEmpty() || v.id != View.NO_ID) "$indent${v.javaClass.simpleName}$text\n" else ""
            val next = if (own.isEmpty()) indent else "$indent  "
            return own + if (v is ViewGroup) (0 until v.childCount).joinToString("") { describe(v.getChildAt(it), next) } else ""
        }
    }
}
