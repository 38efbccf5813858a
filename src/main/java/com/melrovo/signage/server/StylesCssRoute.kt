/*
 * Serves the web/styles.css asset with the CSS content type, leaving the lookup and the writing of
 * the response to respondAsset.
 */
package com.melrovo.signage.server

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun stylesCssRoute(server: EmbeddedWebServer, pipeline: PipelineContext<Unit, ApplicationCall>) {
    server.respondAsset(pipeline.call, "web/styles.css", ContentType.Text.CSS)
}
