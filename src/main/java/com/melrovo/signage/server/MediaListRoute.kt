/*
 * Answers an authenticated GET with every media item the repository returns.
 */
package com.melrovo.signage.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

// ---------------------------------------------------------------------------
// GET (autenticado) — lista todas as mídias
// ---------------------------------------------------------------------------
internal suspend fun PipelineContext<Unit, ApplicationCall>.mediaList(server: EmbeddedWebServer) {
    if (!server.requireAuth(call)) return
    // The repository result is sent as it is, with no filtering or paging.
    call.respond(server.repository.getAllMedia())
}
