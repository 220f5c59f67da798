// Stands in for kotlin.coroutines' context types under their obfuscated names.
package a5

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

typealias g_2 = CoroutineContext.Element
typealias h = CoroutineContext.Key<*>
typealias i_2 = CoroutineContext

object j {
    @JvmField
    val a: CoroutineContext = EmptyCoroutineContext
}
