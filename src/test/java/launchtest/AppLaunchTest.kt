/*
 * Robolectric integration tests of the launch path against a local AppsServiceServer that serves
 * JSON files from a temporary directory. setUp points the app at the server, clears static app,
 * analytics and routing state, captures logged messages and writes a default app a1. Each test
 * rewrites app files and drives InitActivity or BravoActivity through run. It then checks started
 * intents, dialogs, preferences, files and the request paths the server saw. State held on
 * BravoApp and in preferences persists across launches inside one test, and several tests build on
 * that.
 */
package launchtest

import analytics.Analytics
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.FrameLayout
import android.widget.ImageView
import ads.LoginSession
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.deeplink.ComponentRegistry
import app.deeplink.PhotoPickerState
import app.pages.AppPages
import app.previewer.utils.PreviewerUtils
import app.session.LoginFragment
import app.session.reloadSession
import components.InputComponent
import kotlinx.coroutines.launch
import model.ComponentData
import android.os.Looper
import android.widget.TextView
import app.deeplink.DeepLinkRouter
import app.deeplink.PreferenceStore
import app.pages.PageHelpers
import app.pages.appKey
import app.utils.ResultUtils
import model.AppConfig
import app.previewer.util.openNewApp
import app.previewer.util.restartToMain
import app.previewer.util.showPageDialog
import app.previewer.util.unregisterEventBus
import androidx.appcompat.app.AppCompatActivity
import com.onesignal.G0_2
import com.onesignal.OSNotification
import com.tormenix.previewer.notifications.SilentPushUpdatesNotificationServiceExtension
import org.json.JSONObject
import app.session.PageFragment
import com.tormenix.previewer.fragments.BottomSheetFragment
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import events.ChildFragmentEvent
import appsservice.AppsServiceServer
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import com.tormenix.previewer.activities.InitActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    /**
     * A fresh temporary directory for each test instance; the file a1.json in it is what a launch
     * of devices/apps/a1 receives.
     */
    val dir: File = Files.createTempDirectory("apps").toFile()
    val server = AppsServiceServer(dir)
    /**
     * The base URL that app files refer to. As the recorded paths show, requests to it reach the
     * local server.
     */
    val S = "https://apps-service.example/"
    val logs = ArrayList<String>()
    /**
     * Request URIs the server recorded, without query strings, rebuilt on every read.
     */
    val paths get() = server.requests.map { it.uri.substringBefore('?') }

    @Before fun setUp() {
        // The order matters: the server starts, its URL goes into the property, and only then is
        // the client rebuilt.
        server.start()
        System.setProperty("bravo.services.url", server.url())
        BravoApp.okHttpClient = BravoApp.buildHttpClient()
        // Clears the static app, URL and config so nothing carries over from an earlier test.
        BravoApp.currentApp = null; BravoApp.currentAppUrl = null; BravoApp.config = null
        Analytics.logged.clear(); DeepLinkRouter.reset()
        Timber.uprootAll()
        // Collects every logged message so tests can assert on reported errors.
        Timber.plant(object : Timber.Tree() { override fun log(p: Int, t: String?, m: String, e: Throwable?) { logs += m } })
        File(dir, "f.ttf").writeText("font"); File(dir, "l.json").writeText("{}")
        // The default app a1 turns on analytics and lists one font and a home page with a lottie
        // item. Its content has one navigation page p, one screen s and one resource r. The asset
        // files these entries point to are written just before.
        app("a1", """"flags":{"enabled":true},"featureFlags":{"services":["analytics"]},"fonts":[{"url":"${S}static/f.ttf"}],"menu":{"pages":[{"id":"home","enabled":true,"tags":["state:loading"],"groups":[{"items":[{"type":"component:lottie","source":"${S}static/l.json"}]}]}]}""",
            ""","content":{"navigation":{"pages":[{"id":"p"}]},"screens":[{"id":"s"}],"resources":[{"id":"r"}]}""")
    }

    /**
     * Every activity built through run is unregistered from the event bus, so none stays
     * registered after the test.
     */
    @After fun tearDown() { server.stop(); made.forEach { (it as AppCompatActivity).unregisterEventBus() } }

    /**
     * Writes <id>.json with appId, any extra top-level fields from more, and details as the body;
     * app("a2", "") gives empty details.
     */
    fun app(id: String, details: String, more: String = "") = File(dir, "$id.json").writeText("""{"appId":"$id"$more,"details":{$details}}""")

    // Runs InitActivity until it starts an activity or shows a dialog; gives it and the started intent.
    fun launch(vararg extras: Pair<String, Any>): Pair<InitActivity, Intent?> {
        val i = Intent(BravoApp.appContext, InitActivity::class.java)
        // Boolean extras are put as they are, and any other value becomes a URL under S.
        extras.forEach { (k, v) -> if (v is Boolean) i.putExtra(k, v) else i.putExtra(k, "$S$v") }
        return run(i) as Pair<InitActivity, Intent?>
    }

    /**
     * Every activity that run has built, so tearDown can unregister them.
     */
    val made = ArrayList<Activity>()

    fun run(i: Intent): Pair<Activity, Intent?> {
        // Clears the dialog record and the request log, so each launch's checks see only its own
        // dialogs and paths.
        ShadowDialog.reset(); server.requests.clear()
        val a = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get().also { made += it }
        val app = shadowOf(BravoApp.instance)
        // Up to 300 passes, 20 ms apart, for about 6 s in total. Each pass runs main-looper work
        // and stops on the first started activity or shown dialog, consuming any started intent.
        // If neither appears, the intent returned is null.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (app.peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null) return a to app.nextStartedActivity
            Thread.sleep(20)
        }
        return a to null
    }

    /**
     * Polls c up to 100 times, 30 ms apart, for about 3 s in total, and fails the test if it never
     * becomes true.
     */
    fun waitFor(c: () -> Boolean) { repeat(100) { if (c()) return; Thread.sleep(30) }; fail() }

    /**
     * Text of the latest dialog's message view; this throws when no dialog with a message is
     * showing.
     */
    fun alert() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test fun remoteLaunchLoadsRecordsAndStartsTheApp() {
        val (init, next) = launch("new_app_url" to "devices/apps/a1", "is_app_previewed" to true, "unlink" to true)
        assertEquals(BravoActivity::class.java.name, next!!.component!!.className)
        // The unlink extra must reach BravoActivity, and InitActivity must finish once it hands
        // off.
        assertTrue(next.getBooleanExtra("unlink", false) && init.isFinishing)
        assertEquals("a1", BravoApp.currentApp!!.appId)
        assertEquals("${S}devices/apps/a1", PreferenceStore.getString("current_app_url"))
        assertTrue(PreferenceStore.getString("current_json")!!.contains("\"appId\":\"a1\""))
        // The ids of a1's content land in the page, screen and resource maps in file order.
        assertEquals(listOf("p", "s", "r"), listOf(BravoApp.pagesById, BravoApp.screensById, BravoApp.resourcesById).flatMap { it.keys })
        // A first preview of a new app logs the install event and then the preview event.
        assertEquals(listOf("App Installed", "App Previewed"), Analytics.logged.map { it.first })
        assertNotNull(PreferenceStore.getString("bravolytics_app_previewed_id"))
        assertNotNull(PreferenceStore.getString(PageHelpers.versionedAppKey("config_endpoint_json")))
        assertEquals("font", File(BravoApp.appContext.filesDir, "fonts/f.ttf").readText())
        // The lottie is cached in the background, so its file is awaited rather than checked at
        // once.
        waitFor { File(BravoApp.appContext.cacheDir, "lotties/l.json").exists() }
        // These requests also happen in the background after the hand-off: the app record, a
        // tracking batch, the server time and the config endpoint.
        waitFor { paths.containsAll(listOf("/apps/a1", "/v1/tracking/a1/batch", "/devices/time/", "/apps/a1/config")) }
        launch("new_app_url" to "devices/apps/a1")
        // A second launch of the same app logs no further analytics events.
        assertEquals(listOf("App Installed", "App Previewed"), Analytics.logged.map { it.first })
    }

    @Test fun refreshLaunchReadsTheCachedAppAndResetsItOnlyAfterAnUpdate() {
        launch("new_app_url" to "devices/apps/a1")
        // With the served file deleted, a refresh can succeed only from the stored copy.
        File(dir, "a1.json").delete()
        assertEquals(BravoActivity::class.java.name, launch("is_refreshing" to true).second!!.component!!.className)
        // Without an update, the refresh does not download the font again.
        assertFalse(paths.contains("/static/f.ttf"))
        // A changed install time makes the next refresh download the font again, but the app URL
        // is still not fetched.
        PreferenceStore.putString("app_install_time", "1")
        launch("is_refreshing" to true)
        assertTrue(paths.contains("/static/f.ttf"))
        assertFalse(paths.contains("/devices/apps/a1"))
    }

    @Test fun failedLoadShowsTheErrorAndStaysOnInitActivity() {
        val (init, next) = launch("new_app_url" to "devices/apps/zz")
        // An unknown app shows the server's not-found message in a dialog. InitActivity neither
        // finishes nor starts anything.
        assertEquals("App zz not found", alert())
        assertTrue(next == null && !init.isFinishing)
        // An app with empty details is served but cannot be loaded, which gives the generic error
        // naming the URL.
        app("a2", "")
        launch("new_app_url" to "devices/apps/a2")
        assertEquals("Error loading app ${S}devices/apps/a2", alert())
    }

    @Test fun configIsTakenFromPrefsOrFetchedWhenTheFlagsAskForIt() {
        BravoApp.currentApp = model.AppConfig("a1")
        val key = PageHelpers.versionedAppKey("config_endpoint_json")
        // Valid JSON stored under the versioned key means no config request is made.
        PreferenceStore.putString(key, "{}")
        launch("new_app_url" to "devices/apps/a1")
        assertFalse(paths.contains("/apps/a1/config"))
        // Stored text that does not parse falls back to fetching the config endpoint.
        PreferenceStore.putString(key, "[")
        launch("new_app_url" to "devices/apps/a1")
        assertTrue(paths.contains("/apps/a1/config"))
        PreferenceStore.remove(key)
        // A config already held in memory also prevents the request.
        BravoApp.config = AppConfig()
        launch("new_app_url" to "devices/apps/a1")
        assertFalse(paths.contains("/apps/a1/config"))
        BravoApp.config = null
        // An app without the feature flags neither fetches the config nor stores the key.
        app("a1", """"menu":{"pages":[{"id":"home"}]}""")
        launch("new_app_url" to "devices/apps/a1")
        assertFalse(paths.contains("/apps/a1/config") || PreferenceStore.prefs.contains(key))
    }

    @Test fun configEndpointSignsTheServerMinuteAndMapsFailures() {
        // A fixed server clock keeps the signed minute the same on every run.
        server.clock = { 1_700_000_000_000 }
        BravoApp.currentApp = model.AppConfig("a1")
        assertEquals(200, PageHelpers.fetchServerSecrets().code)
        BravoApp.currentApp = model.AppConfig("zz")
        // A 404 passes the server's JSON error body through as the message.
        assertEquals(404 to "{\"error\":\"App zz not found\"}", PageHelpers.fetchServerSecrets().let { it.code to it.message })
        BravoApp.currentApp = model.AppConfig("a1")
        var err: IOException = UnknownHostException()
        // The interceptor throws err only for the config path and lets other requests through. err
        // is a var, so one client serves both failure cases.
        BravoApp.okHttpClient = BravoApp.okHttpClient.newBuilder().addInterceptor {
            if (it.request().url.encodedPath.endsWith("config")) throw err else it.proceed(it.request())
        }.build()
        // An unknown host maps to 503 with the no-internet string, and any other IOException maps
        // to 500 with its own message.
        assertEquals(503 to BravoApp.appContext.getString(R.string.alert_no_internet),
            PageHelpers.fetchServerSecrets().let { it.code to it.message })
        err = IOException("down")
        assertEquals(500 to "down", PageHelpers.fetchServerSecrets().let { it.code to it.message })
    }

    @Test fun fontsOnDiskOrFromFigmaAreSkippedAndAFailedDownloadIsLogged() {
        // f.ttf already exists on disk and the third font lives on an outside host, so only no.ttf
        // is requested. Its failed download is logged with its URL, and the launch still hands
        // off.
        app("a3", """"fonts":[{"url":"${S}static/f.ttf"},{"url":"${S}static/no.ttf"},{"url":"https://figma.example/x.ttf"}],"menu":{"pages":[{"id":"home"}]}""")
        File(BravoApp.appContext.filesDir, "fonts").mkdirs()
        File(BravoApp.appContext.filesDir, "fonts/f.ttf").writeText("old")
        assertNotNull(launch("new_app_url" to "devices/apps/a3").second)
        assertEquals(listOf("/devices/apps/a3", "/static/no.ttf"), paths.filter { !it.startsWith("/apps") })
        assertTrue(logs.contains("Error caching FONTS: Error downloading ${S}static/no.ttf"))
    }

    @Test fun restartReloadsTheStoredAppAndOpenNewAppStartsInitActivity() {
        // Running the started intent builds the BravoActivity, after the launch has stored the
        // app.
        val bravo = run(launch("new_app_url" to "devices/apps/a1").second!!).first as BravoActivity
        BravoApp.currentApp = null
        // With the in-memory app cleared, restartToMain must reload a1 from storage, start a new
        // BravoActivity, finish this one and empty the navigation stack.
        bravo.restartToMain()
        assertEquals("a1", BravoApp.currentApp!!.appId)
        assertEquals(BravoActivity::class.java.name, shadowOf(bravo).nextStartedActivity.component!!.className)
        assertTrue(bravo.isFinishing && DeepLinkRouter.navigationStack.isEmpty())
        // openNewApp with the preview flag starts InitActivity carrying it. Running that launch
        // hands off again, and App Previewed is the last event logged.
        bravo.openNewApp("${S}devices/apps/a1", true)
        val next = shadowOf(bravo).nextStartedActivity
        assertEquals(InitActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("is_app_previewed", false))
        assertNotNull(run(next).second)
        assertEquals("App Previewed", Analytics.logged.last().first)
    }

    /**
     * Sets the current app straight from JSON with features enabled and the given pages, without
     * going through the server.
     */
    fun use(pages: String) { BravoApp.currentApp = BravoApp.jsonParser.decodeFromString(AppConfig.serializer(), """{"appId":"s","details":{"features":{"enabled":true},"menu":{"pages":[$pages]}}}""") }

    /**
     * Id of the start page chosen for an intent carrying the given boolean extras.
     */
    fun start(vararg x: Pair<String, Boolean>) = DeepLinkRouter.getStartPageAndCheckScopes(Intent().apply { x.forEach { putExtra(it.first, it.second) } }, false)?.id

    @Test fun startPageFollowsPushIntroDevLoginPaywallPostLoginAndHomeRules() {
        val pages = """{"id":"intro","tags":["intro"]},{"id":"login","type":"page:login"},{"id":"post","postLogin":"once","tags":["post-login:once"]},{"id":"dev","tags":["dev:login"]},{"id":"home","enabled":true},{"id":"ev"}"""
        use(pages)
        // While logged out, intro is chosen the first time and login after that.
        assertEquals(listOf("intro", "login"), listOf(start(), start()))
        PageHelpers.saveScopedPref(true, "app_user_logged_in")
        // Once logged in, the start page is home. isRegister leads to the once-only post-login
        // page the first time and to home afterwards.
        assertEquals(listOf("home", "post", "home"), listOf(start(), start("isRegister" to true), start("isRegister" to true)))
        PreferenceStore.putString("start_page_from_push_notification", """{"pageInfo":{"pageId":"ev"}}""")
        // A stored push start page is used for one launch, and the next launch falls back to home.
        assertEquals(listOf("ev", "home"), listOf(start(), start()))
        ResultUtils.visionBuild = true
        PreferenceStore.putString(appKey("auth_token"), "t")
        // A vision build with an auth token starts on the dev login page.
        assertEquals("dev", start())
        ResultUtils.visionBuild = false
        PreferenceStore.remove(appKey("auth_token"))
        use(pages.replace("\"once\"", "true").replace("\"intro\"]", "\"intro\"],\"showIntroMode\":\"always\""))
        // With intro shown always and post-login set to true, intro is chosen each time. When
        // showIntro is false, the post-login page is chosen every time.
        assertEquals(listOf("intro", "post", "post"), listOf(start(), start("showIntro" to false), start("showIntro" to false)))
    }

    /**
     * Pages for the home-rule checks: a login page and an enabled admin-scoped home with the given
     * scope config, plus any extra pages.
     */
    fun home(config: String, others: String = "") = use("""{"id":"login","type":"page:login"},{"id":"home","enabled":true,"scope":"admin","scopeConfig":{$config}}$others""")

    @Test fun homePageFollowsTabletScopeAndPaywallRulesWithTheirMessages() {
        BravoApp.currentApp = null
        // A BravoActivity is built first so the access messages have an activity to show their
        // dialogs on.
        Robolectric.buildActivity(BravoActivity::class.java).setup()
        val admin = """"scopes":["admin"]"""
        home(admin, """,{"id":"sc","tags":["scope:admin"]},{"id":"err","tags":["scopes-error"]}""")
        // The device lacks the admin scope, so home is refused. A page tagged scope:admin is
        // chosen first, then a scopes-error page, and otherwise login with the role message once
        // the looper runs.
        assertEquals("sc", DeepLinkRouter.findHomePage(false)?.id)
        home(admin, """,{"id":"err","tags":["scopes-error"]}""")
        assertEquals("err", DeepLinkRouter.findHomePage(false)?.id)
        home(admin)
        assertEquals("login", DeepLinkRouter.findHomePage(false)?.id)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Your role has no access to this page.", alert())
        // Once the device holds the admin scope, home itself is allowed.
        BravoApp.deviceScopes = listOf("admin")
        assertEquals("home", DeepLinkRouter.findHomePage(false)?.id)
        BravoApp.deviceScopes = null
        home(""""entitlements":["pro"]""", """,{"id":"pw","tags":["paywall"]}""")
        // An entitlement rule picks a paywall page when one exists, and otherwise login with the
        // subscription message.
        assertEquals("pw", DeepLinkRouter.findHomePage(false)?.id)
        home(""""entitlements":["pro"]""")
        assertEquals("login", DeepLinkRouter.findHomePage(false)?.id)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("This page needs a subscription.", alert())
        home("", """,{"id":"tab","enabled":true,"tags":["tablet"]}""")
        // On a tablet the enabled tablet-tagged page is preferred, and on a phone home is chosen.
        assertEquals(listOf("tab", "home"), listOf(DeepLinkRouter.findHomePage(true)?.id, DeepLinkRouter.findHomePage(false)?.id))
    }

    /**
     * Launches app id and runs the BravoActivity the launch starts.
     */
    fun startBravo(id: String) = run(launch("new_app_url" to "devices/apps/$id").second!!).first as BravoActivity

    /**
     * Id of the page held by the container's page fragment.
     */
    fun shownPage(a: BravoActivity) = (a.supportFragmentManager.findFragmentById(R.id.container) as PageFragment).page!!.id

    // A message raised while BravoActivity picks its start page shows once its window is up
    @Test fun startPageMessagesShowOverTheFallbackPageAfterTheLaunch() {
        // The user is marked logged in, so the login fallback comes only from the page rules.
        BravoApp.currentApp = AppConfig("a4"); PageHelpers.saveScopedPref(true, "app_user_logged_in")
        for ((rule, message) in listOf(""""scopes":["admin"]""" to "Your role has no access to this page.", """"entitlements":["pro"]""" to "This page needs a subscription.")) {
            app("a4", """"menu":{"pages":[{"id":"home","enabled":true,"scopeConfig":{$rule}},{"id":"login","type":"page:login"}]}""")
            // For each rule the launch ends on login, and the rule's message is the dialog shown.
            assertEquals("login" to message, startBravo("a4").let { shownPage(it) to alert() })
        }
    }

    @Test fun aChildPageShowsInABottomSheetAfterTheLaunch() {
        app("a5", """"menu":{"pages":[{"id":"home","enabled":true},{"id":"m","type":"page:modal"},{"id":"b"}]}""")
        val bravo = startBravo("a5")
        // Showing the modal page puts a bottom sheet tagged with the page id into the activity's
        // fragments.
        bravo.showPageDialog(AppPages.findPage("m")!!); shadowOf(Looper.getMainLooper()).idle()
        val sheet = bravo.supportFragmentManager.findFragmentByTag("m") as BottomSheetFragment
        DeepLinkRouter.showChildFragment(sheet, ChildFragmentEvent("b")); shadowOf(Looper.getMainLooper()).idle()
        // Page b must land in the sheet's own container, not in the activity's.
        assertEquals("b", (sheet.childFragmentManager.findFragmentById(R.id.container) as PageFragment).page!!.id)
    }

    @Test fun appUpdatedPushLoadsTheServedAppAgainWithUpdatingJson() {
        app("a6", """"menu":{"pages":[{"id":"old","enabled":true}]}""")
        val bravo = startBravo("a6")
        // The served file changes after the first launch, so only a reload can show page new.
        app("a6", """"menu":{"pages":[{"id":"new","enabled":true}]}""")
        // The extension as OneSignal finds it, through the manifest
        val info = bravo.packageManager.getApplicationInfo(bravo.packageName, PackageManager.GET_META_DATA)
        // The extension class is looked up through the manifest meta-data, the same way the push
        // library finds it.
        val ext = Class.forName(info.metaData.getString("com.onesignal.NotificationServiceExtension")!!).newInstance() as SilentPushUpdatesNotificationServiceExtension
        ext.remoteNotificationReceived(bravo, G0_2(OSNotification(JSONObject("{\"event\":\"app.updated\"}"), "p1")))
        val init = shadowOf(bravo).nextStartedActivity
        // An app.updated push must finish BravoActivity and start InitActivity with updating_json
        // set.
        assertTrue(bravo.isFinishing && init.getBooleanExtra("updating_json", false))
        val next = run(init).second!!
        assertTrue(next.getBooleanExtra("updating_json", false))
        // InitActivity forwards updating_json, and the BravoActivity it starts shows the updated
        // home page.
        assertEquals("new", shownPage(run(next).first as BravoActivity))
    }

    @Test fun servedConfigIsKeptWholeAndReadByTheNextLaunch() {
        val served = """{"signInKey":"sk-1","region":"north"}"""
        // The config endpoint for a1 returns this file's text unchanged.
        File(dir, "a1.config.json").writeText(served)
        launch("new_app_url" to "devices/apps/a1")
        // The body is stored exactly as served under the versioned key.
        assertEquals(served, PreferenceStore.getString(PageHelpers.versionedAppKey("config_endpoint_json")))
        BravoApp.configEndpoint = null
        launch("new_app_url" to "devices/apps/a1")
        // After the in-memory copy is cleared, the next launch restores it from preferences
        // without a new request.
        assertTrue(!paths.contains("/apps/a1/config") && BravoApp.configEndpoint.toString() == served)
    }

    @Test fun reloadSessionFetchesTheEditedAppOffTheMainThread() {
        val login = LoginFragment().also { startBravo("a1").supportFragmentManager.beginTransaction().add(it, null).commitNow() }
        app("a1", """"menu":{"pages":[{"id":"edited"}]}""")
        var onMain: Boolean? = null
        // The interceptor records whether the request runs on the main thread.
        BravoApp.okHttpClient = BravoApp.okHttpClient.newBuilder().addInterceptor { onMain = Looper.getMainLooper().isCurrentThread; it.proceed(it.request()) }.build()
        var session: LoginSession? = null
        login.lifecycleScope.launch { session = login.reloadSession() }
        // The main looper is idled inside the wait so the coroutine on it can resume and store the
        // session.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); session != null }
        // The fetch must run off the main thread and return the edited app from the server.
        assertEquals(false to "edited", onMain to session!!.app!!.details!!.menu!!.pages!![0].id)
    }

    @Test fun aChosenFileReachesTheUpload() {
        val bravo = startBravo("a1")
        val image = ImageView(bravo).also { FrameLayout(bravo).addView(it) }
        PhotoPickerState.componentSpec = PhotoPickerState.ComponentSpec(image, "form", "clip", null, null, null, null)
        // Picker state and an input under form/clip give the chosen file a component to be
        // uploaded for.
        ComponentRegistry.inputs["form"] = mutableListOf(InputComponent(ComponentData("clip")))
        // Clears any stored chooser so a new one is created for this fragment.
        PreviewerUtils.getDataStore().chooser = null
        val page = Fragment()
        val chooser = PreviewerUtils(0).getOrCreateChooser(page)
        // The chooser is created before the fragment is added, which fits the rule that result
        // launchers are registered before a fragment starts.
        bravo.supportFragmentManager.beginTransaction().add(page, null).commitNow()
        chooser.launcher!!.launch("video/*")
        val file = File(bravo.filesDir, "clip.mp4").apply { writeText("video-bytes") }
        // Answers the picker's request with a file URI, as the system picker would.
        shadowOf(bravo).receiveResult(shadowOf(bravo).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The upload runs in the background, so the test waits until the server holds bytes.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); server.uploads.values.any { it.bytes != null } }
        // Shared picker and input state is reset before the assertion, so a failing check does not
        // leave it set for other tests.
        PhotoPickerState.componentSpec = null; ComponentRegistry.inputs.clear()
        assertEquals("video-bytes", String(server.uploads.values.single().bytes!!))
    }
}
