package helpertest

import android.graphics.drawable.PictureDrawable
import app.previewer.utils.PreviewerUtils
import com.google.firebase.perf.config.RemoteConfigManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.*
import org.threeten.bp.temporal.ChronoUnit.DAYS
import svg.SvgDocument
import svg.SvgDocument.*
import temporal.*

@RunWith(RobolectricTestRunner::class)
class PreviewerUtilsTest {
    @Test fun suffixSearch() {
        fun find(i: Int, vararg l: String) = PreviewerUtils.binarySearch("ac\nco.uk\nuk\n".toByteArray(), l.map { it.toByteArray() }.toTypedArray(), i)
        assertEquals(listOf("co.uk", "uk", "ac", null, null), listOf(find(1, "www", "co", "uk"), find(2, "www", "co", "uk"), find(0, "ac"), find(0, "co"), find(0, "zz")))
    }

    @Test fun svgSize() {
        fun size(w: Length?, h: Length?, box: Box? = Box(200f, 100f)) = (PreviewerUtils(0).transformSvg(object : resource.ResourceHolder {
            override fun get() = SvgDocument(Root(box, w, h)) }, cache.CacheOptions()).get() as PictureDrawable).run { intrinsicWidth to intrinsicHeight }
        assertEquals(listOf(11 to 20, 100 to 50, 100 to 50, 512 to 512), listOf(size(Length(10.2f), Length(20f)), size(Length(100f), Length(5f, 9)), size(null, Length(50f)), size(Length(5f, 9), null, null)))
    }

    @Test fun roles() {
        var answer: Any? = ZoneId.of("Europe/Paris")
        val acc = object : DateTimeAccessor {
            override fun resolve(query: Any) = answer
            override fun isSupported(field: Field) = answer != null
            override fun get(field: Field) = 3600
            override fun getLong(field: Field) = 3_600_000_000_000L
        }
        fun q(vararg v: Int) = v.map { PreviewerUtils(it).query(acc) }
        assertEquals(listOf(answer, answer, ZoneOffset.ofHours(1), LocalTime.of(1, 0), LocalTime.of(1, 0)), q(2, 5, 7, 16, 0))
        answer = ZoneOffset.UTC
        assertEquals(listOf(null, answer), q(2, 5))
        answer = DAYS
        assertEquals(listOf(DAYS), q(6))
        answer = null
        assertEquals(listOf(null, null), q(7, 16))
        assertEquals(listOf("Mon", RemoteConfigManager.getInstance()), PreviewerUtils(0).run { listOf(format(DayOfWeek.MONDAY), get()) })
    }
}
