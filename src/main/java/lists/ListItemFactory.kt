/*
 * Gives a lazy list the content type for each index of a snapshot list.
 */
package lists

import androidx.compose.runtime.snapshots.SnapshotStateList

// The content type of item N of a lazy list (variant 10: the item's class), so like items reuse their layout.
class ListItemFactory(private val list: SnapshotStateList<*>, variant: Int) : (Int) -> Any? {
    /**
     * An index past the end gives null instead of throwing.
     */
    override fun invoke(index: Int): Any? = list.getOrNull(index)?.javaClass
}
