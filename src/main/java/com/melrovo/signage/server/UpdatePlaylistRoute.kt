/*
 * Handles an authenticated update of the playlist named by the id path parameter, applying the
 * request body and returning the updated playlist or a 404 error.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.ApiErrorResponse
import com.melrovo.signage.domain.UpdatePlaylistRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

import kotlin.reflect.typeOf

internal suspend fun EmbeddedWebServer.updatePlaylistRoute(pipeline: PipelineContext<Unit, ApplicationCall>) = with(pipeline) {
    // Auth is checked first, so a rejected caller's body is never parsed.
    if (!requireAuth(call)) return@with
    val id = call.parameters["id"].orEmpty()
    val req = call.receiveNullable<UpdatePlaylistRequest>() ?: throw CannotTransformContentToTypeException(typeOf<UpdatePlaylistRequest>())
    val updated = repository.updatePlaylist(id, req)
    // A null result is answered with 404 NOT_FOUND; otherwise the playlist goes out with the
    // default 200.
    if (updated != null) call.respond(updated) else call.respond(HttpStatusCode.NotFound, ApiErrorResponse("NOT_FOUND", "Playlist não encontrada."))
}
