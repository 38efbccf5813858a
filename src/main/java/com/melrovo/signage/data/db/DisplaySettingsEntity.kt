package com.melrovo.signage.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Single-row table keyed by SINGLETON_ID. A new row built without arguments gets these defaults,
 * including PIN disabled.
 */
@Entity(tableName = "display_settings")
data class DisplaySettingsEntity(
    @PrimaryKey val id: Int = SINGLETON_ID,
    val rotationDegrees: Int = 0,
    val defaultScaleMode: String = "CONTAIN",
    val defaultImageDurationSec: Int = 10,
    val transitionType: String = "FADE",
    val transitionDurationMs: Int = 500,
    val videoMuted: Boolean = false,
    val videoVolume: Float = 1f,
    val standbyMode: String = "CLOCK_QR",
    val serverPort: Int = 8080,
    val pinEnabled: Boolean = false,
    val pinSalt: String? = null,
    val pinHash: String? = null,
    val autoStartOnBoot: Boolean = true,
    val updatedAt: Long = 0
) {
    companion object {
        const val SINGLETON_ID = 1
    }
}
