// Stands in for kotlin's math and coroutine-context functions under their obfuscated names.
package l5

import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlin.math.roundToLong

object a_2 {
    @JvmStatic
    fun V(d: Double): Long = d.roundToLong()

    @JvmStatic
    fun W(f: Float): Int = f.roundToInt()

    @JvmStatic
    fun U(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext = element + context
}
