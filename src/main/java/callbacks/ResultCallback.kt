/*
 * A single-method callback for a call's outcome, so it can be written as a lambda.
 */
package callbacks

fun interface ResultCallback {
    // message: the response body, or the error's message when the call failed.
    fun onResult(success: Boolean, message: String?)
}
