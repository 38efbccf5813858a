package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/**
 * Only autostartStatus has a default, so a payload missing it still decodes; every other field is
 * required.
 */
@Serializable
data class LiveStatusResponse(
    val serverUrl: String,
    val ipAddress: String,
    val port: Int,
    val serverTimeIso: String,
    val storage: StorageInfoDto,
    val settings: DisplaySettingsDto,
    val playback: PlaybackStatusSnapshot,
    val autostartStatus: BootAutostartStatusDto = BootAutostartStatusDto()
)
