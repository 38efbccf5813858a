/*
 * Reply to a PIN update, with the resulting display settings and an optional token.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
data class PinUpdateResponse(
    val settings: DisplaySettingsDto,
    val token: String? = null
)
