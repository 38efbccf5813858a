package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.DisplaySettingsEntity
import com.melrovo.signage.domain.DisplaySettingsDto

import kotlinx.coroutines.flow.FlowCollector

class ObserveSettingsCollector<T>(
    private val collector: FlowCollector<DisplaySettingsDto>,
    private val repository: SignageRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The nullable cast lets null through to the default below; any other non-entity value
        // throws ClassCastException.
        val entity = value as DisplaySettingsEntity?
        // No stored settings yet: fall back to an all-defaults entity
        val dto = repository.toDto(entity ?: DisplaySettingsEntity())
        collector.emit(dto)
    }
}
