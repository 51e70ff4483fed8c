/*
 * Catalogue tag scoped to business, store and user; id is nullable, the rest default to empty
 * strings.
 */
package com.seldaro.core.feature.inventory.tag.model

import kotlinx.serialization.Serializable

@Serializable
data class Tag(
    val id: String? = null,
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)
