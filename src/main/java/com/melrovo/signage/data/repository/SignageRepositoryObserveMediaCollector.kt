package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.MediaAssetEntity
import com.melrovo.signage.domain.MediaDto
import kotlinx.coroutines.flow.FlowCollector

/**
 * Coletor intermediário do `observeMedia()`: mapeia cada [MediaAssetEntity]
 * para [MediaDto] e delega ao coletor final.
 */
class SignageRepositoryObserveMediaCollector(
    private val collector: FlowCollector<List<MediaDto>>,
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
