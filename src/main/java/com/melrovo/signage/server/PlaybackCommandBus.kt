/*
 * Pairs a fire-and-forget command stream with a latest-value status holder, so controllers send
 * commands while the player publishes snapshots that observers read.
 */
package com.melrovo.signage.server

import com.melrovo.signage.domain.PlaybackStatusSnapshot
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class PlaybackCommandBus {
    private val _commands = MutableSharedFlow<PlaybackCommand>(
        replay = 0,
        extraBufferCapacity = 16
    )
    val commands: SharedFlow<PlaybackCommand> = _commands.asSharedFlow()

    fun send(command: PlaybackCommand) {
        // tryEmit never suspends, so with no subscriber the command is discarded, and with sixteen
        // buffered commands waiting it returns false and this one is dropped.
        _commands.tryEmit(command)
    }

    private val _status = MutableStateFlow(PlaybackStatusSnapshot())
    val status: StateFlow<PlaybackStatusSnapshot> = _status.asStateFlow()

    fun updateStatus(snapshot: PlaybackStatusSnapshot) {
        // Equal snapshots are conflated by StateFlow, so collectors see only changes.
        _status.value = snapshot
    }
}
