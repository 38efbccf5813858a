/*
 * Holds the per-playlist fields the schedule resolver reads; dates and times stay raw strings that
 * the resolver parses itself.
 */
package com.melrovo.signage.domain

data class SchedulablePlaylist(
    val id: String,
    val name: String,
    val isEnabled: Boolean,
    val isDefaultFallback: Boolean,
    val priority: Int,
    val startDate: String?,
    val endDate: String?,
    val startTime: String?,
    val endTime: String?,
    val daysOfWeekMask: Int,
    val loopMode: LoopMode,
    val updatedAt: Long,
    val hasPlayableItems: Boolean
)
