/*
 * Writes a new ordering of a playlist's items through the DAO, then stamps the playlist's
 * updatedAt with the current time.
 */
package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.PlaylistEntity
import com.melrovo.signage.data.db.PlaylistItemEntity

class ReorderPlaylistItemsBlock(
    private val repository: SignageRepository,
    private val reordered: List<PlaylistItemEntity>,
    private val playlist: PlaylistEntity,
) {
    suspend fun invoke() {
        repository.playlistDao.updateItems(reordered)
        // The stored row is read again so that only updatedAt differs from what is persisted. If
        // getById returns null, the passed playlist is used.
        val entity = (repository.playlistDao.getById(playlist.id) ?: playlist).copy(updatedAt = System.currentTimeMillis())
        repository.playlistDao.updatePlaylist(entity)
    }
}
