package helpertest

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import app.previewer.util.*
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.*
import kotlinx.serialization.json.Json
import okhttp3.CertificatePinner
import okhttp3.tls.HeldCertificate
import org.apache.http.conn.util.DomainType.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

class Provided : service.ServiceProvider

@RunWith(RobolectricTestRunner::class)
class ActivityUtilsTest {
    @Test fun suffixList() = parseSuffixList(("// ===BEGIN ICANN DOMAINS===\n\nuk\nco.uk\n*.ck\n!www.ck\n// c\n// ===END ICANN DOMAINS===\n// ===BEGIN PRIVATE DOMAINS===\n" +
        "blogspot.com\n.!x.y\n// ===END PRIVATE DOMAINS===\n// ===BEGIN ICANN DOMAINS===\nlost\n").byteInputStream()).run {
        assertEquals(listOf("example.co.uk", "www.ck", "a.b.ck", "blogspot.com", null, "x.y", true, false), listOf(getDomainRoot("www.example.co.uk"), getDomainRoot("a.www.ck"),
            getDomainRoot("a.b.ck"), getDomainRoot("me.blogspot.com", PRIVATE), getDomainRoot("me.blogspot.com", ICANN), getDomainRoot("a.x.y"), matches("co.uk"), matches("lost")))
    }

    @Test fun checks() = assertEquals(listOf("", "IAE:Minimum", "IAE:Medium", "CCE:Unsupported UCS-4 endianness (2143) detected"),
        fails({ validateZoomLevels(1f, 2f, 3f) }, { validateZoomLevels(1f, 1f, 3f) }, { validateZoomLevels(1f, 3f, 3f) }, { throwUnsupportedEndianness("2143") }).map { it.substringBefore(" zoom") })

    @Test fun certificatePin() = HeldCertificate.Builder().build().certificate.let { assertEquals(CertificatePinner.pin(it), publicKeyPin(it)) }

    @Suppress("UNCHECKED_CAST")
    @Test fun serialization() {
        val s = object : KSerializer<Any?> {
            override val descriptor = String.serializer().descriptor
            override fun serialize(encoder: Encoder, value: Any?) = encodeNullableValue(H5.d_2(encoder), E5.a_2(String.serializer() as KSerializer<Any?>), value)
            override fun deserialize(decoder: Decoder) = null
        }
        assertEquals(listOf("null", "\"a\""), listOf(null, "a").map { Json.encodeToString(s, it) })
        assertEquals(listOf(Integer::class.java, Void::class.java, String::class.java), listOf(Int::class.javaPrimitiveType, Void.TYPE, String::class.java).map { kotlin.jvm.internal.d_2(it).javaObjectClass() })
        assertTrue(createProviderInstance(Provided::class.java) is Provided)
        assertEquals("SCE:Provider java.lang.String could not be instantiated.", fails({ createProviderInstance(String::class.java) })[0])
    }

    @Test fun requestConfig() {
        val d = p6.a_2(false, null, null, true, "std", true, true, false, 50, true, null, null, 1, 2, 3)
        val p = J6.a_2().apply { setIntParameter("http.socket.timeout", 9); setParameter("http.conn-manager.timeout", 7L); setBooleanParameter("http.protocol.expect-continue", true) }
        assertEquals(listOf(d.copy(a = true, v = 9, t = 7), false), listOf(toRequestConfig(p, d), toRequestConfig(J6.a_2(), d.copy(n = false)).n))
        p.setBooleanParameter("http.protocol.reject-relative-redirect", true)
        assertFalse(toRequestConfig(p, d).n)
    }

    @Test fun coroutineContext() {
        val io = Dispatchers.IO
        assertEquals(listOf(EmptyCoroutineContext, io, CoroutineName("n"), io, null), listOf(minusContextKey(io, ContinuationInterceptor), minusContextKey(io, CoroutineName),
            plusContext(io, CoroutineName("n"))[CoroutineName], getContextElement(io, ContinuationInterceptor), getContextElement(io, CoroutineName)))
    }

    @Test fun processesAndDrawables() {
        val ctx = RuntimeEnvironment.getApplication()
        val uid = ctx.applicationInfo.uid
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ctx.packageName to uid, "x" to uid + 1, "y" to uid).map { RunningAppProcessInfo(it.first, 1, null).apply { this.uid = it.second } })
        assertEquals(listOf(ctx.packageName to true, "y" to false), getAppProcesses(ctx).map { it.processName to it.isMainProcess })
        val id = android.R.drawable.ic_delete
        assertEquals(listOf(true, true), listOf(ctx.theme, null).map { loadDrawable(ctx, ctx, id, it) != null })
        assertTrue(fails({ loadDrawable(ctx, ctx, 0x7f7f7f7f, null) })[0].startsWith("NFE"))
        assertSame(ctx.getSharedPreferences("com.google.firebase.messaging", 0), ctx.getMessagingPreferences())
    }
}
