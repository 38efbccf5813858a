/*
 * Carries isDefaultLauncher and canDrawOverlays as serializable flags; each is false when absent.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
data class BootAutostartStatusDto(
    val isDefaultLauncher: Boolean = false,
    val canDrawOverlays: Boolean = false,
)
