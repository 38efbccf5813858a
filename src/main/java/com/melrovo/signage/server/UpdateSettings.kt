/*
 * Saves new settings for an authenticated caller, replies with the stored result, and asks for a
 * server restart when the port changed.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.UpdateSettingsRequest
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlin.reflect.typeOf

internal suspend fun PipelineContext<Unit, ApplicationCall>.updateSettings(server: EmbeddedWebServer) {
    if (!server.requireAuth(call)) return
    // The port is read before the update, so it reflects the port the server runs on now.
    val previousPort = server.currentPort
    val request = call.receiveNullable<UpdateSettingsRequest>() ?: throw CannotTransformContentToTypeException(typeOf<UpdateSettingsRequest>())
    val settings = server.repository.updateSettings(request)
    // The reply is written before the restart command is sent, so the caller receives it on the
    // old port.
    call.respond(settings)
    // The new port only takes effect after the server is restarted
    if (settings.serverPort != previousPort) {
        server.commandBus.send(PlaybackCommand.RestartServer(settings.serverPort))
    }
}
