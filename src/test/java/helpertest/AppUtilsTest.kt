package helpertest

import app.utils.AppUtils
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.StructureKind.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import java.io.*

class AppUtilsTest {
    @Test fun values() = with(AppUtils) {
        val m = JSONObject("""{"s":"x","i":1,"d":2.5,"b":true,"o":{"a":[1,"y",null,{"k":false}]},"n":null,"l":12345678901}""").toMap()
        assertEquals(listOf("s", "i", "d", "b", "o"), m.keys.toList())
        assertEquals(listOf(1, "y", mapOf("k" to false)), ((m["o"] as Map<*, *>)["a"] as Array<*>).toList())
        val r = BufferedReader(StringReader("a\nb"))
        val t = StringReader("x".repeat(9000))
        assertEquals(listOf(listOf("a", "b"), 9000, "IOE:Stream closed", ""), listOf(readLines(r), readText(t).length) + fails({ r.ready() }, { t.ready() }))
        assertEquals(listOf(1, 1, 1), LazyThreadSafetyMode.values().map { createLazy(it) { 1 }.value })
    }

    @Test fun checks() = with(AppUtils) {
        assertEquals(listOf("", "IAE:null", "IOOBE:index (1) must be less than size (1)", "IOOBE:index (-1) must not be negative", "IAE:negative size: -1",
            "IOOBE:index (2) must not be greater than size (1)", "IAE:negative size: -1", "IOOBE:start index (-1) must not be negative",
            "IOOBE:end index (2) must not be greater than size (1)", "IOOBE:end index (0) must not be less than start index (1)", "ISE:s", "NPE:n",
            "NPE:Cannot return null from a non-@Nullable @Provides method"),
            fails({ checkArgument(true); checkElementIndex(0, 1); checkPositionIndex(1, 1); checkPositionIndexes(0, 1, 1); checkState(true, "s"); checkNotNull(1, "n"); checkNotNullFromProvides(1) },
                { checkArgument(false) }, { checkElementIndex(1, 1) }, { checkElementIndex(-1, 1) }, { checkElementIndex(0, -1) }, { checkPositionIndex(2, 1) },
                { checkPositionIndex(0, -1) }, { checkPositionIndexes(-1, 0, 1) }, { checkPositionIndexes(0, 2, 1) }, { checkPositionIndexes(1, 0, 1) },
                { checkState(false, "s") }, { checkNotNull(null, "n") }, { checkNotNullFromProvides(null) }))
    }

    @Test fun coerce() = with(AppUtils) {
        val v = listOf(0, 4, 2)
        assertEquals(listOf(1, 3, 2, 1L, 3L, 2L, 1f, 3f, 2f, 1.0, 3.0, 2.0, 1.0, 3.0, 2.0), v.map { coerceIn(it, 1, 3) } + v.map { coerceIn(it.toLong(), 1L, 3L) } +
            v.map { coerceIn(it.toFloat(), 1f, 3f) } + v.map { coerceIn(it.toDouble(), 1.0, 3.0) } + v.map { coerceIn(it.toDouble(), 1.0..3.0) })
        assertEquals(listOf(1f, 2f, 0f, 1f, Double.NaN), listOf(coerceAtLeast(0f, 1f), coerceAtLeast(2f, 1f), coerceAtMost(0f, 1f), coerceAtMost(2f, 1f), coerceIn(Double.NaN, 1.0..3.0)))
        assertTrue(fails({ coerceIn(2.0, 3.0, 1.0) }, { coerceIn(2f, 3f, 1f) }, { coerceIn(2, 3, 1) }, { coerceIn(2L, 3L, 1L) }, { coerceIn(2.0, 3.0..1.0) }).all { it.startsWith("IAE:Cannot coerce") })
    }

    @Test fun ranges() = with(AppUtils) {
        assertEquals(listOf(0..4, IntRange.EMPTY), listOf(until(0, 5), until(0, Int.MIN_VALUE)))
        assertEquals(listOf(listOf(1, 4, 7, 10), listOf(10, 7, 4, 1), listOf(4, 3, 2, 1)), listOf((1..10).step(3), (10 downTo 1).step(3), (1..4).reversed()).map { it.toList() })
        assertEquals(listOf("IAE:Step must be positive, was: 0."), fails({ (1..2).step(0) }))
    }

    @Test fun serialDescriptor() = with(AppUtils) {
        val s = String.serializer().descriptor
        val d = buildSerialDescriptor("u", LIST, arrayOf()) { it.b.add("a"); it.c.add(s) }
        assertEquals(listOf(1, "a", 0, s), listOf(d.elementsCount, d.getElementName(0), d.getElementIndex("a"), d.getElementDescriptor(0)))
        assertEquals(listOf("IAE", "IAE"), fails({ buildSerialDescriptor(" ", LIST, arrayOf()) {} }, { buildSerialDescriptor("c", CLASS, arrayOf()) {} }).map { it.take(3) })
    }
}
