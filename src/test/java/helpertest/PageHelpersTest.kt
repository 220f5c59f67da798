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

fun fails(vararg blocks: () -> Unit) = blocks.map { b -> try { b(); null } catch (e: Throwable) { e } }

@RunWith(RobolectricTestRunner::class)
class PageHelpersTest {
    private fun date(s: String) = parseHttpDate(s.length, s)

    @Test fun httpDates() {
        assertEquals(784111777000L, date("Sun, 06 Nov 1994 08:49:37 GMT"))
        assertEquals(784111777000L, date("Sunday, 06-Nov-94 08:49:37 GMT"))
        assertEquals(1167609600000L, date("Mon Jan 1 00:00:00 07"))
        for (e in fails({ date("06 Nov 1994") }, { date("31 Feb 2021 00:00:00") }, { date("1 Jan 1600 00:00:00") }, { date("1 1994 00:00:00") }))
            assertTrue(e is IllegalArgumentException)
    }

    @Test fun dependencies() {
        val set = Requirement("s", mode = 2)
        sortByDependencies(arrayListOf(Component(listOf("a"), 0, listOf(Requirement("b"), set)), Component(listOf("b")), Component(listOf("s"), 1), Component(listOf("s"), 1)))
        val (dup, cycle) = fails({ sortByDependencies(arrayListOf(Component(listOf("a")), Component(listOf("a")))) },
            { sortByDependencies(arrayListOf(Component(listOf("a"), 0, listOf(set)), Component(listOf("s"), 1, listOf(Requirement("a"))), Component(listOf("b")))) })
        assertEquals("Multiple components provide a.", dup!!.message)
        assertTrue(cycle is CycleException && cycle.message!!.contains("[s]") && !cycle.message!!.contains("[b]"))
    }

    @Test fun values() {
        assertEquals(listOf("", "x", "7", "10", "2.5", "3", "[1, 2]"), listOf(null, "x", 7, 10.0, 2.5, 3.0f, arrayOf(1, 2)).map { toStringValue(it) })
        assertEquals(listOf(2L, 2.5, "2.0"), listOf(2.0, 2.5, "2.0").map { normalizeNumber(it) })
    }

    @Test fun checks() {
        requireNotNullArg(1, "m")
        checkRangeEnd(5, 5)
        val (npe, range) = fails({ requireNotNullArg(null, "m") }, { checkRangeEnd(6, 5) })
        assertTrue(npe is NullPointerException && npe.message == "m")
        assertEquals("toIndex (6) is greater than size (5).", (range as IndexOutOfBoundsException).message)
    }

    @Test fun logging() {
        ShadowLog.setLoggable("TRuntime.T", Log.DEBUG)
        logDebug(5, "T", "v=%s")
        logDebug(5, "U", "v=%s")
        logError(null, "U", "bad")
        assertEquals(listOf("v=5"), ShadowLog.getLogsForTag("TRuntime.T").map { it.msg })
        assertEquals(listOf("bad"), ShadowLog.getLogsForTag("TRuntime.U").map { it.msg })
        setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        assertEquals("TRuntime.ABCDEFGHIJKLMN", logTag("ABCDEFGHIJKLMNOP"))
        setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        assertEquals("TRuntime.ABCDEFGHIJKLMNOP", logTag("ABCDEFGHIJKLMNOP"))
    }

    @Test fun printable() {
        fun p(b: Buffer) = j6.g_2(b).isPrintableBuffer()
        assertEquals(listOf(true, false, true, false), listOf(Buffer().writeUtf8("héllo\n\t"), Buffer().writeUtf8("a\u0001"),
            Buffer().writeUtf8("a".repeat(16) + "\u0001"), Buffer().writeByte(0xC3)).map { p(it) })
    }
}
