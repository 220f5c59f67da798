/*
 * A two-method callback for a toggle: either the state flipped, or a failure text.
 */
package dialog

// A toggle's callbacks: the state flipped, or the failure to change it.
interface ToggleCallback {
    fun onFailed(str: String)
    fun onToggle()
}
