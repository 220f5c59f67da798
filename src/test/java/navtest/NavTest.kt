package navtest

import android.content.ClipboardManager
import android.content.DialogInterface.*
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.*
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.animation.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat.START
import app.deeplink.DeepLinkRouter as D
import app.maps.MapListenerStub
import app.model.*
import app.pages.*
import app.previewer.util.*
import app.previewer.utils.PreviewerUtils
import app.session.*
import appsservice.AppsServiceServer
import com.google.android.gms.internal.maps.zzad
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.*
import com.tormenix.previewer.fragments.BottomSheetFragment
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import events.*
import model.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tasks.ActivityTask
import java.io.File
import java.time.Duration
import java.util.Locale

const val L = "https://l.example/apps/nav/b"
const val BARE = "https://apps-service.appbuilder.example/devices/apps/"
const val APP = """{"appId":"nav","details":{"featureFlags":{"services":["analytics"]},"menu":{"type":"menu:drawer","rootPages":[{"id":"home"}],
"components":[{"pageId":"b","name":"B"}],"pages":[{"id":"home","enabled":true,"tags":["home"]},
{"id":"b","enabled":true,"transition":{"type":"slide","direction":"up"}},{"id":"$L"},{"id":"s","type":"page:swipe"},
{"id":"m","type":"page:modal","url":"{\"closeButton\":false}","components":[{"image":"{\"height\":300}"}]},
{"id":"t","type":"page:modal","isTall":true},{"id":"p","type":"page:popup","url":"{\"title\":\"Pop\"}"},{"id":"login","type":"page:login"},
{"id":"i","target":"b","tags":["dev:page-interstitial"]},{"id":"menu","type":"menu:list"},{"id":"c","type":"page:chat:conversations"},
{"id":"w","url":"https://w.example"},{"id":"ld","state":"loading","tags":["transition:push:left"]}]}}}"""

@RunWith(RobolectricTestRunner::class)
open class NavTestBase {
    lateinit var s: AppsServiceServer
    lateinit var a: BravoActivity
    val fm get() = a.supportFragmentManager
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun act() { a = Robolectric.buildActivity(BravoActivity::class.java).setup().get(); idle() }
    fun pg(id: String) = com.bumptech.glide.d_2.p(id)!!
    fun cur() = fm.findFragmentById(R.id.container) as PageFragment?
    fun shown() = cur()?.page?.id
    fun msg() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    fun v(id: Int) = a.findViewById<View>(id)!!
    fun str(id: Int) = a.getString(id)
    fun ev(e: NavigationEvent, ms: Long = 200) { D.handleNavigationEvent(a, e); idle(ms) }
    fun next() = shadowOf(a).nextStartedActivity
    fun load(json: String) = PreviewerUtils.setCurrentApp(BravoApp.jsonParser.decodeFromString(AppConfig.serializer(), json), null)
    fun until(c: () -> Boolean) { for (i in 0..200) { idle(); if (c()) return; Thread.sleep(20) } }

    @Before fun up() {
        s = AppsServiceServer(createTempDir().also { File(it, "nav.json").writeText(APP) }).apply { start() }
        System.setProperty("bravo.services.url", s.url())
        BravoApp.okHttpClient = BravoApp.buildHttpClient()
        load(APP); saveScopedPref(true, "app_user_logged_in"); D.reset(); D.postLoginShown = false
        act()
    }

    @After fun down() { s.stop(); app.utils.ResultUtils.visionBuild = false; app.utils.AppUtils.previewerEnabled = false }

}
@RunWith(RobolectricTestRunner::class)
class NavTest : NavTestBase() {
    // Job 1: outside dev builds the linked page opens; logged out, the fallback page; an invalid id does nothing
    @Test fun deepLinkOpensPage() {
        D.handleDeepLink(a, "https://l.example/x"); idle(300)
        assertEquals("home", shown())
        D.handleDeepLink(a, L); idle(200)
        assertEquals(L, shown())
        saveScopedPref(false, "app_user_logged_in")
        D.handleDeepLink(a, L); idle()
        assertEquals("login", shown())
    }

    // Job 1, dev builds: authentication, the HEAD access check's answers, and the loaded-app rule
    @Test fun deepLinkAccessCheck() {
        app.utils.ResultUtils.visionBuild = true
        D.handleDeepLink(a, BARE + "nav")
        assertEquals(str(R.string.deeplink_another_app_already_loaded), msg())
        D.handleDeepLink(a, "https://l.example/apps/other/b")
        assertEquals(str(R.string.deeplink_app_needs_to_be_loaded), msg())
        saveAppPref("t", "auth_token")
        D.handleDeepLink(a, BARE + "other")
        until { msg() == str(R.string.deeplink_no_access) }
        assertEquals(str(R.string.deeplink_no_access), msg())
        app.utils.AppUtils.previewerEnabled = true
        D.handleDeepLink(a, BARE + "other"); until { a.isFinishing }
        assertEquals(BravoActivity::class.java.name, next().component!!.className)
        app.utils.AppUtils.previewerEnabled = false
        act(); D.handleDeepLink(a, BARE + "nav"); until { s.trackingBatches.size > 0 && shadowOf(a).peekNextStartedActivity() != null }
        assertTrue(s.trackingBatches[0].body.toString().contains("App Previewed"))
        next().run { assertEquals("b", getStringExtra("page_id")); assertEquals(BARE + "nav", getStringExtra("new_app_url")) }
        load(APP.replace("dev:page-interstitial", "x")); D.handleDeepLink(a, BARE + "nav"); until { a.isFinishing }
        assertEquals(InitActivity::class.java.name, next().component!!.className)
    }

    // Job 2: the event's page is pushed 200 ms later, after the back stack is cleared and the modal dismissed
    @Test fun navigationEvent() {
        ev(NavigationEvent(pageId = "b")); a.showPageDialog(pg("m")); idle()
        ev(NavigationEvent(pageId = "s", tag = "m"))
        assertNull(fm.findFragmentByTag("m")); assertEquals(1, fm.backStackEntryCount); assertEquals("s", shown())
    }

    // Job 2 rules: ignored while navigationEnabled; a target in the stack; the start page; already on the page
    @Test fun navigationEventRules() {
        D.navigationEnabled = true; ev(NavigationEvent(pageId = "b")); D.navigationEnabled = false
        assertEquals("home", shown())
        a.showPageDialog(pg("p")); idle()
        ev(NavigationEvent(pageId = "home", active = false, flag = false, tag = "p"))
        assertNull(fm.findFragmentByTag("p")); assertEquals("home", BravoApp.logs.last().content)
        val home = cur(); a.showPageDialog(pg("p")); idle()
        ev(NavigationEvent(pageId = "home", active = false, flag = false))
        assertNotSame(home, cur()); assertNotNull(fm.findFragmentByTag("p"))
        ev(NavigationEvent(pageId = "home"), 500); a.drawerLayout!!.computeScroll(); assertTrue(a.drawerLayout!!.isDrawerVisible(START))
        ev(NavigationEvent(pageId = "b")); ev(NavigationEvent(pageId = "b", active = false))
        assertEquals(0, fm.backStackEntryCount); assertEquals("home", shown())
        load(APP.replace("menu:drawer", "menu:modal")); ev(NavigationEvent(pageId = "home"))
        assertEquals("menu", (fm.findFragmentByTag("home") as BottomSheetFragment).page!!.id)
    }

    // Job 3: the page opens with its transition, joins the stacks and selects its menu item
    @Test fun openPageAndSelectMenu() {
        D.openPageAndSelectMenu(a, pg("b")); fm.executePendingTransactions()
        assertEquals("b", shown()); assertTrue(cur()!!.view!!.animation is TranslateAnimation)
        assertEquals(listOf("home", "b"), D.navigationStack); assertEquals(2, D.navigationCount); assertEquals(1, fm.backStackEntryCount)
        assertEquals("B", com.bumptech.glide.c.selectedItem); assertTrue(v(R.id.menu_list).findViewWithTag<View>("b").isSelected)
    }

    // Job 3 rules: swipe pages, animations by tag and for web pages, the loading top bar, chat, post-login back stack, pushFragment
    @Test fun pageRules() {
        D.openPage(a, pg("s")); idle(); assertTrue(cur() is SwipeFragment)
        D.openPageAndSelectMenu(a, pg("w")); fm.executePendingTransactions()
        assertTrue(cur()!!.view!!.animation is AlphaAnimation); assertEquals(View.GONE, v(R.id.top_bar).visibility)
        a.navigateToPage(pg("ld")); fm.executePendingTransactions(); assertTrue(cur()!!.view!!.animation is TranslateAnimation)
        BravoApp.cometChatSettings = config.CometChatSettings(); D.openPage(a, pg("c")); BravoApp.cometChatSettings = null
        assertTrue(next().getBooleanExtra("is_chat", false))
        D.postLoginShown = true; a.navigateToPage(pg("b")); idle()
        assertEquals(0, fm.backStackEntryCount); assertEquals(5, D.navigationStack.size)
        a.pushFragment(createScreenModel(pg("s"))); idle()
        assertEquals(1, fm.backStackEntryCount); assertEquals(6, D.navigationCount)
    }

    // Job 4: a modal page shows as a bottom sheet with its peek height, others as a titled dialog; lookups, child pages
    @Test fun pageDialogs() {
        a.showPageDialog(pg("m")); a.showPageDialog(pg("t")); a.showPageDialog(pg("p")); idle()
        (fm.findFragmentByTag("m") as BottomSheetFragment).run { assertEquals(300, peekHeight); assertFalse(dismissible) }
        (fm.findFragmentByTag("t") as BottomSheetFragment).run { assertEquals((90 * app.deeplink.DensityHolder.screenHeight / 100f).toInt(), peekHeight); assertTrue(dismissible) }
        val p = fm.findFragmentByTag("p") as PageDialogFragment
        assertEquals("Pop", p.title); assertSame(p.dialogView, a.findTopDialogView()); assertEquals("home", a.findLastBravoFragment()!!.page!!.id)
        D.showChildFragment(p, ChildFragmentEvent("b")); idle()
        assertEquals("b", (p.childFragmentManager.findFragmentById(R.id.container) as PageFragment).page!!.id)
    }

    // Job 5: the modal's extras, the long-press screen, a new app
    @Test fun otherScreens() {
        a.openModal("b"); next().run { assertEquals("b", getStringExtra("page_id")); assertTrue(getBooleanExtra("is_menu", false)) }
        a.openModal("b", false); assertFalse(next().hasExtra("is_menu"))
        a.openModal("b", interstitialUrl = "u")
        next().run { assertFalse(getBooleanExtra("is_menu", true)); assertTrue(getBooleanExtra("is_interstitial", false)); assertEquals("u", getStringExtra("new_app_url")) }
        a.openLongPressActivity(); assertEquals(LongPressActivity::class.java.name, next().component!!.className)
        a.openNewApp(null, true); assertFalse(a.isFinishing)
        a.openNewApp("u", true); assertTrue(next().getBooleanExtra("is_app_previewed", false)); assertTrue(a.isFinishing)
    }

    // Job 6: the error alert's defaults and buttons, the other alerts, the loading view
    @Test fun alerts() {
        a.showErrorAlert(null, null, "d", false)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(str(R.string.error_loading_app), d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(str(R.string.alert_generic_error), msg())
        d.getButton(BUTTON_NEGATIVE).performClick(); idle()
        assertEquals("d", a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        a.showAlertWithDetail(R.string.alert_ok_button_text, "x"); assertEquals("OK\nx", msg())
        a.showMessageAlert(true, "Load failed", "timeout"); idle(); assertEquals("Load failed: timeout", msg())
        PreviewerUtils.showMessage(R.string.deeplink_no_access); assertEquals(str(R.string.deeplink_no_access), msg())
        var done: Boolean? = null
        a.setLoadingVisible(true); assertEquals(View.VISIBLE, a.loadingLayout!!.visibility)
        a.showLoadingDialog(loading.LoadingDialog { done = it }, "m", false); idle()
        assertEquals(false, done); assertEquals(View.GONE, a.loadingLayout!!.visibility); assertEquals("m", msg())
        a.showSimpleErrorAlert("e"); (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick(); idle()
        assertTrue(a.isFinishing)
        val n = ShadowDialog.getShownDialogs().size; a.showAlert("z"); assertEquals(n, ShadowDialog.getShownDialogs().size)
    }
}
