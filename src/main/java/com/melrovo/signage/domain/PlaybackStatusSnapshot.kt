/*
 * Holds a serializable snapshot of playback state: play and pause flags, overlay visibility, the
 * active playlist, and the current item with its position.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a no-argument instance means nothing is playing, and
 * kotlinx.serialization can decode input that omits any field.
 */
@Serializable
data class PlaybackStatusSnapshot(
    val isPlaying: Boolean = false,
    val isPaused: Boolean = false,
    val isOverlayVisible: Boolean = false,
    val activePlaylistId: String? = null,
    val activePlaylistName: String? = null,
    val currentItemId: String? = null,
    val currentItemName: String? = null,
    val currentMediaType: MediaType? = null,
    val currentIndex: Int = 0,
    val totalItems: Int = 0
)
