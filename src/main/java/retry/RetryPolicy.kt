package retry

object RetryPolicy {
    // Timeouts, throttling and server-side failures.
    @JvmField
    val retryableCodes: Collection<Int> = setOf(408, 429, 500, 502, 503, 504)
}
