/*
 * Serializable set of two transition kinds: a fade, or none at all.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
enum class TransitionType {
    FADE, NONE
}
