package content

import kotlinx.serialization.Serializable

// Where to send the file (uploadUrl) and where it can be read once uploaded (fileUrl).
@Serializable
data class UploadUrlResponse(val uploadUrl: String? = null, val fileUrl: String? = null)
