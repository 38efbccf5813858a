/*
 * Deletes one playlist item for an authenticated caller and replies with the playlist the
 * repository returns, or a NOT_FOUND error.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.ApiErrorResponse
import com.melrovo.signage.domain.PlaylistDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.handleDeletePlaylistItem(server: EmbeddedWebServer) {
    if (!server.requireAuth(context)) return
    val itemId = context.parameters["itemId"].orEmpty()
    val updated: PlaylistDto? = server.repository.deletePlaylistItem(itemId)
    // A null result from the repository is read as an unknown item, so the status is set to 404
    // before the error body is sent.
    if (updated != null) {
        context.respond(updated)
    } else {
        context.response.status(HttpStatusCode.NotFound)
        context.respond(ApiErrorResponse(code = "NOT_FOUND", message = "Item não encontrado."))
    }
}
