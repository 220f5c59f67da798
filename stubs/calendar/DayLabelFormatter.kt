// Stands in for a calendar view's weekday formatter.
package calendar

interface DayLabelFormatter {
    fun format(dateTime: time.Weekday): CharSequence
}
