package state

import java.util.concurrent.CopyOnWriteArrayList
import variables.Variable

// The app's runtime variables.
object VariableStore {
    @JvmField
    val variables = CopyOnWriteArrayList<Variable>()

    @JvmStatic
    fun all(): List<Variable> = variables.toList()
}
