/*
 * Exchanges a PIN for a session token. The body is parsed first. When the PIN is enabled, the
 * host's attempt counter in server.loginAttempts is bumped before the PIN is checked, so refused
 * and rate-limited requests both count against the host.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.ApiErrorResponse
import com.melrovo.signage.domain.LoginRequest
import com.melrovo.signage.domain.LoginResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlin.reflect.typeOf

internal suspend fun PipelineContext<Unit, ApplicationCall>.handleLogin(server: EmbeddedWebServer) {
    // A null body is rejected with CannotTransformContentToTypeException and never reaches the PIN
    // logic.
    val req = context.receiveNullable<LoginRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<LoginRequest>())

    // With the PIN disabled, every login gets a token.
    if (!server.repository.isPinEnabled()) {
        context.respond(LoginResponse(token = server.tokenStore.issueToken()))
        return
    }

    // Each host gets MAX_LOGIN_ATTEMPTS tries a minute; a right PIN clears its count.
    val host = context.request.origin.remoteHost
    val now = System.currentTimeMillis()
    // The pair holds the count and the window start. An absent entry, or one whose window is
    // LOGIN_WINDOW_MS old or more, restarts at 1; otherwise the count grows and the start is kept.
    // The try after MAX_LOGIN_ATTEMPTS within one window is refused.
    val (attempts, _) = server.loginAttempts.compute(host) { _, last ->
        if (last == null || now - last.second >= EmbeddedWebServer.LOGIN_WINDOW_MS) 1 to now else last.first + 1 to last.second
    }!!
    if (attempts > EmbeddedWebServer.MAX_LOGIN_ATTEMPTS) {
        context.respond(
            HttpStatusCode.TooManyRequests,
            ApiErrorResponse(code = "TOO_MANY_ATTEMPTS", message = "Muitas tentativas de PIN. Aguarde um minuto."),
        )
        return
    }

    val pin = req.pin.trim()
    if (server.repository.verifyPin(pin)) {
        // Only a correct PIN clears the host's entry; a wrong PIN leaves the count in place.
        server.loginAttempts.remove(host)
        context.respond(LoginResponse(token = server.tokenStore.issueToken()))
    } else {
        context.response.status(HttpStatusCode.Unauthorized)
        context.respond(ApiErrorResponse(code = "INVALID_PIN", message = "PIN incorreto."))
    }
}
