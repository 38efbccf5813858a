/*
 * Catch-all handler that logs the throwable under the server's tag and then answers 500 with the
 * code INTERNAL_ERROR.
 */
package com.melrovo.signage.server

import android.util.Log
import com.melrovo.signage.domain.ApiErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

internal suspend fun throwableHandler(call: ApplicationCall, cause: Throwable) {
    Log.e(EmbeddedWebServer.TAG, "Unhandled HTTP error", cause)
    // The body holds only a fixed message, so the exception details appear only in the log.
    call.respond(
        HttpStatusCode.InternalServerError,
        ApiErrorResponse(code = "INTERNAL_ERROR", message = "Erro interno ao processar requisição.")
    )
}
