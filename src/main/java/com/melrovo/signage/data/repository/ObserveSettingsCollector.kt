/*
 * Maps each emitted display settings entity, which may be absent, to a settings DTO, so downstream
 * always receives a non-null value.
 */
package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.DisplaySettingsEntity
import com.melrovo.signage.domain.DisplaySettingsDto

import kotlinx.coroutines.flow.FlowCollector

class ObserveSettingsCollector(
    private val collector: FlowCollector<DisplaySettingsDto>,
    private val repository: SignageRepository,
) : FlowCollector<DisplaySettingsEntity?> {
    /**
     * Each upstream emission gives exactly one downstream emission, so repeated nulls emit
     * repeated default DTOs.
     */
    override suspend fun emit(value: DisplaySettingsEntity?) {
        // No stored settings yet: fall back to an all-defaults entity
        collector.emit(repository.toDto(value ?: DisplaySettingsEntity()))
    }
}
