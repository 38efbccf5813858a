/*
 * Changes the PIN settings for an authenticated caller, then revokes every existing token and
 * answers with the stored settings plus a new token when the PIN stays enabled.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.PinUpdateRequest
import com.melrovo.signage.domain.PinUpdateResponse
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlin.reflect.typeOf

internal suspend fun PipelineContext<Unit, ApplicationCall>.updatePin(server: EmbeddedWebServer) {
    if (!server.requireAuth(call)) return
    // A null body becomes a CannotTransformContentToTypeException instead of a null request.
    val request = call.receiveNullable<PinUpdateRequest>() ?: throw CannotTransformContentToTypeException(typeOf<PinUpdateRequest>())
    val settings = server.repository.updatePin(request)
    // Existing sessions are invalidated; a fresh token is issued only while the PIN is enabled
    server.tokenStore.revokeAll()
    // With the PIN disabled, the response carries a null token.
    val token = if (settings.pinEnabled) server.tokenStore.issueToken() else null
    call.respond(PinUpdateResponse(settings, token))
}
