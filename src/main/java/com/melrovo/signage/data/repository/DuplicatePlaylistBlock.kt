package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.PlaylistEntity
import com.melrovo.signage.data.db.PlaylistItemEntity

/**
 * Grava a nova playlist e, se houver, seus itens copiados.
 */
internal suspend fun SignageRepository.duplicatePlaylistBlock(
    copyEntity: PlaylistEntity,
    copiedItems: List<PlaylistItemEntity>,
) {
    // The playlist row is written before any of its items.
    playlistDao.insertPlaylist(copyEntity)
    // An empty list skips the batch insert, leaving a playlist with no items.
    if (copiedItems.isNotEmpty()) playlistDao.insertItems(copiedItems)
}
