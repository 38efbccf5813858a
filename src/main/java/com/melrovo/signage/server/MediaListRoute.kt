package com.melrovo.signage.server

import com.melrovo.signage.domain.MediaAssetDto
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

// ---------------------------------------------------------------------------
// GET (autenticado) — lista todas as mídias
// ---------------------------------------------------------------------------
internal suspend fun PipelineContext<Unit, ApplicationCall>.mediaList(server: EmbeddedWebServer) {
    if (!server.requireAuth(call)) return
    // Every asset is returned with no paging or filtering; with no media the reply is an empty
    // list.
    val items: List<MediaAssetDto> = server.repository.getAllMedia()
    call.respond(items)
}
