/*
 * Serializable playlist entry that embeds its full media asset alongside its position in the
 * playlist.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/**
 * When these fields are absent from input, durationSec and scaleModeOverride decode as null and
 * isEnabled decodes as true.
 */
@Serializable
data class PlaylistItemDto(
    val id: String,
    val playlistId: String,
    val mediaId: String,
    val position: Int,
    val durationSec: Int? = null,
    val scaleModeOverride: ScaleMode? = null,
    val isEnabled: Boolean = true,
    val media: MediaAssetDto,
)
