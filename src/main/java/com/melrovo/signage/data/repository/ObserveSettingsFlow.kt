/*
 * Turns a flow of optional display settings entities into a flow of settings DTOs, with
 * ObserveSettingsCollector handling nulls and mapping.
 */
package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.DisplaySettingsEntity
import com.melrovo.signage.domain.DisplaySettingsDto

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveSettingsFlow(
    private val upstream: Flow<DisplaySettingsEntity?>,
    private val repository: SignageRepository,
) : Flow<DisplaySettingsDto> {
    override suspend fun collect(collector: FlowCollector<DisplaySettingsDto>) {
        // A new wrapper is created for each collect call, so concurrent collectors each run their
        // own upstream collection.
        upstream.collect(ObserveSettingsCollector(collector, repository))
    }
}
