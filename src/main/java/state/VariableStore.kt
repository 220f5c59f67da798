/*
 * A process-wide list of runtime variables, with a reader that returns a copy.
 */
package state

import java.util.concurrent.CopyOnWriteArrayList
import variables.Variable

// The app's runtime variables.
object VariableStore {
    /**
     * Copy-on-write: every write copies the array, so an iteration never sees a change partway
     * through.
     */
    val variables = CopyOnWriteArrayList<Variable>()

    fun all(): List<Variable> = variables.toList()
}
