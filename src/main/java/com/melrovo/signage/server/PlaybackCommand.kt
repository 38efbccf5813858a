/*
 * Closed set of playback controls; every case except RestartServer is a singleton carrying no
 * data.
 */
package com.melrovo.signage.server

sealed interface PlaybackCommand {
    data object Next : PlaybackCommand
    data object Previous : PlaybackCommand
    data object TogglePause : PlaybackCommand
    data object ToggleOverlay : PlaybackCommand
    data object OpenOverlayPermission : PlaybackCommand
    data object OpenHomeSettings : PlaybackCommand
    data class RestartServer(val newPort: Int) : PlaybackCommand
}
