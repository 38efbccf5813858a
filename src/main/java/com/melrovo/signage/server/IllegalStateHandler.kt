/*
 * Maps an IllegalStateException to a 409 Conflict with the code STATE_ERROR.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.ApiErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

internal suspend fun illegalStateHandler(call: ApplicationCall, cause: IllegalStateException) {
    // The exception's message goes to the client unchanged, and a null message is replaced by the
    // default text about the current state.
    call.respond(
        HttpStatusCode.Conflict,
        ApiErrorResponse(
            code = "STATE_ERROR",
            message = cause.message ?: "Operação não permitida no estado atual."
        )
    )
}
