/*
 * Holds the player screen's immutable state: settings, active playlist, current item and file,
 * position, pause and overlay flags, and network address. Two derived properties read it, giving
 * the effective scale mode and whether playback reduces to one looping video.
 */
package com.melrovo.signage.ui.player

import com.melrovo.signage.domain.DisplaySettingsDto
import com.melrovo.signage.domain.LoopMode
import com.melrovo.signage.domain.MediaType
import com.melrovo.signage.domain.PlaylistDto
import com.melrovo.signage.domain.PlaylistItemDto
import com.melrovo.signage.domain.ScaleMode
import java.io.File

data class SignageUiState(
  val settings: DisplaySettingsDto = DisplaySettingsDto(),
  val activePlaylist: PlaylistDto? = null,
  val currentItem: PlaylistItemDto? = null,
  val mediaFile: File? = null,
  val currentIndex: Int = 0,
  val totalItems: Int = 0,
  val isPaused: Boolean = false,
  val isOverlayVisible: Boolean = false,
  val ip: String = "127.0.0.1",
  val serverUrl: String = "http://127.0.0.1:8080",
  val playbackNonce: Long = 0L,
  val isBackExitHintVisible: Boolean = false,
) {
  /**
   * Uses the current item's override when set, else the settings default, which also applies when
   * no item is current.
   */
  val activeScaleMode: ScaleMode
    get() = currentItem?.scaleModeOverride ?: settings.defaultScaleMode

  /** True when a repeating playlist holds a single video without a positive duration. */
  val isSingleVideoSeamlessLoop: Boolean
    get() {
      if (activePlaylist == null || activePlaylist.loopMode == LoopMode.ONCE) {
        return false
      }
      if (totalItems != 1) {
        return false
      }
      val item = currentItem
      if (item == null || item.media.mediaType != MediaType.VIDEO) {
        return false
      }
      // A null duration counts as zero, so a video with a duration of null or 0 still qualifies,
      // while 10 seconds does not.
      if ((item.durationSec ?: 0) > 0) {
        return false
      }
      return true
    }
}
