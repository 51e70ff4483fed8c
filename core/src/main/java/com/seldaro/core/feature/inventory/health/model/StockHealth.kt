/*
 * One product's stock status for a business; every field is nullable and defaults to null.
 */
package com.seldaro.core.feature.inventory.health.model

import kotlinx.serialization.Serializable

@Serializable
data class StockHealth(
    val id: String? = null,
    val businessId: String? = null,
    val productId: String? = null,
    val status: String? = null,
)
