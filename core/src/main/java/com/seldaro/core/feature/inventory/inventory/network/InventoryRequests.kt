/*
 * Request and response shapes for listing, creating, updating and deleting inventory rows; every
 * response carries status, message and an Inventory payload, a list for retrieval and one row
 * otherwise.
 */
package com.seldaro.core.feature.inventory.inventory.network

import com.seldaro.core.feature.inventory.inventory.model.Inventory
import kotlinx.serialization.Serializable

/**
 * Adds productId to the business and store scope; all three default to empty strings.
 */
@Serializable
data class RetrieveInventoryRequest(val businessId: String = "", val storeId: String = "", val productId: String = "")

@Serializable
data class RetrieveInventoryResponse(val status: String = "", val message: String = "", val payload: List<Inventory>? = null)

/**
 * Matches Inventory without id; quantity is a Long and defaults to 0 when the caller does not set
 * it.
 */
@Serializable
data class CreateInventoryRequest(
    val productId: String = "",
    val productPriceId: String = "",
    val quantity: Long = 0,
    val barCode: String = "",
    val shortCode: String = "",
    val businessId: String = "",
    val storeId: String = "",
)

@Serializable
data class CreateInventoryResponse(val status: String = "", val message: String = "", val payload: Inventory? = null)

/**
 * Carries every Inventory field including id, each with a non-null default, so unset fields hold
 * "" or 0 rather than null.
 */
@Serializable
data class UpdateInventoryRequest(
    val id: String = "",
    val productId: String = "",
    val productPriceId: String = "",
    val quantity: Long = 0,
    val barCode: String = "",
    val shortCode: String = "",
    val businessId: String = "",
    val storeId: String = "",
)

@Serializable
data class UpdateInventoryResponse(val status: String = "", val message: String = "", val payload: Inventory? = null)

/**
 * Identifies the row by id alone; the response's payload is typed as one Inventory.
 */
@Serializable
data class DeleteInventoryRequest(val id: String = "")

@Serializable
data class DeleteInventoryResponse(val status: String = "", val message: String = "", val payload: Inventory? = null)
