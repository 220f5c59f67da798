// Stands in for ThreeTenBP's formatter types under the names the app uses.
package formatting

typealias FormatterBuilder = org.threeten.bp.format.DateTimeFormatterBuilder
typealias TextWidth = org.threeten.bp.format.TextStyle
