package network

import okhttp3.MediaType

object RequestBodies {
    fun create(content: String, type: MediaType): V5.D_2 {
        val bytes = content.toByteArray(type.charset() ?: Charsets.UTF_8)
        return V5.D_2(type, bytes.size, bytes, 0)
    }
}
