/*
 * Handles an authenticated request by mapping its action parameter to a PlaybackCommand, sending
 * that command over the server's command bus and answering with a confirmation.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.ActionOkResponse
import com.melrovo.signage.domain.ApiErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.playbackAction(server: EmbeddedWebServer) {
    if (!server.requireAuth(call)) return
    // Matching is exact, so "Next" or a missing parameter falls through to null.
    val command = when (call.parameters["action"]) {
        "previous" -> PlaybackCommand.Previous
        "overlay" -> PlaybackCommand.ToggleOverlay
        "next" -> PlaybackCommand.Next
        "pause" -> PlaybackCommand.TogglePause
        "open-home-settings" -> PlaybackCommand.OpenHomeSettings
        "open-overlay-permission" -> PlaybackCommand.OpenOverlayPermission
        else -> null
    }
    if (command != null) {
        server.commandBus.send(command)
        call.respond(ActionOkResponse(message = "Comando enviado à TV."))
    } else {
        // Unknown actions get status 400 with an UNKNOWN_ACTION body, and nothing goes on the bus.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiErrorResponse("UNKNOWN_ACTION", "Comando desconhecido."))
    }
}
