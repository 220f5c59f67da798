package model

import app.model.Link
import kotlinx.serialization.Serializable

// A map marker of a page: where it is, its info window text and the page or url it opens.
@Serializable
class Marker(
    val id: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val details: Link? = null,
    val pageId: String? = null,
    val url: String? = null,
)
