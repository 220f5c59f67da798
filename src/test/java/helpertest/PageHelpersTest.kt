package helpertest

import android.os.Build
import android.util.Log
import app.di.*
import app.pages.*
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers.setStaticField

// Each block's failure as "<initials of the exception class>:<message>", "" when it passes.
fun fails(vararg b: () -> Unit) = b.map { try { it(); "" } catch (e: Throwable) { e.javaClass.simpleName.filter(Char::isUpperCase) + ":" + e.message } }

@RunWith(RobolectricTestRunner::class)
class PageHelpersTest {
    private fun date(s: String) = parseHttpDate(s.length, s)

    @Test fun httpDates() {
        assertEquals(listOf(784111777000L, 784111777000L, 1167609600000L), listOf("Sun, 06 Nov 1994 08:49:37 GMT", "Sunday, 06-Nov-94 08:49:37 GMT", "Mon Jan 1 00:00:00 07").map { date(it) })
        assertEquals(List(4) { "IAE" }, fails({ date("06 Nov 1994") }, { date("31 Feb 2021 00:00:00") }, { date("1 Jan 1600 00:00:00") }, { date("1 1994 00:00:00") }).map { it.take(3) })
    }

    @Test fun dependencies() {
        val set = Requirement("s", mode = 2)
        fun sort(vararg c: Component) = fails({ sortByDependencies(arrayListOf(*c)) })[0]
        assertEquals(listOf("", "IAE:Multiple components provide a."), listOf(sort(Component(listOf("a"), 0, listOf(Requirement("b"), set)), Component(listOf("b")),
            Component(listOf("s"), 1), Component(listOf("s"), 1)), sort(Component(listOf("a")), Component(listOf("a")))))
        val cycle = sort(Component(listOf("a"), 0, listOf(set)), Component(listOf("s"), 1, listOf(Requirement("a"))), Component(listOf("b")))
        assertTrue(cycle.startsWith("CE:Dependency cycle") && "[s]" in cycle && "[b]" !in cycle)
    }

    @Test fun values() {
        assertEquals(listOf("", "x", "7", "10", "2.5", "3", "[1, 2]"), listOf(null, "x", 7, 10.0, 2.5, 3.0f, arrayOf(1, 2)).map { toStringValue(it) })
        assertEquals(listOf(2L, 2.5, "2.0"), listOf(2.0, 2.5, "2.0").map { normalizeNumber(it) })
    }

    @Test fun checks() = assertEquals(listOf("", "", "NPE:m", "IOOBE:toIndex (6) is greater than size (5)."),
        fails({ requireNotNullArg(1, "m") }, { checkRangeEnd(5, 5) }, { requireNotNullArg(null, "m") }, { checkRangeEnd(6, 5) }))

    @Test fun logging() {
        ShadowLog.setLoggable("TRuntime.T", Log.DEBUG)
        logDebug(5, "T", "v=%s")
        logDebug(5, "U", "v=%s")
        logError(null, "U", "bad")
        assertEquals(listOf("v=5", "bad"), listOf("T", "U").flatMap { ShadowLog.getLogsForTag("TRuntime.$it").map { l -> l.msg } })
        assertEquals(listOf("TRuntime.ABCDEFGHIJKLMN", "TRuntime.ABCDEFGHIJKLMNOP"), listOf(25, 35).map { setStaticField(Build.VERSION::class.java, "SDK_INT", it); logTag("ABCDEFGHIJKLMNOP") })
    }

    @Test fun printable() = assertEquals(listOf(true, false, true, false), listOf(Buffer().writeUtf8("héllo\n\t"), Buffer().writeUtf8("a\u0001"),
        Buffer().writeUtf8("a".repeat(16) + "\u0001"), Buffer().writeByte(0xC3)).map { j6.g_2(it).isPrintableBuffer() })
}
