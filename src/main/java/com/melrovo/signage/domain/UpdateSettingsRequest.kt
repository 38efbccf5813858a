/*
 * Serializable payload of optional settings values, one nullable field per setting.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so kotlinx.serialization decodes JSON that omits any key without
 * error.
 */
@Serializable
data class UpdateSettingsRequest(
    val rotationDegrees: Int? = null,
    val defaultScaleMode: ScaleMode? = null,
    val defaultImageDurationSec: Int? = null,
    val transitionType: TransitionType? = null,
    val transitionDurationMs: Int? = null,
    val videoMuted: Boolean? = null,
    val videoVolume: Float? = null,
    val standbyMode: StandbyMode? = null,
    val serverPort: Int? = null,
    val autoStartOnBoot: Boolean? = null
)
