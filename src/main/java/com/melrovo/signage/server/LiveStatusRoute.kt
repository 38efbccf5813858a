/*
 * Answers an authenticated GET with one LiveStatusResponse that gathers network address, port,
 * clock, storage, settings, playback state from the command bus and autostart status.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.LiveStatusResponse
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * GET — snapshot operacional do DisplayTV.
 * Autenticado.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.liveStatus(server: EmbeddedWebServer) {
    if (!server.requireAuth(call)) return
    val settings = server.repository.getSettings()
    // The IP is read once, so serverUrl and localIp in the same response come from the same value.
    val ip = NetworkUtils.getLocalIpAddress()
    call.respond(
        LiveStatusResponse(
            serverUrl = NetworkUtils.buildServerUrl(ip, server.currentPort),
            localIp = ip,
            port = server.currentPort,
            serverTime = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            storage = server.repository.getStorageInfo(),
            settings = settings,
            playback = server.commandBus.status.value,
            autostart = server.readAutostartStatus(),
        )
    )
}
