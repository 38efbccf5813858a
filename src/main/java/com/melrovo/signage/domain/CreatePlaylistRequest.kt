package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/**
 * Only name is required; dates are yyyy-MM-dd and times HH:mm, blank or absent meaning no bound.
 */
@Serializable
data class CreatePlaylistRequest(
    val name: String,
    val isEnabled: Boolean = true,
    val isDefaultFallback: Boolean = false,
    val priority: Int = 0,
    val startDate: String? = null,
    val endDate: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val daysOfWeekMask: Int = DayOfWeekMask.ALL_DAYS,
    val loopMode: LoopMode = LoopMode.LOOP,
)
