/*
 * Handles an authenticated multipart upload in which each file part is streamed into the
 * repository and, optionally, appended to the playlist named by the playlistId query parameter. A
 * failing file is recorded as an error message and does not stop the others. The response status
 * depends on which of the two lists ended up non-empty.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.AddPlaylistItemRequest
import com.melrovo.signage.domain.ApiErrorResponse
import com.melrovo.signage.domain.MediaAssetDto
import com.melrovo.signage.domain.UploadResultDto

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.uploadFiles(server: EmbeddedWebServer) {
    val call = context
    // Returns before the request body is read whenever requireAuth reports false.
    if (!server.requireAuth(call)) return
    // A missing or blank playlistId becomes null, which skips the playlist step for every file.
    val targetPlaylistId = call.request.queryParameters["playlistId"]?.takeIf { it.isNotBlank() }
    val uploaded = ArrayList<MediaAssetDto>()
    val errors = ArrayList<String>()
    val multipart = call.receive<MultiPartData>()
    multipart.forEachPart { part ->
        try {
            if (part is PartData.FileItem) {
                val name = part.originalFileName ?: "arquivo"
                val contentType = part.contentType?.toString()
                try {
                    // The blocking stream read and the repository write run on Dispatchers.IO, and
                    // use closes the stream even when uploadMedia throws.
                    val asset = withContext(Dispatchers.IO) {
                        part.streamProvider().use { input ->
                            server.repository.uploadMedia(name, contentType, input)
                        }
                    }
                    uploaded.add(asset)
                    if (targetPlaylistId != null) {
                        // If this call throws, the asset has already been added to uploaded, so
                        // the same file is reported both as uploaded and as an error.
                        server.repository.addItemToPlaylist(targetPlaylistId, AddPlaylistItemRequest(asset.id))
                    }
                } catch (ex: Exception) {
                    // When the exception has no message, a default text is used, and the file name
                    // prefix ties each error to its file.
                    errors.add("$name: ${ex.message ?: "falha no envio"}")
                }
            }
        } finally {
            // Every part, including non-file form fields, is disposed here, even when handling it
            // throws.
            part.dispose()
        }
    }
    when {
        // For example, two failing files give 400 UPLOAD_FAILED with both messages joined by "; ",
        // while one success plus one failure gives 201 with both lists.
        uploaded.isEmpty() && errors.isNotEmpty() ->
            call.respond(HttpStatusCode.BadRequest, ApiErrorResponse("UPLOAD_FAILED", errors.joinToString("; ")))
        uploaded.isEmpty() ->
            call.respond(HttpStatusCode.BadRequest, ApiErrorResponse("NO_FILES", "Nenhum arquivo encontrado na requisição."))
        else ->
            call.respond(HttpStatusCode.Created, UploadResultDto(uploaded, errors))
    }
}
