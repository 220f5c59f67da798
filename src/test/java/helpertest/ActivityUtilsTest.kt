package helpertest

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.res.Resources
import app.previewer.util.*
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.*
import kotlinx.serialization.json.Json
import okhttp3.CertificatePinner
import okhttp3.tls.HeldCertificate
import org.apache.http.conn.util.DomainType
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.CharConversionException
import java.util.ServiceConfigurationError
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

class Provided : service.ServiceProvider

@RunWith(RobolectricTestRunner::class)
class ActivityUtilsTest {
    @Test fun suffixList() {
        val m = parseSuffixList(("// ===BEGIN ICANN DOMAINS===\n\nuk\nco.uk\n*.ck\n!www.ck\n// c\n// ===END ICANN DOMAINS===\n" +
            "// ===BEGIN PRIVATE DOMAINS===\nblogspot.com\n.!x.y\n// ===END PRIVATE DOMAINS===\n// ===BEGIN ICANN DOMAINS===\nlost\n").byteInputStream())
        assertEquals(listOf("example.co.uk", "www.ck", "a.b.ck", "blogspot.com", null, "x.y", true, false), listOf(m.getDomainRoot("www.example.co.uk"),
            m.getDomainRoot("a.www.ck"), m.getDomainRoot("a.b.ck"), m.getDomainRoot("me.blogspot.com", DomainType.PRIVATE),
            m.getDomainRoot("me.blogspot.com", DomainType.ICANN), m.getDomainRoot("a.x.y"), m.matches("co.uk"), m.matches("lost")))
    }

    @Test fun checks() {
        validateZoomLevels(1f, 2f, 3f)
        val e = fails({ validateZoomLevels(1f, 1f, 3f) }, { validateZoomLevels(1f, 3f, 3f) }, { throwUnsupportedEndianness("2143") })
        assertEquals(listOf("Minimum", "Medium"), e.take(2).map { (it as IllegalArgumentException).message!!.substringBefore(" ") })
        assertEquals("Unsupported UCS-4 endianness (2143) detected", (e[2] as CharConversionException).message)
    }

    @Test fun certificatePin() {
        val cert = HeldCertificate.Builder().build().certificate
        assertEquals(CertificatePinner.pin(cert), publicKeyPin(cert))
    }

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
        assertTrue(fails({ createProviderInstance(String::class.java) })[0] is ServiceConfigurationError)
    }

    @Test fun requestConfig() {
        val d = p6.a_2(false, null, null, true, "std", true, true, false, 50, true, null, null, 1, 2, 3)
        val p = J6.a_2().apply { setIntParameter("http.socket.timeout", 9); setParameter("http.conn-manager.timeout", 7L); setBooleanParameter("http.protocol.expect-continue", true) }
        assertEquals(d.copy(a = true, v = 9, t = 7), toRequestConfig(p, d))
        assertFalse(toRequestConfig(J6.a_2(), d.copy(n = false)).n)
        p.setBooleanParameter("http.protocol.reject-relative-redirect", true)
        assertFalse(toRequestConfig(p, d).n)
    }

    @Test fun coroutineContext() {
        val io = Dispatchers.IO
        assertEquals(EmptyCoroutineContext, minusContextKey(io, ContinuationInterceptor))
        assertEquals(io, minusContextKey(io, CoroutineName))
        assertEquals(CoroutineName("n"), plusContext(io, CoroutineName("n"))[CoroutineName])
        assertEquals(listOf(io, null), listOf(ContinuationInterceptor, CoroutineName).map { getContextElement(io, it) })
    }

    @Test fun processesAndDrawables() {
        val ctx = RuntimeEnvironment.getApplication()
        val uid = ctx.applicationInfo.uid
        fun info(n: String, u: Int) = RunningAppProcessInfo(n, 1, null).apply { this.uid = u }
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info(ctx.packageName, uid), info("x", uid + 1), info("y", uid)))
        assertEquals(listOf(ctx.packageName to true, "y" to false), getAppProcesses(ctx).map { it.processName to it.isMainProcess })
        val id = android.R.drawable.ic_delete
        assertNotNull(loadDrawable(ctx, ctx, id, ctx.theme))
        assertNotNull(loadDrawable(ctx, ctx, id, null))
        assertTrue(fails({ loadDrawable(ctx, ctx, 0x7f7f7f7f, null) })[0] is Resources.NotFoundException)
        assertSame(ctx.getSharedPreferences("com.google.firebase.messaging", 0), ctx.getMessagingPreferences())
    }
}
