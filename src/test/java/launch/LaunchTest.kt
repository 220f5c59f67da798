package launch

import android.widget.TextView
import app.deeplink.DeepLinkRouter
import appsservice.AppsServiceServer
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun initActivityLoadsTheServedAppAndShowsItsStartPage() {
        val server = AppsServiceServer(File("stubs/appsservice/sample")).apply { start() }
        try {
            val shown = Launcher.launch(server, "https://apps-service.example/devices/apps/sample")
            assertTrue(shown is BravoActivity)
            assertEquals("sample", BravoApp.currentApp?.appId)
            assertEquals(listOf("home"), DeepLinkRouter.navigationStack.toList())
            val page = (shown as BravoActivity).supportFragmentManager.findFragmentById(R.id.container)
            assertEquals("Welcome", (page?.view as? TextView)?.text?.toString())
        } finally {
            server.stop()
        }
    }
}
