package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.PlaylistWithItems
import com.melrovo.signage.domain.PlaylistDto

import kotlinx.coroutines.flow.FlowCollector

class ObservePlaylistsCollector<T>(
    private val collector: FlowCollector<List<PlaylistDto>>,
    private val repository: SignageRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-list value throws ClassCastException here; elements are only checked as map
        // converts each one.
        val list = (value as List<PlaylistWithItems>).map { repository.toDto(it) }
        collector.emit(list)
    }
}
