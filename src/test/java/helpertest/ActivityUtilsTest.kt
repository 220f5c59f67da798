/*
 * Robolectric tests for helpers in app.previewer.util: public-suffix parsing, zoom and endianness
 * checks, certificate pins, nullable serialization, provider creation, request-config mapping,
 * coroutine-context operations, process listing and drawable loading. Each test builds its inputs
 * inline and compares one list of results with one list of expected values through eq. A single
 * assertion therefore covers several cases, and a mismatch shows all of them. Thrown exceptions
 * are turned into comparable strings by fails.
 */
package helpertest

import android.app.ActivityManager
import app.previewer.util.*
import kotlinx.coroutines.CoroutineName
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import org.apache.http.conn.util.DomainType.PRIVATE
import org.junit.*
import org.junit.Assert.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.*

class Provided : service.ServiceProvider

@org.junit.runner.RunWith(RobolectricTestRunner::class)
class ActivityUtilsTest {
  @Test fun suffixList() = parseSuffixList(("// ===BEGIN ICANN DOMAINS===\n\nco.uk\n!www.ck\n// c\n// ===END ICANN DOMAINS===\n// ===BEGIN PRIVATE DOMAINS===\n" +
    "blogspot.com\n.!x.y\n// ===END PRIVATE DOMAINS===\n// ===BEGIN ICANN DOMAINS===\nlost\n").byteInputStream()).run {
    listOf(getDomainRoot("www.example.co.uk"), getDomainRoot("a.www.ck"), getDomainRoot("me.blogspot.com", PRIVATE), getDomainRoot("a.x.y"), matches("lost")) eq
      listOf("example.co.uk", "www.ck", "blogspot.com", "x.y", false)
  }

  /**
   * substringBefore(" zoom") keeps only the lead of each message. Strictly increasing 1, 2, 3
   * passes. An equal minimum and medium fails on Minimum, and an equal medium and maximum fails on
   * Medium. The endianness helper always throws with initials CCE and the order it was given.
   */
  @Test fun checks() = fails({ validateZoomLevels(1f, 2f, 3f) }, { validateZoomLevels(1f, 1f, 3f) }, { validateZoomLevels(1f, 3f, 3f) }, { throwUnsupportedEndianness("2143") }).map { it.substringBefore(" zoom") } eq listOf("", "IAE:Minimum", "IAE:Medium", "CCE:Unsupported UCS-4 endianness (2143) detected")

  /**
   * A freshly generated certificate must give the same pin string as the pinning library computes
   * for it.
   */
  @Test fun certificatePin() = okhttp3.tls.HeldCertificate.Builder().build().certificate.let { publicKeyPin(it) eq okhttp3.CertificatePinner.pin(it) }

  @Test fun serialization() {
    val str = String.serializer() as KSerializer<Any?>
    // The delegate keeps everything from the String serializer except serialize, which goes
    // through encodeNullableValue; the expected "null" and "\"a\"" show that both a null and a
    // string encode.
    val s = object : KSerializer<Any?> by str {
      override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: Any?) = encodeNullableValue(encoder, str, value)
    }
    listOf(null, "a").map { kotlinx.serialization.json.Json.encodeToString(s, it) } eq listOf("null", "\"a\"")
    // javaObjectClass maps a primitive class to its boxed class and leaves a reference class
    // unchanged: int gives Integer, and String stays String.
    listOf(Int::class.javaPrimitiveType!!, String::class.java).map { (it.kotlin as kotlin.jvm.internal.ClassBasedDeclarationContainer).javaObjectClass() } eq listOf(Integer::class.java, String::class.java)
    assertTrue(createProviderInstance(Provided::class.java) is Provided)
    // A class that is not a service.ServiceProvider fails with initials SCE and a
    // could-not-be-instantiated message naming the class.
    fails({ createProviderInstance(String::class.java) })[0] eq "SCE:Provider java.lang.String could not be instantiated."
  }

  @Test fun requestConfig() {
    val d = p6.a_2(false, null, null, true, "std", true, true, false, 50, true, null, null, 1, 2, 3)
    val p = org.apache.http.params.BasicHttpParams().apply { setIntParameter("http.socket.timeout", 9); setParameter("http.conn-manager.timeout", 7L); setBooleanParameter("http.protocol.expect-continue", true) }
    // p sets three parameters, and the result must equal d with exactly three fields replaced by
    // true, 9 and 7, so every other field of d passes through unchanged.
    toRequestConfig(p, d) eq d.copy(a = true, v = 9, t = 7)
    p.setBooleanParameter("http.protocol.reject-relative-redirect", true)
    toRequestConfig(p, d).n eq false
  }

  @Test fun coroutineContext() {
    val io = kotlinx.coroutines.Dispatchers.IO
    // Dispatchers.IO is a single element keyed by ContinuationInterceptor. Removing that key
    // leaves EmptyCoroutineContext, and removing an absent key returns the context unchanged. An
    // added name becomes retrievable, and looking up an absent key gives null.
    listOf(minusContextKey(io, ContinuationInterceptor), minusContextKey(io, CoroutineName),
      plusContext(io, CoroutineName("n"))[CoroutineName], getContextElement(io, ContinuationInterceptor), getContextElement(io, CoroutineName)) eq listOf(EmptyCoroutineContext, io, CoroutineName("n"), io, null)
  }

  @Test fun processesAndDrawables() {
    val ctx = RuntimeEnvironment.getApplication()
    val uid = ctx.applicationInfo.uid
    // As a device sets it; Robolectric leaves it null once the manifest has meta-data
    ctx.applicationInfo.processName = ctx.packageName
    // The package and y share the app uid and x has another. The expectation shows that
    // getAppProcesses keeps only same-uid processes and marks the one named after the package as
    // main, so x is dropped and y is secondary.
    shadowOf(ctx.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ctx.packageName to uid, "x" to uid + 1, "y" to uid).map { ActivityManager.RunningAppProcessInfo(it.first, 1, null).apply { this.uid = it.second } })
    getAppProcesses(ctx).map { it.processName to it.isMainProcess } eq listOf(ctx.packageName to true, "y" to false)
    // A real drawable loads both with the context theme and with a null theme. Id 0 fails, and
    // take(3) keeps just its NFE initials.
    listOf(ctx.theme, null).map { loadDrawable(ctx, ctx, android.R.drawable.ic_delete, it) != null } + fails({ loadDrawable(ctx, ctx, 0, null) })[0].take(3) eq listOf(true, true, "NFE")
    // getMessagingPreferences must return the very same instance as opening that preferences file
    // directly in private mode (0).
    assertSame(ctx.getSharedPreferences("com.google.firebase.messaging", 0), ctx.getMessagingPreferences())
  }
}
