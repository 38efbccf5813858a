/*
 * Checks the pure domain rules with plain JUnit: ScheduleResolver's window checks and playlist
 * choice, its date and time validators, PinHasher, SessionTokenStore, RotationDegrees and
 * DayOfWeekMask. A builder with default arguments makes a SchedulablePlaylist that is enabled, has
 * items, runs every day and has no dates or times. Each test then changes only the field it
 * checks. Times are parsed as local date-times and passed straight to the resolver, so no clock or
 * time zone is involved.
 */
package com.melrovo.signage.domain

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.format.DateTimeParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {

    /**
     * Passes id as both the first and second constructor arguments and fixes LoopMode.LOOP. The
     * positional order must follow SchedulablePlaylist's constructor, because swapping two Int or
     * String arguments would still compile.
     */
    private fun playlist(
        id: String = "p",
        priority: Int = 0,
        updatedAt: Long = 0L,
        fallback: Boolean = false,
        enabled: Boolean = true,
        hasItems: Boolean = true,
        startDate: String? = null,
        endDate: String? = null,
        startTime: String? = null,
        endTime: String? = null,
        mask: Int = DayOfWeekMask.ALL_DAYS,
    ) = SchedulablePlaylist(
        id, id, enabled, fallback, priority, startDate, endDate, startTime, endTime, mask,
        LoopMode.LOOP, updatedAt, hasItems,
    )

    // 2025-03-10 is a Monday.
    private fun at(text: String): LocalDateTime = LocalDateTime.parse(text)

    private fun active(p: SchedulablePlaylist, now: String) = ScheduleResolver.isActiveAt(p, at(now))

    @Test
    fun scheduleWindowChecksDatesTimesAndWeekdays() {
        // Both date bounds include whole days: the first minute of the start day and the last
        // minute of the end day match, and the minutes just outside do not.
        val dates = playlist(startDate = "2025-03-10", endDate = "2025-03-12")
        assertTrue(active(dates, "2025-03-10T00:00"))
        assertTrue(active(dates, "2025-03-12T23:59"))
        assertFalse(active(dates, "2025-03-09T23:59"))
        assertFalse(active(dates, "2025-03-13T00:00"))

        val day = playlist(startTime = "08:00", endTime = "17:00")
        // Time bounds include both ends at minute precision: 08:00 and 17:00 match, while 07:59
        // and 17:01 do not.
        assertTrue(active(day, "2025-03-10T08:00"))
        assertTrue(active(day, "2025-03-10T17:00"))
        assertFalse(active(day, "2025-03-10T07:59"))
        assertFalse(active(day, "2025-03-10T17:01"))

        // Monday and Wednesday only.
        val weekdays = playlist(mask = 0b0000101)
        // Bits 0 and 2 are set, so Monday and Wednesday match, while Tuesday and the following
        // Sunday do not.
        assertTrue(active(weekdays, "2025-03-10T12:00"))
        assertFalse(active(weekdays, "2025-03-11T12:00"))
        assertTrue(active(weekdays, "2025-03-12T12:00"))
        assertFalse(active(weekdays, "2025-03-16T12:00"))
    }

    @Test
    fun overnightWindowAfterMidnightBelongsToYesterday() {
        // The start is after the end, so this is an overnight window, and the mask allows only
        // Monday. The Tuesday hours up to 06:00 still match because the part after midnight
        // belongs to Monday's night. Tuesday 22:30 fails because Tuesday is not in the mask, and
        // Monday 02:00 fails because it belongs to Sunday's night.
        val mondayNight = playlist(startTime = "22:00", endTime = "06:00", mask = 0b0000001)
        assertTrue(active(mondayNight, "2025-03-10T22:00"))
        assertTrue(active(mondayNight, "2025-03-11T02:00"))
        assertTrue(active(mondayNight, "2025-03-11T06:00"))
        assertFalse(active(mondayNight, "2025-03-11T06:01"))
        assertFalse(active(mondayNight, "2025-03-11T12:00"))
        assertFalse(active(mondayNight, "2025-03-11T22:30"))
        assertFalse(active(mondayNight, "2025-03-10T02:00"))

        // Both date bounds are on the Monday, so the night that begins on Monday still matches at
        // Tuesday 02:00. Monday 02:00 belongs to Sunday, which is outside the range, and Tuesday
        // 23:00 starts Tuesday's night.
        val lastNight = playlist(startTime = "22:00", endTime = "06:00", startDate = "2025-03-10", endDate = "2025-03-10")
        assertTrue(active(lastNight, "2025-03-11T02:00"))
        assertFalse(active(lastNight, "2025-03-10T02:00"))
        assertFalse(active(lastNight, "2025-03-11T23:00"))
    }

    @Test
    fun resolverTieBreaksByPriorityThenUpdatedAtThenId() {
        val now = at("2025-03-10T12:00")
        // Higher priority wins even when the other playlist has the larger updatedAt (9 against
        // the default 0).
        val byPriority = listOf(playlist("low", priority = 1, updatedAt = 9), playlist("high", priority = 5))
        assertEquals("high", ScheduleResolver.resolveActivePlaylist(byPriority, now)?.id)
        // At equal priority the larger updatedAt wins: 200 beats 100.
        val byUpdate = listOf(playlist("a", updatedAt = 100), playlist("b", updatedAt = 200))
        assertEquals("b", ScheduleResolver.resolveActivePlaylist(byUpdate, now)?.id)
        // When priority and updatedAt are tied, the smallest id wins whatever the list order.
        val byId = listOf(playlist("b", updatedAt = 5), playlist("c", updatedAt = 5), playlist("a", updatedAt = 5))
        assertEquals("a", ScheduleResolver.resolveActivePlaylist(byId, now)?.id)
    }

    @Test
    fun resolverFallsBackOnlyWithoutActiveRegularAndSkipsDisabledOrEmpty() {
        val now = at("2025-03-10T12:00")
        // A fallback's own schedule is not checked.
        val fallback = playlist("fallback", priority = 999, fallback = true, endDate = "2020-01-01")
        // A fallback at priority 999 loses to an active regular playlist at -100, so priority is
        // never compared across the two kinds.
        val regular = playlist("regular", priority = -100)
        val resolve = { list: List<SchedulablePlaylist> -> ScheduleResolver.resolveActivePlaylist(list, now)?.id }

        assertEquals("regular", resolve(listOf(fallback, regular)))
        // A later start time, disabling or having no playable items each takes the regular
        // playlist out, and the fallback is chosen despite its past end date.
        assertEquals("fallback", resolve(listOf(fallback, regular.copy(startTime = "13:00"))))
        assertEquals("fallback", resolve(listOf(fallback, regular.copy(isEnabled = false))))
        assertEquals("fallback", resolve(listOf(fallback, regular.copy(hasPlayableItems = false))))
        // A disabled fallback is skipped too, and with nothing else eligible the result is null.
        assertNull(resolve(listOf(fallback.copy(isEnabled = false), regular.copy(startTime = "13:00"))))
        // A fallback without playable items is passed over for the next fallback in the list.
        assertEquals("second", resolve(listOf(fallback.copy(hasPlayableItems = false), playlist("second", fallback = true))))
        assertNull(resolve(emptyList()))
    }

    @Test
    fun validatorsThrowOnMalformedInputAndNormalizeTimes() {
        // Surrounding spaces are trimmed before parsing, and blank or null input gives null
        // instead of an error.
        assertEquals("2025-03-10", ScheduleResolver.validateDateOrNull(" 2025-03-10 "))
        assertNull(ScheduleResolver.validateDateOrNull("  "))
        assertNull(ScheduleResolver.validateDateOrNull(null))
        // An impossible day, an impossible month and a non-ISO layout each throw instead of being
        // adjusted.
        for (bad in listOf("2025-02-30", "2025-13-01", "10/03/2025")) {
            assertThrows(DateTimeParseException::class.java) { ScheduleResolver.validateDateOrNull(bad) }
        }

        // Seconds are dropped and the result is HH:mm.
        assertEquals("07:30", ScheduleResolver.validateTimeOrNull("07:30:15"))
        assertEquals("22:05", ScheduleResolver.validateTimeOrNull("22:05"))
        assertNull(ScheduleResolver.validateTimeOrNull(""))
        // A one-digit hour, hour 24 and plain text each throw.
        for (bad in listOf("7:30", "24:00", "noon")) {
            assertThrows(DateTimeParseException::class.java) { ScheduleResolver.validateTimeOrNull(bad) }
        }
    }

    @Test
    fun pinHasherChecksFormatAndVerifiesOnlyMatchingPinAndSalt() {
        // A PIN has 4 to 8 digits, with no letters or spaces. hashPin rejects a 2-digit PIN with
        // IllegalArgumentException.
        listOf("1234", "12345678").forEach { assertTrue(it, PinHasher.isValidPinFormat(it)) }
        listOf("123", "123456789", "12a4", "", " 1234").forEach { assertFalse(it, PinHasher.isValidPinFormat(it)) }
        assertThrows(IllegalArgumentException::class.java) { PinHasher.hashPin("12") }

        // Hashing the same PIN twice must give different salts, because the second salt cannot
        // verify the first hash. A blank or null salt or hash gives false instead of throwing.
        val stored = PinHasher.hashPin("4321")
        val other = PinHasher.hashPin("4321")
        assertTrue(PinHasher.verifyPin("4321", stored.salt, stored.hash))
        assertFalse(PinHasher.verifyPin("4322", stored.salt, stored.hash))
        assertFalse(PinHasher.verifyPin("4321", other.salt, stored.hash))
        assertFalse(PinHasher.verifyPin("4321", "", stored.hash))
        assertFalse(PinHasher.verifyPin("4321", stored.salt, " "))
        assertFalse(PinHasher.verifyPin("4321", null, null))
    }

    @Test
    fun sessionTokensExpireAfterTtlAndCanBeRevoked() {
        var now = 1_000L
        // The clock is a lambda that reads the local var, so each new value of now moves time for
        // the store. A token issued at 1000 with a ttl of 100 is valid at 1100 and expired at
        // 1101, so a token is still valid at exactly the ttl.
        val store = SessionTokenStore(ttlMs = 100L, nowProvider = { now })
        val first = store.issueToken()
        now = 1_100L
        assertTrue(store.isValid(first))
        now = 1_101L
        assertFalse(store.isValid(first))

        val a = store.issueToken()
        val b = store.issueToken()
        // Null and never-issued tokens are rejected.
        assertFalse(store.isValid(null))
        assertFalse(store.isValid("unknown"))
        // revoke drops only the given token, while revokeAll drops every token, including c, which
        // was issued after the earlier revoke.
        store.revoke(a)
        assertFalse(store.isValid(a))
        assertTrue(store.isValid(b))
        val c = store.issueToken()
        store.revokeAll()
        assertFalse(store.isValid(b))
        assertFalse(store.isValid(c))
    }

    @Test
    fun rotationNormalizesToQuarterTurnsAndCycles() {
        // Multiples of 90 wrap into 0..270, negatives included (-90 becomes 270). Any value that
        // is not a multiple of 90 becomes 0 instead of being rounded.
        val normalized = mapOf(
            0 to 0, 90 to 90, 270 to 270, 360 to 0, 450 to 90, -90 to 270, -270 to 90, -360 to 0,
            45 to 0, 100 to 0, -45 to 0,
        )
        normalized.forEach { (input, expected) -> assertEquals("normalize($input)", expected, RotationDegrees.normalize(input)) }
        // next adds a quarter turn and wraps 270 to 0. It normalizes first, so -90 (270) goes to 0
        // and 45 (0) goes to 90.
        assertEquals(listOf(90, 180, 270, 0), listOf(0, 90, 180, 270).map { RotationDegrees.next(it) })
        assertEquals(0, RotationDegrees.next(-90))
        assertEquals(90, RotationDegrees.next(45))
    }

    @Test
    fun dayOfWeekMaskUsesMondayAsBitZero() {
        assertEquals(127, DayOfWeekMask.ALL_DAYS)
        // Monday is bit 0 ... Sunday bit 6.
        DayOfWeek.values().forEachIndexed { bit, day ->
            assertTrue(day.name, DayOfWeekMask.matches(1 shl bit, day))
            // Clearing only this day's bit must make the day fail, which shows that no other bit
            // maps to the same day.
            assertFalse(day.name, DayOfWeekMask.matches(DayOfWeekMask.ALL_DAYS xor (1 shl bit), day))
            assertTrue(day.name, DayOfWeekMask.matches(DayOfWeekMask.ALL_DAYS, day))
        }
        // Only the low seven bits are kept: 255 becomes 127, 128 (bit 7 alone) becomes 0, and -1
        // becomes 127.
        assertEquals(127, DayOfWeekMask.normalize(255))
        assertEquals(0, DayOfWeekMask.normalize(128))
        assertEquals(127, DayOfWeekMask.normalize(-1))
        assertEquals(5, DayOfWeekMask.normalize(5))
    }
}
