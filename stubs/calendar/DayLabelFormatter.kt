// Stands in for a calendar view's weekday formatter.
package calendar

import org.threeten.bp.DayOfWeek

interface DayLabelFormatter {
    fun format(dateTime: DayOfWeek): CharSequence
}
