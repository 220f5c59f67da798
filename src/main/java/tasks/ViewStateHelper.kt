package tasks

import androidx.compose.runtime.MutableState

object ViewStateHelper {
    @JvmStatic fun currentValue(state: MutableState<Boolean>): Boolean = state.value
}
