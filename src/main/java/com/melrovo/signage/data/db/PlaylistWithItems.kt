/*
 * A playlist row with all of its items, each carrying its media, which Room loads through
 * playlistId.
 */
package com.melrovo.signage.data.db

import androidx.room.Embedded
import androidx.room.Relation

data class PlaylistWithItems(
    @Embedded val playlist: PlaylistEntity,
    @Relation(
        entity = PlaylistItemEntity::class,
        parentColumn = "id",
        entityColumn = "playlistId"
    )
    val items: List<PlaylistItemWithMedia>
)
