/*
 * Robolectric tests that run MainActivity on a 960×540 landscape screen and check its signage
 * player end to end. Each test seeds the app repository with generated PNG and WAV bytes in a
 * fallback playlist. It then drives the player by stepping the main looper clock, sending remote
 * key events, clicking overlay buttons or posting commands on the command bus. Assertions read the
 * bus status for the current item, index, total, pause and overlay state. waitFor spends real time
 * for background work, while advance moves only the looper clock, which the image timers run on.
 */
package com.melrovo.signage.ui

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.melrovo.signage.MainActivity
import com.melrovo.signage.R
import com.melrovo.signage.SignageApplication
import com.melrovo.signage.domain.AddPlaylistItemRequest
import com.melrovo.signage.domain.CreatePlaylistRequest
import com.melrovo.signage.domain.LoopMode
import com.melrovo.signage.domain.MediaAssetDto
import com.melrovo.signage.domain.ScaleMode
import com.melrovo.signage.server.PlaybackCommand
import com.melrovo.signage.ui.player.SignageViewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player driven through MainActivity with real media, playlists and settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerTest {

    /**
     * Launches MainActivity for each test; every helper below reaches the activity and Compose
     * tree through this rule.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters rather than stored values, so each access sees the live activity and the
     * latest status snapshot.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Context>() as SignageApplication
    /**
     * With the activity as owner, ViewModelProvider returns the same SignageViewModel instance the
     * activity's UI uses.
     */
    private val vm get() = ViewModelProvider(rule.activity)[SignageViewModel::class.java]
    private val status get() = app.commandBus.status.value
    /**
     * This must match the UI text exactly; it shows only when no playlist is playing.
     */
    private val standbyMessage = "Nenhuma playlist ativa para o horário atual."

    /**
     * A real, decodable 16×9 black PNG, so image items load rather than fail.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { out ->
        ImageIO.write(BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", out)
    }.toByteArray()

    /** 0.3 s of silence as WAV: ExoPlayer sniffs the content, whatever the name says. */
    private fun wav(): ByteArray = ByteArrayOutputStream().also { out ->
        val format = AudioFormat(8000f, 16, 1, true, false)
        // 4800 zero bytes at 2 bytes per frame (16-bit mono) give 2400 frames, and 2400 / 8000 Hz
        // = 0.3 s.
        val stream = AudioInputStream(ByteArrayInputStream(ByteArray(4800)), format, 2400)
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, out)
    }.toByteArray()

    /**
     * A null durationSec is passed through to the playlist item; the video test relies on the
     * clip's own end to advance.
     */
    private class Entry(val name: String, val bytes: ByteArray, val durationSec: Int? = null, val enabled: Boolean = true)

    /**
     * The default of 3600 s keeps an image on screen for the whole test unless something steps it.
     */
    private fun image(name: String, durationSec: Int = 3600) = Entry(name, png(), durationSec)

    /**
     * Uploads the entries into a new fallback playlist, so the schedule always picks it, and waits
     * until the player has queued every enabled one.
     */
    private fun fallback(mode: LoopMode, vararg entries: Entry): List<MediaAssetDto> = runBlocking {
        // Marking the playlist as default fallback lets the schedule pick it without any time
        // slots. The wait at the end counts only enabled entries: four entries with one disabled
        // wait for totalItems == 3.
        val playlist = app.repository.createPlaylist(CreatePlaylistRequest("Lobby", isDefaultFallback = true, loopMode = mode))
        entries.map { entry ->
            val mime = if (entry.name.endsWith(".mp4")) "video/mp4" else "image/png"
            // Items are added in argument order, and the returned list keeps disabled entries too,
            // so index 0 is always the first argument.
            app.repository.uploadMedia(entry.name, mime, entry.bytes.inputStream()).also { media ->
                app.repository.addItemToPlaylist(playlist.id, AddPlaylistItemRequest(media.id, entry.durationSec, isEnabled = entry.enabled))
            }
        }
    }.also { waitFor("playlist") { status.totalItems == entries.count { it.enabled } } }

    /** Idles the main looper until [done] holds, giving Room's and ExoPlayer's threads real time. */
    private fun waitFor(what: String, step: Duration = Duration.ZERO, done: () -> Boolean) {
        // The deadline is 15 s of wall clock, in nanoseconds.
        val end = System.nanoTime() + 15_000_000_000
        while (!done()) {
            assertTrue("timed out waiting for $what; status $status", System.nanoTime() < end)
            // The sleep gives Room's and ExoPlayer's threads real time. idleFor then runs due
            // looper tasks and moves the looper clock by step; with Duration.ZERO the clock does
            // not move.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(step)
        }
        rule.waitForIdle()
    }

    /**
     * Moves only the looper clock, so image timers fire at once but no real time passes for
     * background threads.
     */
    private fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        rule.waitForIdle()
    }

    private fun key(code: Int) {
        // This constructor gives a repeat count of 0, so each call is a fresh press.
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        rule.waitForIdle()
    }

    private fun click(label: String) {
        rule.onNodeWithText(label).performClick()
        rule.waitForIdle()
    }

    private fun send(command: PlaybackCommand) {
        // advance(0) runs whatever the bus collector posted without moving the clock.
        app.commandBus.send(command)
        advance(0)
    }

    private val current get() = status.currentItemName

    @Test
    fun imagesPlayForTheirDurationAndLoop() {
        // Trace: at 1.9 s a.png (2 s) still shows; at 2.1 s b.png. At 4.9 s b.png (3 s, started at
        // 2 s) still shows; at 5.2 s the loop returns to index 0.
        fallback(LoopMode.LOOP, image("a.png", 2), image("b.png", 3))
        assertEquals(listOf("Lobby", "a.png", 0), listOf(status.activePlaylistName, current, status.currentIndex))
        rule.onNodeWithText(standbyMessage).assertDoesNotExist()

        advance(1_900)
        assertEquals("a.png", current)
        advance(200)
        assertEquals(listOf("b.png", 1), listOf(current, status.currentIndex))
        advance(2_800)
        assertEquals("b.png", current)
        advance(300)
        assertEquals(listOf("a.png", 0), listOf(current, status.currentIndex))
    }

    @Test
    fun videoEndAdvancesAndOncePlaylistStopsAfterLastItem() {
        // WAV bytes named clip.mp4 play as the 0.3 s video. With no duration set, only the media
        // end can move it on.
        fallback(LoopMode.ONCE, Entry("clip.mp4", wav()), image("a.png", 2))
        assertEquals("clip.mp4", current)
        val player = (rule.activity.findViewById<View>(R.id.texture_player_view) as PlayerView).player!!
        // Seeded with the current state. Errors are logged as -1, so the filter below catches them
        // next to STATE_ENDED.
        val states = mutableListOf(player.playbackState)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { states += state }
            override fun onPlayerError(error: PlaybackException) { states += -1 }
        })
        waitFor("video end", Duration.ofMillis(50)) { current != "clip.mp4" }
        // Exactly one end and no error means the clip ended normally, not through the error skip
        // path.
        assertEquals(listOf(Player.STATE_ENDED), states.filter { it == Player.STATE_ENDED || it < 0 })
        assertEquals(listOf("a.png", 1), listOf(current, status.currentIndex))

        advance(2_100)
        // After the last item in ONCE mode, the current item clears while the index stays at 1 of
        // 2.
        assertEquals(listOf(null, 1, 2), listOf(current, status.currentIndex, status.totalItems))
        advance(12_000)
        assertEquals(null, current)
        rule.onNodeWithText(standbyMessage).assertExists()
    }

    @Test
    fun shuffleReshufflesEachPassWithoutRepeatingAcrossTheSeam() {
        // Images use the 3600 s default, so only advanceNext moves the queue.
        val names = (1..5).map { "s$it.png" }
        fallback(LoopMode.SHUFFLE, *names.map { image(it) }.toTypedArray())
        val played = mutableListOf(current)
        // The first item plus 19 steps gives 20 plays, which is four passes of 5.
        repeat(19) {
            vm.advanceNext(auto = true)
            played += current
        }
        val passes = played.chunked(5)
        passes.forEach { assertEquals(names.toSet(), it.toSet()) }
        // Across each pass boundary, the last item of one pass must differ from the first of the
        // next.
        passes.zipWithNext().forEach { (a, b) -> assertNotEquals(a.last(), b.first()) }
        assertTrue("orders never changed: $passes", passes.toSet().size > 1)
    }

    @Test
    fun disabledMissingAndUnplayableItemsAreSkipped() {
        // The disabled entry is never queued, so a, bad, c sit at indices 0, 1, 2. The generated
        // bytes in bad.mp4 are expected to fail in the player and be skipped.
        val media = fallback(
            LoopMode.LOOP, image("a.png", 2), Entry("off.png", png(), 2, enabled = false),
            Entry("bad.mp4", ByteArray(4096) { (it * 31).toByte() }), image("c.png"),
        )
        assertEquals("a.png", current)
        advance(2_100)
        assertEquals("bad.mp4", current)
        waitFor("unplayable video skipped", Duration.ofMillis(50)) { current != "bad.mp4" }
        assertEquals(listOf("c.png", 2), listOf(current, status.currentIndex))

        // delete() returning true makes sure the file is gone. The player then drops that item,
        // leaving c.png at index 1 of 2.
        assertTrue(app.repository.resolveMediaFile(media[0].fileName)!!.delete())
        advance(10_000)
        assertEquals(listOf("c.png", 1, 2), listOf(current, status.currentIndex, status.totalItems))
    }

    @Test
    fun remoteKeysStepPauseAndToggleOverlay() {
        fallback(LoopMode.LOOP, image("a.png", 2), image("b.png", 2), image("c.png", 2))
        assertEquals("a.png", current)
        // Left from a.png and media-next from c.png check wrapping in both directions.
        val steps = listOf(
            KeyEvent.KEYCODE_DPAD_RIGHT to "b.png", KeyEvent.KEYCODE_DPAD_LEFT to "a.png",
            KeyEvent.KEYCODE_DPAD_LEFT to "c.png", KeyEvent.KEYCODE_MEDIA_NEXT to "a.png",
            KeyEvent.KEYCODE_MEDIA_PREVIOUS to "c.png",
        )
        steps.forEach { (code, expected) -> key(code); assertEquals(expected, current) }

        // While paused, 5 s of looper time passes the 2 s duration without stepping.
        key(KeyEvent.KEYCODE_SPACE)
        advance(5_000)
        assertEquals(listOf("c.png", true), listOf(current, status.isPaused))
        // Resuming lets c.png's timer run out within 2.1 s, which wraps to a.png.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        advance(2_100)
        assertEquals(listOf("a.png", false), listOf(current, status.isPaused))

        key(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.onNodeWithText("DISPLAYTV  •  CONTROLE RÁPIDO").assertExists()
        // With the overlay open, DPAD_RIGHT does not step the playlist.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(listOf("a.png", true), listOf(current, status.isOverlayVisible))
        key(KeyEvent.KEYCODE_MENU)
        assertEquals(false, status.isOverlayVisible)
        rule.onNodeWithText("DISPLAYTV  •  CONTROLE RÁPIDO").assertDoesNotExist()
        key(KeyEvent.KEYCODE_MENU)
        assertEquals(true, status.isOverlayVisible)
    }

    @Test
    fun backClosesOverlayThenTwoPressesWithinTwoSecondsExit() {
        val hint = "Pressione Voltar novamente para sair do DisplayTV"
        // No playlist here. The first Back only closes the overlay that MENU opened, with no exit
        // hint.
        key(KeyEvent.KEYCODE_MENU)
        key(KeyEvent.KEYCODE_BACK)
        assertEquals(false, status.isOverlayVisible)
        rule.onNodeWithText(hint).assertDoesNotExist()

        key(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText(hint).assertExists()
        // The hint times out on the looper clock, the exit window on the wall clock.
        Thread.sleep(2_100)
        advance(2_100)
        // Both windows have expired, so the next press starts a new window instead of exiting.
        rule.onNodeWithText(hint).assertDoesNotExist()
        key(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText(hint).assertExists()
        // Holding Back sends repeated key-downs; they are not a second press.
        rule.activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1))
        assertEquals(false, rule.activity.isFinishing)
        // A second non-repeat press inside the window finishes the activity.
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun overlayButtonsPauseStepAndClose() {
        fallback(LoopMode.LOOP, image("a.png"), image("b.png"), image("c.png"))
        assertEquals("a.png", current)
        key(KeyEvent.KEYCODE_MENU)
        // Labels follow state, so the Pausar button reads Retomar once paused.
        click("Pausar")
        assertEquals(true, status.isPaused)
        click("Retomar")
        assertEquals(false, status.isPaused)
        click("Próxima")
        assertEquals("b.png", current)
        click("Anterior")
        assertEquals("a.png", current)
        // The overlay counts media from 1, so index 0 reads as "1/3".
        rule.onNodeWithText("Mídia 1/3: a.png").assertExists()
        click("Fechar")
        assertEquals(false, status.isOverlayVisible)
    }

    @Test
    fun overlayCyclesStoredScaleAndRotationAndOpensTvSettings() {
        key(KeyEvent.KEYCODE_MENU)
        click("Escala: Ajustar")
        // The setting is saved through the repository off the main thread, so this polls in real
        // time before the stored value is read back.
        waitFor("scale stored") { vm.uiState.value.settings.defaultScaleMode == ScaleMode.COVER }
        assertEquals(ScaleMode.COVER, runBlocking { app.repository.getSettings() }.defaultScaleMode)
        rule.onNodeWithText("Escala: Preencher").assertExists()

        click("Config. TV")
        // nextStartedActivity pops the recorded intent, so each check consumes one launch.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // In the landscape config the close button is wider than tall. After the view turns 90°,
        // its root bounds come out taller than wide.
        val before = rule.onNodeWithText("Fechar").fetchSemanticsNode().boundsInRoot
        assertTrue(before.width > before.height)
        click("Rotação 0°")
        waitFor("rotation stored") { vm.uiState.value.settings.rotationDegrees == 90 }
        assertEquals(90, runBlocking { app.repository.getSettings() }.rotationDegrees)
        val after = rule.onNodeWithText("Fechar").fetchSemanticsNode().boundsInRoot
        assertTrue("viewport not turned: $after", after.height > after.width)
        click("Rotação 90°")
        // Each click moves the rotation on by 90°.
        waitFor("rotation 180") { vm.uiState.value.settings.rotationDegrees == 180 }
    }

    @Test
    fun busCommandsReachThePlayerAndOpenSystemScreens() {
        fallback(LoopMode.LOOP, image("a.png"), image("b.png"), image("c.png"))
        assertEquals("a.png", current)
        send(PlaybackCommand.Next)
        assertEquals("b.png", current)
        send(PlaybackCommand.Previous)
        assertEquals("a.png", current)
        send(PlaybackCommand.TogglePause)
        assertEquals(true, status.isPaused)
        send(PlaybackCommand.ToggleOverlay)
        assertEquals(true, status.isOverlayVisible)

        send(PlaybackCommand.OpenHomeSettings)
        // Intents are popped in launch order, so each assertion matches the command just sent.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).nextStartedActivity.action)
        send(PlaybackCommand.OpenOverlayPermission)
        val permission = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.action)
        // The overlay-permission screen is aimed at this app through its package URI.
        assertEquals("package:${app.packageName}", permission.dataString)
    }
}
