/*
 * Carries one playlist's enablement, priority, optional date, time and weekday schedule, loop mode
 * and items as a serializable record.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input; the rest are required.
 */
@Serializable
data class PlaylistDto(
    val id: String,
    val name: String,
    val isEnabled: Boolean,
    val isDefaultFallback: Boolean,
    val priority: Int,
    val startDate: String? = null,
    val endDate: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    // One bit per weekday; 127 sets all seven bits.
    val daysOfWeekMask: Int = DayOfWeekMask.ALL_DAYS,
    val loopMode: LoopMode = LoopMode.LOOP,
    val createdAt: Long,
    val updatedAt: Long,
    val items: List<PlaylistItemDto> = emptyList()
)
