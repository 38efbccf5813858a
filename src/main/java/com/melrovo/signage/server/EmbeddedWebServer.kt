/*
 * Runs an embedded Ktor CIO server that serves the bundled PWA files and a JSON REST API under
 * /api, backed by SignageRepository and checked against SessionTokenStore. start builds the
 * engine, installs JSON negotiation, CORS, exception-to-response mapping and the route table, then
 * launches it without blocking. stop shuts it down. start and stop share the same lock, so a
 * restart always replaces the previous engine. Most routes hand off to extension handlers that
 * receive this server, and protected handlers call requireAuth before touching the repository.
 * requireAuth finds the session token through extractToken.
 */
package com.melrovo.signage.server

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import com.melrovo.signage.data.repository.SignageRepository
import com.melrovo.signage.domain.ApiErrorResponse
import com.melrovo.signage.domain.AuthStatusResponse
import com.melrovo.signage.domain.BootAutostartStatusDto
import com.melrovo.signage.domain.SessionTokenStore
import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.LocalFileContent
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.cacheControl
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.io.File
import java.time.format.DateTimeParseException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Servidor HTTP embutido (Ktor/CIO) que hospeda a PWA local e expõe a API REST
 * completa do aplicativo na rede. As rotas da API passam pela validação de
 * sessão por PIN (exceto `/api/auth/status` e `/api/auth/login`).
 */
class EmbeddedWebServer(
    private val context: Context,
    internal val repository: SignageRepository,
    internal val commandBus: PlaybackCommandBus,
    internal val tokenStore: SessionTokenStore,
    internal val screenCaptureManager: ScreenCaptureManager,
) {

    /**
     * With these values a host gets 5 login attempts per 60_000 ms, which is one minute.
     */
    companion object {
        internal const val TAG = "DisplayTVServer"
        private const val HEADER_AUTH_TOKEN = "X-Auth-Token"
        internal const val MAX_LOGIN_ATTEMPTS = 5
        internal const val LOGIN_WINDOW_MS = 60_000L
    }

    /** Login attempts per remote host: count and start (ms) of the current one-minute window. */
    internal val loginAttempts = ConcurrentHashMap<String, Pair<Int, Long>>()

    /**
     * Null while no engine is running; it is only read or written inside the synchronized start
     * and stop.
     */
    private var server: CIOApplicationEngine? = null

    /**
     * Volatile so threads that read the port without taking the lock still see the value written
     * by start.
     */
    @Volatile
    var currentPort: Int = 8080
        private set

    @Synchronized
    fun start(port: Int) {
        // Stops any running engine first, so a second start, even on the same port, releases the
        // old socket before binding again.
        stop()
        currentPort = port
        server = embeddedServer(CIO, port = port, host = "0.0.0.0") {
            install(ContentNegotiation) {
                // ignoreUnknownKeys accepts request bodies with extra fields, encodeDefaults
                // writes properties that still hold their default values, explicitNulls = false
                // leaves null properties out of responses, and isLenient accepts relaxed JSON
                // syntax.
                json(
                    Json {
                        ignoreUnknownKeys = true
                        encodeDefaults = true
                        explicitNulls = false
                        isLenient = true
                    },
                )
            }
            // The custom token header must be listed explicitly, or browser preflight requests
            // from another origin would reject requests that carry it.
            install(CORS) {
                anyHost()
                allowMethod(HttpMethod.Get)
                allowMethod(HttpMethod.Post)
                allowMethod(HttpMethod.Put)
                allowMethod(HttpMethod.Delete)
                allowMethod(HttpMethod.Options)
                allowHeader(HttpHeaders.ContentType)
                allowHeader(HttpHeaders.Authorization)
                allowHeader(HEADER_AUTH_TOKEN)
            }
            // StatusPages chooses the handler registered for the closest type in the exception's
            // class hierarchy, so the Throwable entry only handles what the three specific entries
            // do not. DateTimeParseException is not an IllegalArgumentException, so it needs its
            // own entry.
            install(StatusPages) {
                exception<IllegalArgumentException> { call, cause -> illegalArgumentHandler(call, cause) }
                exception<DateTimeParseException> { call, cause -> dateTimeParseHandler(call, cause) }
                exception<IllegalStateException> { call, cause -> illegalStateHandler(call, cause) }
                exception<Throwable> { call, cause -> throwableHandler(call, cause) }
            }
            routing {
                // --- Arquivos estáticos da PWA ---
                get("/") { rootPageRoute(this@EmbeddedWebServer, this) }
                get("/index.html") { indexPageRoute(this@EmbeddedWebServer, this) }
                get("/styles.css") { stylesCssRoute(this@EmbeddedWebServer, this) }
                get("/app.js") { appJsRoute(this@EmbeddedWebServer, this) }
                get("/favicon.ico") { call.respond(HttpStatusCode.NoContent) }

                route("/api") {
                    // ---------- Autenticação ----------
                    get("/auth/status") {
                        // Open without a session, so the PWA can learn whether a PIN is required
                        // and whether its stored token is still accepted before it shows a login
                        // screen.
                        call.respond(
                            AuthStatusResponse(
                                pinEnabled = repository.isPinEnabled(),
                                authenticated = tokenStore.isValid(extractToken(call)),
                            ),
                        )
                    }
                    post("/auth/login") { handleLogin(this@EmbeddedWebServer) }
                    post("/auth/logout") { revokeSession(this@EmbeddedWebServer) }

                    // ---------- Status & captura (sempre autenticadas) ----------
                    get("/screenshot") { liveJpeg(this@EmbeddedWebServer) }
                    get("/status") { liveStatus(this@EmbeddedWebServer) }

                    // ---------- Mídias ----------
                    get("/media") { mediaList(this@EmbeddedWebServer) }
                    post("/media/upload") { uploadFiles(this@EmbeddedWebServer) }
                    get("/media/{id}/file") {
                        // When requireAuth returns false it has already sent the 401 response, so
                        // the handler only needs to stop.
                        if (!requireAuth(call)) return@get
                        val id = call.parameters["id"] ?: return@get
                        val found = repository.getMediaFileById(id)
                        if (found == null) {
                            call.respond(
                                HttpStatusCode.NotFound,
                                ApiErrorResponse("MEDIA_NOT_FOUND", "Arquivo de mídia não encontrado."),
                            )
                            return@get
                        }
                        val (media, file) = found
                        // A stored MIME type that cannot be parsed makes ContentType.parse throw,
                        // and the file is then sent as generic binary instead of failing the
                        // request.
                        val contentTypeValue = try {
                            ContentType.parse(media.mimeType)
                        } catch (e: Throwable) {
                            ContentType.Application.OctetStream
                        }
                        call.respondMediaFile(file, contentTypeValue)
                    }
                    delete("/media/{id}") {
                        if (!requireAuth(call)) return@delete
                        val id = call.parameters["id"] ?: return@delete
                        // Whatever deleteMedia returns is serialized as the JSON response body.
                        call.respond(repository.deleteMedia(id))
                    }

                    // ---------- Playlists ----------
                    get("/playlists") {
                        if (!requireAuth(call)) return@get
                        call.respond(repository.getAllPlaylists())
                    }
                    get("/playlists/{id}") {
                        if (!requireAuth(call)) return@get
                        val id = call.parameters["id"] ?: return@get
                        val detail = repository.getPlaylistById(id)
                        if (detail == null) {
                            call.respond(
                                HttpStatusCode.NotFound,
                                ApiErrorResponse("PLAYLIST_NOT_FOUND", "Playlist não encontrada."),
                            )
                            return@get
                        }
                        call.respond(detail)
                    }
                    post("/playlists") { createPlaylistRoute(this) }
                    put("/playlists/{id}") { updatePlaylistRoute(this) }
                    delete("/playlists/{id}") { deletePlaylistRoute(this) }
                    post("/playlists/{id}/duplicate") { duplicatePlaylistRoute(this@EmbeddedWebServer) }
                    post("/playlists/{id}/items") { addPlaylistItemRoute(this@EmbeddedWebServer) }
                    put("/playlists/{id}/reorder") { reorderPlaylistItemsRoute(this@EmbeddedWebServer) }

                    // ---------- Itens de playlist ----------
                    put("/playlist-items/{itemId}") { updatePlaylistItemRoute(this@EmbeddedWebServer) }
                    delete("/playlist-items/{itemId}") { handleDeletePlaylistItem(this@EmbeddedWebServer) }

                    // ---------- Configurações ----------
                    get("/settings") { handleGetSettings(this@EmbeddedWebServer) }
                    put("/settings") { updateSettings(this@EmbeddedWebServer) }
                    put("/settings/pin") { updatePin(this@EmbeddedWebServer) }

                    // ---------- Controle do player ----------
                    post("/control/{action}") { playbackAction(this@EmbeddedWebServer) }
                }
            }
        }.also { it.start(wait = false) }
        Log.i(TAG, "Embedded web server started on port $port")
    }

    @Synchronized
    fun stop() {
        // Gives in-flight requests a 300 ms grace period and a 1000 ms hard timeout. Because of
        // runCatching, a failing stop is ignored and the reference is still cleared.
        runCatching { server?.stop(300, 1000) }
        server = null
    }

    /**
     * Valida a sessão. Se o PIN não está configurado, libera o acesso.
     * Retorna true quando a requisição pode prosseguir; caso contrário, envia
     * a resposta 401 e retorna false.
     */
    internal suspend fun requireAuth(call: ApplicationCall): Boolean {
        // With the PIN disabled, every request passes and no token is looked at.
        if (!repository.isPinEnabled()) return true
        val token = extractToken(call)
        if (tokenStore.isValid(token)) return true
        call.respond(
            HttpStatusCode.Unauthorized,
            ApiErrorResponse("UNAUTHORIZED", "Autenticação por PIN necessária."),
        )
        return false
    }

    /**
     * Tries three sources in order and returns the first non-blank one, trimmed: the X-Auth-Token
     * header, then an Authorization header with the Bearer scheme (matched case-insensitively),
     * then a token query parameter. A blank header falls through to the next source. For example,
     * "bearer  abc " becomes "abc" after the 7-character prefix is cut and the rest is trimmed.
     * The query parameter lets a plain URL carry the token.
     */
    internal fun extractToken(call: ApplicationCall): String? {
        call.request.headers[HEADER_AUTH_TOKEN]?.let { if (it.isNotBlank()) return it.trim() }
        call.request.headers[HttpHeaders.Authorization]?.let { header ->
            if (header.isNotBlank() && header.startsWith("Bearer ", ignoreCase = true)) {
                return header.substring("Bearer ".length).trim()
            }
        }
        call.request.queryParameters["token"]?.let { if (it.isNotBlank()) return it.trim() }
        return null
    }

    internal fun readAutostartStatus(): BootAutostartStatusDto {
        // Each check runs in runCatching, so a check that throws reports false instead of failing
        // the status request.
        val canDrawOverlays = runCatching {
            Settings.canDrawOverlays(context)
        }.getOrDefault(false)
        // The app counts as the default launcher when the activity that the system resolves for a
        // HOME intent belongs to this package. If no single default is resolved, resolved is null
        // and the result is false.
        val isDefaultLauncher = runCatching {
            val homeIntent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
            val resolved = context.packageManager.resolveActivity(
                homeIntent,
                PackageManager.MATCH_DEFAULT_ONLY,
            )
            resolved?.activityInfo?.packageName == context.packageName
        }.getOrDefault(false)
        return BootAutostartStatusDto(isDefaultLauncher = isDefaultLauncher, canDrawOverlays = canDrawOverlays)
    }

    /**
     * Reads the whole asset into memory on the IO dispatcher so the blocking read stays off the
     * server's request threads. A missing asset makes open throw, and the generic exception
     * handler then builds the response.
     */
    internal suspend fun respondAsset(call: ApplicationCall, assetPath: String, contentType: ContentType) {
        val bytes = withContext(Dispatchers.IO) {
            context.assets.open(assetPath).use { it.readBytes() }
        }
        // no-cache makes the browser check back with the server before reusing a stored copy, so
        // an updated PWA inside the app is picked up.
        call.response.cacheControl(CacheControl.NoCache(null))
        call.respondBytes(bytes, contentType)
    }

    /** Sends a stored media file as it is, typed with its MIME type. */
    private suspend fun ApplicationCall.respondMediaFile(file: File, contentType: ContentType) {
        // LocalFileContent sends the file from disk as the response body, instead of reading it
        // fully into a byte array the way respondAsset does.
        respond(LocalFileContent(file, contentType))
    }
}
