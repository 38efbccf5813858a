/*
 * Maps an IllegalArgumentException to a 400 Bad Request with the code BAD_REQUEST.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.ApiErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

internal suspend fun illegalArgumentHandler(call: ApplicationCall, cause: IllegalArgumentException) {
    // The exception's own message is sent to the client when present, and a null message falls
    // back to a generic text.
    call.respond(
        HttpStatusCode.BadRequest, ApiErrorResponse(
            code = "BAD_REQUEST",
            message = cause.message ?: "Dados inválidos."
        )
    )
}
