/*
 * Serves an authenticated GET that captures the DisplayTV screen as JPEG through the server's
 * screen capture manager. It sends the raw bytes when a capture exists, or a 503 with an error
 * body when it does not.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.ApiErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.util.pipeline.PipelineContext

// ---------------------------------------------------------------------------
// GET (autenticado) — captura a tela atual do DisplayTV em JPEG
// ---------------------------------------------------------------------------
internal suspend fun PipelineContext<Unit, ApplicationCall>.liveJpeg(server: EmbeddedWebServer) {
    // Stops here when requireAuth returns false, so no capture is taken and nothing more is
    // written by this route.
    if (!server.requireAuth(call)) return
    val bytes = server.screenCaptureManager.captureJpeg()
    if (bytes != null) {
        // Caching is disabled so each request shows the screen as it is now, not a frame reused by
        // a browser or proxy.
        call.response.header(HttpHeaders.CacheControl, "no-store, no-cache, must-revalidate")
        call.respondBytes(bytes, ContentType.Image.JPEG)
    } else {
        // A null capture means the screen is not visible, reported as 503 with the
        // SCREEN_UNAVAILABLE code instead of an empty image.
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(
            ApiErrorResponse(
                code = "SCREEN_UNAVAILABLE",
                message = "Tela do DisplayTV não está visível no momento.",
            )
        )
    }
}
