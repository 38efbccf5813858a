package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.MediaAssetEntity
import com.melrovo.signage.domain.MediaAssetDto
import kotlinx.coroutines.flow.FlowCollector

/**
 * Coletor intermediário do `observeMedia()`: mapeia cada [MediaAssetEntity]
 * para [MediaAssetDto] e delega ao coletor final.
 */
class ObserveMediaCollector(
    private val collector: FlowCollector<List<MediaAssetDto>>,
    private val repository: SignageRepository,
) : FlowCollector<List<MediaAssetEntity>> {
    /**
     * Each list is mapped whole and forwarded as one list, so an empty input still emits an empty
     * list downstream.
     */
    override suspend fun emit(value: List<MediaAssetEntity>) {
        collector.emit(value.map { repository.toDto(it) })
    }
}
