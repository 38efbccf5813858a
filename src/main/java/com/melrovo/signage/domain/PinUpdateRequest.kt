/*
 * Request body that switches PIN protection, with optional current and new PINs.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
data class PinUpdateRequest(
    val enabled: Boolean,
    val currentPin: String? = null,
    val newPin: String? = null
)
