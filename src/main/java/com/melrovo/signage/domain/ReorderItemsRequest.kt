/*
 * Serializable request body that carries a list of playlist item ids.
 */
package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

@Serializable
data class ReorderItemsRequest(val itemIds: List<String>)
