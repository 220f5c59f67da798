/*
 * Serializable model holding an animation's optional type and strength.
 */
package com.tormenix.previewer.model.json

import kotlinx.serialization.Serializable

@Serializable
data class Animation(
    val type: String?,
    val strength: String?,
)
