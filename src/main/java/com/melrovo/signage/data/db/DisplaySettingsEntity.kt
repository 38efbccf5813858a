/*
 * Room table holding display, playback, standby, server port and PIN settings. Every instance
 * built with the default id shares key SINGLETON_ID, so such rows occupy one slot in the table.
 */
package com.melrovo.signage.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Defaults apply only when constructing in Kotlin, and Room fills stored values when reading.
 * Scale mode, transition and standby mode are plain strings, so the table accepts any text for
 * them.
 */
@Entity(tableName = "display_settings")
data class DisplaySettingsEntity(
    @PrimaryKey val id: Int = SINGLETON_ID,
    @ColumnInfo(name = "rotation_degrees") val rotationDegrees: Int = 0,
    @ColumnInfo(name = "default_scale_mode") val defaultScaleMode: String = "CONTAIN",
    @ColumnInfo(name = "default_image_duration_sec") val defaultImageDurationSec: Int = 10,
    @ColumnInfo(name = "transition_type") val transitionType: String = "FADE",
    @ColumnInfo(name = "transition_duration_ms") val transitionDurationMs: Int = 500,
    @ColumnInfo(name = "video_muted") val videoMuted: Boolean = false,
    @ColumnInfo(name = "video_volume") val videoVolume: Float = 1f,
    @ColumnInfo(name = "standby_mode") val standbyMode: String = "CLOCK_QR",
    @ColumnInfo(name = "server_port") val serverPort: Int = 8080,
    @ColumnInfo(name = "pin_enabled") val pinEnabled: Boolean = false,
    @ColumnInfo(name = "pin_salt") val pinSalt: String? = null,
    @ColumnInfo(name = "pin_hash") val pinHash: String? = null,
    @ColumnInfo(name = "auto_start_on_boot") val autoStartOnBoot: Boolean = true,
    @ColumnInfo(name = "updated_at") val updatedAt: Long = 0
) {
    /**
     * SINGLETON_ID is the fixed key that the default id resolves to.
     */
    companion object {
        const val SINGLETON_ID = 1
    }
}
