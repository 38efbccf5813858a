/*
 * Serializable storage snapshot: bytes used by media, free and total bytes, media count.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
data class StorageInfoDto(
    val mediaUsedBytes: Long,
    val freeBytes: Long,
    val totalBytes: Long,
    val mediaCount: Int,
)
