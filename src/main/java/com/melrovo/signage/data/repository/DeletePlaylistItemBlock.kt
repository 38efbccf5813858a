package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.PlaylistEntity
import com.melrovo.signage.data.db.PlaylistItemEntity

/**
 * Remove um item da playlist, regrava as posições dos demais itens em ordem
 * crescente e atualiza `updatedAt` da playlist.
 */
internal suspend fun SignageRepository.deletePlaylistItemBlock(
    itemId: String,
    existing: PlaylistItemEntity,
    playlist: PlaylistEntity,
) {
    playlistDao.deleteItemById(itemId)
    // Remaining items are renumbered 0, 1, 2 in the order returned, closing the gap: positions 0,
    // 2, 3 become 0, 1, 2. An empty playlist skips the update.
    playlistDao.getItemsByPlaylist(existing.playlistId)
        .mapIndexed { index, item -> item.copy(position = index) }
        .takeIf { it.isNotEmpty() }
        ?.let { playlistDao.updateItems(it) }
    playlistDao.updatePlaylist((playlistDao.getById(playlist.id) ?: playlist).copy(updatedAt = System.currentTimeMillis()))
}
