/*
 * Turns a DateTimeParseException into a 400 Bad Request whose body carries the fixed code
 * INVALID_DATE_TIME.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.ApiErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import java.time.format.DateTimeParseException

/**
 * The cause's message is never used, so every bad date or time gets the same text naming the
 * expected formats.
 */
internal suspend fun dateTimeParseHandler(call: ApplicationCall, cause: DateTimeParseException) {
    call.respond(
        HttpStatusCode.BadRequest,
        ApiErrorResponse(
            code = "INVALID_DATE_TIME",
            message = "Formato de data (AAAA-MM-DD) ou horário (HH:mm) inválido."
        )
    )
}
