package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/**
 * How a playlist repeats: LOOP starts over, ONCE stops after the last item, SHUFFLE reshuffles
 * each round. Stored and serialized by constant name.
 */
@Serializable
enum class LoopMode {
    LOOP,
    ONCE,
    SHUFFLE
}
