/*
 * Serves the web/app.js asset with the JavaScript content type, handing the call from the pipeline
 * context to the server's respondAsset.
 */
package com.melrovo.signage.server

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun appJsRoute(server: EmbeddedWebServer, pipeline: PipelineContext<Unit, ApplicationCall>) {
    server.respondAsset(pipeline.call, "web/app.js", ContentType.Application.JavaScript)
}
