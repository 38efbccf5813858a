package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/**
 * A stored media file as the API lists it; fileUrl is the path that downloads it.
 */
@Serializable
data class MediaAssetDto(
    val id: String,
    val originalName: String,
    val fileName: String,
    val mimeType: String,
    val mediaType: MediaType,
    val sizeBytes: Long,
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Long = 0L,
    val createdAt: Long,
    val fileUrl: String,
)
