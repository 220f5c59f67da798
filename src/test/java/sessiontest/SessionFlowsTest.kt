/*
 * Drives the login fragment's session flows against the stub apps server: fetching and caching
 * config, creating and reloading sessions, refreshing tokens, getting location, handling push
 * permissions, and the numbered callback dispatchers. `up()` has to start the server and set the
 * services URL before the client is rebuilt and the sample app is fetched. Only after that are the
 * activity and a headless `LoginFragment` created, because the fragment works from those globals.
 * Results are observed through globals, preferences, the shadow log and the event bus. `logged()`
 * searches every captured log message.
 */
package sessiontest

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import ads.LoginSession
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.mutableStateListOf
import app.deeplink.DeepLinkRouter
import app.deeplink.PreferenceStore
import app.pages.appKey
import app.pages.readScopedPref
import app.pages.versionedAppKey
import app.previewer.utils.PreviewerUtils
import app.session.*
import appsservice.AppsServiceServer
import com.github.dhaval2404.imagepicker.constant.ImageProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.onesignal.o1_2
import com.revenuecat.purchases.*
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import components.InputComponent
import kotlinx.coroutines.runBlocking
import messages.SessionEvent
import model.AppConfig
import model.ComponentData
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import permissions.PermissionResult
import permissions.PermissionType
import providers.ItemProvider
import repository.SessionRepository
import tech.linjiang.pandora.ui.Dispatcher
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class SessionFlowsTest {
    private val server = AppsServiceServer(File("stubs/appsservice/sample"))
    private val url = "https://apps-service.example/devices/apps/"
    private lateinit var a: BravoActivity
    private lateinit var f: LoginFragment
    private var event: SessionEvent? = null

    @Before fun up() {
        server.start()
        System.setProperty("bravo.services.url", server.url())
        BravoApp.okHttpClient = BravoApp.buildHttpClient()
        // Loads the sample app through the stub server and makes it current. The config endpoint
        // and last location are then cleared, so each test starts without a cached config or
        // location.
        PreviewerUtils.setCurrentApp(SessionRepository.fetchApp(url + "sample"), url + "sample")
        BravoApp.configEndpoint = null; BravoApp.lastLocation = null
        a = Robolectric.buildActivity(BravoActivity::class.java).setup().get()
        // `commitNow` attaches the fragment before the test body runs.
        f = LoginFragment().also { a.supportFragmentManager.beginTransaction().add(it, null).commitNow() }
    }

    @After fun down() = server.stop()

    @Subscribe fun on(e: SessionEvent) { event = e }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun logged(s: String) = ShadowLog.getLogs().any { s in it.msg }
    /**
     * Runs a refresh with all three flags false and blocks until it finishes.
     */
    private fun refresh() = runBlocking { f.refreshToken(false, false, false) }

    @Test fun fetchTokenAppliesTheCachedConfigElseFetchesIt() {
        runBlocking { f.fetchToken(true) }
        val got = f.config!!
        // Forcing a fetch stores the config both on the fragment and as the global endpoint, and
        // enables login providers.
        assertTrue(got === BravoApp.configEndpoint && f.canHandleLoginProviders)
        f.config = null
        runBlocking { f.fetchToken(false) }
        // A non-forced fetch while a global config exists reuses the same object. The stub server
        // sees exactly one config request.
        assertSame(got, f.config)
        assertEquals(1, server.requests.count { it.uri.startsWith("/apps/sample/config?token=") })
        BravoApp.configEndpoint = null; BravoApp.currentApp = AppConfig("none")
        runBlocking { f.fetchToken(true) }; idle()
        // With no cached config and an app the stub does not know, the fetch fails, which leaves
        // the loading layout visible and shows a dialog.
        assertEquals(View.VISIBLE, a.loadingLayout!!.visibility)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun initSessionReplacesTheSessionElsePostsNone() {
        // Creates a database so the test can show which `initSession` flag clears app data.
        a.openOrCreateDatabase("x", 0, null).close()
        runBlocking { f.initSession(false) }; idle()
        // Without location permission, location is reported unavailable, yet the session still
        // loads.
        assertTrue(f.session!!.loaded && "x" in a.databaseList() && logged("Location unavailable"))
        assertEquals(View.VISIBLE, a.loadingLayout!!.visibility)
        runBlocking { f.initSession(true) }; idle()
        // Passing true deletes the app's databases.
        assertFalse("x" in a.databaseList())
        val s = LoginSession(AppConfig())
        f.session = s
        runBlocking { f.reloadSession() }
        // Reloading fills in the app on the existing session object instead of replacing it.
        assertEquals("sample", s.app?.appId)
        EventBus.getDefault().register(this)
        BravoApp.currentAppUrl = url + "none"; f.session = LoginSession(null)
        runBlocking { f.initSession(false) }
        EventBus.getDefault().unregister(this)
        // For an unknown app URL, the fragment drops its session and posts an event with no
        // session and kind 3.
        assertTrue(f.session == null && event?.session == null && event?.kind == 3)
    }

    @Test fun refreshTokenStoresTheIssuedToken() {
        server.addRefreshToken("sample", "r1")
        PreferenceStore.putString(versionedAppKey("customLoginRefreshToken"), "r1")
        PreferenceStore.putString(appKey("auth_token"), "t")
        refresh()
        // The refresh token stored in preferences is exchanged at the stub for the one access
        // token it issued, and that token is stored as the app OAuth token.
        assertEquals(server.accessTokens.keys.single(), readScopedPref("app_oauth_token"))
        assertTrue(readScopedPref("customLoginExpireAt")!!.toLong() > 0 && f.loggedIn)
    }

    @Test fun refreshTokenLogsBadAnswers() {
        // Bound to the loopback address so its URL works as the server URL. The two queued bodies
        // are one valid answer and one invalid answer.
        val mock = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        mock.enqueue(MockResponse().setBody("{\"accessToken\":\"a\"}"))
        mock.enqueue(MockResponse().setBody("oops"))
        val old = BravoApp.serverUrl
        BravoApp.serverUrl = mock.url("/").toString()
        PreferenceStore.putString(appKey("auth_token"), "t")
        refresh()
        // A body holding `accessToken` logs the user in and stores the token.
        assertTrue(f.loggedIn && readScopedPref("app_oauth_token") == "a" && logged("RefreshResponse"))
        f.loggedIn = false
        refresh()
        // A body that is not JSON is logged as a parse error and leaves the user logged out.
        assertTrue(!f.loggedIn && logged("Error parsing refreshResponse"))
        mock.shutdown()
        // After shutdown no response arrives, which takes the null-response branch.
        refresh()
        BravoApp.serverUrl = old
        assertTrue(!f.loggedIn && logged("refreshResponse is null"))
    }

    @Test fun fetchLocationStoresTheLastLocation() {
        val loc = Location("gps")
        f.locationClient!!.setMockLocation(loc)
        shadowOf(BravoApp.instance).grantPermissions(ACCESS_FINE_LOCATION)
        val lm = shadowOf(a.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        f.fetchLocation(); idle()
        // Without a session, the location fetch stores nothing even though permission is granted
        // and the mock client has a location.
        assertNull(BravoApp.lastLocation)
        f.session = LoginSession(BravoApp.currentApp)
        f.fetchLocation(); idle()
        assertTrue(BravoApp.lastLocation === loc && logged("Location obtained"))
        lm.setLocationEnabled(false)
        f.fetchLocation(); idle()
        // With the device location turned off, the unavailable message names the unsupported case.
        assertTrue(logged("Location unavailable: Device location is unsupported"))
        // The log is cleared first, so the assertion proves that a freshly made fragment with the
        // same session reports the same reason.
        ShadowLog.clear(); LoginFragment().apply { session = f.session }.fetchLocation()
        assertTrue(logged("Location unavailable: Device location is unsupported"))
        lm.setLocationEnabled(true)
        f.locationClient = FusedLocationProviderClient(a)
        f.fetchLocation(); idle()
        // With a client that has no mock location the fetch logs an error, and the last location
        // from before is kept.
        assertTrue(logged("Error getting location") && BravoApp.lastLocation === loc)
        val page = BravoApp.currentApp!!.details!!.menu!!.pages!![0]
        val next = Location("net")
        DeepLinkRouter.sendLocationUpdate(a, page, next); idle()
        // A location update sent through the router marks the page as having asked for location
        // and replaces the global last location.
        assertTrue(page.locationRequested && BravoApp.lastLocation === next)
    }

    @Test fun pushPermissionResult() {
        o1_2.subscribed = false
        PreferenceStore.putString(versionedAppKey("entire_bravo_id_token"), "{\"id\":\"u7\",\"email\":\"u@x.example\"}")
        // A granted notification permission subscribes and sets the external user id and email
        // read from the stored id-token JSON.
        CallbackHandler(f, 0)(PermissionResult(mapOf(PermissionType.POST_NOTIFICATIONS.permission to true)))
        assertTrue(o1_2.subscribed && o1_2.externalUserId == "u7" && o1_2.email == "u@x.example")
        f.session = LoginSession(null)
        CallbackHandler(f, 0)(PermissionResult(emptyMap()))
        // An empty permission result counts as a failure on the current session.
        assertEquals(1, f.session!!.failureCount)
    }

    @Test fun callbackHandlerVariants() {
        // The list contains itself, so its `toString` prints "(this Collection)". Code 2 returns
        // the string form of its argument.
        val c = object : AbstractList<Any?>() { override val size = 1; override fun get(index: Int) = this }
        assertEquals(listOf("(this Collection)", "1"), listOf(c, 1).map { CallbackHandler(c, 2)(it) })
        val m = object : AbstractMap<Any, Any>() { override val entries = emptySet<Map.Entry<Any, Any>>() }
        // Code 3 formats a map entry as "key=value", and a value that is the map itself prints as
        // "(this Map)".
        assertEquals("a=(this Map)", CallbackHandler(m, 3)(mapOf("a" to m).entries.first()))
        // Code 4 calls the receiver as a function and returns its result, ignoring the argument.
        assertEquals(5, CallbackHandler({ 5 }, 4)(null))
        CallbackHandler(a, 5)(0)
        // Code 5 with the activity as receiver starts the dispatcher once.
        assertEquals(1, Dispatcher.lastStarted)
        var n = -1
        CallbackHandler(mutableStateListOf(1, 2), 6)(object : LazyListScope {
            override fun items(count: Int, key: ((Int) -> Any)?, contentType: (Int) -> Any?, itemContent: Any) { n = count }
        })
        // Code 6 passes the receiver list's size (2) to `items` on the given lazy-list scope.
        assertEquals(2, n)
        // Code 7 returns the provider's item at the given index: get(3) = 3 × 2 = 6.
        assertEquals(6, CallbackHandler(object : ItemProvider { override fun get(index: Int) = index * 2 }, 7)(3))
    }

    @Test fun locationCallbackVariants() {
        val input = InputComponent(ComponentData(), InputComponent.Data("a:b"))
        // Code 2 is true only when the text has non-empty parts on both sides of ":". "ab:", null
        // and ":" all give false.
        assertEquals(true, LocationCallback(2)(input))
        input.data.text = "ab:"
        assertEquals(false, LocationCallback(2)(input))
        input.data.text = null
        assertEquals(false, LocationCallback(2)(input))
        input.data.text = ":"
        assertEquals(false, LocationCallback(2)(input))
        LocationCallback(4)(PurchasesError("no", "net"))
        val p = listOf(Package("monthly"))
        // Code 5 stores the packages of the current offering. The following call with an empty
        // offering leaves the earlier list in place.
        LocationCallback(5)(Offerings(Offering(p)))
        LocationCallback(5)(Offerings(Offering(emptyList())))
        assertSame(p, BravoApp.offeringPackages)
        // Code 6 formats a byte as two lowercase hex digits with no sign: 10 gives "0a", and -1
        // gives "ff".
        assertEquals(listOf("0a", "ff"), listOf(10, -1).map { LocationCallback(6)(it.toByte()) })
        // Code 8 returns true for null and false for a non-null value.
        assertEquals(listOf(true, false), listOf(null, 1).map { LocationCallback(8)(it) })
        LocationCallback(10)(ImageProvider.CAMERA)
        // Code 4 logs the error message with its code in parentheses, and code 10 logs the chosen
        // image provider by name.
        assertTrue(logged("revenuecat error-> no (net)") && logged("Selected ImageProvider: CAMERA"))
    }
}
