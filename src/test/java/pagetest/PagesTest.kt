/*
 * Unit-tests the page helpers in app.pages and the PreviewerUtils registry: page classification,
 * refresh and post-login rules, stored session values, screen selection, event bundles, preview
 * stopping, messages and the chooser cache. Pages come from the page() builder and are installed
 * with load(), which writes BravoApp.currentApp directly, so lookups that depend on the app see
 * only the given pages. setUp installs a single page, intro, tagged intro. Tests that touch the UI
 * idle the Robolectric main looper before asserting on dialogs and toasts.
 */
package pagetest

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.deeplink.ComponentRegistry
import app.deeplink.DeepLinkRouter
import app.deeplink.PreferenceStore
import app.events.Event
import app.model.Page
import app.model.Link
import app.model.PageComponent
import app.pages.*
import app.previewer.utils.PreviewerUtils
import com.google.api.client.auth.oauth2.BearerToken
import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.testing.http.MockHttpTransport
import com.google.api.client.testing.json.MockJsonFactory
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.PreviewPlayer
import com.tormenix.previewer.activities.BravoActivity
import components.InputComponent
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import model.AppConfig
import model.ComponentData
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * A single component. The refresh and skip rules treat a page with components differently from
     * one without.
     */
    private val c = listOf(PageComponent("c"))
    /**
     * Defaults to id "x" and type page:default with everything else absent, so each assertion
     * changes only the fields it tests.
     */
    private fun page(id: String = "x", type: String? = "page:default", tags: List<String>? = null, refresh: String? = null, url: String? = null,
                     comps: List<PageComponent>? = null, post: Any? = null, image: Any? = null, showMenu: Boolean? = null, state: String? = null,
                     menuLink: Link? = null, required: Boolean = false, locked: Boolean = false, footer: PageComponent? = null) =
        Page(id, type, url = url, refresh = refresh, tags = tags, components = comps, postLoginMode = post, image = image,
            showMenu = showMenu, state = state, menuLink = menuLink, required = required, locked = locked, footerGroup = footer)
    /**
     * Sets the current app directly instead of going through setCurrentApp, so no URL or
     * preferences are written.
     */
    private fun load(vararg pages: Page) {
        BravoApp.currentApp = AppConfig("app1", details = AppConfig.Details(AppConfig.Menu(pages = pages.toMutableList())))
    }
    /**
     * Runs only the tasks already due on the main looper, without advancing its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before fun setUp() = load(page("intro", tags = listOf("intro")))

    @Test fun refreshRules() {
        assertTrue(isAlwaysRefresh(page(refresh = "always")))
        // The tag matches "refresh:always" regardless of case, even with trailing text.
        assertTrue(isAlwaysRefresh(page(tags = listOf("REFRESH:always5"))))
        assertFalse(isAlwaysRefresh(page()))
        // An always-refresh page with no components is not refreshable.
        assertFalse(isAlwaysRefreshable(page(refresh = "always")))
        assertTrue(isAlwaysRefreshable(page(refresh = "always", comps = c)))
        assertTrue(hasIntervalRefresh(page(tags = listOf("refresh:interval:60"), comps = c)))
        // This page has no components.
        assertFalse(hasIntervalRefresh(page(refresh = "refresh:interval")))
        assertTrue(hasIntervalRefresh(page(refresh = "interval", comps = c)))
    }

    @Test fun screenKinds() {
        // intro is the one page loaded by setUp.
        assertTrue(isCurrentScreen(page("intro")))
        assertFalse(isCurrentScreen(page()))
        assertTrue(isLoginScreen(page(type = "page:login")))
        // The result is nullable, and a page with no type gives null rather than false.
        assertNull(isPopupScreen(page(type = null)))
        assertTrue(isModalOrPopup(page(type = "page:popup")) && isModalOrPopup(page(type = "page:modal")))
        // The menu type matches regardless of case.
        assertEquals(true, isMenuScreen(page(type = "Menu:drawer")))
        assertTrue(hasValidUrl(page(url = "https://a")))
        assertFalse(hasValidUrl(page()))
        assertTrue(isMenuVisible(page()))
        assertFalse(isMenuVisible(page(tags = listOf("nomenu"))))
        // showMenu true overrides the nomenu tag.
        assertTrue(isMenuVisible(page(tags = listOf("nomenu"), showMenu = true)))
        // Tags match a whole tag regardless of case, so "homepage" does not count as "home".
        assertTrue(page(tags = listOf("Home")).hasTag("home") && !page(tags = listOf("homepage")).hasTag("home"))
        // A popup whose image is JSON with visible true is dismissable. A plain image URL is not.
        assertTrue(isDismissablePopup(page(type = "page:popup", image = "{\"visible\":true}")))
        assertFalse(isDismissablePopup(page(type = "page:popup", image = "https://i")))
        // Only exact uppercase GET and HEAD count as safe, so lowercase "get" is unsafe.
        assertEquals(listOf(false, false, true, true), listOf("GET", "HEAD", "POST", "get").map { isUnsafeMethod(it) })
    }

    @Test fun postLoginGate() {
        // Both router flags are cleared first, because the gate check sets introShown as a side
        // effect.
        DeepLinkRouter.introShown = false
        DeepLinkRouter.loginPageUsed = false
        assertFalse(isPostLoginGate(page()) || DeepLinkRouter.introShown)
        // The intro page passes the gate and sets introShown.
        assertTrue(isPostLoginGate(page("intro")) && DeepLinkRouter.introShown)
        assertTrue(isPostLoginGate(page(type = "page:login")))
        // postLoginMode counts as set whether it is the string "true" or the Boolean true.
        assertTrue(isPostLoginGate(page(post = "true")) && isPostLoginGate(page(post = true)))
        assertTrue(isPostLoginGate(page(tags = listOf("post-login:x"))))
    }

    @Test fun storedValues() {
        val pkg = PreviewerUtils.getAppContext().packageName
        // appKey prefixes the package name, and versionedAppKey also inserts the current app id,
        // here "app1".
        assertEquals(listOf(pkg + "k", pkg + "app1k"), listOf(appKey("k"), versionedAppKey("k")))
        // The Int value is not stored under its app key.
        saveAppPref("tok", "auth_token"); saveAppPref(3, "n")
        assertEquals("tok", readAuthToken())
        assertFalse(PreferenceStore.prefs.contains(appKey("n")))
        saveScopedPref(true, "app_user_logged_in")
        // The credential's access token, refresh token and expiry are stored as separate scoped
        // strings.
        saveCredential(Credential.Builder(BearerToken.authorizationHeaderAccessMethod()).setTransport(MockHttpTransport()).setJsonFactory(MockJsonFactory())
            .setTokenServerEncodedUrl("http://t").setClientAuthentication { }.build().setAccessToken("at").setRefreshToken("rt").setExpirationTimeMilliseconds(5L))
        assertEquals(listOf("at", "rt", "5"), listOf("app_oauth_token", "refreshToken", "expirationTimeMilliseconds").map { readScopedPref(it) })
        assertTrue(isUserLoggedIn() && hasOAuthToken())
        assertFalse(isTokenExpired() || isRefreshTokenExpired())
        // An access token with no expiration counts as expired.
        saveScopedPref("a", "access_token")
        assertTrue(isTokenExpired())
        // The expiration is compared in epoch seconds, so now plus 100 seconds is still valid.
        saveScopedPref(System.currentTimeMillis() / 1000 + 100, "access_token_expiration")
        assertFalse(isTokenExpired())
        // An epoch time of 5 ms for the refresh token expiration is long past.
        PreferenceStore.putLong(appKey("bravo_vision_refresh_token_expiration"), 5L)
        assertTrue(isRefreshTokenExpired())
        // Clearing the session removes login and OAuth values but keeps the auth token saved with
        // saveAppPref.
        clearSessionPrefs()
        assertFalse(isUserLoggedIn() || hasOAuthToken())
        assertEquals(listOf(null, null), listOf("refreshToken", "expirationTimeMilliseconds").map { readScopedPref(it) })
        assertEquals("tok", readAuthToken())
        // Any non-String value, such as a Long, gives null.
        assertEquals(listOf("s", null), listOf(asStringOrNull("s"), asStringOrNull(5L)))
    }

    @Test fun screens() {
        val p = page("p", url = "https://x", comps = c)
        // The input registry is static and is cleared so inputs from other tests do not affect the
        // skip rule.
        ComponentRegistry.inputs.clear()
        assertFalse(shouldSkipScreen(p) || shouldSkipScreen(page(url = "https://x", comps = c, locked = true)))
        // A required page is skipped, and so is a page with a url but no components.
        assertTrue(shouldSkipScreen(page(url = "https://x", comps = c, required = true)) && shouldSkipScreen(page(url = "https://x")))
        // With an input registered for page p and no restore handled, p is skipped. Setting
        // restoreHandled lets it show.
        ComponentRegistry.inputs["p"] = mutableListOf(InputComponent(ComponentData("n", "https://u")))
        DeepLinkRouter.restoreHandled = false
        assertTrue(shouldSkipScreen(p))
        DeepLinkRouter.restoreHandled = true
        assertFalse(shouldSkipScreen(p))
        // The loading lookup runs over these four pages.
        load(page("a"), page("l1", state = "LOADING"), page("l2", tags = listOf("state:loading")), page("t"))
        // The state match ignores case, and l1 comes before l2, which is tagged state:loading.
        assertEquals("l1", findLoadingScreen(page())?.id)
        // A menu link whose item targets t picks page t instead.
        assertEquals("t", findLoadingScreen(page(menuLink = Link(item = Link(targetId = "t"))))?.id)
        // The components mix a plain height, a hidden one with an enabled option, one with an
        // items list, and a hidden footer, and together they must count as 27.
        assertEquals(27, countPendingItems(page(comps = listOf(PageComponent(image = "{\"height\":10}"),
            PageComponent(image = "{\"height\":5,\"visible\":false}", options = listOf("enabled")), PageComponent(image = "{\"height\":4,\"items\":[{},{}]}")),
            footer = PageComponent(image = "{\"height\":7,\"visible\":false}")), PreviewerUtils.getAppContext()))
        // true and 3 become stacked and order, while addToStack is false.
        val f = createScreenModel(page("s", "page:swipe"), true, 3)
        assertEquals(listOf("SwipeFragment", "s", false, true, 3), listOf(f.javaClass.simpleName, f.screen?.id, f.addToStack, f.stacked, f.order))
        assertEquals("BravoFragment", createScreenModel(page(type = null)).javaClass.simpleName)
    }

    @Test fun eventBundles() {
        // Each Event becomes one Bundle holding its type and timestamp, in list order.
        assertEquals(listOf(1 to 5L, 2 to 6L), toEventBundles(arrayListOf(Event(1, 5L), Event(2, 6L))).map { it.getInt("event_type") to it.getLong("event_timestamp") })
    }

    @Test fun registry() {
        PreviewerUtils.addLogEntry("t", "c", "comp")
        assertEquals(listOf("t", "c", "comp"), BravoApp.logs.last().let { listOf(it.type, it.content, it.component) })
        // The data store is created once and then reused.
        assertSame(PreviewerUtils.getDataStore(), PreviewerUtils.getDataStore())
        // With primaryFlag null, isFlagSet falls back to secondaryFlag.
        BravoApp.primaryFlag = null; BravoApp.secondaryFlag = false
        assertFalse(PreviewerUtils.isFlagSet())
        BravoApp.secondaryFlag = true
        assertTrue(PreviewerUtils.isFlagSet())
        val cfg = kotlinx.serialization.json.buildJsonObject {}
        PreviewerUtils.saveConfig(cfg)
        // The config is kept in memory and also persisted as JSON under the versioned key.
        assertTrue(BravoApp.configEndpoint === cfg && PreferenceStore.getString(versionedAppKey("config_endpoint_json")) == "{}")
        val app = AppConfig("a2", content = AppConfig.Content(AppConfig.Navigation(listOf(page("n1")))))
        // The second call passes a null URL, which keeps "u1" in memory and in preferences while
        // the pages are rebuilt from the app's navigation.
        PreviewerUtils.setCurrentApp(app, "u1"); PreviewerUtils.setCurrentApp(app, null)
        assertEquals(listOf("u1", "u1", setOf("n1")), listOf(BravoApp.currentAppUrl, PreferenceStore.getString("current_app_url"), BravoApp.pagesById.keys))
        assertTrue(PreferenceStore.getString("current_json")!!.contains("\"n1\""))
        BravoApp.cometChatSettings = null
        assertNull(PreviewerUtils.loadCometChatSettings())
        // A stored value that cannot be parsed gives null.
        PreferenceStore.putString(versionedAppKey("cometchat_settings"), "nope")
        assertNull(PreviewerUtils.loadCometChatSettings())
        PreferenceStore.putString(versionedAppKey("cometchat_settings"), "{}")
        val s = PreviewerUtils.loadCometChatSettings()
        PreferenceStore.remove(versionedAppKey("cometchat_settings"))
        // After one successful parse the settings are cached, so removing the preference still
        // returns the same instance.
        assertTrue(s != null && PreviewerUtils.loadCometChatSettings() === s)
    }

    @Test fun stopPreview() {
        // Registers a 10 s media entry for data source "m" so the shadow player can prepare and
        // seek.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("m"), ShadowMediaPlayer.MediaInfo(10000, 0))
        for (playing in listOf(true, false)) {
            val mp = android.media.MediaPlayer().apply { setDataSource("m"); prepare(); start(); seekTo(500); if (!playing) pause() }
            var ran = false
            val h = Handler(Looper.getMainLooper()).apply { postDelayed({ ran = true }, 1000) }
            BravoApp.previewPlayer = PreviewPlayer(mp, h)
            // For a playing player, stopping resets the position to 0 and cancels the handler's
            // pending callback. A paused one keeps position 500 and its callback still runs.
            PreviewerUtils.stopPreview()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(listOf(false, if (playing) 0 else 500, !playing), listOf(mp.isPlaying, mp.currentPosition, ran))
        }
    }

    @Test fun messagesAndChooser() {
        val a = Robolectric.buildActivity(BravoActivity::class.java).setup().get()
        // Through a plain AppCompatActivity, showMessage shows no dialog.
        BravoApp.currentActivity = WeakReference(Robolectric.buildActivity(AppCompatActivity::class.java).get())
        PreviewerUtils.showMessage(R.string.alert_no_internet); idle()
        assertNull(ShadowDialog.getLatestDialog())
        BravoApp.currentActivity = WeakReference(a)
        PreviewerUtils.showMessage(R.string.alert_no_internet); idle()
        assertEquals(a.getString(R.string.alert_no_internet), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)?.text.toString())
        // logMessage shows its text as a toast.
        PreviewerUtils(0).logMessage("hi"); idle()
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        val f = Fragment()
        // The chooser is cached per fragment across PreviewerUtils instances, and its launcher is
        // not recreated.
        val first = PreviewerUtils(0).getOrCreateChooser(f)
        val l = first.launcher
        assertTrue(l != null && PreviewerUtils(1).getOrCreateChooser(f) === first && first.launcher === l)
    }
}
