package com.melrovo.signage.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.melrovo.signage.domain.DayOfWeekMask

/**
 * clearOtherFallbacks keeps the isDefaultFallback flag on one playlist only. The default mask 127
 * sets all seven low bits.
 */
@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey val id: String,
    val name: String,
    val isEnabled: Boolean = true,
    val isDefaultFallback: Boolean = false,
    val priority: Int = 0,
    /** Start date, or null for no lower bound */
    val startDate: String? = null,
    val endDate: String? = null,
    /** Start time of day, or null for no restriction */
    val startTime: String? = null,
    val endTime: String? = null,
    /** Bitmask of the days of the week; 127 = all days */
    val daysOfWeekMask: Int = DayOfWeekMask.ALL_DAYS,
    val loopMode: String = "LOOP",
    val createdAt: Long,
    val updatedAt: Long
)
