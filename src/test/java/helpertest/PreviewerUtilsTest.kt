package helpertest

import android.content.res.AssetFileDescriptor
import android.graphics.drawable.PictureDrawable
import android.media.MediaMetadataRetriever
import android.os.ParcelFileDescriptor
import app.previewer.utils.PreviewerUtils
import com.google.firebase.perf.config.RemoteConfigManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.threeten.bp.*
import org.threeten.bp.temporal.ChronoUnit
import svg.SvgDocument
import svg.SvgDocument.*
import temporal.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PreviewerUtilsTest {
    @Test fun suffixSearch() {
        val list = "ac\nco.uk\nuk\n".toByteArray()
        fun find(i: Int, vararg l: String) = PreviewerUtils.binarySearch(list, l.map { it.toByteArray() }.toTypedArray(), i)
        assertEquals(listOf("co.uk", "uk", "ac", null, null), listOf(find(1, "www", "co", "uk"), find(2, "www", "co", "uk"), find(0, "ac"), find(0, "co"), find(0, "zz")))
    }

    @Test fun svgSize() {
        fun size(w: Length?, h: Length?, box: Box? = null) = (PreviewerUtils(0).transformSvg(object : resource.ResourceHolder {
            override fun get() = SvgDocument(Root(box, w, h)) }, cache.CacheOptions()).get() as PictureDrawable).run { intrinsicWidth to intrinsicHeight }
        val box = Box(200f, 100f)
        assertEquals(listOf(11 to 20, 100 to 50, 100 to 50, 512 to 512, 512 to 512), listOf(size(Length(10.2f), Length(20f)),
            size(Length(100f), Length(5f, 9), box), size(null, Length(50f), box), size(Length(5f, 9), Length(5f, 9)), size(null, null)))
    }

    @Test fun roles() {
        assertEquals("Mon", PreviewerUtils(0).format(DayOfWeek.MONDAY))
        var answer: Any? = null
        val acc = object : DateTimeAccessor {
            override fun resolve(query: Any) = answer
            override fun isSupported(field: Field) = answer != null
            override fun get(field: Field) = 3600
            override fun getLong(field: Field) = 3_600_000_000_000L
        }
        fun q(vararg v: Int) = v.map { PreviewerUtils(it).query(acc) }
        answer = ZoneId.of("Europe/Paris")
        assertEquals(listOf(answer, answer, ZoneOffset.ofHours(1), LocalTime.of(1, 0), LocalTime.of(1, 0)), q(2, 5, 7, 16, 0))
        answer = ZoneOffset.UTC
        assertEquals(listOf(null, answer), q(2, 5))
        answer = ChronoUnit.DAYS
        assertEquals(answer, q(6)[0])
        answer = null
        assertEquals(listOf(null, null), q(7, 16))
        assertSame(RemoteConfigManager.getInstance(), PreviewerUtils(0).get())
        val glide = com.bumptech.glide.b_2()
        assertSame(glide, PreviewerUtils(0).createGlideRequests(glide, null, null, null).glide)
        val afd = AssetFileDescriptor(ParcelFileDescriptor.open(File(RuntimeEnvironment.getApplication().cacheDir, "m").apply { createNewFile() }, ParcelFileDescriptor.MODE_READ_ONLY), 5, 10)
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.fileDescriptor, 5, 10), 7, "title")
        val retriever = MediaMetadataRetriever()
        PreviewerUtils(0).setRetrieverSource(retriever, afd)
        assertEquals("title", retriever.extractMetadata(7))
    }
}
