/*
 * Reads a Compose boolean state's current value, so the read is recorded in any active snapshot.
 */
package tasks

import androidx.compose.runtime.MutableState

object ViewStateHelper {
    fun currentValue(state: MutableState<Boolean>): Boolean = state.value
}
