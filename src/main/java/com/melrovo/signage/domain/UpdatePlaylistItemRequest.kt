/*
 * Serializable request to change a playlist item: every field has a default, and each override is
 * paired with its own clear flag.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePlaylistItemRequest(
    val durationSec: Int? = null,
    val clearDurationOverride: Boolean = false,
    val scaleModeOverride: ScaleMode? = null,
    val clearScaleOverride: Boolean = false,
    val isEnabled: Boolean? = null,
)
