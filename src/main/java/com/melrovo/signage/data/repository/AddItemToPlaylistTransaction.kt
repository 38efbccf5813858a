package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.PlaylistEntity
import com.melrovo.signage.data.db.PlaylistItemEntity
import com.melrovo.signage.domain.AddPlaylistItemRequest
import java.util.UUID

/**
 * Grava o novo item no fim da playlist e atualiza `updatedAt` da playlist.
 */
internal suspend fun SignageRepository.addItemToPlaylistTransaction(
    playlistId: String,
    request: AddPlaylistItemRequest,
    durationSec: Int?,
    playlist: PlaylistEntity,
) {
    // The new item takes one past the current highest position, so it lands at the end of the
    // playlist.
    val nextPosition = (playlistDao.getMaxPosition(playlistId) ?: -1) + 1
    val item = PlaylistItemEntity(
        id = UUID.randomUUID().toString(),
        playlistId = playlistId,
        mediaId = request.mediaId,
        position = nextPosition,
        durationSec = durationSec,
        scaleModeOverride = request.scaleModeOverride?.name,
        isEnabled = request.isEnabled,
    )
    playlistDao.insertItem(item)
    // Only updatedAt changes here; the row is read again inside the transaction so a rename or
    // fallback change saved meanwhile is kept.
    playlistDao.updatePlaylist((playlistDao.getById(playlistId) ?: playlist).copy(updatedAt = System.currentTimeMillis()))
}
