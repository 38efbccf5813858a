/*
 * Saves one edited playlist item, then stamps its playlist's updatedAt with the current time.
 */
package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.PlaylistEntity
import com.melrovo.signage.data.db.PlaylistItemEntity
import com.melrovo.signage.domain.UpdatePlaylistItemRequest

class UpdatePlaylistItemBlock(
    private val repository: SignageRepository,
    private val existing: PlaylistItemEntity,
    private val newDuration: Int?,
    private val newScale: String?,
    private val request: UpdatePlaylistItemRequest,
    private val playlist: PlaylistEntity,
) {
    suspend fun invoke() {
        // Duration and scale override are written exactly as given, including null. isEnabled
        // keeps its existing value when the request leaves it null.
        val entity = existing.copy(
            durationSec = newDuration,
            scaleModeOverride = newScale,
            isEnabled = request.isEnabled ?: existing.isEnabled,
        )
        repository.playlistDao.updateItem(entity)
        // Falls back to the passed playlist if getById returns null.
        val updated = (repository.playlistDao.getById(playlist.id) ?: playlist).copy(updatedAt = System.currentTimeMillis())
        repository.playlistDao.updatePlaylist(updated)
    }
}
