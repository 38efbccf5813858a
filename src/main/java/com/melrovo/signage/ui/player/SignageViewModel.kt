/*
 * Drives a signage player by combining repository settings and playlists with a clock tick,
 * choosing the active playlist through ScheduleResolver, and playing its items from a queue with a
 * current index. Every path that changes playback updates uiState first and then calls
 * publishLiveStatus, so the command bus mirrors the screen. The collector, the auto-advance timer,
 * remote commands and UI calls all change the same queue fields: activeQueue, currentQueueIndex,
 * activeLoopMode and onceFinished. Each shown item gets at most one auto-advance job, which is
 * cancelled and replaced whenever the item or the pause state changes.
 */
package com.melrovo.signage.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melrovo.signage.data.repository.SignageRepository
import com.melrovo.signage.domain.DisplaySettingsDto
import com.melrovo.signage.domain.LoopMode
import com.melrovo.signage.domain.MediaType
import com.melrovo.signage.domain.PlaybackStatusSnapshot
import com.melrovo.signage.domain.PlaylistDto
import com.melrovo.signage.domain.PlaylistItemDto
import com.melrovo.signage.domain.SchedulablePlaylist
import com.melrovo.signage.domain.ScheduleResolver
import com.melrovo.signage.server.NetworkUtils
import com.melrovo.signage.server.PlaybackCommand
import com.melrovo.signage.server.PlaybackCommandBus
import java.time.LocalDateTime
import java.util.Collections
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SignageViewModel(
    internal val repository: SignageRepository,
    private val commandBus: PlaybackCommandBus
) : ViewModel() {

    private val _uiState = MutableStateFlow(SignageUiState())
    val uiState: StateFlow<SignageUiState> = _uiState.asStateFlow()

    /**
     * Each new LocalDateTime differs from the last one, so every tick emits and forces the combine
     * below to resolve the schedule again, even when settings and playlists have not changed.
     */
    private val scheduleTick = MutableStateFlow(LocalDateTime.now())

    private var activePlaylistId: String? = null
    /**
     * This is the order actually played, which for SHUFFLE differs from the playlist order;
     * currentQueueIndex always indexes into this list.
     */
    private var activeQueue: List<PlaylistItemDto> = emptyList()
    private var currentQueueIndex: Int = 0
    private var activeLoopMode = LoopMode.LOOP
    private var advanceTimerJob: Job? = null
    /**
     * This is set only when an automatic advance passes the end of a ONCE queue; while it is true,
     * applyResolvedPlaylist shows no item until the playlist or loop mode changes, or nextItem or
     * previousItem is called.
     */
    private var onceFinished: Boolean = false
    private var backHintJob: Job? = null

    init {
        // Port 8080 is used only until the first settings emission supplies settings.serverPort.
        refreshNetworkInfo(8080)
        startScheduleTicker()
        observeDataSources()
        observeRemoteCommands()
    }

    private fun startScheduleTicker() {
        viewModelScope.launch {
            while (isActive) {
                // The 10-second period controls how fast schedule boundaries are noticed, and it
                // also re-reads the IP address in case the network changed.
                delay(10_000)
                scheduleTick.value = LocalDateTime.now()
                refreshNetworkInfo(_uiState.value.settings.serverPort)
            }
        }
    }

    private fun observeDataSources() {
        viewModelScope.launch {
            combine(
                repository.observeSettings(),
                repository.observePlaylists(),
                scheduleTick
            ) { settings, playlists, now -> Triple(settings, playlists, now) }
                .collect { (settings, playlists, now) ->
                    val ip = NetworkUtils.getLocalIpAddress()
                    val serverUrl = NetworkUtils.buildServerUrl(ip, settings.serverPort)
                    // Only enabled items whose media file exists locally are playable
                    val validItemsByPlaylist = playlists.associate { playlist ->
                        val validItems = playlist.items.filter { item ->
                            item.isEnabled && repository.resolveMediaFile(item.media.fileName) != null
                        }
                        playlist.id to validItems
                    }
                    // The resolver receives hasPlayableItems, so it can tell when a playlist has
                    // only disabled items or missing files.
                    val resolved = ScheduleResolver.resolveActivePlaylist(
                        playlists = playlists.map { playlist ->
                            SchedulablePlaylist(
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
                                loopMode = playlist.loopMode,
                                updatedAt = playlist.updatedAt,
                                hasPlayableItems = validItemsByPlaylist[playlist.id]?.isNotEmpty() == true
                            )
                        },
                        now = now
                    )
                    // The resolver returns a SchedulablePlaylist, so the full PlaylistDto is
                    // looked up again by id.
                    val activePlaylist = resolved?.let { selected ->
                        playlists.find { it.id == selected.id }
                    }
                    val validItems = activePlaylist?.let { validItemsByPlaylist[it.id] } ?: emptyList()
                    applyResolvedPlaylist(
                        settings = settings,
                        ip = ip,
                        url = serverUrl,
                        playlist = activePlaylist,
                        validItems = validItems
                    )
                }
        }
    }

    internal fun applyResolvedPlaylist(
        settings: DisplaySettingsDto,
        ip: String,
        url: String,
        playlist: PlaylistDto?,
        validItems: List<PlaylistItemDto>
    ) {
        if (playlist != null && validItems.isNotEmpty()) {
            val playlistChanged = playlist.id != activePlaylistId
            val loopModeChanged = playlist.loopMode != activeLoopMode
            val previousItemId = activeQueue.getOrNull(currentQueueIndex)?.id
            // Same playlist and mode: keep playing the current item. Example: queue [A,B,C] at
            // index 1 (B) in LOOP, new valid items [A,C,B,D] → the queue becomes [A,C,B,D] and the
            // index becomes 2, so B continues.
            if (!playlistChanged && !loopModeChanged) {
                val validById = validItems.associateBy { it.id }
                val currentPresent = previousItemId != null && validById.containsKey(previousItemId)
                activeQueue = when {
                    // Keep the existing shuffle order and append newly added items in random order
                    playlist.loopMode == LoopMode.SHUFFLE && currentPresent -> {
                        // Items are taken from validById, so edited fields such as duration are
                        // applied while the old shuffle order is kept; items that were removed
                        // drop out here.
                        val heldOverOrder = activeQueue.mapNotNull { validById[it.id] }
                        val newlyAdded = validItems.filterNot { item ->
                            heldOverOrder.any { it.id == item.id }
                        }.shuffled()
                        heldOverOrder + newlyAdded
                    }
                    else -> validItems
                }
                // If the previous item is no longer valid, playback restarts at index 0 instead of
                // keeping a position that may now point elsewhere.
                currentQueueIndex = when {
                    currentPresent -> activeQueue.indexOfFirst { it.id == previousItemId }
                        .coerceAtLeast(0)
                    else -> 0
                }
            } else {
                // A new playlist or loop mode discards the old position and any finished ONCE
                // state, then builds a fresh queue.
                activePlaylistId = playlist.id
                activeLoopMode = playlist.loopMode
                onceFinished = false
                activeQueue = buildQueue(validItems, playlist.loopMode, null)
                currentQueueIndex = 0
            }

            // A finished ONCE run keeps a blank screen here, because otherwise the next tick would
            // show the last item again.
            if (onceFinished) {
                _uiState.update {
                    it.copy(
                        settings = settings,
                        activePlaylist = playlist,
                        currentItem = null,
                        mediaFile = null,
                        currentIndex = currentQueueIndex,
                        totalItems = activeQueue.size,
                        ip = ip,
                        serverUrl = url
                    )
                }
                publishLiveStatus()
                return
            }

            val item = activeQueue.getOrNull(currentQueueIndex)
            val file = item?.let { repository.resolveMediaFile(it.media.fileName) }
            val prev = _uiState.value
            // The timer restarts only when the item or an effective duration changes. Without this
            // check, the 10-second tick would reset the timer every time, and an image lasting
            // longer than 10 s would never advance.
            val itemChanged = item?.id != prev.currentItem?.id ||
                item?.durationSec != prev.currentItem?.durationSec ||
                settings.defaultImageDurationSec != prev.settings.defaultImageDurationSec
            _uiState.update {
                it.copy(
                    settings = settings,
                    activePlaylist = playlist,
                    currentItem = item,
                    mediaFile = file,
                    currentIndex = currentQueueIndex,
                    totalItems = activeQueue.size,
                    ip = ip,
                    serverUrl = url
                )
            }
            publishLiveStatus()
            if (itemChanged || playlistChanged) {
                scheduleAutoAdvanceIfNeeded()
            }
        } else {
            // No resolvable playlist, or no playable items: stop the timer and clear all queue
            // state, so a later playlist starts fresh.
            advanceTimerJob?.cancel()
            activePlaylistId = null
            activeQueue = emptyList()
            currentQueueIndex = 0
            onceFinished = false
            _uiState.update { it.copy(
                settings = settings,
                activePlaylist = null,
                currentItem = null,
                mediaFile = null,
                currentIndex = 0,
                totalItems = 0,
                ip = ip,
                serverUrl = url
            ) }
            publishLiveStatus()
        }
    }

    /**
     * Non-shuffle modes and queues of 0 or 1 items are returned unchanged. applyResolvedPlaylist
     * passes null for lastPlayedId because a new queue has no previous item.
     */
    private fun buildQueue(
        items: List<PlaylistItemDto>,
        loopMode: LoopMode,
        lastPlayedId: String?
    ): List<PlaylistItemDto> {
        if (loopMode != LoopMode.SHUFFLE || items.size <= 1) return items
        val shuffled = items.shuffled().toMutableList()
        // Avoid repeating the last played item right after a reshuffle
        if (lastPlayedId != null && shuffled.first().id == lastPlayedId && shuffled.size > 1) {
            Collections.swap(shuffled, 0, 1)
        }
        return shuffled
    }

    private fun scheduleAutoAdvanceIfNeeded() {
        // Any pending timer is cancelled first, so each item has at most one active advance job.
        advanceTimerJob?.cancel()
        val state = _uiState.value
        val item = state.currentItem ?: return
        if (state.isPaused) return
        val duration = when (item.media.mediaType) {
            // An image without its own duration uses the settings default, with a floor of 2 s.
            // Example: durationSec null, default 1 → 2 s.
            MediaType.IMAGE -> (item.durationSec ?: state.settings.defaultImageDurationSec).coerceAtLeast(2)
            // A video gets a timer only if it has a positive durationSec; otherwise the elvis
            // returns early and onVideoEnded drives the advance.
            MediaType.VIDEO -> item.durationSec?.takeIf { it > 0 }
        } ?: return

        advanceTimerJob = viewModelScope.launch {
            delay(duration * 1000L)
            advanceNext(auto = true)
        }
    }

    fun onVideoEnded() {
        val state = _uiState.value
        // The end event is ignored while paused, and also when the state reports
        // isSingleVideoSeamlessLoop, so that loop is not interrupted by advances.
        if (!state.isPaused && !state.isSingleVideoSeamlessLoop) advanceNext(auto = true)
    }

    fun onMediaPlaybackError() {
        // With one item or none there is nothing else to skip to, so a failing item stays on
        // screen.
        if (activeQueue.size <= 1) return
        advanceTimerJob?.cancel()
        advanceTimerJob = viewModelScope.launch {
            // The 1.5 s delay keeps an error visible briefly and stops a run of broken files from
            // cycling instantly.
            delay(1_500)
            advanceNext(auto = true)
        }
    }

    /**
     * Clearing onceFinished lets a manual next start a finished ONCE queue again; the index is
     * still at the last item, so advanceNext wraps it to 0.
     */
    fun nextItem() { onceFinished = false; advanceNext(auto = false) }

    fun previousItem() {
        if (activeQueue.isEmpty()) return
        onceFinished = false
        // Going back from the first item wraps to the last one, for every loop mode.
        currentQueueIndex = if (currentQueueIndex <= 0) activeQueue.lastIndex else currentQueueIndex - 1
        emitCurrentQueueItem()
    }

    internal fun advanceNext(auto: Boolean) {
        if (activeQueue.isEmpty()) return
        val nextIndex = currentQueueIndex + 1
        // Past the end, only an automatic advance in ONCE mode stops playback; a manual next
        // always wraps to the start.
        if (nextIndex >= activeQueue.size) {
            if (auto && activeLoopMode == LoopMode.ONCE) {
                onceFinished = true
                advanceTimerJob?.cancel()
                _uiState.update { it.copy(currentItem = null, mediaFile = null) }
                publishLiveStatus()
                return
            }
            if (activeLoopMode == LoopMode.SHUFFLE && activeQueue.size > 1) {
                val lastId = activeQueue.getOrNull(currentQueueIndex)?.id
                // SHUFFLE reshuffles at each wrap and passes the item just played, so buildQueue
                // can avoid repeating it first.
                activeQueue = buildQueue(activeQueue, LoopMode.SHUFFLE, lastId)
            }
            currentQueueIndex = 0
        } else {
            currentQueueIndex = nextIndex
        }
        emitCurrentQueueItem()
    }

    private fun emitCurrentQueueItem() {
        val item = activeQueue.getOrNull(currentQueueIndex)
        val file = item?.let { repository.resolveMediaFile(it.media.fileName) }
        _uiState.update {
            it.copy(
                currentItem = item,
                mediaFile = file,
                currentIndex = currentQueueIndex,
                totalItems = activeQueue.size,
                playbackNonce = it.playbackNonce + 1
            )
        }
        publishLiveStatus()
        scheduleAutoAdvanceIfNeeded()
    }

    /**
     * Pausing cancels the pending advance, and resuming starts a full new duration rather than the
     * time that was left.
     */
    fun togglePause() {
        val newValue = !_uiState.value.isPaused
        _uiState.update { it.copy(isPaused = newValue) }
        if (newValue) advanceTimerJob?.cancel() else scheduleAutoAdvanceIfNeeded()
        publishLiveStatus()
    }

    fun toggleOverlay() {
        val show = !_uiState.value.isOverlayVisible
        // Network info is re-read only when the overlay is about to appear, so it shows a current
        // address.
        if (show) refreshNetworkInfo(_uiState.value.settings.serverPort)
        _uiState.update { it.copy(isOverlayVisible = show) }
        publishLiveStatus()
    }

    fun showOverlay() {
        refreshNetworkInfo(_uiState.value.settings.serverPort)
        _uiState.update { it.copy(isOverlayVisible = true) }
        publishLiveStatus()
    }

    fun hideOverlay() {
        _uiState.update { it.copy(isOverlayVisible = false) }
        publishLiveStatus()
    }

    fun cycleRotation() {
        // No state is changed here; a new rotation or scale mode reaches uiState only when
        // repository.observeSettings emits.
        viewModelScope.launch { repository.cycleRotation() }
    }

    fun cycleScaleMode() {
        viewModelScope.launch { repository.cycleScaleMode() }
    }

    fun showBackExitHint() {
        // Cancelling the earlier job means repeated presses keep the hint visible for 2 s after
        // the last press.
        backHintJob?.cancel()
        _uiState.update { it.copy(isBackExitHintVisible = true) }
        backHintJob = viewModelScope.launch {
            delay(2_000)
            _uiState.update { it.copy(isBackExitHintVisible = false) }
        }
    }

    internal fun refreshNetworkInfo(port: Int) {
        val ip = NetworkUtils.getLocalIpAddress()
        // This updates only ip and serverUrl; settings.serverPort keeps its value until the
        // settings flow emits again.
        _uiState.update { it.copy(ip = ip, serverUrl = NetworkUtils.buildServerUrl(ip, port)) }
    }

    private fun observeRemoteCommands() {
        viewModelScope.launch {
            commandBus.commands.collect { command ->
                when (command) {
                    PlaybackCommand.Next -> nextItem()
                    PlaybackCommand.Previous -> previousItem()
                    PlaybackCommand.TogglePause -> togglePause()
                    PlaybackCommand.ToggleOverlay -> toggleOverlay()
                    // These two commands are not handled by this view model.
                    PlaybackCommand.OpenHomeSettings -> Unit
                    PlaybackCommand.OpenOverlayPermission -> Unit
                    is PlaybackCommand.RestartServer -> refreshNetworkInfo(command.newPort)
                }
            }
        }
    }

    private fun publishLiveStatus() {
        // The snapshot is built from the current uiState, so it is correct only when called after
        // the state update. isPlaying is false while paused and also when no item is shown.
        val state = _uiState.value
        commandBus.updateStatus(
            PlaybackStatusSnapshot(
                isPlaying = state.currentItem != null && !state.isPaused,
                isPaused = state.isPaused,
                isOverlayVisible = state.isOverlayVisible,
                activePlaylistId = state.activePlaylist?.id,
                activePlaylistName = state.activePlaylist?.name,
                currentItemId = state.currentItem?.id,
                currentItemName = state.currentItem?.media?.originalName,
                currentMediaType = state.currentItem?.media?.mediaType,
                currentIndex = state.currentIndex,
                totalItems = state.totalItems
            )
        )
    }

    /**
     * The requested modelClass is ignored, so the unchecked cast is correct only when this factory
     * is asked for SignageViewModel.
     */
    class Factory(
        private val repository: SignageRepository,
        private val commandBus: PlaybackCommandBus
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SignageViewModel(repository, commandBus) as T
        }
    }
}
