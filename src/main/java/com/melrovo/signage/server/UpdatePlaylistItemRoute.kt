/*
 * Updates a single playlist item: after the auth check, the item id from the path and the parsed
 * body go to the repository, and a null result becomes a 404 with an error body.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.ApiErrorResponse
import com.melrovo.signage.domain.UpdatePlaylistItemRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

import kotlin.reflect.typeOf

internal suspend fun PipelineContext<Unit, ApplicationCall>.updatePlaylistItemRoute(server: EmbeddedWebServer) {
    if (!server.requireAuth(call)) return
    val itemId = call.parameters["itemId"].orEmpty()
    val req = call.receiveNullable<UpdatePlaylistItemRequest>() ?: throw CannotTransformContentToTypeException(
        typeOf<UpdatePlaylistItemRequest>()
    )
    val updated = server.repository.updatePlaylistItem(itemId, req)
    if (updated != null) call.respond(updated) else {
        // The status is set before respond so that the error body is sent as 404 instead of the
        // default success status.
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiErrorResponse("NOT_FOUND", "Item não encontrado."))
    }
}
