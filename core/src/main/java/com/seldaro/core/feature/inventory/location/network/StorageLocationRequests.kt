/*
 * Request and response shapes for storage locations: create, update, delete, fetch by id, and list
 * by warehouse or by warehouse and zone. Each response wraps status, message and a nullable
 * StorageLocation payload, a list for the two list lookups.
 */
package com.seldaro.core.feature.inventory.location.network

import com.seldaro.core.feature.inventory.location.model.StorageLocation
import kotlinx.serialization.Serializable

/**
 * Has no id; isActive defaults to true as in StorageLocation, while zone and temperature default
 * to empty strings rather than null.
 */
@Serializable
data class CreateStorageLocationRequest(
    val warehouseId: String = "",
    val zone: String = "",
    val temperature: String = "",
    val capacity: Long = 0,
    val currentOccupancy: Long = 0,
    val isActive: Boolean = true,
)

@Serializable
data class CreateStorageLocationResponse(val status: String = "", val message: String = "", val payload: StorageLocation? = null)

/**
 * Has no warehouseId, and every field but id is nullable with a null default; for example,
 * UpdateStorageLocationRequest(id = x, capacity = 50) leaves zone, temperature, currentOccupancy
 * and isActive null.
 */
@Serializable
data class UpdateStorageLocationRequest(
    val id: String = "",
    val zone: String? = null,
    val temperature: String? = null,
    val capacity: Long? = null,
    val currentOccupancy: Long? = null,
    val isActive: Boolean? = null,
)

@Serializable
data class UpdateStorageLocationResponse(val status: String = "", val message: String = "", val payload: StorageLocation? = null)

@Serializable
data class DeleteStorageLocationRequest(val id: String = "")

@Serializable
data class DeleteStorageLocationResponse(val status: String = "", val message: String = "", val payload: StorageLocation? = null)

@Serializable
data class RetrieveStorageLocationRequest(val id: String = "")

@Serializable
data class RetrieveStorageLocationResponse(val status: String = "", val message: String = "", val payload: StorageLocation? = null)

@Serializable
data class RetrieveStorageLocationsByWarehouseRequest(val warehouseId: String = "")

/**
 * Pairs zone with warehouseId; both default to empty strings.
 */
@Serializable
data class RetrieveStorageLocationsByZoneRequest(val warehouseId: String = "", val zone: String = "")

@Serializable
data class RetrieveStorageLocationsResponse(val status: String = "", val message: String = "", val payload: List<StorageLocation>? = null)
