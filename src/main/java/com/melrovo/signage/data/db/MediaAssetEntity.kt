/*
 * Room row for one media asset, keyed by a string id, and MediaDao sorts these rows newest first
 * by createdAt.
 */
package com.melrovo.signage.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "media_assets")
data class MediaAssetEntity(
    @PrimaryKey val id: String,
    val originalName: String,
    val fileName: String,
    val mimeType: String,
    val mediaType: String,
    val sizeBytes: Long,
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val createdAt: Long
)
