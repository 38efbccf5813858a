package com.melrovo.signage.domain

import java.time.DayOfWeek

/**
 * One bit per weekday, Monday in bit 0 through Sunday in bit 6 (ISO order); 127 sets all seven.
 */
object DayOfWeekMask {
    const val ALL_DAYS = 127

    /** Keeps only the seven weekday bits. */
    fun normalize(mask: Int): Int = mask and ALL_DAYS

    fun matches(mask: Int, dayOfWeek: DayOfWeek): Boolean =
        mask and (1 shl (dayOfWeek.value - 1)) != 0
}
