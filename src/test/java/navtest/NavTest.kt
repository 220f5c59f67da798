/*
 * Drives the navigation layer end to end under Robolectric, covering deep links, navigation
 * events, page opening, dialogs, alerts, window helpers, activity tasks, localized text and map
 * marker clicks. Each test starts from up(), which serves the APP config from a local
 * AppsServiceServer, loads it as the current app, marks the user logged in, resets router state
 * and builds a BravoActivity. Tests then act on that activity or the DeepLinkRouter and advance
 * the main looper with idle() or until() before asserting on fragments, dialogs or started
 * intents. down() clears the static state the tests change so that later tests start clean.
 */
package navtest

import android.content.ClipboardManager
import android.content.DialogInterface.*
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.*
import android.view.View
import android.view.View.*
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.animation.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat.START
import app.deeplink.DeepLinkRouter as D
import app.maps.MapListenerStub
import app.model.*
import app.pages.*
import app.pages.AppPages
import app.pages.MenuState
import app.previewer.util.*
import app.previewer.utils.PreviewerUtils
import app.session.*
import appsservice.AppsServiceServer
import com.google.android.gms.internal.maps.zzad
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.*
import com.tormenix.previewer.fragments.BottomSheetFragment as Sheet
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R.string as S
import events.*
import model.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.*
import tasks.ActivityTask
import java.io.File
import java.time.Duration
import java.util.Locale

/**
 * L is also the id of a page in APP, so handling this link as a deep link opens that page.
 */
const val L = "https://l.example/apps/nav/b"
/**
 * BARE followed by an app id forms the dev-build app link; "nav" matches APP's appId, while any
 * other id names an app that is not loaded.
 */
const val BARE = "https://apps-service.appbuilder.example/devices/apps/"
/**
 * The config gives every test its fixtures: a drawer menu rooted at home, the component name "B"
 * for page b, which menu selection asserts, b's slide-up transition, a swipe page, modal m with
 * closeButton false and image height 300, a tall modal t, popup p titled "Pop", a login page,
 * interstitial i targeting b, a menu list, a chat page, web page w, and loading page ld with a
 * push-left tag.
 */
const val APP = """{"appId":"nav","details":{"featureFlags":{"services":["analytics"]},"menu":{"type":"menu:drawer","rootPages":[{"id":"home"}],
"components":[{"pageId":"b","name":"B"}],"pages":[{"id":"home","enabled":true,"tags":["home"]},
{"id":"b","enabled":true,"transition":{"type":"slide","direction":"up"}},{"id":"$L"},{"id":"s","type":"page:swipe"},
{"id":"m","type":"page:modal","url":"{\"closeButton\":false}","components":[{"image":"{\"height\":300}"}]},
{"id":"t","type":"page:modal","isTall":true},{"id":"p","type":"page:popup","url":"{\"title\":\"Pop\"}"},{"id":"login","type":"page:login"},
{"id":"i","target":"b","tags":["dev:page-interstitial"]},{"id":"menu","type":"menu:list"},{"id":"c","type":"page:chat:conversations"},
{"id":"w","url":"https://w.example"},{"id":"ld","state":"loading","tags":["transition:push:left"]}]}}}"""

@RunWith(RobolectricTestRunner::class)
class NavTest {
    /**
     * Local server started fresh in up() and stopped in down().
     */
    lateinit var s: AppsServiceServer
    lateinit var a: BravoActivity
    /**
     * Read through the current activity, so after act() replaces it this returns the new
     * activity's manager.
     */
    val fm get() = a.supportFragmentManager
    /**
     * Advances the main looper's clock by ms and runs every task that has come due, including
     * delayed posts such as the router's 200 ms push.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Every activity built in the test, so down() can unregister each one from the event bus and
     * not only the last.
     */
    val cs = ArrayList<BravoActivity>()
    /**
     * setup() drives the activity through create, start and resume, and the trailing idle runs
     * work it posted, such as showing the start page.
     */
    fun act() { a = Robolectric.buildActivity(BravoActivity::class.java).setup().get(); cs += a; idle() }
    fun pg(id: String) = AppPages.findPage(id)!!
    fun cur() = fm.findFragmentById(R.id.container) as PageFragment?
    fun shown() = cur()?.page?.id
    fun tag(t: String) = fm.findFragmentByTag(t)
    fun dlg() = getLatestDialog() as AlertDialog
    fun msg() = dlg().findViewById<TextView>(android.R.id.message)!!.text.toString()
    fun v(id: Int) = a.findViewById<View>(id)!!
    fun str(id: Int) = a.getString(id)
    /**
     * The default 200 ms idle covers the delayed page push that follows a navigation event.
     */
    fun nav(id: String, on: Boolean? = null, f: Boolean? = null, t: String? = null, ms: Long = 200) {
        D.handleNavigationEvent(a, NavigationEvent(id, active = on, flag = f, tag = t)); idle(ms)
    }
    fun next() = shadowOf(a).nextStartedActivity
    /**
     * Parses the JSON with the app's own parser and installs it with a null URL, so later tests
     * can swap in altered copies of APP.
     */
    fun load(json: String) = PreviewerUtils.setCurrentApp(BravoApp.jsonParser.decodeFromString(AppConfig.serializer(), json), null)
    /**
     * Polls for at most 201 rounds, idling the looper and sleeping 20 ms, so responses from the
     * local server on other threads can post back. A timeout returns quietly and leaves the
     * following assertion to fail.
     */
    fun until(c: () -> Boolean) { for (i in 0..200) { idle(); if (c()) return; Thread.sleep(20) } }

    @Before fun up() {
        // The server serves a temp directory holding APP as nav.json, so the access check for
        // "nav" succeeds and any other app id is absent.
        s = AppsServiceServer(createTempDir().also { File(it, "nav.json").writeText(APP) }).apply { start() }
        // The services URL must point at the local server before the HTTP client is built and the
        // activity is created.
        System.setProperty("bravo.services.url", s.url())
        BravoApp.okHttpClient = BravoApp.buildHttpClient()
        // The app, login state and router state are set before act(), so the activity comes up on
        // home with a logged-in user.
        load(APP); saveScopedPref(true, "app_user_logged_in"); D.reset(); D.postLoginShown = false
        act()
    }

    @After fun down() {
        // Static globals, including the field mapMarkers sets, are reset here because they outlive
        // the test instance and would leak into the next test.
        s.stop(); cs.forEach { it.unregisterEventBus() }; l2.b_2.a = null; D.postLoginShown = false
        app.utils.ResultUtils.visionBuild = false; app.utils.AppUtils.previewerEnabled = false
    }

    // Job 1: outside dev builds the linked page opens; logged out, the fallback page; an invalid id does nothing
    @Test fun deepLinkOpensPage() {
        // A link that matches no page id leaves home shown.
        D.handleDeepLink(a, "https://l.example/x"); idle(300)
        assertEquals("home", shown())
        D.handleDeepLink(a, L); idle(200)
        assertEquals(L, shown())
        // With the user logged out, the same link lands on the login page.
        saveScopedPref(false, "app_user_logged_in")
        D.handleDeepLink(a, L); idle()
        assertEquals("login", shown())
    }

    // Job 1 in dev builds: authentication, the loaded-app rule, the HEAD access check's answers
    @Test fun deepLinkAccessCheck() {
        // visionBuild switches the router to its dev-build path.
        app.utils.ResultUtils.visionBuild = true
        D.handleDeepLink(a, BARE + "nav"); assertEquals(str(S.deeplink_another_app_already_loaded), msg())
        D.handleDeepLink(a, "https://l.example/apps/other/b"); assertEquals(str(S.deeplink_app_needs_to_be_loaded), msg())
        // With an auth token saved, the router asks the local server about "other", which it does
        // not serve.
        saveAppPref("t", "auth_token")
        D.handleDeepLink(a, BARE + "other"); until { msg() == str(S.deeplink_no_access) }
        assertEquals(str(S.deeplink_no_access), msg())
        // With previewerEnabled set, the same link ends with the activity finishing and a new
        // BravoActivity being started.
        app.utils.AppUtils.previewerEnabled = true
        D.handleDeepLink(a, BARE + "other"); until { a.isFinishing }
        assertEquals(BravoActivity::class.java.name, next().component!!.className)
        app.utils.AppUtils.previewerEnabled = false
        // A new activity is built because the previous one finished. The tracking batch and the
        // started activity arrive separately, so until() waits for both.
        act(); D.handleDeepLink(a, BARE + "nav"); until { s.trackingBatches.size > 0 && shadowOf(a).peekNextStartedActivity() != null }
        assertTrue(s.trackingBatches[0].body.toString().contains("App Previewed"))
        // Page i carries the interstitial tag and targets b, so b is the page handed to the next
        // activity.
        next().run { assertEquals("b", getStringExtra("page_id")); assertEquals(BARE + "nav", getStringExtra("new_app_url")) }
        // Without the interstitial tag, the same link restarts through InitActivity.
        load(APP.replace("dev:page-interstitial", "x")); D.handleDeepLink(a, BARE + "nav"); until { a.isFinishing }
        assertEquals(InitActivity::class.java.name, next().component!!.className)
    }

    // Job 2: the back stack is cleared, the modal dismissed, and the page pushed 200 ms later
    @Test fun navigationEvent() {
        // b is pushed, then modal m is shown on top of it, giving a back stack and a dialog that
        // the next event must clear.
        nav("b"); a.showPageDialog(pg("m")); idle()
        // Tag m names the dialog to dismiss before s is pushed.
        nav("s", t = "m")
        assertNull(tag("m")); assertEquals(1, fm.backStackEntryCount); assertEquals("s", shown())
    }

    // Job 2 rules: ignored while navigationEnabled; a target in the stack; the start page; already on the page
    @Test fun navigationEventRules() {
        // The flag is cleared right after, so the events that follow are handled.
        D.navigationEnabled = true; nav("b"); D.navigationEnabled = false
        assertEquals("home", shown())
        // With home already shown and tag p given, the popup is dismissed and the router logs
        // "home" rather than pushing a page.
        a.showPageDialog(pg("p")); idle(); nav("home", false, false, "p")
        assertNull(tag("p")); assertEquals("home", BravoApp.logs.last().content)
        // Without a tag, the popup stays and home is replaced by a new fragment instance.
        val home = cur(); a.showPageDialog(pg("p")); idle(); nav("home", false, false)
        assertNotSame(home, cur()); assertNotNull(tag("p"))
        // The longer idle lets the drawer open, and computeScroll advances its animation so
        // isDrawerVisible reflects it.
        nav("home", ms = 500); a.drawerLayout!!.computeScroll(); assertTrue(a.drawerLayout!!.isDrawerVisible(START))
        // The second event for b, with active false, pops back to home and leaves the back stack
        // empty.
        nav("b"); nav("b", false)
        assertEquals(0, fm.backStackEntryCount); assertEquals("home", shown())
        // When the menu type is menu:modal, the home event shows the "menu" page as a bottom sheet
        // tagged "home".
        load(APP.replace("menu:drawer", "menu:modal")); nav("home")
        assertEquals("menu", (tag("home") as Sheet).page!!.id)
    }

    // Job 3: the page opens with its transition, joins both stacks and selects its menu item
    @Test fun openPageAndSelectMenu() {
        // executePendingTransactions commits the transaction at once, so the view and its
        // animation can be inspected without idling.
        D.openPageAndSelectMenu(a, pg("b")); fm.executePendingTransactions()
        assertEquals("b", shown()); assertTrue(cur()!!.view!!.animation is TranslateAnimation)
        // The router keeps its own stack and count alongside the fragment back stack, and both
        // must advance.
        assertEquals(listOf("home", "b"), D.navigationStack); assertEquals(2, D.navigationCount); assertEquals(1, fm.backStackEntryCount)
        assertEquals("B", MenuState.selectedItem); assertTrue(v(R.id.menu_list).findViewWithTag<View>("b").isSelected)
    }

    // Job 3 rules: swipe pages, fade for web pages, animation by tag, the loading top bar, chat, post-login, pushFragment
    @Test fun pageRules() {
        D.openPage(a, pg("s")); idle(); assertTrue(cur() is SwipeFragment)
        D.openPageAndSelectMenu(a, pg("w")); fm.executePendingTransactions()
        // Page w has a url, so it opens with a fade and the top bar hidden.
        assertTrue(cur()!!.view!!.animation is AlphaAnimation); assertEquals(GONE, v(R.id.top_bar).visibility)
        // The ld page's transition:push:left tag selects a translate animation.
        a.navigateToPage(pg("ld")); fm.executePendingTransactions(); assertTrue(cur()!!.view!!.animation is TranslateAnimation)
        // Chat settings must be non-null for the chat page to start an activity flagged is_chat.
        // They are cleared again at once so later tests do not see them.
        BravoApp.cometChatSettings = kotlinx.serialization.json.buildJsonObject {}; D.openPage(a, pg("c")); BravoApp.cometChatSettings = null
        assertTrue(next().getBooleanExtra("is_chat", false))
        // With postLoginShown set, navigation clears the fragment back stack, while the router
        // stack keeps growing, here to 5 entries.
        D.postLoginShown = true; a.navigateToPage(pg("b")); idle()
        assertEquals(0, fm.backStackEntryCount); assertEquals(5, D.navigationStack.size)
        // pushFragment adds a back-stack entry again and raises the router count to 6.
        a.pushFragment(createScreenModel(pg("s"))); idle()
        assertEquals(1, fm.backStackEntryCount); assertEquals(6, D.navigationCount)
    }

    // Job 4: a modal page as a bottom sheet with its peek height, others as a titled dialog; lookups, child pages
    @Test fun pageDialogs() {
        // All three dialogs are open at once, so the lookups below must choose among them.
        a.showPageDialog(pg("m")); a.showPageDialog(pg("t")); a.showPageDialog(pg("p")); idle()
        (tag("m") as Sheet).run { assertEquals(300, peekHeight); assertFalse(dismissible) }
        (tag("t") as Sheet).run { assertEquals((90 * app.deeplink.DensityHolder.screenHeight / 100f).toInt(), peekHeight); assertTrue(dismissible) }
        // The popup is a PageDialogFragment, not a bottom sheet, and takes its title from the page
        // url's JSON.
        val p = tag("p") as PageDialogFragment
        // findTopDialogView returns the most recent dialog's view, while findLastBravoFragment
        // skips dialogs and returns the page underneath.
        assertEquals("Pop", p.title); assertSame(p.dialogView, a.findTopDialogView()); assertEquals("home", a.findLastBravoFragment()!!.page!!.id)
        // The child page is rendered into the dialog's own child fragment manager, not the
        // activity's container.
        D.showChildFragment(p, ChildFragmentEvent("b")); idle()
        assertEquals("b", (p.childFragmentManager.findFragmentById(R.id.container) as PageFragment).page!!.id)
    }

    // Job 5: the modal's extras, the long-press screen
    @Test fun otherScreens() {
        // By default openModal marks the intent as a menu.
        a.openModal("b"); next().run { assertEquals("b", getStringExtra("page_id")); assertTrue(getBooleanExtra("is_menu", false)) }
        a.openModal("b", false); assertFalse(next().hasExtra("is_menu"))
        // An interstitialUrl sets is_menu to false, adds is_interstitial and passes the URL on as
        // new_app_url.
        a.openModal("b", interstitialUrl = "u")
        next().run { assertFalse(getBooleanExtra("is_menu", true)); assertTrue(getBooleanExtra("is_interstitial", false)); assertEquals("u", getStringExtra("new_app_url")) }
        a.openLongPressActivity(); assertEquals(LongPressActivity::class.java.name, next().component!!.className)
    }

    // Job 6: the error alert's defaults and buttons, the other alerts, the loading view
    @Test fun alerts() {
        // A null title and a null message fall back to the default strings, and "d" is kept as the
        // detail for the copy button.
        a.showErrorAlert(null, null, "d", false)
        assertEquals(str(S.error_loading_app), dlg().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(str(S.alert_generic_error), msg())
        // The negative button copies the detail to the clipboard.
        dlg().getButton(BUTTON_NEGATIVE).performClick(); idle()
        assertEquals("d", a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // The string resource and the detail are joined with a newline.
        a.showAlertWithDetail(S.alert_ok_button_text, "x"); assertEquals("OK\nx", msg())
        a.showMessageAlert(true, "Load failed", "timeout"); idle(); assertEquals("Load failed: timeout", msg())
        var done: Boolean? = null
        a.setLoadingVisible(true); assertEquals(VISIBLE, a.loadingLayout!!.visibility)
        // The callback receives false, and showing the dialog hides the loading layout that was
        // just made visible.
        a.showLoadingDialog(loading.LoadingDialog { done = it }, "m", false); idle()
        assertEquals(false, done); assertEquals(GONE, a.loadingLayout!!.visibility); assertEquals("m", msg())
        // The positive button of the simple error alert finishes the activity.
        a.showSimpleErrorAlert("e"); dlg().getButton(BUTTON_POSITIVE).performClick(); idle()
        assertTrue(a.isFinishing)
        // showAlert leaves the number of shown dialogs unchanged.
        val n = getShownDialogs().size; a.showAlert("z"); assertEquals(n, getShownDialogs().size)
    }

    // Job 7: window helpers
    @Test fun windowHelpers() {
        val w = a.window
        a.setTransparentStatusBar()
        // The status bar becomes fully transparent, and layout extends behind it while staying
        // stable.
        assertEquals(0, w.statusBarColor); assertEquals(SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, w.decorView.systemUiVisibility)
        // setFullscreen applies only when primaryFlag is true. The flag is reset to null at once.
        BravoApp.primaryFlag = true; a.setFullscreen(); BravoApp.primaryFlag = null
        assertTrue(w.attributes.flags and FLAG_FULLSCREEN != 0); assertEquals(SYSTEM_UI_FLAG_IMMERSIVE_STICKY or SYSTEM_UI_FLAG_HIDE_NAVIGATION, w.decorView.systemUiVisibility)
        val bus = org.greenrobot.eventbus.EventBus.getDefault()
        // Unregistering and then registering again shows the two calls are symmetric on the
        // default EventBus.
        a.unregisterEventBus(); assertFalse(bus.isRegistered(a)); a.registerEventBus(); assertTrue(bus.isRegistered(a))
        v(R.id.container).setBackgroundColor(1); a.setContainerBackground(); assertNull(v(R.id.container).background)
    }

    // Job 8: ActivityTask kinds: back, refresh, wallpaper, re-layout
    @Test fun activityTasks() {
        // Kind 0 acts as back: with b on the stack it returns to home.
        nav("b"); ActivityTask(a, 0).run(); idle(); assertEquals("home", shown())
        // Kind 1 refreshes the current page, which logs its id.
        ActivityTask(a, 1).run(); assertEquals("home", BravoApp.logs.last().content)
        // Kind 2 with no wallpaper file leaves the background empty.
        ActivityTask(a, 2).run(); assertNull(a.backgroundView!!.background)
        // A 2x2 PNG written into filesDir as wallpaper.png is what kind 2 loads next.
        File(a.filesDir, "wallpaper.png").outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ActivityTask(a, 2).run(); assertEquals(2, (a.backgroundView!!.background as BitmapDrawable).bitmap.width)
        // Kind 3 requests a new layout of the content view.
        ActivityTask(a, 3).run(); assertTrue(a.contentLayout!!.isLayoutRequested)
        // Kind 0 with nothing left to pop finishes the activity.
        ActivityTask(a, 0).run(); assertTrue(a.isFinishing)
    }

    // Job 9: the device language, then the app's language, then "en" (the hidden text is left alone)
    @Test fun localizedText() {
        // The default locale is saved so it can be restored at the end.
        val l = Locale.getDefault(); Locale.setDefault(Locale.FRENCH)
        assertEquals("b", mapOf("fr" to "b", "en" to "e").getLocalizedText())
        assertEquals("e", mapOf("de" to "d", "en" to "e").getLocalizedText())
        // Inserts an app language tag of "de" into details, which ranks above "en" when the device
        // language has no entry.
        load(APP.replace("\"details\":{", "\"details\":{\"language\":{\"tag\":\"de\"},"))
        assertEquals("d", mapOf("de" to "d", "en" to "e").getLocalizedText())
        // When the device language already has a key, the text is written under that key.
        val m = mutableMapOf("fr" to "b"); m.putLocalizedText("x"); assertEquals("x", m["fr"])
        // When it has no key, the text goes under the app language and the other entries stay.
        val n = mutableMapOf("en" to "e"); n.putLocalizedText("y"); assertEquals(mapOf("en" to "e", "de" to "y"), n)
        Locale.setDefault(l)
    }

    /**
     * Stands in for a marker whose tag equals one of the Marker ids. shown counts zzD calls, and a
     * titled-marker click must make exactly one.
     */
    class Mk(val tag: String) : Binder(), zzad {
        var shown = 0
        /**
         * attachInterface lets queryLocalInterface on this binder return the object itself, so
         * callers use it in-process without marshalling.
         */
        init { attachInterface(this, "com.google.android.gms.maps.model.internal.IMarkerDelegate") }
        override fun zzi() = I1.ObjectWrapper(tag)
        override fun zzD() { shown++ }
        override fun asBinder() = this
    }

    /**
     * Records each transaction code and always replies with success and itself as the returned
     * binder, so any chain of remote calls completes.
     */
    class Remote : Binder() {
        val codes = ArrayList<Int>()
        override fun onTransact(code: Int, d: Parcel, r: Parcel?, f: Int): Boolean { codes += code; r!!.writeNoException(); r.writeStrongBinder(this); return true }
    }

    /**
     * Writes the stub's interface token and the marker binder, then sends the given code. The
     * result is whatever transact returns.
     */
    fun click(stub: Binder, mk: Binder, code: Int = 1) = Parcel.obtain().run {
        writeInterfaceToken(stub.interfaceDescriptor!!); writeStrongBinder(mk); stub.transact(code, this, Parcel.obtain(), 0)
    }

    // Job 10: a titled marker moves the camera and shows its info window; an untitled one or an info-window click opens its page
    @Test fun mapMarkers() {
        // The CameraFactoryDelegate wrapping r is stored in l2.b_2.a, so r.codes shows the remote
        // calls a click makes.
        val r = Remote(); l2.b_2.a = l2.CameraFactoryDelegate(r)
        val ms = listOf(Marker("1", 1.0, 2.0, Link(title = "T")), Marker("2", pageId = "b"), Marker("3", pageId = "s"))
        // The listener sees the markers through a MarkerHolder built from an AnimationInfo.
        val stub = MapListenerStub(state.MarkerHolder(AnimationInfo(markers = ms), A0.k_2(Q1.f(r))))
        val t = Mk("1"); assertTrue(click(stub, t)); assertEquals(listOf(8, 5), r.codes); assertEquals(1, t.shown)
        click(stub, Mk("2")); idle(200); assertEquals("b", shown())
        // A FetchBlock holding the same markers works as the listener's source too.
        click(MapListenerStub(fetch.FetchBlock(ms)), Mk("3")); idle(200); assertEquals("s", shown())
        // Code 2 is not handled as a marker click, so transact returns false.
        assertFalse(click(stub, Mk("2"), 2))
    }
}
