/*
 * Serves the web/index.html asset as HTML through the server's respondAsset, taking the call from
 * the pipeline context.
 */
package com.melrovo.signage.server

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun indexPageRoute(server: EmbeddedWebServer, pipeline: PipelineContext<Unit, ApplicationCall>) {
    // Serves web/index.html, the same page rootPageRoute returns.
    server.respondAsset(pipeline.call, "web/index.html", ContentType.Text.Html)
}
