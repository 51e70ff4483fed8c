/*
 * Warehouse storage location; capacity and occupancy default to 0, and isActive defaults to true
 * when absent from JSON.
 */
package com.seldaro.core.feature.inventory.location.model

import kotlinx.serialization.Serializable

@Serializable
data class StorageLocation(
    val id: String? = null,
    val warehouseId: String? = null,
    val zone: String? = null,
    val temperature: String? = null,
    val capacity: Long = 0,
    val currentOccupancy: Long = 0,
    val isActive: Boolean = true,
)
