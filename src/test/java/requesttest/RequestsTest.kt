/*
 * Tests the shared request helpers against a local stub apps server and per-test mock servers.
 * Covered are user agent and header building, retry timing, tracking and metadata posts, key
 * fetching, media upload rules, merging bound page responses, config helpers and a raw HTTPS GET
 * client. `up()` points the services URL property at the stub server and rebuilds the HTTP client
 * so that requests land there. `down()` stops the server and resets every static the tests touch,
 * because these globals would otherwise leak into the next test. The activity is built lazily, so
 * only tests that need views or file dirs pay for it.
 */
package requesttest

import android.net.Uri
import android.util.Base64
import android.widget.*
import app.auth.phone.AuthRequestHandler as H
import app.deeplink.*
import app.deeplink.PhotoPickerState as PS
import app.deeplink.PreferenceStore as P
import app.model.*
import app.model.Page
import app.pages.*
import app.utils.AppUtils.Companion as U
import app.utils.ResultUtils
import appsservice.AppsServiceServer
import binding.BindingResponse
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import components.InputComponent
import device.DeviceInfo
import events.*
import kotlinx.coroutines.test.*
import kotlinx.serialization.json.JsonPrimitive as J
import logging.RemoteLog
import model.*
import model.AppConfig.*
import okhttp3.Request
import okhttp3.mockwebserver.*
import okhttp3.tls.*
import okio.Buffer
import org.greenrobot.eventbus.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import state.VariableStore
import tasks.PickerAndLoginCallbacks
import timber.log.Timber
import variables.Variable
import java.io.*
import java.util.concurrent.*
import javax.net.ssl.HttpsURLConnection as S

@RunWith(RobolectricTestRunner::class)
class RequestsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own started stub server, serving
     * files from the sample stub directory.
     */
    private val srv = AppsServiceServer(File("stubs/appsservice/sample")).apply { start() }
    private val logs = ArrayList<String>()
    private val closes = ArrayList<CloseEvent>()
    /**
     * Collects close events posted while a test has registered this instance on the default event
     * bus.
     */
    @Subscribe fun on(e: CloseEvent) { closes += e }

    @Before fun up() {
        // The property has to be set before the client is rebuilt on the next line, so that the
        // client resolves the stub server's address.
        System.setProperty("bravo.services.url", srv.url())
        BravoApp.okHttpClient = BravoApp.buildHttpClient()
        BravoApp.currentApp = AppConfig("a1")
        Timber.plant(object : Timber.Tree() { override fun log(p: Int, t: String?, m: String, e: Throwable?) { logs += m } })
    }

    @After fun down() {
        // Stops the stub server, uproots the logging tree, clears the property and rebuilds the
        // client without it, so the next test does not reach a stopped server.
        srv.stop(); Timber.uprootAll(); System.clearProperty("bravo.services.url"); BravoApp.okHttpClient = BravoApp.buildHttpClient()
        ResultUtils.visionBuild = false; VariableStore.variables.clear(); ComponentRegistry.inputs.clear()
        BravoApp.run { entitlements = listOf(); products = listOf(); lastLocation = null; config = null; currentApp = null; userIdentifier = null }
        PS.run { selected = false; componentSpec = null; progressTarget.value = null }
        U.run { previewerEnabled = false; digitalKey = null; deviceId = null; nexudusSubdomain = null }
    }

    /**
     * Built lazily, because `pick()` and the media tests need a real activity with files and cache
     * directories.
     */
    private val a by lazy { Robolectric.buildActivity(BravoActivity::class.java).setup().get() }
    private fun call(m: MockWebServer) = BravoApp.okHttpClient.newCall(Request.Builder().url(m.url("/")).build())
    /**
     * A null file stands for the user cancelling the picker, so the callback receives a null URI.
     */
    private fun pick(f: File?) = PickerAndLoginCallbacks(a).onActivityResult(f?.let { Uri.fromFile(it) })
    private fun mock(vararg r: MockResponse) = MockWebServer().apply { r.forEach(::enqueue) }
    private fun code(c: Int) = MockResponse().setResponseCode(c)
    /**
     * Builds against a placeholder URL only so the headers can be read back. The returned list
     * keeps the order of the names asked for, with null for each missing header.
     */
    private fun headers(b: Request.Builder, vararg n: String) = b.url("http://x/").build().let { r -> n.map { r.header(it) } }

    @Test fun userAgent() {
        // Compares only the part before the first "/", leaving out whatever version suffix
        // follows.
        fun ua(v: Boolean?, b: Boolean?) = U.userAgent(v, b).substringBefore("/")
        assertEquals("Appmaker Bundled App", ua(true, true))
        ResultUtils.visionBuild = true
        // With the vision build flag set, the second argument alone decides whether "Bundled"
        // appears: (true,true) and (false,false) both give "Appmaker Vision".
        assertEquals(listOf("Appmaker Vision", "Appmaker Bundled Vision", "Appmaker Vision"), listOf(ua(true, true), ua(false, true), ua(false, false)))
        U.previewerEnabled = true
        // Turning on previewer mode adds "Bundled" even when both arguments are false.
        assertEquals("Appmaker Bundled Vision", ua(false, false))
    }

    @Test fun defaultHeadersAndBody() {
        P.putString(appKey("auth_token"), "T")
        val ua = U.userAgent(false, false)
        // The device header lists the id, the language and the platform in that order, separated
        // by ", ".
        assertEquals(listOf("Bearer T", ua, "id=${DeviceInfo.deviceId()}, lang=en, platform=android"),
            headers(U.defaultHeaders(), "Authorization", "User-Agent", "X-App-Device"))
        val g = U.getRequest("https://x.example/g")
        assertEquals("https://x.example/g $ua", "${g.url} ${g.header("User-Agent")}")
        val b = U.jsonBody("{\"é\":1}")
        // The body's content type declares UTF-8, and the non-ASCII key survives being written out
        // and read back.
        assertEquals("application/json; charset=utf-8 {\"é\":1}", "${b.contentType()} " + Buffer().also { b.writeTo(it) }.readUtf8())
    }

    @Test fun appHeadersOrder() {
        // Page p1 links variables "v" and "w" while the store holds "v" and "x". Only the overlap
        // ("v") should be sent.
        BravoApp.currentApp = AppConfig("a1", details = Details(menu = Menu(pages = mutableListOf(Page("p1", variables = listOf(Link(name = "v"), Link(name = "w")))))))
        VariableStore.variables += listOf(Variable("v", "1"), Variable("x", "2"))
        BravoApp.run { entitlements = listOf("g"); products = listOf("p", "q"); lastLocation = android.location.Location("").apply { latitude = 1.5; longitude = 2.5 } }
        P.putString(appKey("auth_token"), "B")
        for ((k, v) in listOf("app_oauth_token" to "O", "access_token" to "A", "bravo_id_token" to "I")) P.putString(versionedAppKey(k), v)
        fun h() = headers(U.appHeaders(null, "p1"), "X-App-Authorization", "X-App-Identity", "X-App-CustomerInfo")
        U.previewerEnabled = true
        // In previewer mode the app authorization is the bearer of the plain auth token, and the
        // identity and customer-info headers are left out.
        assertEquals(listOf("Bearer B", null, null), h())
        U.previewerEnabled = false
        // Outside previewer mode, the app OAuth token wins over the access token. The identity
        // header carries the id token.
        assertEquals(listOf("O", "I", null), h())
        P.remove(versionedAppKey("app_oauth_token"))
        assertEquals(listOf("A", "I", null), h())
        P.remove(versionedAppKey("access_token"))
        // Customer info is sent only once no app authorization token is left. Entitlements come
        // first, and products are joined with "|".
        assertEquals(listOf(null, "I", "entitlements=g,products=p|q"), h())
        val (d, v) = headers(U.appHeaders(null, "p1"), "X-App-Device", "X-App-Variables")
        assertTrue(d!!.endsWith("platform=android, latitude=1.5, longitude=2.5"))
        // The variables header is Base64 of a JSON object holding only the linked, stored
        // variables: here {"v":"1"}.
        assertEquals("{\"v\":\"1\"}", String(Base64.decode(v, 0)))
    }

    @Test fun tracking() {
        val e = AnalyticsEvent("track", "Open", "s", null, false, EventProperties("p"), "1")
        BravoApp.okHttpClient.newCall(U.buildTrackingBatchRequest(arrayListOf(e))).execute().close()
        val got = srv.trackingBatches.single()
        // The stub server records each tracking batch together with the app id taken from the
        // current app, "a1".
        assertTrue(got.appId == "a1" && got.body.toString().contains("\"event\":\"Open\""))
    }

    @Test fun userMetadata() {
        val q = LinkedBlockingQueue<Any>()
        U.updateUserMetadata(42L) { ok, m -> q.put(ok to m) }
        // The callback may run on another thread, so a blocking queue with a five-second timeout
        // waits for the result instead of reading a shared field.
        assertEquals(true to "{}", q.poll(5, TimeUnit.SECONDS))
        val got = srv.userMetadata.single()
        assertEquals("a1 {\"userMetadata\":{\"deviceId\":\"${DeviceInfo.deviceId()}\",\"timestamp\":42}}", "${got.appId} ${got.body}")
    }

    /**
     * Five queued responses are used across three calls: a dropped connection, 503, "ok", 500 and
     * 404.
     */
    @Test fun retries() = mock(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START), code(503), MockResponse().setBody("ok"), code(500), code(404)).use { m ->
        val log = RemoteLog.getInstance().entries
        val n = log.size
        runTest {
            // Five attempts are allowed, and the third request succeeds after the connection drop
            // and the 503.
            assertEquals("ok", U.executeWithRetry(call(m), 5)!!.body!!.string())
            // Delays run on the test scheduler's virtual clock, so `currentTime` measures the
            // total backoff without real waiting: 6000 ms after this call.
            assertEquals(6000L, currentTime)
            // A limit of zero returns null without sending anything. The final request count of 5
            // shows that no queued response was used here.
            assertNull(U.executeWithRetry(call(m), 0))
            // With two attempts, the 500 is retried and the 404 is returned as a response rather
            // than retried. The clock reaches 12000 ms.
            assertEquals(404, U.executeWithRetry(call(m), 2)!!.code)
            assertEquals(12000L, currentTime)
        }
        assertEquals(5 to n + 2, m.requestCount to log.size)
        // Only the two retried error statuses add remote-log entries, the 503 first and the 500
        // last. The dropped connection adds none.
        assertTrue("Code: 503" in log[n] && "Code: 500" in log.last())
    }

    @Test fun digitalKey() {
        EventBus.getDefault().register(this)
        U.run { nexudusSubdomain = "acme"; deviceId = "d1" }
        U.getSaltoDigitalKey(true)
        val key = srv.digitalKeys["d1"]
        // The fetched key is kept both in the static field and in preferences, and exactly one
        // close event carries `close == true`.
        assertEquals(listOf(key, key, 1), listOf(U.digitalKey, P.getString("salto_digital_key"), closes.count { it.close }))
        U.deviceId = ""
        U.getSaltoDigitalKey(true)
        // With an empty device id the request fails, the failure is logged, the earlier key stays
        // in place and no further close event is posted.
        assertTrue("getMobileKey Not Success" in logs.joinToString())
        assertEquals(key to 1, U.digitalKey to closes.size)
        EventBus.getDefault().unregister(this)
    }

    @Test fun mediaUpload() {
        val img = ImageView(a)
        val frame = FrameLayout(a).apply { addView(img) }
        // The spec's second and third values tie the picked media to form "form" and field "clip",
        // which selects the matching input below.
        PS.componentSpec = PS.ComponentSpec(img, "form", "clip", null, null, null, null)
        val input = InputComponent(ComponentData("clip"))
        val other = InputComponent(ComponentData("x"))
        // A non-matching input is placed first to show that the upload result is routed by field
        // name, not by position.
        ComponentRegistry.inputs["form"] = mutableListOf(other, input)
        pick(File(a.filesDir, "clip.mp4").apply { writeText("video-bytes") })
        // Right after picking, the file has been copied into the cache directory under its own
        // name, the image is labelled with the field name, and a second child has been added to
        // the frame while the upload runs.
        assertEquals(listOf("clip", 2, File(a.cacheDir, "clip.mp4")), listOf(img.contentDescription, frame.childCount, input.file))
        // The upload finishes asynchronously, so this polls up to 51 times, about five seconds,
        // running main-looper tasks until the input's text is set.
        for (i in 0..50) { ShadowLooper.idleMainLooper(); if (input.data.text != null) break; Thread.sleep(100) }
        val (id, up) = srv.uploads.entries.single()
        assertEquals("video/mp4 video-bytes", "${up.mimeType} ${String(up.bytes!!)}")
        // When the upload finishes, the input holds the stub's file URL built from the upload id,
        // the extra frame child is removed and the progress target is cleared.
        assertEquals(listOf("${srv.url()}/dev/files/$id", null, 1, null), listOf(input.data.text, other.data.text, frame.childCount, PS.progressTarget.value))
    }

    @Test fun mediaSizeRule() {
        pick(null)
        // Cancelling logs "No media selected" and leaves the selected flag false.
        assertTrue(logs.contains("No media selected") && !PS.selected)
        val f = File(a.filesDir, "big.mp4")
        // `setLength` creates a sparse file of the given size, so the size limit can be tested
        // without writing real bytes.
        fun pickSized(n: Long) = RandomAccessFile(f, "rw").use { it.setLength(n) }.also { pick(f) }
        // 200 shl 20 is 209,715,200 bytes (200 MiB). A file of exactly this size is accepted and
        // starts progress with no dialog.
        pickSized(200L shl 20)
        assertTrue(ShadowDialog.getLatestDialog() == null && PS.progressTarget.value != null)
        PS.progressTarget.value = null
        // One byte over the limit shows a dialog and starts no progress, so the limit is
        // inclusive.
        pickSized((200L shl 20) + 1)
        assertTrue(ShadowDialog.getLatestDialog().isShowing && PS.progressTarget.value == null)
    }

    @Test fun boundResponse() {
        val page = Page("p1", url = "https://x.example/p1")
        val cfg = AppConfig("a1", details = Details(menu = Menu(pages = mutableListOf(page)), dataSources = listOf("s1"), dataItems = mutableListOf("i1")))
        BravoApp.currentApp = cfg
        fun resp(t: String) = BindingResponse(listOf("s1", "s2"), listOf("i2"), J("m"),
            Page("p1", title = t, layers = J(t), headerGroup = PageComponent("h"), components = listOf(PageComponent("c"))))
        // The page is found by URL here. The same page object is returned and changed in place.
        assertSame(page, U.applyBoundResponse(cfg, page.url, resp("A"), false, null))
        // Data sources are merged without duplicates (s1 + s1,s2 gives s1,s2), data items are
        // appended (i1 then i2), and the title, layers, header, components and metadata are copied
        // from the response. The source URL and the global config are set too.
        assertEquals(listOf(listOf("s1", "s2"), listOf("i1", "i2"), "A", J("A"), "h", "c", J("m"), page.url, cfg), cfg.details!!.run { listOf(dataSources, dataItems) } +
            listOf(page.title, page.layers, page.headerGroup!!.id, page.components!![0].id, page.metadata, page.sourceUrl, BravoApp.config))
        // Here the page is found by id. With the preview flag true, the new layers go to
        // `previewLayers` and the earlier layers stay untouched.
        assertSame(page, U.applyBoundResponse(cfg, "p1", resp("B"), true, false))
        assertEquals(listOf(J("B"), J("A"), page.url), listOf(page.previewLayers, page.layers, page.sourceUrl))
        // Applying a response also writes the config as JSON to preferences under "current_json".
        assertTrue(P.getString("current_json")!!.contains("\"id\":\"p1\""))
        // An id that is not in the menu gives null instead of adding a page.
        assertNull(U.applyBoundResponse(cfg, "p2", BindingResponse(data = Page("p2")), false, null))
    }

    @Test fun configHelpers() {
        fun pg(id: String, vararg c: String) = Page(id, deviceClasses = c.toList())
        val menu = Menu(pages = mutableListOf(pg("a", "tablet"), pg("b", "phone"), pg("c")), entryPages = mutableListOf(pg("e", "phone")))
        val cfg = AppConfig("a1", details = Details(menu = menu, featureFlags = FeatureFlags(listOf("analytics"))))
        with(U) {
            // Only entry pages count for `hasTabletEntry`. Page "a" in the main list is tagged
            // tablet, but the result is still false.
            assertFalse(cfg.hasTabletEntry())
            menu.entryPages!! += pg("f", "tablet")
            assertTrue(cfg.hasTabletEntry() && cfg.hasAnalyticsService() && !AppConfig("x").hasAnalyticsService())
        }
        U.keepTabletEntries(cfg)
        // Pages without the "tablet" device class are dropped from both lists, including "c",
        // which has no classes at all.
        assertEquals(listOf("a", "f"), (menu.pages!! + menu.entryPages!!).map { it.id })
        BravoApp.userIdentifier = "u 1@x"
        // Spaces and "@" in the user identifier become "_", and the app id is appended with no
        // separator: "u 1@x" + "a1" gives "u_1_xa1".
        assertEquals("u_1_xa1", U.scopedAppId())
    }

    @Test fun executeGet() {
        val q = hashMapOf("a" to "1")
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val tls = HandshakeCertificates.Builder().heldCertificate(cert).addTrustedCertificate(cert.certificate).build()
        val old = S.getDefaultSSLSocketFactory()
        // The GET client uses the platform's default socket factory, so it is swapped for the test
        // and restored in `finally` even if an assertion fails.
        S.setDefaultSSLSocketFactory(tls.sslSocketFactory())
        try {
            mock(code(201).setBody("héllo"), code(404)).use { m ->
                m.useHttps(tls.sslSocketFactory(), false)
                val base = "https://127.0.0.1:${m.port}/p?b=1"
                val r = H(base, hashMapOf("a" to "x y&z"), hashMapOf("K" to "v")).executeGet()
                assertEquals(201 to "héllo", r.code to r.body)
                val req = m.takeRequest()
                // The query is appended to the existing one with "&" and form-encoded ("x y&z"
                // becomes "x+y%26z"), and the header map is sent as request headers.
                assertEquals("GET /p?b=1&a=x+y%26z v", "${req.method} ${req.path} ${req.getHeader("K")}")
                // The queued 404 surfaces as an IOException, not as a result code.
                assertThrows(IOException::class.java) { H(base, q, q).executeGet() }
            }
        } finally { S.setDefaultSSLSocketFactory(old) }
        // `buildUrl` adds "?" when there is no query. It does not add a second "&" when the URL
        // already ends with one.
        assertEquals(listOf("/p?a=1", "/p?b&a=1"), listOf("/p", "/p?b&").map { H.buildUrl(it, q) })
    }
}
