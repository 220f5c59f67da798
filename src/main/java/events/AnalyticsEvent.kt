/*
 * Serializable analytics payloads; url can be set after the properties are constructed.
 */
package events

import kotlinx.serialization.Serializable

@Serializable
class AnalyticsEvent(
    val type: String,
    val event: String,
    val sessionId: String?,
    val userId: String?,
    val isPreview: Boolean,
    val properties: EventProperties,
    val timestamp: String
)

@Serializable
class EventProperties(val id: String) {
    var url: String? = null
}
