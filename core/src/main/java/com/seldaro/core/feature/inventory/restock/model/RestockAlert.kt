/*
 * Restock alert for a business's product; all three fields default to null.
 */
package com.seldaro.core.feature.inventory.restock.model

import kotlinx.serialization.Serializable

@Serializable
data class RestockAlert(
    val id: String? = null,
    val businessId: String? = null,
    val productId: String? = null,
)
