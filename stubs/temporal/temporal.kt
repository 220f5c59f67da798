// Stands in for ThreeTenBP's temporal query types under the names the app uses; hands on to ThreeTenBP.
package temporal

import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.TemporalQueries
import org.threeten.bp.temporal.TemporalQuery

typealias Field = org.threeten.bp.temporal.ChronoField
typealias PrecisionUnit = org.threeten.bp.temporal.TemporalUnit

// A query (TemporalQuery.queryFrom).
interface TemporalLookup {
    fun query(accessor: DateTimeAccessor): Any?
}

// A date-time that answers queries (TemporalAccessor; resolve is its query).
interface DateTimeAccessor {
    fun resolve(query: Any): Any?
    fun isSupported(field: Field): Boolean
    fun get(field: Field): Int
    fun getLong(field: Field): Long
}

object StandardQueries {
    @JvmField
    val zoneId: TemporalQuery<ZoneId> = TemporalQueries.zoneId()
}
