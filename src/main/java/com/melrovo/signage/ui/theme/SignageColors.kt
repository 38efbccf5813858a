package com.melrovo.signage.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Broadcast media-wall palette:
 * near-black canvas, layered surfaces, signal amber, and live cyan.
 */
object SignageColors {
    val canvasBlack        = Color(0xFF000000)
    val surfaceBase        = Color(0xFF0B0E14)
    val surfaceElevated    = Color(0xFF131923)
    val surfaceCard        = Color(0xFF1A2230)
    val surfaceInteractive = Color(0xFF222C3D)

    val borderSubtle       = Color(0xFF2A3548)

    val signalAmber        = Color(0xFFF59E0B)
    val signalAmberHover   = Color(0xFFD97706)
    /**
     * Same value as surfaceBase, giving dark text on the amber primary.
     */
    val onPrimary          = Color(0xFF0B0E14)

    val liveCyan           = Color(0xFF06B6D4)

    val statusSuccess      = Color(0xFF10B981)
    val statusError        = Color(0xFFEF4444)

    val textPrimary        = Color(0xFFF1F5F9)
    val textSecondary      = Color(0xFF94A3B8)
    val textMuted          = Color(0xFF64748B)

    /**
     * Alpha byte 0xE0 is 224 of 255, about 88% opaque, so content behind the scrim stays faintly
     * visible.
     */
    val overlayScrim       = Color(0xE00B0E14)
}
