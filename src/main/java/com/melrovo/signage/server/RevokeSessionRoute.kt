/*
 * Handles a POST that ends the session of the token carried by the request and replies with a
 * confirmation message.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.ActionOkResponse
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

// ---------------------------------------------------------------------------
// POST — encerra a sessão do token enviado
// ---------------------------------------------------------------------------
internal suspend fun PipelineContext<Unit, ApplicationCall>.revokeSession(server: EmbeddedWebServer) {
    // No requireAuth check runs first; the reply is always the same success message because the
    // result of revoke is not checked.
    val token = server.extractToken(call)
    server.tokenStore.revoke(token)
    call.respond(ActionOkResponse(message = "Sessão encerrada."))
}
