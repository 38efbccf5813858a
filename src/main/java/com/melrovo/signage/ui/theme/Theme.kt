/*
 * Maps the SignageColors palette onto a fixed dark Material 3 color scheme, and DisplayTvTheme
 * supplies it to any composable content wrapped inside it.
 */
package com.melrovo.signage.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here keep darkColorScheme defaults; onSecondary and onError use literal colors
 * rather than palette entries.
 */
private val BroadcastColorScheme: ColorScheme = darkColorScheme(
    primary = SignageColors.signalAmber,
    onPrimary = SignageColors.onPrimary,

    secondary = SignageColors.liveCyan,
    onSecondary = Color(0xFF062028),

    background = SignageColors.canvasBlack,
    onBackground = SignageColors.textPrimary,
    surface = SignageColors.surfaceCard,
    onSurface = SignageColors.textPrimary,
    surfaceVariant = SignageColors.surfaceInteractive,
    onSurfaceVariant = SignageColors.textSecondary,

    error = SignageColors.statusError,
    onError = Color.White,

    outline = SignageColors.borderSubtle,
)

@Composable
fun DisplayTvTheme(content: @Composable () -> Unit) {
    // Only the color scheme is overridden, so typography and shapes stay at MaterialTheme
    // defaults.
    MaterialTheme(
        colorScheme = BroadcastColorScheme,
        content = content,
    )
}
