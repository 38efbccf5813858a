package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/**
 * Only autostart has a default, so a payload missing it still decodes; every other field is
 * required.
 */
@Serializable
data class LiveStatusResponse(
    val serverUrl: String,
    val localIp: String,
    val port: Int,
    val serverTime: String,
    val storage: StorageInfoDto,
    val settings: DisplaySettingsDto,
    val playback: PlaybackStatusSnapshot,
    val autostart: BootAutostartStatusDto = BootAutostartStatusDto()
)
