/*
 * Serializable playlist-item request; only mediaId is required, durationSec and scaleModeOverride
 * default to null.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
data class AddPlaylistItemRequest(
    val mediaId: String,
    val durationSec: Int? = null,
    val scaleModeOverride: ScaleMode? = null,
    val isEnabled: Boolean = true
)
