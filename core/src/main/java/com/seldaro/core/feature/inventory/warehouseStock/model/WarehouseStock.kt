/*
 * Stock of one product in one warehouse, with available quantity and minimum level as Longs
 * defaulting to 0.
 */
package com.seldaro.core.feature.inventory.warehouseStock.model

import kotlinx.serialization.Serializable

@Serializable
data class WarehouseStock(
    val id: String? = null,
    val warehouseId: String? = null,
    val productId: String? = null,
    val availableQty: Long = 0,
    val minStockLevel: Long = 0,
)
