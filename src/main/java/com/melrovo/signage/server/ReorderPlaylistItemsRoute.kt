/*
 * Reorders one playlist's items: after the auth check, the path id and the body's item id list go
 * to the repository, whose non-null result is sent back, while null means 404.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.ApiErrorResponse
import com.melrovo.signage.domain.ReorderItemsRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

import kotlin.reflect.typeOf

internal suspend fun PipelineContext<Unit, ApplicationCall>.reorderPlaylistItemsRoute(server: EmbeddedWebServer) {
    if (!server.requireAuth(call)) return
    val playlistId = call.parameters["id"].orEmpty()
    // A body that reads as null is rejected with the same exception as one that cannot be
    // converted, so the repository is never called without a request.
    val req = call.receiveNullable<ReorderItemsRequest>() ?: throw CannotTransformContentToTypeException(
        typeOf<ReorderItemsRequest>()
    )
    val updated = server.repository.reorderPlaylistItems(playlistId, req.itemIds)
    if (updated != null) call.respond(updated) else {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiErrorResponse("NOT_FOUND", "Playlist não encontrada."))
    }
}
