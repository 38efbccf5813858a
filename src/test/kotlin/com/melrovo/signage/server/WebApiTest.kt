/*
 * Tests the whole HTTP surface end to end. Each test sets up MainActivity, replays the service
 * start it asks for into SignageServerService on a free port stored in settings, and calls the
 * server with HttpURLConnection. Robolectric's main looper moves only when the test thread idles
 * it. So every request goes through idling, which sends it from a one-thread pool while the test
 * thread idles the looper, and eventually retries a check the same way. Replies are read into
 * Reply and decoded with kotlinx.serialization, and expect and expectError assert the status and
 * the ApiErrorResponse code.
 */
package com.melrovo.signage.server

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.melrovo.signage.MainActivity
import com.melrovo.signage.SignageApplication
import com.melrovo.signage.domain.ActionOkResponse
import com.melrovo.signage.domain.ApiErrorResponse
import com.melrovo.signage.domain.AuthStatusResponse
import com.melrovo.signage.domain.DisplaySettingsDto
import com.melrovo.signage.domain.LiveStatusResponse
import com.melrovo.signage.domain.LoginResponse
import com.melrovo.signage.domain.LoopMode
import com.melrovo.signage.domain.MediaAssetDto
import com.melrovo.signage.domain.MediaType
import com.melrovo.signage.domain.PinUpdateResponse
import com.melrovo.signage.domain.PlaylistDto
import com.melrovo.signage.domain.ScaleMode
import com.melrovo.signage.domain.UpdateSettingsRequest
import com.melrovo.signage.domain.UploadResultDto
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.time.OffsetDateTime
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The web panel and REST API through the app as it joins itself: the real SignageApplication and
 * MainActivity, and the server SignageServerService starts, called over HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class WebApiTest {
    private val app = ApplicationProvider.getApplicationContext<SignageApplication>()
    /**
     * One worker thread for HTTP calls keeps the test thread free to drive the main looper;
     * stopApp shuts it down.
     */
    private val pool = Executors.newSingleThreadExecutor()
    /**
     * ignoreUnknownKeys lets the DTOs decode replies that carry extra fields.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The port can change, because settingsClampAndPortMove moves the server and later requests
     * must follow it.
     */
    private var port = 0
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var service: ServiceController<SignageServerService>

    @Before
    fun startApp() {
        // Binding port 0 and closing the socket finds a free port. It is stored in settings before
        // the activity starts, so the server comes up on that port.
        port = ServerSocket(0).use { it.localPort }
        runBlocking { app.repository.updateSettings(UpdateSettingsRequest(serverPort = port)) }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Setting up the activity asks for the server service, but Robolectric only records that
        // start. The recorded intent is therefore replayed into a ServiceController to run
        // onCreate and onStartCommand.
        val intent = shadowOf(app).nextStartedService
        service = Robolectric.buildService(SignageServerService::class.java, intent).create().startCommand(0, 0)
        // The server starts in the background, so /api/auth/status is polled for up to ten
        // seconds.
        eventually("server answers on $port") { answers(port) }
    }

    @After
    fun stopApp() {
        // The service and activity are torn down, then the test waits until the port stops
        // answering, so no server is left running into the next test.
        service.destroy()
        activity.pause().stop().destroy()
        eventually("server stopped on $port") { !answers(port) }
        // shutdownNow interrupts any request still blocked on the pool thread.
        pool.shutdownNow()
    }

    /** The panel's files come from assets with their content types; the favicon is a 204. */
    @Test
    fun webPanelIsServedFromAssets() {
        val files = listOf(
            Triple("/", "index.html", "text/html"),
            Triple("/index.html", "index.html", "text/html"),
            Triple("/styles.css", "styles.css", "text/css"),
            Triple("/app.js", "app.js", "application/javascript"),
        )
        for ((path, asset, type) in files) {
            val reply = expect(200, "GET", path)
            // startsWith allows a charset parameter after the media type.
            assertTrue("$path: ${reply.type}", reply.type.orEmpty().startsWith(type))
            // The body must match the asset file under web/ byte for byte.
            assertArrayEquals(path, app.assets.open("web/$asset").use { it.readBytes() }, reply.bytes)
        }
        expect(204, "GET", "/favicon.ico")
    }

    /** Auth routes work without a PIN; with one, the rest of /api wants a live token. */
    @Test
    fun pinGatesApiUntilATokenIsSent() {
        // With fresh settings there is no PIN, so status reports (false, false) and login with an
        // empty PIN still returns a token.
        assertEquals(AuthStatusResponse(false, false), get<AuthStatusResponse>("/api/auth/status"))
        assertTrue(expect(200, "POST", "/api/auth/login", """{"pin":""}""").body<LoginResponse>().token.isNotBlank())
        expect(200, "POST", "/api/auth/logout")
        // Enabling the PIN returns a token for the caller. The caller needs it, because the routes
        // below reject requests without one.
        val token = expect(200, "PUT", "/api/settings/pin", """{"enabled":true,"newPin":"2468"}""")
            .body<PinUpdateResponse>().token!!

        // Each entry is a method and a path, split on the bar and then the space. Every route must
        // answer 401 with no token, even for an id like x that does not exist, which shows the
        // token is checked before the handler looks anything up.
        val gated = "GET status|GET screenshot|GET media|POST media/upload|GET media/x/file|DELETE media/x|" +
            "GET playlists|GET playlists/x|POST playlists|PUT playlists/x|DELETE playlists/x|" +
            "POST playlists/x/duplicate|POST playlists/x/items|PUT playlists/x/reorder|PUT playlist-items/x|" +
            "DELETE playlist-items/x|GET settings|PUT settings|PUT settings/pin|POST control/next"
        for (route in gated.split('|')) {
            val (method, path) = route.split(' ')
            expectError(401, "UNAUTHORIZED", method, "/api/$path")
        }
        // The token is accepted in an X-Auth-Token header, a Bearer Authorization header or a
        // token query parameter; an unknown token gets 401.
        expect(200, "GET", "/api/settings", token = token)
        assertEquals(200, http("GET", "/api/settings", headers = mapOf("Authorization" to "Bearer $token")).code)
        expect(200, "GET", "/api/settings?token=$token")
        expectError(401, "UNAUTHORIZED", "GET", "/api/settings", token = "forged")

        expectError(401, "INVALID_PIN", "POST", "/api/auth/login", """{"pin":"1111"}""")
        // The PIN is trimmed before checking, so spaces around it still log in.
        val session = expect(200, "POST", "/api/auth/login", """{"pin":" 2468 "}""").body<LoginResponse>().token
        val status = expect(200, "GET", "/api/auth/status", token = session).body<AuthStatusResponse>()
        assertEquals(AuthStatusResponse(true, true), status)
        // Logout revokes only this session, and the token returned when the PIN was enabled keeps
        // working.
        expect(200, "POST", "/api/auth/logout", token = session)
        expectError(401, "UNAUTHORIZED", "GET", "/api/media", token = session)
        expect(200, "GET", "/api/media", token = token)
    }

    /** Enable, change (current PIN checked) and disable; each change revokes the sessions. */
    @Test
    fun pinEnableChangeDisable() {
        val pin = "/api/settings/pin"
        // A PIN containing a letter is rejected with 400.
        expectError(400, "BAD_REQUEST", "PUT", pin, """{"enabled":true,"newPin":"12a"}""")
        val on = expect(200, "PUT", pin, """{"enabled":true,"newPin":"1234"}""").body<PinUpdateResponse>()
        assertTrue(on.settings.pinEnabled)

        // Changing the PIN needs the right currentPin, and a wrong one is 400 BAD_REQUEST, not
        // INVALID_PIN.
        expectError(400, "BAD_REQUEST", "PUT", pin, """{"enabled":true,"currentPin":"9","newPin":"5678"}""", on.token)
        val change = """{"enabled":true,"currentPin":"1234","newPin":"5678"}"""
        val changed = expect(200, "PUT", pin, change, on.token).body<PinUpdateResponse>()
        // The change revoked the old session, and the old PIN no longer logs in.
        expectError(401, "UNAUTHORIZED", "GET", "/api/settings", token = on.token)
        expectError(401, "INVALID_PIN", "POST", "/api/auth/login", """{"pin":"1234"}""")
        expect(200, "POST", "/api/auth/login", """{"pin":"5678"}""")
        // A right PIN cleared the count; five wrong ones in a minute shut the host out.
        repeat(5) { expectError(401, "INVALID_PIN", "POST", "/api/auth/login", """{"pin":"0000"}""") }
        // The sixth attempt gets 429 even with the right PIN, so the lockout is checked before the
        // PIN.
        expectError(429, "TOO_MANY_ATTEMPTS", "POST", "/api/auth/login", """{"pin":"5678"}""")

        // Turning the PIN off needs the current PIN and returns no token. Afterwards /api/settings
        // answers without a token.
        val off = expect(200, "PUT", pin, """{"enabled":false,"currentPin":"5678"}""", changed.token!!)
            .body<PinUpdateResponse>()
        assertFalse(off.settings.pinEnabled)
        assertNull(off.token)
        expect(200, "GET", "/api/settings")
    }

    /** The live status describes this server; the screenshot is a JPEG of the activity. */
    @Test
    fun statusAndScreenshot() {
        val reply = expect(200, "GET", "/api/status")
        val status = reply.body<LiveStatusResponse>()
        assertEquals(port, status.port)
        // serverUrl is built from the reported localIp and the port.
        assertEquals("http://${status.localIp}:$port", status.serverUrl)
        assertEquals(port, status.settings.serverPort)
        // No media has been uploaded yet, but totalBytes must still be positive.
        assertEquals(0, status.storage.mediaCount)
        assertTrue(status.storage.totalBytes > 0)
        // parse throws, failing the test, unless serverTime is an ISO date-time with an offset.
        OffsetDateTime.parse(status.serverTime)
        // The raw JSON must carry these two keys under exactly these names.
        assertTrue(Json.parseToJsonElement(reply.text).jsonObject.keys.containsAll(listOf("playback", "autostart")))

        val shot = expect(200, "GET", "/api/screenshot")
        assertEquals("image/jpeg", shot.type)
        // FF D8 opens every JPEG. The width of 960 matches the w960dp mdpi qualifier, where one dp
        // is one pixel.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), shot.bytes.take(2))
        assertEquals(960, ImageIO.read(ByteArrayInputStream(shot.bytes)).width)
    }

    /** One multipart upload of an image and a video: listed, in the playlist, served, deleted. */
    @Test
    fun mediaUploadListDownloadDelete() {
        val playlist = createPlaylist("Uploads")
        val png = png()
        // A short ftyp box and no media data. The server still accepts it as VIDEO and reports its
        // width as 0.
        val mp4 = byteArrayOf(0, 0, 0, 16) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0)
        val parts = arrayOf(Triple("photo.png", "image/png", png), Triple("clip.mp4", "video/mp4", mp4))
        // Giving playlistId in the query also adds each uploaded asset to that playlist, in upload
        // order.
        val reply = upload("?playlistId=${playlist.id}", *parts)
        assertEquals(reply.text, 201, reply.code)
        val result = reply.body<UploadResultDto>()
        assertEquals(emptyList<String>(), result.errors)
        val (image, video) = result.uploaded
        assertEquals(listOf(MediaType.IMAGE, MediaType.VIDEO), result.uploaded.map { it.mediaType })
        // The PNG is 4 by 3 pixels.
        assertEquals(listOf(4, 3, 0), listOf(image.width, image.height, video.width))
        assertEquals(setOf(image.id, video.id), get<List<MediaAssetDto>>("/api/media").map { it.id }.toSet())
        val items = get<PlaylistDto>("/api/playlists/${playlist.id}").items
        assertEquals(listOf(image.id, video.id), items.map { it.mediaId })

        for ((asset, bytes) in listOf(image to png, video to mp4)) {
            // fileUrl is used as a path on this server. The file comes back byte for byte with the
            // stored MIME type.
            val file = expect(200, "GET", asset.fileUrl)
            assertEquals(asset.mimeType, file.type)
            assertArrayEquals(bytes, file.bytes)
        }
        // A playlist item keeps its media (RESTRICT key); once the playlist is gone, DELETE removes it.
        val refused = http("DELETE", "/api/media/${image.id}")
        // Any error status with a non-empty code is accepted here; the exact status is not
        // checked.
        assertTrue(refused.text, refused.code >= 400 && refused.body<ApiErrorResponse>().code.isNotEmpty())
        expect(200, "DELETE", "/api/playlists/${playlist.id}")
        expect(200, "DELETE", "/api/media/${image.id}")
        assertEquals(listOf(video.id), get<List<MediaAssetDto>>("/api/media").map { it.id })
        // The file URL of the deleted asset now gets 404 MEDIA_NOT_FOUND.
        expectError(404, "MEDIA_NOT_FOUND", "GET", image.fileUrl)

        // A text file fails the upload with 400 UPLOAD_FAILED, and the message starts with the
        // file name.
        val text = upload("", Triple("notes.txt", "text/plain", "hello".toByteArray()))
        text.error(400, "UPLOAD_FAILED")
        assertTrue(text.body<ApiErrorResponse>().message.startsWith("notes.txt:"))
    }

    /** Create, get, update with clear flags, duplicate, delete; unknown ids are 404. */
    @Test
    fun playlistLifecycle() {
        // The name has spaces around it, the priority is above range and the start time has
        // seconds, so the reply shows how each value is normalized.
        val body = """{"name":" Lobby ","isDefaultFallback":true,"priority":1500,"startDate":"2025-01-01",
            |"endDate":"2025-12-31","startTime":"08:00:30","endTime":"18:00","loopMode":"SHUFFLE"}""".trimMargin()
        val lobby = expect(201, "POST", "/api/playlists", body).body<PlaylistDto>()
        val path = "/api/playlists/${lobby.id}"
        // The name is trimmed, the priority is capped at 999 and the time is cut to HH:mm.
        assertEquals(listOf<Any?>("Lobby", 999, "08:00"), listOf(lobby.name, lobby.priority, lobby.startTime))
        assertEquals(lobby, get<PlaylistDto>(path))

        // A clear flag wins over a value sent with it: startDate is given, yet it comes back null.
        val update = """{"name":"Hall","startDate":"2026-01-01","clearScheduleDates":true,"clearScheduleTimes":true}"""
        val hall = expect(200, "PUT", path, update).body<PlaylistDto>()
        val schedule = hall.run { listOf(name, startDate, endDate, startTime, endTime) }
        assertEquals(listOf("Hall", null, null, null, null), schedule)
        // Fields left out of the update keep their values.
        assertEquals(LoopMode.SHUFFLE, hall.loopMode)

        // Two PNGs become items of the original, so the copy has items to compare.
        upload("?playlistId=${lobby.id}", pngPart("a.png"), pngPart("b.png"))
        val original = get<PlaylistDto>(path)
        // The copy gets a name suffix, is not a fallback even though the original is, numbers its
        // positions from 0, and points at the same media through new item ids.
        val copy = expect(201, "POST", "$path/duplicate").body<PlaylistDto>()
        assertEquals("Hall (Cópia)", copy.name)
        assertFalse(copy.isDefaultFallback)
        assertEquals(listOf(0, 1), copy.items.map { it.position })
        assertEquals(original.items.map { it.mediaId }, copy.items.map { it.mediaId })
        assertTrue(copy.items.none { item -> original.items.any { it.id == item.id } })
        assertEquals(setOf(lobby.id, copy.id), get<List<PlaylistDto>>("/api/playlists").map { it.id }.toSet())

        expect(200, "DELETE", path)
        // A GET on a deleted playlist gets PLAYLIST_NOT_FOUND, but the other routes below get the
        // generic NOT_FOUND code.
        expectError(404, "PLAYLIST_NOT_FOUND", "GET", path)
        val unknown = listOf(
            Triple("PUT", "", "{}"),
            Triple("DELETE", "", null),
            Triple("POST", "/duplicate", null),
            Triple("POST", "/items", """{"mediaId":"${copy.items[0].mediaId}"}"""),
            Triple("PUT", "/reorder", """{"itemIds":[]}"""),
        )
        for ((method, suffix, json) in unknown) expectError(404, "NOT_FOUND", method, path + suffix, json)
    }

    /** Items are added at the end, reordered, updated (clear flags) and deleted densely. */
    @Test
    fun playlistItemsAddReorderUpdateDelete() {
        val playlist = createPlaylist("Items")
        val path = "/api/playlists/${playlist.id}"
        // The upload already adds two items, at positions 0 and 1, so the new item lands at 2.
        val media = upload("?playlistId=${playlist.id}", pngPart("a.png"), pngPart("b.png"))
            .body<UploadResultDto>().uploaded
        // durationSec 5000 is above the limit and comes back as 3600.
        val add = """{"mediaId":"${media[0].id}","durationSec":5000,"scaleModeOverride":"COVER","isEnabled":false}"""
        val items = expect(201, "POST", "$path/items", add).body<PlaylistDto>().items
        assertEquals(listOf(0, 1, 2), items.map { it.position })
        val last = items.last()
        assertEquals(
            listOf(media[0].id, 3600, ScaleMode.COVER, false),
            listOf(last.mediaId, last.durationSec, last.scaleModeOverride, last.isEnabled),
        )

        val (a, b, c) = items.map { it.id }
        // The listed ids move to the front in the given order, and the unlisted b keeps its place
        // after them: c, a, b.
        val reordered = expect(200, "PUT", "$path/reorder", """{"itemIds":["$c","$a"]}""").body<PlaylistDto>()
        assertEquals(listOf(c to 0, a to 1, b to 2), reordered.items.map { it.id to it.position })

        // Sends a PUT for item a and returns its duration, scale override and enabled flag from
        // the updated playlist.
        fun update(json: String) = expect(200, "PUT", "/api/playlist-items/$a", json)
            .body<PlaylistDto>().items.single { it.id == a }.run { listOf(durationSec, scaleModeOverride, isEnabled) }
        val set = """{"durationSec":30,"scaleModeOverride":"STRETCH"}"""
        assertEquals(listOf(30, ScaleMode.STRETCH, true), update(set))
        // The clear flags win over the durationSec sent with them, while isEnabled is set
        // directly.
        val clear = """{"durationSec":60,"clearDurationOverride":true,"clearScaleOverride":true,"isEnabled":false}"""
        assertEquals(listOf(null, null, false), update(clear))

        // Positions close up after the delete: c at 0, b at 1.
        val deleted = expect(200, "DELETE", "/api/playlist-items/$a").body<PlaylistDto>()
        assertEquals(listOf(c to 0, b to 1), deleted.items.map { it.id to it.position })
        expectError(404, "NOT_FOUND", "DELETE", "/api/playlist-items/$a")
        expectError(404, "NOT_FOUND", "PUT", "/api/playlist-items/$a", "{}")
        // An unknown media id is 400 when adding an item, not 404.
        expectError(400, "BAD_REQUEST", "POST", "$path/items", """{"mediaId":"missing"}""")
    }

    /** Settings are clamped when stored, and a new port moves the server there. */
    @Test
    fun settingsClampAndPortMove() {
        assertEquals(port, get<DisplaySettingsDto>("/api/settings").serverPort)
        // Every value is out of range: duration 1, volume 5, transition 9999 and rotation 450 are
        // stored as 2, 1.0, 2000 and 90.
        val change = """{"defaultImageDurationSec":1,"videoVolume":5,"transitionDurationMs":9999,
            |"rotationDegrees":450}""".trimMargin()
        val clamped = expect(200, "PUT", "/api/settings", change).body<DisplaySettingsDto>()
        assertEquals(
            listOf<Any>(2, 1.0f, 2000, 90),
            clamped.run { listOf(defaultImageDurationSec, videoVolume, transitionDurationMs, rotationDegrees) },
        )
        // The clamped values are stored, not only echoed in the reply.
        assertEquals(clamped, get<DisplaySettingsDto>("/api/settings"))

        val old = port
        val moved = ServerSocket(0).use { it.localPort }
        val stored = expect(200, "PUT", "/api/settings", """{"serverPort":$moved}""").body<DisplaySettingsDto>()
        assertEquals(moved, stored.serverPort)
        // port is updated before polling, so later calls and stopApp go to the new server.
        port = moved
        eventually("server answers on $moved") { answers(moved) }
        // The old port must close as well.
        eventually("server left $old") { !answers(old) }
        assertEquals(moved, get<LiveStatusResponse>("/api/status").port)
    }

    /** A control action reaches the player (seen in the status); unknown actions are 400. */
    @Test
    fun controlReachesThePlayer() {
        assertTrue(expect(200, "POST", "/api/control/next").body<ActionOkResponse>().ok)
        // The overlay is hidden at the start.
        assertFalse(get<LiveStatusResponse>("/api/status").playback.isOverlayVisible)
        expect(200, "POST", "/api/control/overlay")
        // The overlay change appears in status only after the main looper has run, so status is
        // polled.
        eventually("overlay shown in /api/status") { get<LiveStatusResponse>("/api/status").playback.isOverlayVisible }
        expectError(400, "UNKNOWN_ACTION", "POST", "/api/control/explode")
    }

    /** StatusPages turns each exception kind into its status and an ApiErrorResponse. */
    @Test
    fun exceptionsMapToApiErrors() {
        // An invalid month maps to INVALID_DATE_TIME, and a blank name maps to BAD_REQUEST.
        expectError(400, "INVALID_DATE_TIME", "POST", "/api/playlists", """{"name":"A","startDate":"2025-13-01"}""")
        expectError(400, "BAD_REQUEST", "POST", "/api/playlists", """{"name":"   "}""")
        // A multipart read without a Content-Type header is Ktor's IllegalStateException.
        expectError(409, "STATE_ERROR", "POST", "/api/media/upload")
        // Malformed JSON gets the catch-all 500 INTERNAL_ERROR.
        expectError(500, "INTERNAL_ERROR", "POST", "/api/playlists", "{not json")
        // None of the failed creates left a playlist behind.
        assertEquals(emptyList<PlaylistDto>(), get<List<PlaylistDto>>("/api/playlists"))
    }

    /** One HTTP reply: status, Content-Type and body. */
    private class Reply(val code: Int, val type: String?, val bytes: ByteArray) {
        /**
         * decodeToString reads the bytes as UTF-8.
         */
        val text get() = bytes.decodeToString()
    }

    private inline fun <reified T> Reply.body(): T = json.decodeFromString(text)

    private inline fun <reified T> get(path: String): T = expect(200, "GET", path).body()

    /** Sends a request (token in X-Auth-Token) and checks the status it gets. */
    private fun expect(status: Int, method: String, path: String, json: String? = null, token: String? = null) =
        http(method, path, json, auth(token)).also { assertEquals("$method $path: ${it.text}", status, it.code) }

    /** Checks an error reply: its status and an ApiErrorResponse body with this code. */
    private fun Reply.error(status: Int, code: String) {
        assertEquals(text, status, this.code)
        assertEquals(code, body<ApiErrorResponse>().code)
    }

    private fun expectError(
        status: Int,
        code: String,
        method: String,
        path: String,
        json: String? = null,
        token: String? = null,
    ) = http(method, path, json, auth(token)).error(status, code)

    /**
     * With no token, no auth header is sent.
     */
    private fun auth(token: String?) = token?.let { mapOf("X-Auth-Token" to it) }.orEmpty()

    private fun createPlaylist(name: String) =
        expect(201, "POST", "/api/playlists", """{"name":"$name"}""").body<PlaylistDto>()

    /**
     * Encodes a new 4 by 3 RGB image with ImageIO on each call.
     */
    private fun png() = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    private fun pngPart(name: String) = Triple(name, "image/png", png())

    /** Posts the files to /api/media/upload as one multipart/form-data body. */
    private fun upload(query: String, vararg files: Triple<String, String, ByteArray>): Reply {
        // Builds the multipart body by hand. Each part is named files, carries its filename and
        // type, and is separated by the XyZ boundary with CRLF line ends; --XyZ-- closes the body.
        val out = ByteArrayOutputStream()
        for ((name, type, bytes) in files) {
            out.write("--XyZ\r\nContent-Disposition: form-data; name=\"files\"; filename=\"$name\"\r\n".toByteArray())
            out.write("Content-Type: $type\r\n\r\n".toByteArray() + bytes + "\r\n".toByteArray())
        }
        out.write("--XyZ--\r\n".toByteArray())
        val type = "multipart/form-data; boundary=XyZ"
        // The upload is sent without an auth header, so it only succeeds while no PIN is set.
        return http("POST", "/api/media/upload$query", null, emptyMap(), out.toByteArray(), type)
    }

    /**
     * Any exception, such as a refused connection, counts as the server not answering.
     */
    private fun answers(port: Int) =
        runCatching { http("GET", "/api/auth/status", toPort = port).code == 200 }.getOrDefault(false)

    /** Sends the request from a pool thread while this thread runs the main looper. */
    private fun http(
        method: String,
        path: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        bytes: ByteArray? = body?.toByteArray(),
        type: String = "application/json",
        toPort: Int = port,
    ): Reply = idling {
        // The timeouts bound each call, so a stuck server fails the test instead of hanging it.
        val connection = URL("http://127.0.0.1:$toPort$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 5_000
        connection.readTimeout = 10_000
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (bytes != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", type)
            connection.outputStream.use { it.write(bytes) }
        }
        try {
            val code = connection.responseCode
            // For error statuses HttpURLConnection throws from inputStream, so the body is read
            // from errorStream. A null stream gives an empty body.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            Reply(code, connection.contentType, stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Runs block on the pool and idles the main looper in 10 ms steps while it waits, so work
     * posted to the main thread can finish. The loop gives up after ten seconds, and then get with
     * a zero timeout throws TimeoutException. An exception thrown by block comes back wrapped in
     * ExecutionException.
     */
    private fun <T> idling(block: () -> T): T {
        val result = pool.submit(Callable(block))
        val end = System.nanoTime() + 10_000_000_000
        while (!result.isDone && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        return result.get(0, TimeUnit.MILLISECONDS)
    }

    /**
     * Calls done on the test thread. Between tries it runs the looper for about 50 ms through
     * idling, and it throws IllegalStateException after ten seconds.
     */
    private fun eventually(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "Timed out: $what" }
            idling { Thread.sleep(50) }
        }
    }
}
