/*
 * Robolectric tests for PreviewerUtils. They cover suffix search over a byte table, SVG rendering
 * to a drawable, and temporal queries whose result depends on the integer passed to the
 * constructor.
 */
package helpertest

import app.previewer.utils.PreviewerUtils
import org.junit.Test
import org.threeten.bp.*
import org.threeten.bp.temporal.ChronoUnit.DAYS
import org.threeten.bp.temporal.TemporalAccessor
import org.threeten.bp.temporal.TemporalField
import org.threeten.bp.temporal.TemporalQuery
import svg.SvgDocument.*

@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
class PreviewerUtilsTest {
  @Test fun suffixSearch() {
    // The table holds newline-separated entries in sorted order. Searching the labels www, co, uk
    // from index 1 finds co.uk, and a lone ac matches. A lone co and zz find nothing.
    fun find(i: Int, vararg l: String) = PreviewerUtils.binarySearch("ac\nco.uk\nuk\n".toByteArray(), l.map { it.toByteArray() }.toTypedArray(), i)
    listOf(find(1, "www", "co", "uk"), find(0, "ac"), find(0, "co"), find(0, "zz")) eq listOf("co.uk", "ac", null, null)
  }

  @Test fun svgSize() {
    fun size(w: Length?, h: Length?, box: Box? = Box(200f, 100f)) = (PreviewerUtils(0).transformSvg(object : resource.ResourceHolder {
      override fun get() = svg.SvgDocument(Root(box, w, h)) }, cache.CacheOptions()).get() as android.graphics.drawable.PictureDrawable).run { intrinsicWidth to intrinsicHeight }
    // Explicit sizes win, and 10.2 rounds up to 11. A height in unit 9 is replaced using the
    // 200:100 box, so 100 wide gives 50 high, and a missing width is derived from height 50 as
    // 100. With no box and no plain size the drawable is 512 square.
    listOf(size(Length(10.2f), Length(20f)), size(Length(100f), Length(5f, 9)), size(null, Length(50f)), size(Length(5f, 9), null, null)) eq listOf(11 to 20, 100 to 50, 100 to 50, 512 to 512)
  }

  @Test fun roles() {
    var answer: Any? = null
    val acc = object : TemporalAccessor {
      @Suppress("UNCHECKED_CAST") override fun <R> query(query: TemporalQuery<R>) = answer as R
      override fun isSupported(field: TemporalField) = answer != null
      override fun range(field: TemporalField) = field.range()
      override fun get(field: TemporalField) = 3600
      override fun getLong(field: TemporalField) = 3_600_000_000_000L
    }
    // Each integer selects a query. The accessor answers every query with answer and reports
    // fields as supported only while answer is non-null.
    fun q(a: Any?, vararg v: Int) = v.map { answer = a; PreviewerUtils(it).queryFrom(acc) }
    val paris = ZoneId.of("Europe/Paris")
    // Queries 2 and 5 return the region zone, but 2 gives null for a plain UTC offset, and 6
    // passes a unit through. The results for 7 and 16 match the 3600 and 3,600,000,000,000 field
    // values read as seconds and nanoseconds, giving +01:00 and 01:00. With nothing supported, 7
    // and 16 give null.
    q(paris, 2, 5, 7, 16) + q(ZoneOffset.UTC, 2) + q(DAYS, 6) + q(null, 7, 16) eq listOf(paris, paris, ZoneOffset.ofHours(1), LocalTime.of(1, 0), null, DAYS, null, null)
    // format gives the short English day name, and get returns the shared remote-config manager
    // instance.
    PreviewerUtils(0).run { listOf(format(DayOfWeek.MONDAY), get()) } eq listOf("Mon", com.google.firebase.perf.config.RemoteConfigManager.getInstance())
  }
}
