package metadata

import kotlinx.serialization.Serializable

@Serializable
data class UserMetadata(val deviceId: String, val timestamp: Long)

@Serializable
data class UserMetadataRequest(val userMetadata: UserMetadata)
