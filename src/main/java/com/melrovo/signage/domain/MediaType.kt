/*
 * Lists the two kinds of media content, serializable with kotlinx.serialization.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
enum class MediaType {
    IMAGE,
    VIDEO
}
