// Stands in for OkHttp's internal Util under its obfuscated name.
package W5

object b_2 {
    @JvmField
    val f: java.util.TimeZone = okhttp3.internal.UTC

    @JvmStatic
    fun c(arrayLength: Long, offset: Long, count: Long) = okhttp3.internal.checkOffsetAndCount(arrayLength, offset, count)
}
