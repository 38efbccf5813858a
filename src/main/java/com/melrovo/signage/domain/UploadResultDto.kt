/*
 * Serializable upload result pairing uploaded assets with error messages, empty by default.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
data class UploadResultDto(
    val uploaded: List<MediaAssetDto>,
    val errors: List<String> = emptyList(),
)
