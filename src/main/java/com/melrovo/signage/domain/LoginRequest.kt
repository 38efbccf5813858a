/*
 * Wraps a single PIN string in a kotlinx-serializable request payload.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val pin: String)
