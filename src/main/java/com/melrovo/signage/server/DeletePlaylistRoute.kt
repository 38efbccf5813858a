/*
 * Handles an authenticated delete of the playlist named by the id path parameter, replying with a
 * confirmation or a 404 error.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.ActionOkResponse
import com.melrovo.signage.domain.ApiErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun EmbeddedWebServer.deletePlaylistRoute(pipeline: PipelineContext<Unit, ApplicationCall>) = with(pipeline) {
    if (!requireAuth(call)) return@with
    val id = call.parameters["id"].orEmpty()
    // The repository's boolean picks the reply: true gives the default 200 with a message, false
    // gives 404 with NOT_FOUND.
    if (repository.deletePlaylist(id)) call.respond(ActionOkResponse(message = "Playlist excluída.")) else call.respond(HttpStatusCode.NotFound, ApiErrorResponse("NOT_FOUND", "Playlist não encontrada."))
}
