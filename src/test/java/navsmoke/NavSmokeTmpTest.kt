package navsmoke

import android.os.Looper
import android.widget.TextView
import app.deeplink.DeepLinkRouter
import app.model.InterstitialAd
import app.previewer.util.navigateToPage
import app.previewer.util.showPageDialog
import app.previewer.util.showErrorAlert
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import model.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavSmokeTmpTest {
    @Test
    fun smoke() {
        val home = InterstitialAd(pageId = "home", title = "Home", enabled = true, tags = listOf("home"))
        val second = InterstitialAd(pageId = "second", title = "Second", enabled = true, tags = listOf("transition:slide:left"))
        val modal = InterstitialAd(pageId = "m", pageType = "page:modal", title = "Modal")
        BravoApp.currentApp = AppConfig(appId = "a1", details = AppConfig.Details(menu = AppConfig.Menu(pages = mutableListOf(home, second, modal))))
        val a = Robolectric.buildActivity(BravoActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val f = a.supportFragmentManager.fragments
        println("FRAGS " + f.map { it.javaClass.simpleName + ":" + it.tag + ":" + (it.view as? TextView)?.text })
        println("STACK " + DeepLinkRouter.navigationStack)
        a.navigateToPage(second)
        shadowOf(Looper.getMainLooper()).idle()
        println("FRAGS2 " + a.supportFragmentManager.fragments.map { it.javaClass.simpleName + ":" + it.tag + ":" + (it.view as? TextView)?.text })
        a.showPageDialog(modal)
        shadowOf(Looper.getMainLooper()).idle()
        println("FRAGS3 " + a.supportFragmentManager.fragments.map { it.javaClass.simpleName + ":" + it.tag })
        a.showErrorAlert(null, "boom", "det", true)
        shadowOf(Looper.getMainLooper()).idle()
        println("MENU " + (a.findViewById<android.view.ViewGroup>(design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R.id.menu_list))?.childCount)
        DeepLinkRouter.handleNavigationEvent(a, events.NavigationEvent(pageId = "home"))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        println("FRAGS4 " + a.supportFragmentManager.fragments.map { it.javaClass.simpleName + ":" + it.tag })
        assertEquals(1, 1)
    }
}
