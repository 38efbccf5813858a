/*
 * Returns the repository's current settings to an authenticated caller; when requireAuth returns
 * false the handler stops without responding itself.
 */
package com.melrovo.signage.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.handleGetSettings(server: EmbeddedWebServer) {
    if (!server.requireAuth(context)) return
    context.respond(server.repository.getSettings())
}
