/*
 * Exposes stored media asset lists as a flow of media asset DTO lists, handing each emission to
 * ObserveMediaCollector.
 */
package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.MediaAssetEntity
import com.melrovo.signage.domain.MediaAssetDto

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveMediaFlow(
    private val upstream: Flow<List<MediaAssetEntity>>,
    private val repository: SignageRepository,
) : Flow<List<MediaAssetDto>> {
    override suspend fun collect(collector: FlowCollector<List<MediaAssetDto>>) {
        // Each collect call starts its own upstream collection with a new collector wrapper, and
        // nothing is shared between collectors.
        upstream.collect(ObserveMediaCollector(collector, repository))
    }
}
