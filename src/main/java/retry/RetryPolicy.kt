/*
 * Holds the set of HTTP status codes that are treated as worth retrying.
 */
package retry

object RetryPolicy {
    // Timeouts, throttling and server-side failures.
    val retryableCodes = setOf(408, 429, 500, 502, 503, 504)
}
