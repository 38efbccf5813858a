/*
 * Serializable success reply defaulting to ok true and message OK.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
data class ActionOkResponse(
    val ok: Boolean = true,
    val message: String = "OK"
)
