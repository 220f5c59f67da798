/*
 * Plain JUnit tests for the AppUtils object: JSON-to-map conversion, reader helpers, lazy
 * creation, precondition checks with their exact messages, numeric coercion, integer ranges and
 * serial descriptor building. Each test runs inside with(AppUtils) so members are called
 * unqualified. Results are compared through eq, and failures through fails.
 */
package helpertest

import app.utils.AppUtils
import kotlinx.serialization.descriptors.StructureKind.*
import org.junit.Assert.*
import org.junit.Test
import java.io.*

class AppUtilsTest {
  @Test fun values() = with(AppUtils) {
    val m = org.json.JSONObject("""{"s":"x","i":1,"d":2.5,"b":true,"o":{"a":[1,"y",null,{"k":false}]},"n":null,"l":12345678901}""").toMap()
    // Keys n and l are absent from the map. In the nested array the null element is dropped and
    // the inner object becomes a map.
    m.keys.toList() eq listOf("s", "i", "d", "b", "o")
    ((m["o"] as Map<*, *>)["a"] as Array<*>).toList() eq listOf(1, "y", mapOf("k" to false))
    val r = BufferedReader(StringReader("a\nb"))
    val t = StringReader("x".repeat(9000))
    // The readers behave differently afterwards. readLines closes its reader, so ready() then
    // throws Stream closed. readText leaves its reader usable and returns all 9000 characters.
    listOf(readLines(r), readText(t).length) + fails({ r.ready() }, { t.ready() }) eq listOf(listOf("a", "b"), 9000, "IOE:Stream closed", "")
    // createLazy must give a working Lazy for each of the three thread-safety modes.
    LazyThreadSafetyMode.values().map { createLazy(it) { 1 }.value } eq listOf(1, 1, 1)
  }

  @Test fun checks() = with(AppUtils) {
    // The first block holds valid edge cases and must not throw: index 0 of size 1, position 1 of
    // size 1, and range 0..1 of size 1. Each later block breaks one rule, and the expected strings
    // fix the exception type and message. For example, element index 1 of size 1 fails because it
    // must be less than the size.
    fails({ checkElementIndex(0, 1); checkPositionIndex(1, 1); checkPositionIndexes(0, 1, 1) },
      { checkArgument(false) }, { checkElementIndex(1, 1) }, { checkElementIndex(-1, 1) }, { checkElementIndex(0, -1) }, { checkPositionIndex(2, 1) },
      { checkPositionIndexes(-1, 0, 1) }, { checkPositionIndexes(0, 2, 1) }, { checkPositionIndexes(1, 0, 1) }, { checkState(false, "s") },
      { checkNotNull(null, "n") }, { checkNotNullFromProvides(null) }) eq listOf("", "IAE:null", "IOOBE:index (1) must be less than size (1)",
      "IOOBE:index (-1) must not be negative", "IAE:negative size: -1", "IOOBE:index (2) must not be greater than size (1)", "IOOBE:start index (-1) must not be negative",
      "IOOBE:end index (2) must not be greater than size (1)", "IOOBE:end index (0) must not be less than start index (1)", "ISE:s", "NPE:n",
      "NPE:Cannot return null from a non-@Nullable @Provides method")
  }

  @Test fun coerce() = with(AppUtils) {
    val v = listOf(0, 4, 2)
    // Values 0, 4 and 2 against bounds 1..3 clamp to 1 and 3 and leave 2 unchanged, for every
    // numeric overload and for the range form.
    v.map { coerceIn(it, 1, 3) } + v.map { coerceIn(it.toLong(), 1L, 3L) } +
      v.map { coerceIn(it.toFloat(), 1f, 3f) } + v.map { coerceIn(it.toDouble(), 1.0, 3.0) } + v.map { coerceIn(it.toDouble(), 1.0..3.0) } eq listOf(1, 3, 2, 1L, 3L, 2L, 1f, 3f, 2f, 1.0, 3.0, 2.0, 1.0, 3.0, 2.0)
    // NaN passed to the range overload comes back as NaN rather than being clamped to a bound.
    listOf(coerceAtLeast(0f, 1f), coerceAtLeast(2f, 1f), coerceAtMost(0f, 1f), coerceAtMost(2f, 1f), coerceIn(Double.NaN, 1.0..3.0)) eq listOf(1f, 2f, 0f, 1f, Double.NaN)
    // Bounds given in reverse order (3 then 1) throw IllegalArgumentException in every overload.
    assertTrue(fails({ coerceIn(2.0, 3.0, 1.0) }, { coerceIn(2f, 3f, 1f) }, { coerceIn(2, 3, 1) }, { coerceIn(2L, 3L, 1L) }, { coerceIn(2.0, 3.0..1.0) }).all { it.startsWith("IAE:Cannot coerce") })
  }

  @Test fun ranges() = with(AppUtils) {
    // until(0, 5) stops at 4, and an end of Int.MIN_VALUE yields IntRange.EMPTY.
    listOf(until(0, 5), until(0, Int.MIN_VALUE)) eq listOf(0..4, IntRange.EMPTY)
    // A step of 3 from 1 reaches 10 exactly in both directions.
    listOf((1..10).step(3), (10 downTo 1).step(3), (1..4).reversed()).map { it.toList() } eq listOf(listOf(1, 4, 7, 10), listOf(10, 7, 4, 1), listOf(4, 3, 2, 1))
    fails({ (1..2).step(0) }) eq listOf("IAE:Step must be positive, was: 0.")
  }

  @Test fun serialDescriptor() = with(AppUtils) {
    // The builder lambda adds one element name through it.b, and the finished descriptor reports
    // exactly that element.
    val d = buildSerialDescriptor("u", LIST, arrayOf()) { it.b.add("a") }
    listOf(d.elementsCount, d.getElementName(0)) eq listOf(1, "a")
    // A blank serial name and the CLASS kind are both rejected with IllegalArgumentException.
    fails({ buildSerialDescriptor(" ", LIST, arrayOf()) {} }, { buildSerialDescriptor("c", CLASS, arrayOf()) {} }).map { it.take(3) } eq listOf("IAE", "IAE")
  }
}
