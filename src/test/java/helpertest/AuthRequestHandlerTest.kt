package helpertest

import android.graphics.BitmapFactory
import android.graphics.drawable.*
import androidx.compose.runtime.mutableStateOf
import app.auth.phone.AuthRequestHandler
import app.auth.phone.AuthRequestHandler.Companion.addInfluences
import app.auth.phone.AuthRequestHandler.Companion.assignJsonArray
import app.auth.phone.AuthRequestHandler.Companion.createHolder
import app.deeplink.PreferenceStore.getLong
import cache.*
import com.bumptech.glide.load.ImageHeaderParser
import com.bumptech.glide.load.ImageHeaderParser.ImageType.*
import com.bumptech.glide.load.data.InputStreamRewinder
import events.QueuedEvent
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
import scheduling.ComponentFactory
import java.awt.image.BufferedImage
import java.io.*
import java.lang.ref.ReferenceQueue
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AuthRequestHandlerTest {
    private val ctx = org.robolectric.RuntimeEnvironment.getApplication()

    @Test fun logger() {
        val queue = LinkedBlockingQueue<QueuedEvent>()
        val sink = AuthRequestHandler()
        AuthRequestHandler(null, sink, queue).run { logArgument("a"); logObject(1, "m"); logMessage("x"); error("e", null) }
        assertEquals(listOf(listOf("a"), listOf(1), null, null), queue.map { it.arguments?.toList() })
        assertTrue(queue.all { it.sink == sink })
    }

    @Test fun influences() {
        val ids = ArrayList<InfluenceId>()
        addInfluences(ids, JSONArray().put("a").put(null as Any?).put("b"), 3)
        assertEquals(listOf(InfluenceId("a", 3), InfluenceId("b", 3)), ids)
        val (n, i) = List(2) { JsonHolder(0, null, null) }
        val d = createHolder(DIRECT, n, i, "[1]")!!
        val ind = createHolder(INDIRECT, n, i, "[2]")!!
        assertNull(createHolder(DISABLED, n, i, "-"))
        for ((t, s) in listOf(DIRECT to "[3]", INDIRECT to "[4]", DISABLED to "-")) assignJsonArray(t, n, i, s, d)
        assertEquals(listOf(19, null, i, "[1]", "[3]", "[2]", "[4]", n, i), listOf(d.kind, ind.first, ind.second) + listOf(n.first, n.second, i.first, i.second).map { "$it" } + listOf(d.first, d.second))
    }

    @Test fun images() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, 2), "png", it) }.toByteArray()
        val rewinder = InputStreamRewinder(png.inputStream())
        val h = AuthRequestHandler(rewinder, pool.BufferPool(), arrayListOf(object : ImageHeaderParser {
            override fun getType(stream: InputStream) = if (stream.read() == 0x89) PNG else UNKNOWN
            override fun getOrientation(stream: InputStream, pool: pool.BufferPool) = stream.read()
        }))
        val bmp = h.decodeBitmap(BitmapFactory.Options())!!
        assertEquals(listOf(4, 3, PNG, 0x89), listOf(bmp.width, bmp.height, h.imageType(), h.imageOrientation()))
        h.stopGrowingBuffers()
        assertEquals(rewinder.b.buffer.size, rewinder.b.markLimit)
        val t = AuthRequestHandler(memory.ArrayPool(), transcode.DrawableTransformer(), transcoder.AnimatedTransformer())
        fun bytes(d: Drawable) = t.transcode(Resource { d }, CacheOptions())?.get() as ByteArray?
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
        h = AuthRequestHandler(map, ReferenceQueue<ResourceValue>(), listener)
        fun put(r: String, cacheable: Boolean = true) = h.activate(key, ResourceValue(Resource { r }, cacheable, false, key, listener))
        put("one")
        val first = map[key]!!
        put("two")
        assertTrue(first.get() == null && first.resource == null)
        h.cleanupReference(map[key]!!)
        put("three", false)
        h.cleanupReference(map[key]!!)
        assertEquals(listOf(key, "two", false), told)
        assertTrue(map.isEmpty())
    }

    @Test fun toggles() {
        val (busy, on) = List(2) { mutableStateOf(it == 0) }
        val h = AuthRequestHandler(busy, on, ctx)
        h.onToggle()
        assertNull(getTextOfLatestToast())
        idleMainLooper()
        assertEquals(listOf(false, true, 0L, "Turned on"), listOf(busy.value, on.value, getLong("toggle_state_expiry"), getTextOfLatestToast()))
        h.onToggle()
        idleMainLooper()
        assertEquals(listOf(false, "Turned off for 24 hours", 86400L), listOf(on.value, getTextOfLatestToast(), (getLong("toggle_state_expiry") - System.currentTimeMillis() + 999) / 1000))
        busy.value = true
        h.onFailed("nope")
        idleMainLooper()
        assertEquals(listOf(false, "nope"), listOf(busy.value, getTextOfLatestToast()))
    }

    @Test fun providers() {
        val (session, settings) = object : store.Session {} to object : scheduling.Settings {}
        val h = AuthRequestHandler(appcontext.ContextHolder(ctx), object : ValueProvider { override fun get() = session }, object : ValueProvider { override fun get() = settings })
        val a = h.get() as ComponentFactory
        assertNotSame(a, h.get())
        assertEquals(listOf(ctx, session, settings, "n"), listOf(a.context, a.session, a.settings, AuthRequestHandler("n", null, null).getName()))
    }
}
