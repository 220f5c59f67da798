// Stands in for OkHttp's Request, Response and byte-array RequestBody under their obfuscated names.
package V5

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

typealias B_2 = okhttp3.Request
typealias G_2 = okhttp3.Response

class D_2(private val contentType: MediaType?, private val byteCount: Int, private val content: ByteArray, private val offset: Int) : RequestBody() {
    override fun contentType() = contentType
    override fun contentLength() = byteCount.toLong()
    override fun writeTo(sink: BufferedSink) {
        sink.write(content, offset, byteCount)
    }
}
