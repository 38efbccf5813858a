/*
 * Pairs an item row with the media asset that its mediaId points to.
 */
package com.melrovo.signage.data.db

import androidx.room.Embedded
import androidx.room.Relation

data class PlaylistItemWithMedia(
    @Embedded val item: PlaylistItemEntity,
    @Relation(parentColumn = "mediaId", entityColumn = "id")
    val media: MediaAssetEntity
)
