/*
 * Wraps a Room database and a media storage manager behind suspend functions that read and change
 * media assets, playlists with their items, and a single display-settings row, handing back DTOs
 * rather than entities. Most calls switch to Dispatchers.IO, look up the rows they need, validate
 * and clamp the request fields, write inside database.withTransaction, then re-read the playlist
 * so the caller sees the stored state. Settings reads go through getSettingsEntity, which seeds
 * the settings row first. Enum values are stored as their names and parsed back with fixed
 * fallbacks when a stored string matches no constant.
 */
package com.melrovo.signage.data.repository

import androidx.room.withTransaction
import com.melrovo.signage.data.db.DisplaySettingsEntity
import com.melrovo.signage.data.db.MediaAssetEntity
import com.melrovo.signage.data.db.PlaylistItemEntity
import com.melrovo.signage.data.db.PlaylistItemWithMedia
import com.melrovo.signage.data.db.PlaylistWithItems
import com.melrovo.signage.data.db.SignageDatabase
import com.melrovo.signage.data.storage.MediaStorageManager
import com.melrovo.signage.domain.AddPlaylistItemRequest
import com.melrovo.signage.domain.CreatePlaylistRequest
import com.melrovo.signage.domain.DayOfWeekMask
import com.melrovo.signage.domain.DisplaySettingsDto
import com.melrovo.signage.domain.LoopMode
import com.melrovo.signage.domain.MediaAssetDto
import com.melrovo.signage.domain.MediaType
import com.melrovo.signage.domain.PinHasher
import com.melrovo.signage.domain.PinUpdateRequest
import com.melrovo.signage.domain.PlaylistDto
import com.melrovo.signage.domain.PlaylistItemDto
import com.melrovo.signage.domain.RotationDegrees
import com.melrovo.signage.domain.ScaleMode
import com.melrovo.signage.domain.ScheduleResolver
import com.melrovo.signage.domain.StandbyMode
import com.melrovo.signage.domain.StorageInfoDto
import com.melrovo.signage.domain.TransitionType
import com.melrovo.signage.domain.UpdatePlaylistItemRequest
import com.melrovo.signage.domain.UpdatePlaylistRequest
import com.melrovo.signage.domain.UpdateSettingsRequest
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Holds the three DAOs taken from the database once at construction; database and playlistDao are
 * internal rather than private, so module code that is handed this repository, such as the block
 * objects built below, can reach them.
 */
class SignageRepository(
    internal val database: SignageDatabase,
    private val storageManager: MediaStorageManager,
) {
    private val mediaDao = database.mediaDao()
    internal val playlistDao = database.playlistDao()
    private val settingsDao = database.settingsDao()

    /**
     * Inserts a settings row under SINGLETON_ID stamped with the current time; getSettingsEntity
     * calls this before each read, so the row is seeded lazily on first use.
     */
    suspend fun ensureInitialized() = withContext(Dispatchers.IO) {
        settingsDao.insertIfAbsent(DisplaySettingsEntity(id = DisplaySettingsEntity.SINGLETON_ID, updatedAt = System.currentTimeMillis()))
    }

    fun observeSettings(): Flow<DisplaySettingsDto> =
        ObserveSettingsFlow(settingsDao.observeSettings(), this)

    fun observeMedia(): Flow<List<MediaAssetDto>> =
        ObserveMediaFlow(mediaDao.observeAll(), this)

    fun observePlaylists(): Flow<List<PlaylistDto>> =
        ObservePlaylistsFlow(playlistDao.observeAllWithItems(), this)

    suspend fun getSettingsEntity(): DisplaySettingsEntity = withContext(Dispatchers.IO) {
        ensureInitialized()
        // The default DisplaySettingsEntity() fallback means callers get an entity even if the
        // read still returns null after seeding.
        settingsDao.getSettings() ?: DisplaySettingsEntity()
    }

    suspend fun getSettings(): DisplaySettingsDto = getSettingsEntity().toDto()

    suspend fun getAllMedia(): List<MediaAssetDto> = withContext(Dispatchers.IO) {
        mediaDao.getAll().map { it.toDto() }
    }

    /**
     * Returns null both when no row has the id and when storage cannot resolve the stored file
     * name, so a caller cannot tell a missing record from a missing file.
     */
    suspend fun getMediaFileById(mediaId: String): Pair<MediaAssetEntity, File>? =
        withContext(Dispatchers.IO) {
            val entity = mediaDao.getById(mediaId) ?: return@withContext null
            val file = storageManager.resolveMediaFile(entity.fileName) ?: return@withContext null
            entity to file
        }

    fun resolveMediaFile(fileName: String): File? = storageManager.resolveMediaFile(fileName)

    suspend fun uploadMedia(
        originalName: String,
        mimeType: String?,
        inputStream: InputStream,
    ): MediaAssetDto = withContext(Dispatchers.IO) {
        // The stream is saved first because the id, file name, size, dimensions and duration of
        // the row all come from the stored result; if the insert below throws, the saved file has
        // no row.
        val stored = storageManager.saveUploadedStream(
            originalName = originalName,
            mimeType = mimeType,
            input = inputStream,
        )
        // The media type is stored as its enum name; MediaAssetEntity.toDto parses it back and
        // falls back to IMAGE.
        val entity = MediaAssetEntity(
            id = stored.id,
            originalName = stored.originalName,
            fileName = stored.fileName,
            mimeType = stored.mimeType,
            mediaType = stored.mediaType.name,
            sizeBytes = stored.sizeBytes,
            width = stored.width,
            height = stored.height,
            durationMs = stored.durationMs,
            createdAt = System.currentTimeMillis(),
        )
        mediaDao.insert(entity)
        entity.toDto()
    }

    suspend fun deleteMedia(mediaId: String): Boolean = withContext(Dispatchers.IO) {
        // Returns false for an unknown id or when deleteById removes no row; in both cases the
        // file is left on disk.
        val entity = mediaDao.getById(mediaId) ?: return@withContext false
        val deleted = mediaDao.deleteById(mediaId) > 0
        if (deleted) {
            storageManager.deleteMediaFile(entity.fileName)
        }
        deleted
    }

    suspend fun getStorageInfo(): StorageInfoDto = withContext(Dispatchers.IO) {
        // Combines the media row count with what the storage manager reports.
        storageManager.getStorageInfo(mediaDao.count())
    }

    suspend fun getAllPlaylists(): List<PlaylistDto> = withContext(Dispatchers.IO) {
        playlistDao.getAllWithItems().map { it.toDto() }
    }

    suspend fun getPlaylistById(id: String): PlaylistDto? = withContext(Dispatchers.IO) {
        playlistDao.getWithItemsById(id)?.toDto()
    }

    suspend fun createPlaylist(request: CreatePlaylistRequest): PlaylistDto = withContext(Dispatchers.IO) {
        createPlaylistBody(request)
    }

    suspend fun updatePlaylist(id: String, request: UpdatePlaylistRequest): PlaylistDto? =
        withContext(Dispatchers.IO) {
            // Unknown ids return null; every request field is optional and falls back to the
            // stored value.
            val existing = playlistDao.getById(id) ?: return@withContext null
            // The name is trimmed and cut to 80 characters; a blank name such as "   " trims to ""
            // and fails the require below with IllegalArgumentException.
            val newName = request.name?.trim()?.take(80) ?: existing.name
            require(newName.isNotEmpty()) { "O nome da playlist é obrigatório." }
            // A clear flag beats any new value; a given date passes through validateDateOrNull,
            // and an absent one keeps the stored date. The end date below follows the same rule.
            val newStartDate = when {
                request.clearScheduleDates -> null
                request.startDate != null -> ScheduleResolver.validateDateOrNull(request.startDate)
                else -> existing.startDate
            }
            val newEndDate = when {
                request.clearScheduleDates -> null
                request.endDate != null -> ScheduleResolver.validateDateOrNull(request.endDate)
                else -> existing.endDate
            }
            // Only enforced when both dates are set, so a range open on either side passes; a
            // start after the end throws IllegalArgumentException.
            if (newStartDate != null && newEndDate != null) {
                require(newStartDate <= newEndDate) { "A data final deve ser igual ou posterior à data inicial." }
            }
            // Priority is clamped to -100..999, so a request of 5000 is stored as 999 and -500 as
            // -100; times follow the same clear-then-validate-then-keep rule as dates, and the day
            // mask is normalized before storing.
            val updated = existing.copy(
                name = newName,
                isEnabled = request.isEnabled ?: existing.isEnabled,
                isDefaultFallback = request.isDefaultFallback ?: existing.isDefaultFallback,
                priority = (request.priority ?: existing.priority).coerceIn(-100, 999),
                startDate = newStartDate,
                endDate = newEndDate,
                startTime = when {
                    request.clearScheduleTimes -> null
                    request.startTime != null -> ScheduleResolver.validateTimeOrNull(request.startTime)
                    else -> existing.startTime
                },
                endTime = when {
                    request.clearScheduleTimes -> null
                    request.endTime != null -> ScheduleResolver.validateTimeOrNull(request.endTime)
                    else -> existing.endTime
                },
                daysOfWeekMask = request.daysOfWeekMask?.let { DayOfWeekMask.normalize(it) } ?: existing.daysOfWeekMask,
                loopMode = request.loopMode?.name ?: existing.loopMode,
                updatedAt = System.currentTimeMillis(),
            )
            // The write runs in a transaction; the playlist is read again afterwards so the result
            // reflects what was stored, and is null if the row disappeared meanwhile.
            database.withTransaction { UpdatePlaylistBlock(updated, this@SignageRepository).invoke() }
            playlistDao.getWithItemsById(id)?.toDto()
        }

    suspend fun deletePlaylist(id: String): Boolean = withContext(Dispatchers.IO) {
        // True only when at least one row was deleted.
        playlistDao.deletePlaylistById(id) > 0
    }

    suspend fun duplicatePlaylist(id: String): PlaylistDto? = withContext(Dispatchers.IO) {
        val original = playlistDao.getWithItemsById(id) ?: return@withContext null
        val now = System.currentTimeMillis()
        // The copy gets a fresh id and both timestamps set to now, and isDefaultFallback is always
        // false, so duplicating never yields a second fallback; a 78-character name plus "
        // (Cópia)" is cut to 80 characters, losing most of the suffix.
        val newPlaylist = original.playlist.copy(
            id = UUID.randomUUID().toString(),
            name = "${original.playlist.name} (Cópia)".take(80),
            isDefaultFallback = false,
            createdAt = now,
            updatedAt = now,
        )
        // Items are sorted by their old position and renumbered from zero with fresh ids, so
        // positions 0, 3, 7 become 0, 1, 2 in the copy.
        val items = original.items
            .sortedBy { it.item.position }
            .mapIndexed { index, item ->
                item.item.copy(
                    id = UUID.randomUUID().toString(),
                    playlistId = newPlaylist.id,
                    position = index,
                )
            }
        database.withTransaction { duplicatePlaylistBlock(newPlaylist, items) }
        playlistDao.getWithItemsById(newPlaylist.id)?.toDto()
    }

    suspend fun addItemToPlaylist(
        playlistId: String,
        request: AddPlaylistItemRequest,
    ): PlaylistDto? = withContext(Dispatchers.IO) {
        // An unknown playlist returns null, but an unknown media id throws
        // IllegalArgumentException through require.
        val playlist = playlistDao.getById(playlistId) ?: return@withContext null
        val media = mediaDao.getById(request.mediaId)
        require(media != null) { "Mídia não encontrada." }
        // A null duration stays null; a given one is clamped, e.g. 0 becomes 1 and 5000 becomes
        // 3600.
        val duration = request.durationSec?.coerceIn(1, 3600)
        database.withTransaction { addItemToPlaylistTransaction(playlistId, request, duration, playlist) }
        playlistDao.getWithItemsById(playlistId)?.toDto()
    }

    suspend fun updatePlaylistItem(
        itemId: String,
        request: UpdatePlaylistItemRequest,
    ): PlaylistDto? = withContext(Dispatchers.IO) {
        // Returns null when either the item or its owning playlist is missing.
        val existing = playlistDao.getItemById(itemId) ?: return@withContext null
        val playlist = playlistDao.getById(existing.playlistId) ?: return@withContext null
        // Clearing the override wins over a new value; a new duration is clamped to 1..3600, and
        // no value keeps the stored one.
        val newDuration = when {
            request.clearDurationOverride -> null
            request.durationSec != null -> request.durationSec.coerceIn(1, 3600)
            else -> existing.durationSec
        }
        // The scale override is stored as the enum name, with null meaning the item uses the
        // default scale mode.
        val newScale = when {
            request.clearScaleOverride -> null
            request.scaleModeOverride != null -> request.scaleModeOverride.name
            else -> existing.scaleModeOverride
        }
        database.withTransaction {
            UpdatePlaylistItemBlock(this@SignageRepository, existing, newDuration, newScale, request, playlist).invoke()
        }
        playlistDao.getWithItemsById(existing.playlistId)?.toDto()
    }

    suspend fun deletePlaylistItem(itemId: String): PlaylistDto? = withContext(Dispatchers.IO) {
        val existing = playlistDao.getItemById(itemId) ?: return@withContext null
        val playlist = playlistDao.getById(existing.playlistId) ?: return@withContext null
        // Both the item and its playlist are looked up before the transaction; the playlist read
        // afterwards is the one the item belonged to.
        database.withTransaction { deletePlaylistItemBlock(itemId, existing, playlist) }
        playlistDao.getWithItemsById(existing.playlistId)?.toDto()
    }

    suspend fun reorderPlaylistItems(
        playlistId: String,
        orderedItemIds: List<String>,
    ): PlaylistDto? = withContext(Dispatchers.IO) {
        val playlist = playlistDao.getById(playlistId) ?: return@withContext null
        val existingItems = playlistDao.getItemsByPlaylist(playlistId)
        val existingById = existingItems.associateBy { it.id }
        // Every existing item ends up in reordered exactly once, with positions 0..n-1 and no
        // gaps.
        val reordered = mutableListOf<PlaylistItemEntity>()
        val seen = mutableSetOf<String>()

        // Requested ids come first; unknown and duplicate ids are skipped.
        orderedItemIds.forEach { id ->
            existingById[id]?.let { item ->
                if (seen.add(id)) {
                    // reordered.size before the add is the next free position. With items [a, b,
                    // c] and a request [c, x, c], c gets 0, x is unknown and the second c is a
                    // duplicate, then a gets 1 and b gets 2.
                    reordered.add(item.copy(position = reordered.size))
                }
            }
        }
        // Items not mentioned in the request keep their current order at the end.
        existingItems.forEach { item ->
            if (seen.add(item.id)) {
                reordered.add(item.copy(position = reordered.size))
            }
        }

        // The full renumbered list is written in one transaction, so readers never see a
        // half-applied order.
        database.withTransaction {
            ReorderPlaylistItemsBlock(this@SignageRepository, reordered, playlist).invoke()
        }
        playlistDao.getWithItemsById(playlistId)?.toDto()
    }

    suspend fun updateSettings(request: UpdateSettingsRequest): DisplaySettingsDto =
        // Read and written in one transaction, so a PIN change saved meanwhile is not reverted.
        database.withTransaction {
            // getSettingsEntity runs inside the transaction, so seeding and reading share it with
            // the upsert.
            val current = getSettingsEntity()
            // Each field keeps its stored value when the request omits it, and numbers are
            // clamped: an image duration of 1 becomes 2, a transition of 5000 ms becomes 2000, a
            // volume of 1.5 becomes 1.0 and port 80 becomes 1024.
            val updated = current.copy(
                rotationDegrees = request.rotationDegrees?.let { RotationDegrees.normalize(it) } ?: current.rotationDegrees,
                defaultScaleMode = request.defaultScaleMode?.name ?: current.defaultScaleMode,
                defaultImageDurationSec = (request.defaultImageDurationSec ?: current.defaultImageDurationSec).coerceIn(2, 3600),
                transitionType = request.transitionType?.name ?: current.transitionType,
                transitionDurationMs = (request.transitionDurationMs ?: current.transitionDurationMs).coerceIn(0, 2000),
                videoMuted = request.videoMuted ?: current.videoMuted,
                videoVolume = (request.videoVolume ?: current.videoVolume).coerceIn(0f, 1f),
                standbyMode = request.standbyMode?.name ?: current.standbyMode,
                serverPort = (request.serverPort ?: current.serverPort).coerceIn(1024, 65535),
                autoStartOnBoot = request.autoStartOnBoot ?: current.autoStartOnBoot,
                updatedAt = System.currentTimeMillis(),
            )
            settingsDao.upsert(updated)
            updated.toDto()
        }

    suspend fun cycleRotation(): DisplaySettingsDto {
        // The next rotation is computed from the current row and then written through
        // updateSettings, so the same normalization applies.
        val current = getSettingsEntity()
        val nextRotation = RotationDegrees.next(current.rotationDegrees)
        return updateSettings(
            UpdateSettingsRequest(rotationDegrees = nextRotation)
        )
    }

    suspend fun cycleScaleMode(): DisplaySettingsDto {
        val current = getSettingsEntity()
        val currentMode = parseScaleMode(current.defaultScaleMode)
        // Cycles CONTAIN to COVER to STRETCH and back; an unparsable stored value reads as
        // CONTAIN, so it moves to COVER.
        val nextMode = when (currentMode) {
            ScaleMode.CONTAIN -> ScaleMode.COVER
            ScaleMode.COVER -> ScaleMode.STRETCH
            ScaleMode.STRETCH -> ScaleMode.CONTAIN
        }
        return updateSettings(UpdateSettingsRequest(defaultScaleMode = nextMode))
    }

    suspend fun updatePin(request: PinUpdateRequest): DisplaySettingsDto =
        // Read and written in one transaction, so a settings change saved meanwhile is not reverted.
        database.withTransaction {
            val current = getSettingsEntity()
            // While a PIN is enabled, any change, including switching it off, needs the current
            // PIN; a missing currentPin is checked as an empty string.
            if (current.pinEnabled) {
                if (!PinHasher.verifyPin(request.currentPin.orEmpty(), current.pinSalt, current.pinHash)) {
                    throw IllegalArgumentException("PIN atual incorreto.")
                }
            }
            val updated = if (request.enabled) {
                // The new PIN is trimmed; an empty result means the stored hash and salt are
                // reused.
                val newPin = request.newPin?.trim().orEmpty()
                val hashed = if (newPin.isNotEmpty()) {
                    PinHasher.hashPin(newPin)
                } else {
                    // Without a new PIN the stored one is kept, so it must exist.
                    require(!current.pinHash.isNullOrBlank() && !current.pinSalt.isNullOrBlank()) {
                        "Informe um PIN numérico de 4 a 8 dígitos."
                    }
                    null
                }
                current.copy(
                    pinEnabled = true,
                    pinSalt = hashed?.salt ?: current.pinSalt,
                    pinHash = hashed?.hash ?: current.pinHash,
                    updatedAt = System.currentTimeMillis(),
                )
            } else {
                // Disabling clears both salt and hash, so enabling again later without a new PIN
                // fails the require above.
                current.copy(
                    pinEnabled = false,
                    pinSalt = null,
                    pinHash = null,
                    updatedAt = System.currentTimeMillis(),
                )
            }
            settingsDao.upsert(updated)
            updated.toDto()
        }

    suspend fun verifyPin(pin: String): Boolean = withContext(Dispatchers.IO) {
        val current = getSettingsEntity()
        // With the PIN disabled, any input, even an empty string, is accepted.
        if (!current.pinEnabled) return@withContext true
        PinHasher.verifyPin(pin, current.pinSalt, current.pinHash)
    }

    suspend fun isPinEnabled(): Boolean = getSettingsEntity().pinEnabled

    /**
     * These internal overloads expose the private extension mappers to other code in the module.
     */
    internal fun toDto(entity: MediaAssetEntity): MediaAssetDto = entity.toDto()
    internal fun toDto(entity: PlaylistWithItems): PlaylistDto = entity.toDto()
    internal fun toDto(entity: DisplaySettingsEntity): DisplaySettingsDto = entity.toDto()

    /**
     * The file URL is built from the asset id, not the stored file name.
     */
    private fun MediaAssetEntity.toDto(): MediaAssetDto = MediaAssetDto(
        id = id,
        originalName = originalName,
        fileName = fileName,
        mimeType = mimeType,
        mediaType = runCatching { MediaType.valueOf(mediaType) }.getOrDefault(MediaType.IMAGE),
        sizeBytes = sizeBytes,
        width = width,
        height = height,
        durationMs = durationMs,
        createdAt = createdAt,
        fileUrl = "/api/media/$id/file",
    )

    /**
     * An override string that matches no ScaleMode becomes CONTAIN rather than null.
     */
    private fun PlaylistItemWithMedia.toDto(): PlaylistItemDto = PlaylistItemDto(
        id = item.id,
        playlistId = item.playlistId,
        mediaId = item.mediaId,
        position = item.position,
        durationSec = item.durationSec,
        scaleModeOverride = item.scaleModeOverride?.let { parseScaleMode(it) },
        isEnabled = item.isEnabled,
        media = media.toDto(),
    )

    /**
     * Items are sorted by position so the DTO order does not depend on the order the query
     * returned; an unknown loop mode becomes LOOP.
     */
    private fun PlaylistWithItems.toDto(): PlaylistDto = PlaylistDto(
        id = playlist.id,
        name = playlist.name,
        isEnabled = playlist.isEnabled,
        isDefaultFallback = playlist.isDefaultFallback,
        priority = playlist.priority,
        startDate = playlist.startDate,
        endDate = playlist.endDate,
        startTime = playlist.startTime,
        endTime = playlist.endTime,
        daysOfWeekMask = playlist.daysOfWeekMask,
        loopMode = runCatching { LoopMode.valueOf(playlist.loopMode) }.getOrDefault(LoopMode.LOOP),
        createdAt = playlist.createdAt,
        updatedAt = playlist.updatedAt,
        items = items
            .sortedBy { it.item.position }
            .map { it.toDto() },
    )

    /**
     * Rotation is normalized on read as well, so a stored value outside the allowed set is still
     * reported normalized; unknown transition and standby names fall back to FADE and CLOCK_QR.
     */
    private fun DisplaySettingsEntity.toDto(): DisplaySettingsDto = DisplaySettingsDto(
        rotationDegrees = RotationDegrees.normalize(rotationDegrees),
        defaultScaleMode = parseScaleMode(defaultScaleMode),
        defaultImageDurationSec = defaultImageDurationSec,
        transitionType = runCatching { TransitionType.valueOf(transitionType) }.getOrDefault(TransitionType.FADE),
        transitionDurationMs = transitionDurationMs,
        videoMuted = videoMuted,
        videoVolume = videoVolume,
        standbyMode = runCatching { StandbyMode.valueOf(standbyMode) }.getOrDefault(StandbyMode.CLOCK_QR),
        serverPort = serverPort,
        pinEnabled = pinEnabled,
        autoStartOnBoot = autoStartOnBoot,
        updatedAt = updatedAt,
    )

    /**
     * valueOf is case-sensitive, so any name that does not match exactly, including a lowercase
     * one, becomes CONTAIN.
     */
    private fun parseScaleMode(raw: String): ScaleMode =
        runCatching { ScaleMode.valueOf(raw) }.getOrDefault(ScaleMode.CONTAIN)
}
