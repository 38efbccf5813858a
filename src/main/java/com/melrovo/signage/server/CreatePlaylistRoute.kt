/*
 * Handles an authenticated request to create a playlist: the body is read as a
 * CreatePlaylistRequest, given to the repository, and the stored result is returned with status
 * 201.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.CreatePlaylistRequest

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

import kotlin.reflect.typeOf

internal suspend fun EmbeddedWebServer.createPlaylistRoute(pipeline: PipelineContext<Unit, ApplicationCall>) = with(pipeline) {
    if (!requireAuth(call)) return@with
    // A null body becomes a conversion error instead of reaching the repository.
    val req = call.receiveNullable<CreatePlaylistRequest>() ?: throw CannotTransformContentToTypeException(typeOf<CreatePlaylistRequest>())
    val created = repository.createPlaylist(req)
    call.respond(HttpStatusCode.Created, created)
}
