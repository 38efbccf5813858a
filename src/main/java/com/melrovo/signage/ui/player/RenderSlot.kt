/*
 * Holds one item's media file, type and scale mode; the nonce makes otherwise equal slots compare
 * unequal.
 */
package com.melrovo.signage.ui.player

import com.melrovo.signage.domain.MediaType
import com.melrovo.signage.domain.ScaleMode
import java.io.File

internal data class RenderSlot(
  val itemId: String,
  val mediaFile: File,
  val mediaType: MediaType,
  val scaleMode: ScaleMode,
  val nonce: Long,
)
