/*
 * Carries pinEnabled and authenticated as serializable flags; decoding fails if either is missing.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
data class AuthStatusResponse(
    val pinEnabled: Boolean,
    val authenticated: Boolean,
)
