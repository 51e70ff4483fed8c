/*
 * A batch quantity for one product in one store. Every field is nullable except quantity, a Long
 * that defaults to 0.
 */
package com.seldaro.core.feature.inventory.batch.model

import kotlinx.serialization.Serializable

@Serializable
data class InventoryBatch(
    val id: String? = null,
    val businessId: String? = null,
    val storeId: String? = null,
    val productId: String? = null,
    val batchNumber: String? = null,
    val quantity: Long = 0,
)
