/*
 * Stock transfer of one product between two warehouses; quantity and receivedQty are Longs
 * defaulting to 0, other fields nullable.
 */
package com.seldaro.core.feature.inventory.transferOrder.model

import kotlinx.serialization.Serializable

@Serializable
data class TransferOrder(
    val id: String? = null,
    val businessId: String? = null,
    val fromWarehouseId: String? = null,
    val toWarehouseId: String? = null,
    val productId: String? = null,
    val quantity: Long = 0,
    val receivedQty: Long = 0,
    val status: String? = null,
)
