// Stands in for okio's Buffer, ByteString and bounds check under their obfuscated names; hands on to okio.
package j6

import okio.Buffer
import okio.ByteString.Companion.toByteString
import java.security.MessageDigest

class g_2(@JvmField val buffer: Buffer = Buffer()) {
    val b: Long get() = buffer.size
    fun c(out: g_2, offset: Long, byteCount: Long) { buffer.copyTo(out.buffer, offset, byteCount) }
    fun i(): Boolean = buffer.exhausted()
    fun E(): Int = buffer.readUtf8CodePoint()
}

class j(private val data: ByteArray) {
    fun b(algorithm: String): j = j(MessageDigest.getInstance(algorithm).digest(data))
    fun a(): String = data.toByteString().base64()
}

object b_2 {
    @JvmStatic
    fun f(size: Int, offset: Int, byteCount: Int) {
        if (offset or byteCount < 0 || offset > size || size - offset < byteCount) {
            throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
        }
    }
}
