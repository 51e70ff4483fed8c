/*
 * Request and response shapes for warehouse stock rows: create, update, delete, fetch one by id,
 * and list by warehouse or by product. Each response wraps status, message and a nullable
 * WarehouseStock payload, a list for the two list lookups.
 */
package com.seldaro.core.feature.inventory.warehouseStock.network

import com.seldaro.core.feature.inventory.warehouseStock.model.WarehouseStock
import kotlinx.serialization.Serializable

@Serializable
data class CreateWarehouseStockRequest(
    val warehouseId: String = "",
    val productId: String = "",
    val availableQty: Long = 0,
    val minStockLevel: Long = 0,
)

@Serializable
data class CreateWarehouseStockResponse(val status: String = "", val message: String = "", val payload: WarehouseStock? = null)

/**
 * Only availableQty and minStockLevel can be given, both null by default; warehouseId and
 * productId are absent.
 */
@Serializable
data class UpdateWarehouseStockRequest(val id: String = "", val availableQty: Long? = null, val minStockLevel: Long? = null)

@Serializable
data class UpdateWarehouseStockResponse(val status: String = "", val message: String = "", val payload: WarehouseStock? = null)

@Serializable
data class DeleteWarehouseStockRequest(val id: String = "")

@Serializable
data class DeleteWarehouseStockResponse(val status: String = "", val message: String = "", val payload: WarehouseStock? = null)

@Serializable
data class RetrieveWarehouseStockRequest(val id: String = "")

@Serializable
data class RetrieveWarehouseStockResponse(val status: String = "", val message: String = "", val payload: WarehouseStock? = null)

/**
 * The by-warehouse and by-product requests each carry a single id; RetrieveWarehouseStocksResponse
 * is the only list response here.
 */
@Serializable
data class RetrieveWarehouseStocksByWarehouseRequest(val warehouseId: String = "")

@Serializable
data class RetrieveWarehouseStocksByProductRequest(val productId: String = "")

@Serializable
data class RetrieveWarehouseStocksResponse(val status: String = "", val message: String = "", val payload: List<WarehouseStock>? = null)
