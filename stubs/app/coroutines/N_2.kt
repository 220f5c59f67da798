// Stands in for kotlinx-coroutines' Dispatchers holder under its obfuscated name.
package app.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object N_2 {
    @JvmField
    val b: CoroutineDispatcher = Dispatchers.IO
}
