/*
 * The body of a lazy-list item, written as a plain function object over a snapshot list.
 */
package tasks

import androidx.compose.runtime.Composer
import androidx.compose.runtime.snapshots.SnapshotStateList

// The composable body of lazy list item N: it reads the item, so a change to it recomposes the item.
class ListItemContent(private val list: SnapshotStateList<*>) : (Any?, Int, Composer, Int) -> Unit {
    override fun invoke(scope: Any?, index: Int, composer: Composer, changed: Int) {
        // The read alone records the dependency; its value is thrown away, and an index past the
        // end gives null.
        list.getOrNull(index)
    }
}
