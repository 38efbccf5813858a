package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.PlaylistEntity

/**
 * Caso a playlist seja definida como fallback padrão, desmarca antes qualquer outro
 * fallback; em seguida grava a playlist.
 */
internal suspend fun SignageRepository.createPlaylistTransaction(entity: PlaylistEntity) {
    // Other fallbacks are cleared before the insert, skipping this playlist's own id.
    if (entity.isDefaultFallback) {
        playlistDao.clearOtherFallbacks(entity.id)
    }
    playlistDao.insertPlaylist(entity)
}
