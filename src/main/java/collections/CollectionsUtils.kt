/*
 * Reads a list used as a stack; an empty list gives null.
 */
package collections

object CollectionsUtils {
    // The newest entry: pushes go to the end.
    @JvmStatic fun <T> top(stack: List<T>): T? = stack.lastOrNull()
}
