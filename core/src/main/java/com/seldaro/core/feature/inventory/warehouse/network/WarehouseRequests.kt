/*
 * Request and response shapes for warehouses: create, update, delete, fetch one and list. Each
 * response wraps status, message and a nullable Warehouse payload, a list only for the listing.
 */
package com.seldaro.core.feature.inventory.warehouse.network

import com.seldaro.core.feature.inventory.warehouse.model.Warehouse
import kotlinx.serialization.Serializable

@Serializable
data class CreateWarehouseRequest(val name: String = "", val businessId: String = "", val storeId: String = "")

@Serializable
data class CreateWarehouseResponse(val status: String = "", val message: String = "", val payload: Warehouse? = null)

/**
 * All four fields are non-null strings defaulting to empty, so none is left null.
 */
@Serializable
data class UpdateWarehouseRequest(val id: String = "", val name: String = "", val businessId: String = "", val storeId: String = "")

@Serializable
data class UpdateWarehouseResponse(val status: String = "", val message: String = "", val payload: Warehouse? = null)

/**
 * Delete and single fetch both pass businessId with the id.
 */
@Serializable
data class DeleteWarehouseRequest(val id: String = "", val businessId: String = "")

@Serializable
data class DeleteWarehouseResponse(val status: String = "", val message: String = "", val payload: Warehouse? = null)

@Serializable
data class RetrieveWarehouseRequest(val id: String = "", val businessId: String = "")

@Serializable
data class RetrieveWarehouseResponse(val status: String = "", val message: String = "", val payload: Warehouse? = null)

@Serializable
data class RetrieveWarehousesRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class RetrieveWarehousesResponse(val status: String = "", val message: String = "", val payload: List<Warehouse>? = null)
