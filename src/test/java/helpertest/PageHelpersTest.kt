/*
 * Robolectric tests for app.pages helpers: HTTP date parsing, dependency sorting, value
 * formatting, range and null checks, tagged logging and okio buffer printability. It also defines
 * fails and eq, which every test file in this package uses.
 */
package helpertest

import app.di.*
import app.pages.*
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowLog

// Each block's failure as "<exception initials>:<message>", or "".
fun fails(vararg b: () -> Unit) = b.map { try { it(); "" } catch (e: Throwable) { e.javaClass.simpleName.filter(Char::isUpperCase) + ":" + e.message } }

/**
 * The actual value goes on the left so assertions read as result eq expected, while JUnit still
 * receives expected first for its message.
 */
infix fun Any?.eq(expected: Any?) = assertEquals(expected, this)

@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
class PageHelpersTest {
  // The full string length is passed, so the whole text is parsed.
  private fun date(s: String) = parseHttpDate(s.length, s)

  @Test fun httpDates() {
    // The RFC 1123 form and the dash form with year 94 give the same instant, so 94 is read as
    // 1994.
    listOf("Sun, 6 Nov 1994 08:49:37 GMT", "6-Nov-94 08:49:37", "Jan 1 00:00:00 07").map { date(it) } eq listOf(784111777000L, 784111777000L, 1167609600000L)
    // A date without a time, 31 February and year 1600 are all rejected with
    // IllegalArgumentException.
    fails({ date("06 Nov 1994") }, { date("31 Feb 2021 00:00:00") }, { date("1 Jan 1600 00:00:00") }).map { it.take(3) } eq List(3) { "IAE" }
  }

  @Test fun dependencies() {
    val set = Requirement("s", mode = 2)
    fun c(p: String, kind: Int = 0, vararg r: Requirement) = Component(listOf(p), kind, r.toList())
    fun sort(vararg c: Component) = fails({ sortByDependencies(arrayListOf(*c)) })[0]
    // a needs b and s, which is required in mode 2. Two kind-1 providers of s are accepted and the
    // list sorts, but two plain providers of a are rejected.
    listOf(sort(c("a", 0, Requirement("b"), set), c("b"), c("s", 1), c("s", 1)), sort(c("a"), c("a"))) eq listOf("", "IAE:Multiple components provide a.")
    // a needs s and s needs a, so the error reports a cycle naming s and leaves the uninvolved b
    // out.
    val cycle = sort(c("a", 0, set), c("s", 1, Requirement("a")), c("b"))
    assertTrue(cycle.startsWith("CE:Dependency cycle") && "[s]" in cycle && "[b]" !in cycle)
  }

  @Test fun values() {
    // Integral doubles and floats lose their .0, arrays print their contents, and null becomes the
    // empty string.
    listOf(null, "x", 7, 10.0, 2.5, 3.0f, arrayOf(1, 2)).map { toStringValue(it) } eq listOf("", "x", "7", "10", "2.5", "3", "[1, 2]")
    // An integral double becomes a Long, 2.5 stays a double, and a string is returned unchanged.
    listOf(2.0, 2.5, "2.0").map { normalizeNumber(it) } eq listOf(2L, 2.5, "2.0")
  }

  @Test fun checks() = fails({ requireNotNullArg(1, "m") }, { checkRangeEnd(5, 5) }, { requireNotNullArg(null, "m") }, { checkRangeEnd(6, 5) }) eq listOf("", "", "NPE:m", "IOOBE:toIndex (6) is greater than size (5).")

  @Test fun logging() {
    ShadowLog.setLoggable("TRuntime.T", android.util.Log.DEBUG)
    // Tags are prefixed with TRuntime. Debug lines are written only for a tag made loggable (T but
    // not U), with %s filled from the argument, while the error for U is written anyway.
    logDebug(5, "T", "v=%s")
    logDebug(5, "U", "v=%s")
    logError(null, "U", "bad")
    listOf("T", "U").flatMap { ShadowLog.getLogsForTag("TRuntime.$it").map { l -> l.msg } } eq listOf("v=5", "bad")
  }

  // Text with é, a newline and a tab is printable, but a control character near the start is not.
  // One placed after 16 characters is not seen. A lone 0xC3 byte, an incomplete UTF-8 sequence, is
  // not printable.
  @Test fun printable() = listOf(Buffer().writeUtf8("héllo\n\t"), Buffer().writeUtf8("a\u0001"),
    Buffer().writeUtf8("a".repeat(16) + "\u0001"), Buffer().writeByte(0xC3)).map { it.isPrintableBuffer() } eq listOf(true, false, true, false)
}
