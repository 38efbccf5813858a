/*
 * Answers with the web/index.html asset as HTML, the same asset indexPageRoute serves, through the
 * server's respondAsset.
 */
package com.melrovo.signage.server

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun rootPageRoute(server: EmbeddedWebServer, pipeline: PipelineContext<Unit, ApplicationCall>) {
    server.respondAsset(pipeline.call, "web/index.html", ContentType.Text.Html)
}
