/*
 * Carries display and playback settings as one serializable value, and because every property has
 * a default, kotlinx.serialization can decode payloads that leave out fields.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/**
 * Durations use mixed units: image display time is in seconds, transition time is in milliseconds.
 */
@Serializable
data class DisplaySettingsDto(
    val rotationDegrees: Int = 0,
    val defaultScaleMode: ScaleMode = ScaleMode.CONTAIN,
    val defaultImageDurationSec: Int = 10,
    val transitionType: TransitionType = TransitionType.FADE,
    val transitionDurationMs: Int = 500,
    val videoMuted: Boolean = false,
    val videoVolume: Float = 1f,
    val standbyMode: StandbyMode = StandbyMode.CLOCK_QR,
    val serverPort: Int = 8080,
    val pinEnabled: Boolean = false,
    val autoStartOnBoot: Boolean = true,
    val updatedAt: Long = 0L
)
