package helpertest

import android.graphics.drawable.*
import androidx.compose.runtime.mutableStateOf
import app.auth.phone.AuthRequestHandler
import app.deeplink.PreferenceStore.getLong
import cache.*
import com.bumptech.glide.load.ImageHeaderParser
import com.bumptech.glide.load.ImageHeaderParser.ImageType.*
import com.bumptech.glide.load.data.InputStreamRewinder
import influence.InfluenceId
import inject.ValueProvider
import json.JsonHolder
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import response.ResponseType.*
import java.io.*
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class AuthRequestHandlerTest {
    private val ctx = org.robolectric.RuntimeEnvironment.getApplication()
    private fun h(a: Any?, b: Any?, c: Any?) = AuthRequestHandler(a, b, c)

    @Test fun logger() {
        val queue = LinkedBlockingQueue<events.QueuedEvent>()
        val sink = AuthRequestHandler()
        h(null, sink, queue).run { logArgument("a"); logObject(1, "m"); logMessage("x"); error("e", null) }
        assertEquals(listOf(listOf("a"), listOf(1), null, null, true), queue.map { it.arguments?.toList() } + queue.all { it.sink == sink })
    }

    @Test fun influences() = with(AuthRequestHandler) {
        val ids = ArrayList<InfluenceId>()
        addInfluences(ids, JSONArray().put("a").put(null as Any?).put("b"), 3)
        val (n, i) = List(2) { JsonHolder(0, null, null) }
        val d = createHolder(DIRECT, n, i, "[1]")!!
        val ind = createHolder(INDIRECT, n, i, "[2]")!!
        for ((t, s) in listOf(DIRECT to "[3]", INDIRECT to "[4]", DISABLED to "-")) assignJsonArray(t, n, i, s, d)
        assertEquals(listOf(InfluenceId("a", 3), InfluenceId("b", 3), 19, null, i, null, "[1]", "[3]", "[2]", "[4]", n, i), ids + listOf(d.kind, ind.first, ind.second,
            createHolder(DISABLED, n, i, "-")) + listOf(n.first, n.second, i.first, i.second).map { "$it" } + listOf(d.first, d.second))
    }

    @Test fun images() {
        val png = ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 3, 2), "png", it) }.toByteArray()
        val rewinder = InputStreamRewinder(png.inputStream())
        val h = h(rewinder, pool.BufferPool(), arrayListOf(object : ImageHeaderParser {
            override fun getType(stream: InputStream) = if (stream.read() == 0x89) PNG else UNKNOWN
            override fun getOrientation(stream: InputStream, pool: pool.BufferPool) = stream.read()
        }))
        val bmp = h.decodeBitmap(android.graphics.BitmapFactory.Options())!!
        assertEquals(listOf(4, 3, PNG, 0x89), listOf(bmp.width, bmp.height, h.imageType(), h.imageOrientation()))
        h.stopGrowingBuffers()
        assertEquals(rewinder.b.buffer.size, rewinder.b.markLimit)
        fun bytes(d: Drawable) = h(memory.ArrayPool(), transcode.DrawableTransformer(), transcoder.AnimatedTransformer()).transcode(Resource { d }, CacheOptions())?.get() as ByteArray?
        assertEquals(listOf(true, png, null), listOf(bytes(BitmapDrawable(ctx.resources, bmp))!!.size > 0, bytes(drawable.AnimatedDrawable(png)), bytes(ColorDrawable())))
    }

    @Test fun resourceCache() {
        val map = HashMap<ResourceKey?, ResourceWeakReference>()
        val key = object : ResourceKey {}
        val told = ArrayList<Any?>()
        lateinit var h: AuthRequestHandler
        val listener = object : ResourceListener {
            override fun onResourceReleased(key: ResourceKey?, resource: ResourceValue) { told.addAll(listOf(key, resource.resource.get(), Thread.holdsLock(h))) }
        }
        h = h(map, java.lang.ref.ReferenceQueue<ResourceValue>(), listener)
        fun put(r: String, cacheable: Boolean = true) = h.activate(key, ResourceValue(Resource { r }, cacheable, false, key, listener))
        put("one")
        val first = map[key]!!
        put("two")
        h.cleanupReference(map[key]!!)
        put("three", false)
        h.cleanupReference(map[key]!!)
        assertEquals(listOf(key, "two", false, null, null, true), told + listOf(first.get(), first.resource, map.isEmpty()))
    }

    @Test fun toggles() {
        val (busy, on) = List(2) { mutableStateOf(it == 0) }
        val h = h(busy, on, ctx)
        fun state() = listOf(busy.value, on.value, getTextOfLatestToast()).also { idleMainLooper() }
        h.onToggle()
        assertEquals(listOf(false, true, null, 0L, "Turned on"), state() + listOf(getLong("toggle_state_expiry"), getTextOfLatestToast()))
        h.onToggle()
        assertEquals(listOf(false, false, "Turned on", 86400L, "Turned off for 24 hours"), state() + listOf((getLong("toggle_state_expiry") - System.currentTimeMillis() + 999) / 1000, getTextOfLatestToast()))
        busy.value = true
        h.onFailed("nope")
        assertEquals(listOf(false, false, "Turned off for 24 hours", "nope"), state() + getTextOfLatestToast())
    }

    @Test fun providers() {
        val (session, settings) = object : store.Session {} to object : scheduling.Settings {}
        val h = h(appcontext.ContextHolder(ctx), object : ValueProvider { override fun get() = session }, object : ValueProvider { override fun get() = settings })
        val a = h.get() as scheduling.ComponentFactory
        assertEquals(listOf(ctx, session, settings, "n", false), listOf(a.context, a.session, a.settings, h("n", null, null).getName(), a === h.get()))
    }
}
