/*
 * Adds an item to the playlist named by the "id" path parameter for an authenticated caller. It
 * replies 201 with the updated value, or 404 with a NOT_FOUND error body.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.AddPlaylistItemRequest
import com.melrovo.signage.domain.ApiErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlin.reflect.typeOf

internal suspend fun PipelineContext<Unit, ApplicationCall>.addPlaylistItemRoute(server: EmbeddedWebServer) {
    val call = context
    // When requireAuth returns false, this handler stops without writing a response of its own.
    if (!server.requireAuth(call)) return
    val playlistId = call.parameters["id"].orEmpty()
    // A null body is raised as the exception Ktor uses for unconvertible content, so an empty body
    // fails the same way.
    val req = call.receiveNullable<AddPlaylistItemRequest>() ?: throw CannotTransformContentToTypeException(
        typeOf<AddPlaylistItemRequest>()
    )
    val updated = server.repository.addItemToPlaylist(playlistId, req)
    // A null result from addItemToPlaylist is treated as an unknown playlist. A missing "id"
    // reaches the repository as an empty string.
    if (updated != null) {
        call.response.status(HttpStatusCode.Created)
        call.respond(updated)
    } else {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiErrorResponse("NOT_FOUND", "Playlist não encontrada."))
    }
}
