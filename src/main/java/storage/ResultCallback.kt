package storage

import outcome.Failure

// Variant 2 hands a result to callback; a Failure goes first to fallback, whose answer (if any) goes on.
class ResultCallback(
    private val variant: Int,
    private val fallback: (Throwable) -> Any?,
    private val callback: (Any?) -> Any?
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        if (value !is Failure) return callback(value)
        fallback(value.exception)?.let { callback(it) }
        return Unit
    }
}
