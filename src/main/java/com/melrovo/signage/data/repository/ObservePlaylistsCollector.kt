/*
 * Converts each emitted list of playlists with items into playlist DTOs through the repository and
 * passes the result downstream.
 */
package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.PlaylistWithItems
import com.melrovo.signage.domain.PlaylistDto

import kotlinx.coroutines.flow.FlowCollector

class ObservePlaylistsCollector(
    private val collector: FlowCollector<List<PlaylistDto>>,
    private val repository: SignageRepository,
) : FlowCollector<List<PlaylistWithItems>> {
    override suspend fun emit(value: List<PlaylistWithItems>) {
        // List order and size are kept, and an empty list goes downstream as an empty list.
        collector.emit(value.map { repository.toDto(it) })
    }
}
