/*
 * Request and response shapes for listing, creating and updating units of measure; each response
 * wraps status, message and a nullable UOM payload, a list for retrieval.
 */
package com.seldaro.core.feature.inventory.uom.network

import com.seldaro.core.feature.inventory.uom.model.UOM
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveUOMRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class RetrieveUOMResponse(val status: String = "", val message: String = "", val payload: List<UOM>? = null)

@Serializable
data class CreateUOMRequest(
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)

@Serializable
data class CreateUOMResponse(val status: String = "", val message: String = "", val payload: UOM? = null)

/**
 * Same fields as creation plus id; all default to empty strings, never null.
 */
@Serializable
data class UpdateUOMRequest(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)

@Serializable
data class UpdateUOMResponse(val status: String = "", val message: String = "", val payload: UOM? = null)
