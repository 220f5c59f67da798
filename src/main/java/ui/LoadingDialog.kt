/*
 * Passes a login step's success flag on to the owner's callback.
 */
package ui

// The login component's loader: complete runs its callback when a login step ends.
class LoadingDialog(private val onComplete: (Boolean) -> Unit) {
    fun complete(success: Boolean) = onComplete(success)
}
