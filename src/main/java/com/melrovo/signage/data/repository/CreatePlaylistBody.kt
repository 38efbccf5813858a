package com.melrovo.signage.data.repository

import androidx.room.withTransaction
import com.melrovo.signage.data.db.PlaylistEntity
import com.melrovo.signage.domain.CreatePlaylistRequest
import com.melrovo.signage.domain.DayOfWeekMask
import com.melrovo.signage.domain.PlaylistDto
import com.melrovo.signage.domain.ScheduleResolver
import java.util.UUID

/**
 * Implementação de [SignageRepository.createPlaylist]: valida a requisição, grava a
 * playlist em uma transação Room e devolve o registro recém-criado.
 */
internal suspend fun SignageRepository.createPlaylistBody(request: CreatePlaylistRequest): PlaylistDto {
    val name = request.name.trim()
    // Whitespace-only names fail after trimming; the trimmed name is later cut to 80 characters.
    require(name.isNotEmpty()) { "O nome da playlist é obrigatório." }

    // Valida o formato das datas e exige que a data final não seja anterior à inicial.
    val start = ScheduleResolver.validateDateOrNull(request.startDate)
    val end = ScheduleResolver.validateDateOrNull(request.endDate)
    // Either date may be absent; the ordering check applies only when both are present.
    require(start == null || end == null || start <= end) {
        "A data final deve ser igual ou posterior à data inicial."
    }

    // Valida o formato dos horários da janela.
    val validStartTime = ScheduleResolver.validateTimeOrNull(request.startTime)
    val validEndTime = ScheduleResolver.validateTimeOrNull(request.endTime)
    val now = System.currentTimeMillis()
    val id = UUID.randomUUID().toString()
    // Priority is clamped, not rejected: 1500 becomes 999, -200 becomes -100.
    val entity = PlaylistEntity(
        id = id,
        name = name.take(80),
        isEnabled = request.isEnabled,
        isDefaultFallback = request.isDefaultFallback,
        priority = request.priority.coerceIn(-100, 999),
        startDate = start,
        endDate = end,
        startTime = validStartTime,
        endTime = validEndTime,
        daysOfWeekMask = DayOfWeekMask.normalize(request.daysOfWeekMask),
        loopMode = request.loopMode.name,
        createdAt = now,
        updatedAt = now,
    )
    // Fallback clearing and insert share one Room transaction, so neither persists without the
    // other.
    database.withTransaction {
        createPlaylistTransaction(entity)
    }
    // The row was just inserted with this id, so the non-null assertion relies on that read
    // finding it.
    return toDto(playlistDao.getWithItemsById(id)!!)
}
