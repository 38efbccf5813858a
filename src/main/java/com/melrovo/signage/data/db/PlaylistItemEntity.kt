/*
 * Room row for one entry in a playlist, linking a playlist to a media asset at an ordered
 * position. Deleting or re-keying the playlist cascades to its items, while a media asset that any
 * item still uses cannot be deleted.
 */
package com.melrovo.signage.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Both key columns are indexed so that foreign-key checks and playlistId lookups avoid full table
 * scans.
 */
@Entity(
    tableName = "playlist_items",
    foreignKeys = [
        ForeignKey(
            entity = PlaylistEntity::class,
            parentColumns = ["id"],
            childColumns = ["playlistId"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = MediaAssetEntity::class,
            parentColumns = ["id"],
            childColumns = ["mediaId"],
            onDelete = ForeignKey.RESTRICT,
            onUpdate = ForeignKey.CASCADE
        )
    ],
    indices = [Index("playlistId"), Index("mediaId")]
)
data class PlaylistItemEntity(
    @PrimaryKey val id: String,
    val playlistId: String,
    val mediaId: String,
    val position: Int,
    /** Display duration override in seconds; null when not set */
    val durationSec: Int? = null,
    val scaleModeOverride: String? = null,
    val isEnabled: Boolean = true
)
