/*
 * Robolectric tests of the repository's rules against the application's real database and media
 * folder: upload and delete of files, playlist validation and clamping, the single fallback, dense
 * item positions, settings limits and PIN changes. Each test expects to start with no media, no
 * playlists and default settings. Helpers build a small PNG, upload it, and check that a block
 * throws a given exception type.
 */
package com.melrovo.signage.data

import androidx.test.core.app.ApplicationProvider
import com.melrovo.signage.SignageApplication
import com.melrovo.signage.data.repository.SignageRepository
import com.melrovo.signage.domain.AddPlaylistItemRequest
import com.melrovo.signage.domain.CreatePlaylistRequest
import com.melrovo.signage.domain.DisplaySettingsDto
import com.melrovo.signage.domain.MediaAssetDto
import com.melrovo.signage.domain.MediaType
import com.melrovo.signage.domain.PinUpdateRequest
import com.melrovo.signage.domain.PlaylistItemDto
import com.melrovo.signage.domain.ScaleMode
import com.melrovo.signage.domain.UpdatePlaylistItemRequest
import com.melrovo.signage.domain.UpdatePlaylistRequest
import com.melrovo.signage.domain.UpdateSettingsRequest
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.format.DateTimeParseException
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {

    /**
     * Read once when the test class is constructed; repo is a getter over it.
     */
    private val app = ApplicationProvider.getApplicationContext<SignageApplication>()
    private val repo: SignageRepository get() = app.repository

    /**
     * A real 3x2 PNG so that bounds decoding finds dimensions, which the upload test checks as
     * width 3 and height 2.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    private suspend fun uploadImage(): MediaAssetDto = repo.uploadMedia("pic.png", "image/png", png().inputStream())

    /**
     * runCatching gives null when nothing is thrown, and isInstance(null) is false, so a block
     * that does not throw fails the test.
     */
    private suspend fun expect(type: Class<out Throwable>, block: suspend () -> Unit) {
        val error = runCatching { block() }.exceptionOrNull()
        assertTrue("expected ${type.simpleName}, got $error", type.isInstance(error))
    }

    private val List<PlaylistItemDto>.ids get() = map { it.id }
    private val List<PlaylistItemDto>.positions get() = map { it.position }

    @Test
    fun uploadedMediaAreListedResolvedAndDeleted() = runBlocking {
        val pngBytes = png()
        // Bytes 0..255, not a real video, so metadata extraction fails and width and duration stay
        // 0.
        val videoBytes = ByteArray(256) { it.toByte() }
        val image = repo.uploadMedia("pic.png", "image/png", pngBytes.inputStream())
        val video = repo.uploadMedia("clip.mp4", "video/mp4", videoBytes.inputStream())
        assertEquals(listOf(MediaType.IMAGE, 3, 2), listOf(image.mediaType, image.width, image.height))
        assertEquals(listOf(MediaType.VIDEO, 0, 0L), listOf(video.mediaType, video.width, video.durationMs))
        assertEquals(setOf(image.id, video.id), repo.observeMedia().first().map { it.id }.toSet())

        for ((media, bytes) in listOf(image to pngBytes, video to videoBytes)) {
            // The second element of the pair is the stored file, compared byte for byte with what
            // was uploaded.
            val file = repo.getMediaFileById(media.id)!!.second
            assertArrayEquals(bytes, file.readBytes())
            // Deletion must remove the file too, and a later lookup by id returns null.
            assertTrue(repo.deleteMedia(media.id))
            assertFalse(file.exists())
            assertNull(repo.getMediaFileById(media.id))
        }
        assertTrue(repo.observeMedia().first().isEmpty())

        expect(IllegalArgumentException::class.java) {
            // "text/plain" is neither image nor video and "txt" has no entry in the extension map,
            // so the upload is refused and no row is left behind.
            repo.uploadMedia("notes.txt", "text/plain", "hi".byteInputStream())
        }
        assertTrue(repo.getAllMedia().isEmpty())
    }

    @Test
    fun createPlaylistValidatesClampsAndKeepsOneFallback() = runBlocking {
        // Priority is clamped to -100..999 (1500 becomes 999, -200 becomes -100), and creating a
        // second fallback clears the flag on the first.
        val first = repo.createPlaylist(CreatePlaylistRequest("First", isDefaultFallback = true, priority = 1500))
        val second = repo.createPlaylist(CreatePlaylistRequest("Second", isDefaultFallback = true, priority = -200))
        repo.createPlaylist(CreatePlaylistRequest("Third"))
        assertEquals(999, first.priority)
        assertEquals(-100, second.priority)
        assertFalse(repo.getPlaylistById(first.id)!!.isDefaultFallback)
        assertTrue(repo.getPlaylistById(second.id)!!.isDefaultFallback)

        // February 30 does not exist, so parsing throws and the exception reaches the caller
        // unwrapped.
        expect(DateTimeParseException::class.java) {
            repo.createPlaylist(CreatePlaylistRequest("Bad", startDate = "2025-02-30"))
        }
        expect(IllegalArgumentException::class.java) {
            // An end date before the start date is rejected.
            repo.createPlaylist(CreatePlaylistRequest("Reversed", startDate = "2025-03-12", endDate = "2025-03-10"))
        }
        // A blank name is rejected; the count below shows that none of the three failed creates
        // wrote a row.
        expect(IllegalArgumentException::class.java) { repo.createPlaylist(CreatePlaylistRequest("   ")) }
        assertEquals(3, repo.getAllPlaylists().size)
    }

    @Test
    fun updatePlaylistClearFlagsDropDatesOrTimes() = runBlocking {
        val request = CreatePlaylistRequest("Sched", startDate = "2025-03-01", endDate = "2025-03-31")
        val id = repo.createPlaylist(request.copy(startTime = "08:00", endTime = "17:00")).id
        // Returns start date, end date, start time and end time after the update.
        suspend fun update(request: UpdatePlaylistRequest): List<String?> =
            repo.updatePlaylist(id, request)!!.let { listOf(it.startDate, it.endDate, it.startTime, it.endTime) }

        // The clear flag wins over a date sent with it.
        assertEquals(
            listOf(null, null, "08:00", "17:00"),
            update(UpdatePlaylistRequest(clearScheduleDates = true, startDate = "2025-03-05")),
        )
        // endDate stays null from the previous step, the sent startDate is applied and the times
        // are dropped.
        assertEquals(
            listOf("2025-04-01", null, null, null),
            update(UpdatePlaylistRequest(clearScheduleTimes = true, startDate = "2025-04-01")),
        )
    }

    @Test
    fun duplicateCopiesItemsDenselyAndDeleteRemovesItems() = runBlocking {
        val media = uploadImage()
        val original = repo.createPlaylist(CreatePlaylistRequest("Main", isDefaultFallback = true))
        repeat(3) { repo.addItemToPlaylist(original.id, AddPlaylistItemRequest(media.id, durationSec = 5 + it)) }
        val dao = app.database.playlistDao()
        // Gapped positions in reverse order of insertion (durations 5, 6, 7 at 7, 3, 0).
        val gapped = dao.getItemsByPlaylist(original.id).zip(listOf(7, 3, 0)) { item, pos -> item.copy(position = pos) }
        // Writes positions straight through the DAO, bypassing the repository's renumbering.
        dao.updateItems(gapped)
        val originalIds = dao.getItemsByPlaylist(original.id).map { it.id }

        // Items are copied in position order: positions 0, 3, 7 hold durations 7, 6, 5, renumbered
        // to 0, 1, 2.
        val copy = repo.duplicatePlaylist(original.id)!!
        // The copy never takes over the fallback flag; the original keeps it.
        assertFalse(copy.isDefaultFallback)
        assertTrue(repo.getPlaylistById(original.id)!!.isDefaultFallback)
        assertEquals(listOf(0, 1, 2), copy.items.positions)
        assertEquals(listOf(7, 6, 5), copy.items.map { it.durationSec })
        assertTrue(copy.items.none { it.id in originalIds })

        // Deleting a playlist removes its items, leaves the copy's three items, and a second
        // delete returns false.
        assertTrue(repo.deletePlaylist(original.id))
        assertNull(repo.getPlaylistById(original.id))
        assertTrue(dao.getItemsByPlaylist(original.id).isEmpty())
        assertEquals(3, repo.getPlaylistById(copy.id)!!.items.size)
        assertFalse(repo.deletePlaylist(original.id))
    }

    @Test
    fun addItemAppendsWithRequestedOverrides() = runBlocking {
        val media = uploadImage()
        val id = repo.createPlaylist(CreatePlaylistRequest("Add")).id
        // A first item lands at position 0, with no scale override and enabled.
        val first = repo.addItemToPlaylist(id, AddPlaylistItemRequest(media.id))!!.items.single()
        assertEquals(listOf(0, null, true), listOf(first.position, first.scaleModeOverride, first.isEnabled))
        val request = AddPlaylistItemRequest(media.id, scaleModeOverride = ScaleMode.COVER, isEnabled = false)
        // Items come back in position order, so the earlier item stays first and the new one is
        // appended.
        val (kept, added) = repo.addItemToPlaylist(id, request)!!.items
        assertEquals(first.id, kept.id)
        assertEquals(listOf(1, ScaleMode.COVER, false), listOf(added.position, added.scaleModeOverride, added.isEnabled))
        // An unknown media id is refused.
        expect(IllegalArgumentException::class.java) { repo.addItemToPlaylist(id, AddPlaylistItemRequest("missing")) }
    }

    @Test
    fun updatePlaylistItemClampsDurationAndClearFlagsWin() = runBlocking {
        val media = uploadImage()
        val id = repo.createPlaylist(CreatePlaylistRequest("Edit")).id
        // Positional arguments: duration 30 seconds and STRETCH as the override.
        val itemId = repo.addItemToPlaylist(id, AddPlaylistItemRequest(media.id, 30, ScaleMode.STRETCH))!!.items[0].id
        suspend fun update(request: UpdatePlaylistItemRequest): List<Any?> = repo.updatePlaylistItem(itemId, request)!!
            .items.single().let { listOf(it.durationSec, it.scaleModeOverride, it.isEnabled) }

        // Duration is clamped to 1..3600: 0 becomes 1 and, below, 9999 becomes 3600.
        assertEquals(listOf(1, ScaleMode.STRETCH, true), update(UpdatePlaylistItemRequest(durationSec = 0)))
        assertEquals(
            listOf(3600, ScaleMode.STRETCH, false),
            update(UpdatePlaylistItemRequest(durationSec = 9999, isEnabled = false)),
        )
        // The clear flag wins over the duration sent with it, leaving no duration override.
        assertEquals(
            listOf(null, ScaleMode.STRETCH, false),
            update(UpdatePlaylistItemRequest(durationSec = 20, clearDurationOverride = true)),
        )
        // The duration 15 is applied while clearScaleOverride wins over COVER.
        assertEquals(
            listOf(15, null, false),
            update(UpdatePlaylistItemRequest(15, scaleModeOverride = ScaleMode.COVER, clearScaleOverride = true)),
        )
    }

    @Test
    fun reorderAndDeleteKeepPositionsDense() = runBlocking {
        val media = uploadImage()
        val id = repo.createPlaylist(CreatePlaylistRequest("Order")).id
        repeat(4) { repo.addItemToPlaylist(id, AddPlaylistItemRequest(media.id)) }
        val (a, b, c, d) = repo.getPlaylistById(id)!!.items.ids

        // The unknown id is skipped and the repeated c counted once, then b and d, which are not
        // listed, follow in their old order: c, a, b, d.
        val reordered = repo.reorderPlaylistItems(id, listOf(c, "unknown", c, a))!!.items
        assertEquals(listOf(c, a, b, d), reordered.ids)
        assertEquals(listOf(0, 1, 2, 3), reordered.positions)

        // Deleting an item renumbers the rest to 0, 1, 2.
        val remaining = repo.deletePlaylistItem(a)!!.items
        assertEquals(listOf(c, b, d), remaining.ids)
        assertEquals(listOf(0, 1, 2), remaining.positions)
    }

    @Test
    fun settingsStartAtDefaultsAndAreClamped() = runBlocking {
        // updatedAt is zeroed because it holds a time that differs per run.
        assertEquals(DisplaySettingsDto(), repo.observeSettings().first().copy(updatedAt = 0L))
        fun DisplaySettingsDto.clamped() =
            listOf(rotationDegrees, defaultImageDurationSec, transitionDurationMs, videoVolume, serverPort)
        fun request(rotation: Int, imageSec: Int, transitionMs: Int, volume: Float, port: Int) =
            UpdateSettingsRequest(rotation, null, imageSec, null, transitionMs, null, volume, null, port)

        // Low values: -90 comes back as 270, 1 second as 2, -5 ms as 0, -0.5 volume as 0 and port
        // 80 as 1024; high values below: 100 as 0, 9999 as 3600, 5000 as 2000, 1.5 as 1 and 70000
        // as 65535.
        assertEquals(listOf(270, 2, 0, 0f, 1024), repo.updateSettings(request(-90, 1, -5, -0.5f, 80)).clamped())
        val high = request(100, 9999, 5000, 1.5f, 70000)
        assertEquals(listOf(0, 3600, 2000, 1f, 65535), repo.updateSettings(high).clamped())
        // Reading again shows the clamped values were stored, not only returned.
        assertEquals(listOf(0, 3600, 2000, 1f, 65535), repo.getSettings().clamped())
    }

    @Test
    fun cycleRotationAndScaleModeAreStored() = runBlocking {
        // Each cycle adds 90 degrees from the default 0 and wraps to 0 after 270.
        assertEquals(listOf(90, 180, 270, 0), List(4) { repo.cycleRotation(); repo.getSettings().rotationDegrees })
        val modes = List(3) { repo.cycleScaleMode(); repo.getSettings().defaultScaleMode }
        // Three cycles from the default come back to CONTAIN.
        assertEquals(listOf(ScaleMode.COVER, ScaleMode.STRETCH, ScaleMode.CONTAIN), modes)
    }

    @Test
    fun pinIsEnabledChangedWithCurrentPinAndDisabled() = runBlocking {
        // With the PIN disabled, "0000" verifies.
        assertTrue(repo.verifyPin("0000"))
        assertTrue(repo.updatePin(PinUpdateRequest(enabled = true, newPin = "1234")).pinEnabled)
        assertTrue(repo.verifyPin("1234"))
        assertFalse(repo.verifyPin("9999"))

        // While enabled, changing or disabling needs the current PIN: missing or wrong ("0000") is
        // refused.
        expect(IllegalArgumentException::class.java) { repo.updatePin(PinUpdateRequest(true, newPin = "5678")) }
        expect(IllegalArgumentException::class.java) { repo.updatePin(PinUpdateRequest(true, "0000", "5678")) }
        expect(IllegalArgumentException::class.java) { repo.updatePin(PinUpdateRequest(false, "0000")) }
        // The refused attempts left the PIN unchanged.
        assertTrue(repo.verifyPin("1234"))

        repo.updatePin(PinUpdateRequest(true, "1234", "5678"))
        assertTrue(repo.verifyPin("5678"))
        assertFalse(repo.verifyPin("1234"))

        // Disabling with the current PIN turns it off, after which "0000" verifies again.
        assertFalse(repo.updatePin(PinUpdateRequest(false, "5678")).pinEnabled)
        assertFalse(repo.isPinEnabled())
        assertTrue(repo.verifyPin("0000"))
        // Disabling dropped the hash, so enabling again needs a new PIN.
        expect(IllegalArgumentException::class.java) { repo.updatePin(PinUpdateRequest(true)) }
    }
}
