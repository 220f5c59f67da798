/*
 * An event's integer type and its timestamp, with value equality from the data class.
 */
package app.events

data class Event(val type: Int, val timestamp: Long)
