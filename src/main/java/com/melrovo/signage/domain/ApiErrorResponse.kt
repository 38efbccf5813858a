/*
 * Holds an error's code and message as two serializable strings, both required.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorResponse(
    val code: String,
    val message: String,
)
