/*
 * Duplicates the playlist named by the "id" path parameter for an authenticated caller. It replies
 * 201 with the copy, or 404 with a NOT_FOUND error body when duplicatePlaylist returns null.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.ApiErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.duplicatePlaylistRoute(server: EmbeddedWebServer) {
    val call = context
    if (!server.requireAuth(call)) return
    // An absent parameter becomes "" rather than null, so the repository decides the not-found
    // case.
    val id = call.parameters["id"].orEmpty()
    val duplicated = server.repository.duplicatePlaylist(id)
    if (duplicated != null) {
        call.response.status(HttpStatusCode.Created)
        call.respond(duplicated)
    } else {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiErrorResponse("NOT_FOUND", "Playlist não encontrada."))
    }
}
