package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/**
 * Null keeps the stored value; the clear flags drop the dates or times, since null already means
 * "not sent".
 */
@Serializable
data class UpdatePlaylistRequest(
    val name: String? = null,
    val isEnabled: Boolean? = null,
    val isDefaultFallback: Boolean? = null,
    val priority: Int? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val clearScheduleDates: Boolean = false,
    val startTime: String? = null,
    val endTime: String? = null,
    val clearScheduleTimes: Boolean = false,
    val daysOfWeekMask: Int? = null,
    val loopMode: LoopMode? = null,
)
