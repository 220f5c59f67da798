package helpertest

import app.utils.AppUtils
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.StructureKind
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import java.io.BufferedReader
import java.io.IOException
import java.io.StringReader

class AppUtilsTest {
    private fun msgs(vararg b: () -> Unit) = fails(*b).map { it!!.javaClass.simpleName.filter { c -> c.isUpperCase() } + ":" + it.message }

    @Test fun values() = with(AppUtils) {
        val m = JSONObject("""{"s":"x","i":1,"d":2.5,"b":true,"o":{"a":[1,"y",null,{"k":false}]},"n":null,"l":12345678901}""").toMap()
        assertEquals(listOf("s", "i", "d", "b", "o"), m.keys.toList())
        assertEquals(listOf(1, "y", mapOf("k" to false)), ((m["o"] as Map<*, *>)["a"] as Array<*>).toList())
        val r = BufferedReader(StringReader("a\nb"))
        assertEquals(listOf("a", "b"), readLines(r))
        assertTrue(fails({ r.ready() })[0] is IOException)
        val t = StringReader("x".repeat(9000))
        assertEquals(9000, readText(t).length)
        assertTrue(t.ready())
        assertEquals(listOf(1, 1, 1), LazyThreadSafetyMode.values().map { createLazy(it) { 1 }.value })
    }

    @Test fun checks() = with(AppUtils) {
        checkArgument(true); checkElementIndex(0, 1); checkPositionIndex(1, 1); checkPositionIndexes(0, 1, 1)
        checkState(true, "s"); checkNotNull(1, "n"); checkNotNullFromProvides(1)
        assertEquals("x (-1) must not be negative", badPositionIndex(-1, -1, "x"))
        assertEquals(listOf("IAE:null", "IOOBE:index (1) must be less than size (1)", "IOOBE:index (-1) must not be negative", "IAE:negative size: -1",
            "IOOBE:index (2) must not be greater than size (1)", "IOOBE:start index (-1) must not be negative", "IOOBE:end index (2) must not be greater than size (1)",
            "IOOBE:end index (0) must not be less than start index (1)", "ISE:s", "NPE:n", "NPE:Cannot return null from a non-@Nullable @Provides method", "IAE:negative size: -1"),
            msgs({ checkArgument(false) }, { checkElementIndex(1, 1) }, { checkElementIndex(-1, 1) }, { checkElementIndex(0, -1) }, { checkPositionIndex(2, 1) },
                { checkPositionIndexes(-1, 0, 1) }, { checkPositionIndexes(0, 2, 1) }, { checkPositionIndexes(1, 0, 1) }, { checkState(false, "s") },
                { checkNotNull(null, "n") }, { checkNotNullFromProvides(null) }, { badPositionIndex(0, -1, "x") }))
    }

    @Test fun coerce() = with(AppUtils) {
        val v = listOf(0, 4, 2)
        assertEquals(listOf(1.0, 3.0, 2.0), v.map { coerceIn(it.toDouble(), 1.0, 3.0) })
        assertEquals(listOf(1f, 3f, 2f), v.map { coerceIn(it.toFloat(), 1f, 3f) })
        assertEquals(listOf(1, 3, 2), v.map { coerceIn(it, 1, 3) })
        assertEquals(listOf(1L, 3L, 2L), v.map { coerceIn(it.toLong(), 1L, 3L) })
        assertEquals(listOf(1.0, 3.0, 2.0, Double.NaN), listOf(0.0, 4.0, 2.0, Double.NaN).map { coerceIn(it, 1.0..3.0) })
        assertEquals(listOf(1f, 2f, 0f, 1f), listOf(coerceAtLeast(0f, 1f), coerceAtLeast(2f, 1f), coerceAtMost(0f, 1f), coerceAtMost(2f, 1f)))
        assertEquals(5, msgs({ coerceIn(2.0, 3.0, 1.0) }, { coerceIn(2f, 3f, 1f) }, { coerceIn(2, 3, 1) }, { coerceIn(2L, 3L, 1L) }, { coerceIn(2.0, 3.0..1.0) }).count { it.startsWith("IAE:Cannot coerce") })
    }

    @Test fun ranges() = with(AppUtils) {
        assertEquals(0..4, until(0, 5))
        assertTrue(until(0, Int.MIN_VALUE).isEmpty())
        assertEquals(listOf(listOf(1, 4, 7, 10), listOf(10, 7, 4, 1), listOf(4, 3, 2, 1)), listOf((1..10).step(3), (10 downTo 1).step(3), (1..4).reversed()).map { it.toList() })
        assertEquals(listOf("IAE:Step must be positive, was: 0."), msgs({ (1..2).step(0) }))
    }

    @Test fun serialDescriptor() = with(AppUtils) {
        val d = buildSerialDescriptor("u", StructureKind.LIST, arrayOf()) { it.b.add("a"); it.c.add(String.serializer().descriptor) }
        assertEquals(listOf(1, "a", 0, String.serializer().descriptor), listOf(d.elementsCount, d.getElementName(0), d.getElementIndex("a"), d.getElementDescriptor(0)))
        assertEquals(2, msgs({ buildSerialDescriptor(" ", StructureKind.LIST, arrayOf()) {} }, { buildSerialDescriptor("c", StructureKind.CLASS, arrayOf()) {} }).count { it.startsWith("IAE") })
    }
}
