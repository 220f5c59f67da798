/*
 * Robolectric tests for AuthRequestHandler, whose behaviour depends on the three values given to
 * its constructor. Those values can be a logger with its event queue, image-decoding parts, a
 * resource map with a reference queue and listener, or toggle state with a context. The helper h
 * forwards any three values to the constructor. Each test drives the methods that fit its inputs
 * and checks every recorded effect in one list comparison.
 */
package helpertest

import androidx.compose.runtime.mutableStateOf
import app.auth.phone.AuthRequestHandler
import app.deeplink.PreferenceStore.getBoolean
import app.deeplink.PreferenceStore.getLong
import cache.*
import com.bumptech.glide.load.ImageHeaderParser.ImageType.*
import org.junit.*
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import response.ResponseType.*
import java.io.*

@org.junit.runner.RunWith(RobolectricTestRunner::class)
class AuthRequestHandlerTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private fun h(a: Any?, b: Any?, c: Any?) = AuthRequestHandler(a, b, c)

  @Test fun logger() {
    val q = java.util.concurrent.LinkedBlockingQueue<org.slf4j.event.SubstituteLoggingEvent>()
    val sink = org.slf4j.helpers.SubstituteLogger("n", q, false)
    h(null, sink, q).run { logArgument("a"); logObject(1, "m"); logMessage("x") }
    // logArgument and logObject each record one event carrying their argument, and logMessage
    // records one with no argument array. Every event names sink as its logger.
    q.map { it.argumentArray?.toList() } + q.all { it.logger == sink } eq listOf(listOf("a"), listOf(1), null, true)
  }

  @Test fun influences() = with(AuthRequestHandler) {
    val ids = ArrayList<influence.InfluenceId>()
    // The null entry of the array is skipped, so only a and b become InfluenceIds, both on channel
    // 3.
    addInfluences(ids, org.json.JSONArray().put("a").put(null as Any?).put("b"), 3)
    val (n, i) = List(2) { json.JsonHolder(0, null, null) }
    // createHolder with DIRECT stores [1] in n.first and returns d, whose first is n and second is
    // i. With INDIRECT it stores [2] in i.first and returns a holder whose first is null and
    // second is i. With DISABLED it returns null.
    val d = createHolder(DIRECT, n, i, "[1]")!!
    val ind = createHolder(INDIRECT, n, i, "[2]")!!
    // assignJsonArray fills the second slots: DIRECT puts [3] in n.second, INDIRECT puts [4] in
    // i.second, and DISABLED changes nothing.
    for ((t, s) in listOf(DIRECT to "[3]", INDIRECT to "[4]", DISABLED to "-")) assignJsonArray(t, n, i, s, d)
    "${ids + listOf(d.kind, ind.first, ind.second, createHolder(DISABLED, n, i, "-"), n.first, n.second, i.first, i.second, d.first, d.second)}" eq "[InfluenceId(id=a, channel=3), InfluenceId(id=b, channel=3), 19, null, $i, null, [1], [3], [2], [4], $n, $i]"
  }

  @Test fun images() {
    // A real 4×3 image is encoded as PNG in memory, so the decoder sees genuine image bytes.
    val png = ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 3, 2), "png", it) }.toByteArray()
    val r = com.bumptech.glide.load.data.InputStreamRewinder(png.inputStream())
    // The stub parser reports PNG when the first byte is 0x89 and returns the first byte as the
    // orientation. An orientation of 0x89 therefore shows that the stream was rewound to its start
    // before each parser call.
    val h = h(r, pool.BufferPool(), arrayListOf(object : com.bumptech.glide.load.ImageHeaderParser {
      override fun getType(stream: InputStream) = if (stream.read() == 0x89) PNG else UNKNOWN
      override fun getOrientation(stream: InputStream, pool: pool.BufferPool) = stream.read()
    }))
    val bmp = h.decodeBitmap(android.graphics.BitmapFactory.Options())!!
    val read = listOf(bmp.width, bmp.height, h.imageType(), h.imageOrientation())
    // After stopGrowingBuffers, the rewinder's mark limit must equal its buffer's current size.
    h.stopGrowingBuffers()
    read + r.b.markLimit eq listOf(4, 3, PNG, 0x89, r.b.buffer.size)
  }

  @Test fun resourceCache() {
    val map = HashMap<ResourceKey?, ResourceWeakReference>()
    val told = ArrayList<Any?>()
    lateinit var h: AuthRequestHandler
    val listener = object : ResourceListener {
      // Records each released value together with whether the calling thread holds h's lock at
      // that moment.
      override fun onResourceReleased(key: ResourceKey?, resource: ResourceValue) { told.addAll(listOf(resource.resource.get(), Thread.holdsLock(h))) }
    }
    h = h(map, java.lang.ref.ReferenceQueue<ResourceValue>(), listener)
    fun put(r: String, cacheable: Boolean = true) = h.activate(null, ResourceValue(Resource { r }, cacheable, false, null, listener))
    put("one")
    val first = map[null]!!
    put("two")
    // Replacing the entry for key null cleared the first reference, leaving both its referent and
    // its resource null, without telling the listener. Cleaning up the cacheable two releases it
    // to the listener outside h's lock.
    h.cleanupReference(map[null]!!)
    put("three", false)
    // Cleaning up the non-cacheable three tells the listener nothing, so told holds just one pair,
    // and the map ends empty.
    h.cleanupReference(map[null]!!)
    told + listOf(first.get(), first.resource, map.isEmpty()) eq listOf("two", false, null, null, true)
  }

  @Test fun toggles() {
    val (busy, on) = List(2) { mutableStateOf(it == 0) }
    val h = h(busy, on, ctx)
    // state() reads busy, on and the latest toast before idling the main looper. It then reads the
    // stored flag, the expiry rounded up to whole seconds from now (or the raw value when not
    // positive) and the toast again. This captures both immediate and posted effects.
    fun state() = listOf(busy.value, on.value, getTextOfLatestToast()).also { idleMainLooper() } + listOf(getBoolean("toggle_state"), getLong("toggle_state_expiry").let { if (it > 0) (it - System.currentTimeMillis() + 999) / 1000 else it }, getTextOfLatestToast())
    h.onToggle()
    // Turning on clears busy, sets on and stores the flag with expiry 0. The toast appears only
    // after the looper runs.
    state() eq listOf(false, true, null, true, 0L, "Turned on")
    h.onToggle()
    // Turning off stores an expiry 86400 seconds ahead, and its toast replaces the earlier one.
    state() eq listOf(false, false, "Turned on", false, 86400L, "Turned off for 24 hours")
    busy.value = true
    // onFailed clears busy and shows its message as the next toast.
    h.onFailed("nope")
    listOf(busy.value, state()[5]) eq listOf(false, "nope")
  }
}
