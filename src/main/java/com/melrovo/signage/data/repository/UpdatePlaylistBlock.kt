/*
 * Saves an edited playlist entity, first calling clearOtherFallbacks with its id when it is marked
 * as the default fallback.
 */
package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.PlaylistEntity

class UpdatePlaylistBlock(
    private val updated: PlaylistEntity,
    private val repository: SignageRepository,
) {
    suspend fun invoke() {
        if (updated.isDefaultFallback) {
            // This runs before the update, so the edited playlist is written after the others are
            // cleared.
            repository.playlistDao.clearOtherFallbacks(updated.id)
        }
        repository.playlistDao.updatePlaylist(updated)
    }
}
