/*
 * Serializable device id and timestamp, wrapped under userMetadata to form a request body.
 */
package metadata

import kotlinx.serialization.Serializable

@Serializable
class UserMetadata(val deviceId: String, val timestamp: Long)

@Serializable
class UserMetadataRequest(val userMetadata: UserMetadata)
