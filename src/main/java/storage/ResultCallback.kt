/*
 * Turns a Failure into a fallback value and passes that value on to a callback.
 */
package storage

import outcome.Failure

// Variant 2: a Failure goes first to fallback, whose answer (if any) goes on to callback.
class ResultCallback(variant: Int, private val fallback: (Throwable) -> Any?, private val callback: (Any?) -> Any?) {
    operator fun invoke(value: Failure) {
        // When fallback returns null the call stops here, so callback is never called with null.
        fallback(value.exception)?.let { callback(it) }
    }
}
