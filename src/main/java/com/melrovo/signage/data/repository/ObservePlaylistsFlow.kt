/*
 * Wraps a flow of playlist-with-items lists so that collectors receive playlist DTO lists, with
 * ObservePlaylistsCollector doing the mapping.
 */
package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.PlaylistWithItems
import com.melrovo.signage.domain.PlaylistDto

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObservePlaylistsFlow(
    private val upstream: Flow<List<PlaylistWithItems>>,
    private val repository: SignageRepository,
) : Flow<List<PlaylistDto>> {
    override suspend fun collect(collector: FlowCollector<List<PlaylistDto>>) {
        // Each collect restarts the upstream, and errors from the upstream or from the mapping
        // reach whoever called collect.
        upstream.collect(ObservePlaylistsCollector(collector, repository))
    }
}
