/*
 * Picks the playlist to play at a given moment, and supplies parsing and validation helpers for
 * the schedule strings. resolveActivePlaylist keeps enabled playlists with items, asks isActiveAt
 * about each regular one, and turns to fallbacks only if none is active. Both groups are ranked by
 * one shared comparator, and no state is kept between calls.
 */
package com.melrovo.signage.domain

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeParseException

/**
 * Чистая функция: из набора плейлистов выбирает активный в момент `now`.
 *
 * Правила:
 *  - плейлист пропускается, если `isEnabled == false` или `hasPlayableItems == false`;
 *  - non-fallback плейлист выбирается, только если `isActiveAt(now)`;
 *  - если активных non-fallback нет, выбирается включённый fallback-плейлист.
 *
 * Тай-брейки при нескольких подходящих плейлистах:
 *  priority DESC, updatedAt DESC, id ASC.
 *
 * Отключённый fallback-плейлист пропускается; в этом случае ищется
 * любой другой включённый fallback.
 */
object ScheduleResolver {

    /**
     * Returns null if there are no candidates, or if no regular playlist is active and no
     * candidate is a fallback; a fallback's own window is never checked.
     */
    fun resolveActivePlaylist(playlists: List<SchedulablePlaylist>, now: LocalDateTime): SchedulablePlaylist? {
        val candidates = playlists.filter { it.isEnabled && it.hasPlayableItems }
        if (candidates.isEmpty()) return null

        val activeRegular = candidates
            .filter { !it.isDefaultFallback && isActiveAt(it, now) }
            .sortedWith(priorityComparator)
            .firstOrNull()
        if (activeRegular != null) return activeRegular

        return candidates
            .filter { it.isDefaultFallback }
            .sortedWith(priorityComparator)
            .firstOrNull()
    }

    /**
     * Repeats the enabled and items test because callers may use it directly. An unset or
     * unparsable bound leaves that side open.
     */
    fun isActiveAt(playlist: SchedulablePlaylist, now: LocalDateTime): Boolean {
        if (!playlist.isEnabled || !playlist.hasPlayableItems) return false

        val startDate = parseDate(playlist.startDate)
        val endDate = parseDate(playlist.endDate)
        val startTime = parseTime(playlist.startTime)
        val endTime = parseTime(playlist.endTime)

        val today = now.toLocalDate()
        val currentTime = now.toLocalTime()

        // A start later than the end marks a window that crosses midnight. Equal times are not
        // overnight, so they match only that exact minute.
        val overnight = startTime != null && endTime != null && startTime.isAfter(endTime)

        return if (overnight) {
            when {
                !currentTime.isBefore(startTime) ->
                    matchesDateAndWeekday(today, startDate, endDate, playlist.daysOfWeekMask)
                // The run began yesterday, so yesterday's date and weekday are checked: a
                // 22:00–06:00 window at Tuesday 02:00 is judged as Monday.
                !currentTime.isAfter(endTime) ->
                    matchesDateAndWeekday(today.minusDays(1), startDate, endDate, playlist.daysOfWeekMask)
                else -> false
            }
        } else {
            // Both time bounds are inclusive.
            if (!matchesDateAndWeekday(today, startDate, endDate, playlist.daysOfWeekMask)) return false
            if (startTime != null && currentTime.isBefore(startTime)) return false
            if (endTime != null && currentTime.isAfter(endTime)) return false
            true
        }
    }

    private fun matchesDateAndWeekday(
        date: LocalDate,
        startDate: LocalDate?,
        endDate: LocalDate?,
        daysOfWeekMask: Int
    ): Boolean {
        if (!DayOfWeekMask.matches(daysOfWeekMask, date.dayOfWeek)) return false
        if (startDate != null && date.isBefore(startDate)) return false
        if (endDate != null && date.isAfter(endDate)) return false
        return true
    }

    /**
     * Blank or non-ISO input yields null instead of throwing.
     */
    fun parseDate(raw: String?): LocalDate? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        return try { LocalDate.parse(value) } catch (_: DateTimeParseException) { null }
    }

    fun parseTime(raw: String?): LocalTime? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        return try { LocalTime.parse(value) } catch (_: DateTimeParseException) { null }
    }

    /**
     * Unlike parseDate, bad input throws DateTimeParseException; valid input comes back trimmed.
     */
    fun validateDateOrNull(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        LocalDate.parse(value)
        return value
    }

    /**
     * Seconds are dropped: "08:30:45" becomes "08:30".
     */
    fun validateTimeOrNull(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        val parsed = LocalTime.parse(value)
        return "%02d:%02d".format(parsed.hour, parsed.minute)
    }

    /**
     * Priority 5 beats 3; on equal priority, updatedAt 200 beats 100; then the lower id wins.
     */
    private val priorityComparator: Comparator<SchedulablePlaylist> =
        compareByDescending<SchedulablePlaylist> { it.priority }
            .thenByDescending { it.updatedAt }
            .thenBy { it.id }
}
