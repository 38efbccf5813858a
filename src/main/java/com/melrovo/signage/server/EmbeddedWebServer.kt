package com.melrovo.signage.server

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import com.melrovo.signage.data.repository.SignageRepository
import com.melrovo.signage.domain.AddPlaylistItemRequestDto
import com.melrovo.signage.domain.ApiErrorResponse
import com.melrovo.signage.domain.AuthStatusDto
import com.melrovo.signage.domain.BootAutostartStatusDto
import com.melrovo.signage.domain.ControlResponseDto
import com.melrovo.signage.domain.CreatePlaylistRequestDto
import com.melrovo.signage.domain.LoginRequestDto
import com.melrovo.signage.domain.LoginResponseDto
import com.melrovo.signage.domain.MediaDto
import com.melrovo.signage.domain.ReorderPlaylistRequestDto
import com.melrovo.signage.domain.SessionTokenStore
import com.melrovo.signage.domain.UpdatePinRequestDto
import com.melrovo.signage.domain.UpdatePlaylistItemRequestDto
import com.melrovo.signage.domain.UpdatePlaylistRequestDto
import com.melrovo.signage.domain.UpdateSettingsRequestDto
import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.cacheControl
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.time.format.DateTimeParseException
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
    private val repository: SignageRepository,
    private val commandBus: PlaybackCommandBus,
    private val tokenStore: SessionTokenStore,
    private val screenCaptureManager: ScreenCaptureManager,
) {

    companion object {
        private const val TAG = "DisplayTVServer"
        private const val HEADER_AUTH_TOKEN = "X-Auth-Token"
    }

    private var server: CIOApplicationEngine? = null

    @Volatile
    var currentPort: Int = 8080
        private set

    @Synchronized
    fun start(port: Int) {
        stop()
        currentPort = port
        server = embeddedServer(CIO, port = port, host = "0.0.0.0") {
            install(ContentNegotiation) {
                json(
                    Json {
                        ignoreUnknownKeys = true
                        encodeDefaults = true
                        explicitNulls = false
                        isLenient = true
                    },
                )
            }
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
            install(StatusPages) {
                exception<IllegalArgumentException> { call, cause ->
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ApiErrorResponse("BAD_REQUEST", cause.message ?: "Requisição inválida."),
                    )
                }
                exception<DateTimeParseException> { call, cause ->
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ApiErrorResponse("BAD_REQUEST", cause.message ?: "Data/hora inválida."),
                    )
                }
                exception<IllegalStateException> { call, cause ->
                    call.respond(
                        HttpStatusCode.NotFound,
                        ApiErrorResponse("NOT_FOUND", cause.message ?: "Recurso não encontrado."),
                    )
                }
                exception<Throwable> { call, cause ->
                    Log.e(TAG, "Erro interno no servidor", cause)
                    call.respond(
                        HttpStatusCode.InternalServerError,
                        ApiErrorResponse("INTERNAL_ERROR", cause.message ?: "Erro interno do servidor."),
                    )
                }
            }
            routing {
                // --- Arquivos estáticos da PWA ---
                get("/") { call.respondAsset("web/index.html", ContentType.Text.Html) }
                get("/index.html") { call.respondAsset("web/index.html", ContentType.Text.Html) }
                get("/styles.css") { call.respondAsset("web/styles.css", ContentType.Text.CSS) }
                get("/app.js") { call.respondAsset("web/app.js", ContentType.Text.JavaScript) }
                get("/favicon.ico") { call.respond(HttpStatusCode.NoContent) }

                route("/api") {
                    // ---------- Autenticação ----------
                    get("/auth/status") {
                        call.respond(AuthStatusDto(pinEnabled = repository.isPinEnabled()))
                    }
                    post("/auth/login") {
                        val request = call.receive<LoginRequestDto>()
                        val pinConfigured = repository.isPinEnabled()
                        if (!pinConfigured) {
                            call.respond(
                                LoginResponseDto(
                                    success = true,
                                    token = null,
                                    error = "Nenhum PIN configurado. O painel está acessível sem autenticação.",
                                ),
                            )
                            return@post
                        }
                        val valid = repository.validatePin(request.pin)
                        if (!valid) {
                            call.respond(
                                HttpStatusCode.Unauthorized,
                                LoginResponseDto(success = false, error = "PIN incorreto."),
                            )
                            return@post
                        }
                        val token = tokenStore.issue()
                        call.respond(LoginResponseDto(success = true, token = token))
                    }
                    post("/auth/logout") {
                        if (!requireAuth(call)) return@post
                        extractToken(call)?.let { tokenStore.revoke(it) }
                        call.respond(mapOf("success" to true))
                    }

                    // ---------- Status & captura (sempre autenticadas) ----------
                    get("/screenshot") {
                        if (!requireAuth(call)) return@get
                        val jpeg = try {
                            screenCaptureManager.captureScreenJpeg()
                        } catch (e: Throwable) {
                            call.respond(
                                HttpStatusCode.InternalServerError,
                                ApiErrorResponse("SCREENSHOT_FAILED", e.message ?: "Falha ao capturar a tela."),
                            )
                            return@get
                        }
                        if (jpeg == null) {
                            call.respond(
                                HttpStatusCode.ServiceUnavailable,
                                ApiErrorResponse(
                                    "SCREENSHOT_UNAVAILABLE",
                                    "Screenshot ainda não disponível. Abra o app no monitor e conceda a permissão de captura de tela.",
                                ),
                            )
                            return@get
                        }
                        call.response.cacheControl(CacheControl.NoCache(null))
                        call.respondBytes(jpeg, ContentType.Image.JPEG)
                    }

                    get("/status") {
                        if (!requireAuth(call)) return@get
                        call.respond(repository.status())
                    }

                    // ---------- Mídias ----------
                    get("/media") {
                        if (!requireAuth(call)) return@get
                        call.respond(repository.listMedia())
                    }
                    post("/media/upload") {
                        if (!requireAuth(call)) return@post
                        val multipart = call.receiveMultipart()
                        var result: MediaDto? = null
                        multipart.forEachPart { part ->
                            when (part) {
                                is PartData.FileItem -> {
                                    if (result == null) {
                                        val original = part.originalFileName?.takeIf { it.isNotBlank() } ?: "arquivo"
                                        val mime = part.contentType?.let {
                                            "${it.contentType}/${it.contentSubtype}"
                                        }?.takeIf { it != "application/octet-stream" }
                                        val stream = part.streamProvider()
                                        result = repository.uploadMedia(original, stream, mime)
                                    }
                                    part.dispose()
                                }
                                else -> part.dispose()
                            }
                        }
                        val media = result
                        if (media == null) {
                            call.respond(
                                HttpStatusCode.BadRequest,
                                ApiErrorResponse("NO_FILE", "Nenhum arquivo foi enviado."),
                            )
                        } else {
                            call.respond(HttpStatusCode.Created, media)
                        }
                    }
                    get("/media/{id}/file") {
                        if (!requireAuth(call)) return@get
                        val id = call.parameters["id"] ?: return@get
                        val file = repository.getMediaFile(id)
                        if (file == null) {
                            call.respond(
                                HttpStatusCode.NotFound,
                                ApiErrorResponse("MEDIA_NOT_FOUND", "Arquivo de mídia não encontrado."),
                            )
                            return@get
                        }
                        val mime = repository.getMediaMime(id) ?: "application/octet-stream"
                        val contentTypeValue = try {
                            ContentType.parse(mime)
                        } catch (e: Throwable) {
                            ContentType.Application.OctetStream
                        }
                        call.respondVideoFile(file, contentTypeValue)
                    }
                    delete("/media/{id}") {
                        if (!requireAuth(call)) return@delete
                        val id = call.parameters["id"] ?: return@delete
                        call.respond(repository.deleteMedia(id))
                    }

                    // ---------- Playlists ----------
                    get("/playlists") {
                        if (!requireAuth(call)) return@get
                        call.respond(repository.listPlaylists())
                    }
                    get("/playlists/{id}") {
                        if (!requireAuth(call)) return@get
                        val id = call.parameters["id"] ?: return@get
                        val detail = repository.getPlaylistWithItems(id)
                        if (detail == null) {
                            call.respond(
                                HttpStatusCode.NotFound,
                                ApiErrorResponse("PLAYLIST_NOT_FOUND", "Playlist não encontrada."),
                            )
                            return@get
                        }
                        call.respond(detail)
                    }
                    post("/playlists") {
                        if (!requireAuth(call)) return@post
                        val request = call.receive<CreatePlaylistRequestDto>()
                        call.respond(repository.createPlaylist(request))
                    }
                    put("/playlists/{id}") {
                        if (!requireAuth(call)) return@put
                        val id = call.parameters["id"] ?: return@put
                        val request = call.receive<UpdatePlaylistRequestDto>()
                        call.respond(repository.updatePlaylist(id, request))
                    }
                    delete("/playlists/{id}") {
                        if (!requireAuth(call)) return@delete
                        val id = call.parameters["id"] ?: return@delete
                        call.respond(repository.deletePlaylist(id))
                    }
                    post("/playlists/{id}/duplicate") {
                        if (!requireAuth(call)) return@post
                        val id = call.parameters["id"] ?: return@post
                        call.respond(repository.duplicatePlaylist(id))
                    }
                    post("/playlists/{id}/items") {
                        if (!requireAuth(call)) return@post
                        val id = call.parameters["id"] ?: return@post
                        val request = call.receive<AddPlaylistItemRequestDto>()
                        call.respond(repository.addPlaylistItem(id, request))
                    }
                    put("/playlists/{id}/reorder") {
                        if (!requireAuth(call)) return@put
                        val id = call.parameters["id"] ?: return@put
                        val request = call.receive<ReorderPlaylistRequestDto>()
                        call.respond(repository.reorderPlaylistItems(id, request))
                    }

                    // ---------- Itens de playlist ----------
                    put("/playlist-items/{itemId}") {
                        if (!requireAuth(call)) return@put
                        val itemId = call.parameters["itemId"] ?: return@put
                        val request = call.receive<UpdatePlaylistItemRequestDto>()
                        call.respond(repository.updatePlaylistItem(itemId, request))
                    }
                    delete("/playlist-items/{itemId}") {
                        if (!requireAuth(call)) return@delete
                        val itemId = call.parameters["itemId"] ?: return@delete
                        call.respond(repository.deletePlaylistItem(itemId))
                    }

                    // ---------- Configurações ----------
                    get("/settings") {
                        if (!requireAuth(call)) return@get
                        call.respond(repository.getSettings())
                    }
                    put("/settings") {
                        if (!requireAuth(call)) return@put
                        val request = call.receive<UpdateSettingsRequestDto>()
                        call.respond(repository.updateSettings(request))
                    }
                    put("/settings/pin") {
                        if (!requireAuth(call)) return@put
                        val request = call.receive<UpdatePinRequestDto>()
                        call.respond(repository.updatePin(request))
                    }

                    // ---------- Controle do player ----------
                    post("/control/{action}") {
                        if (!requireAuth(call)) return@post
                        val action = call.parameters["action"] ?: return@post
                        when (action) {
                            "play" -> commandBus.requestPlay()
                            "pause" -> commandBus.requestPause()
                            "next" -> commandBus.requestNext()
                            "previous" -> commandBus.requestPrevious()
                            "reload-playlist" -> commandBus.requestReloadPlaylist()
                            else -> {
                                call.respond(
                                    HttpStatusCode.BadRequest,
                                    ApiErrorResponse("UNKNOWN_ACTION", "Ação de controle desconhecida: $action"),
                                )
                                return@post
                            }
                        }
                        call.respond(ControlResponseDto(success = true, action = action))
                    }
                }
            }
        }.also { it.start(wait = false) }
        Log.i(TAG, "Embedded web server started on port $port")
    }

    @Synchronized
    fun stop() {
        runCatching { server?.stop(300, 1000) }
        server = null
    }

    /**
     * Valida a sessão. Se o PIN não está configurado, libera o acesso.
     * Retorna true quando a requisição pode prosseguir; caso contrário, envia
     * a resposta 401 e retorna false.
     */
    private suspend fun requireAuth(call: ApplicationCall): Boolean {
        if (!repository.isPinEnabled()) return true
        val token = extractToken(call)
        if (tokenStore.isValid(token)) return true
        call.respond(
            HttpStatusCode.Unauthorized,
            ApiErrorResponse("UNAUTHORIZED", "Autenticação por PIN necessária."),
        )
        return false
    }

    private fun extractToken(call: ApplicationCall): String? {
        call.request.headers[HEADER_AUTH_TOKEN]?.let { if (it.isNotBlank()) return it.trim() }
        call.request.headers[HttpHeaders.Authorization]?.let { header ->
            if (header.isNotBlank() && header.startsWith("Bearer ", ignoreCase = true)) {
                return header.substring("Bearer ".length).trim()
            }
        }
        call.request.queryParameters["token"]?.let { if (it.isNotBlank()) return it.trim() }
        return null
    }

    private fun readAutostartStatus(): BootAutostartStatusDto {
        val canDrawOverlays = runCatching {
            Settings.canDrawOverlays(context)
        }.getOrDefault(false)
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

    private suspend fun ApplicationCall.respondAsset(assetPath: String, contentType: ContentType) {
        val bytes = withContext(Dispatchers.IO) {
            context.assets.open(assetPath).use { it.readBytes() }
        }
        response.cacheControl(CacheControl.NoCache(null))
        respondBytes(bytes, contentType)
    }
}
