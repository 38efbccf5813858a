package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/** The session token to send back as X-Auth-Token. */
@Serializable
data class LoginResponse(val token: String)
