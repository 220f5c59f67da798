// Stands in for a Clock.
package clock

interface TimeSource {
    fun currentTimeMillis(): Long
}
