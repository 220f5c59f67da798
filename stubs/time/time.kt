// Stands in for ThreeTenBP's date-time classes under the names the app uses.
package time

typealias Zone = org.threeten.bp.ZoneId
typealias FixedOffset = org.threeten.bp.ZoneOffset
typealias TimeOfDay = org.threeten.bp.LocalTime
typealias Weekday = org.threeten.bp.DayOfWeek
