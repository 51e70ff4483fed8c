/*
 * Request and response shapes for listing, creating and updating sizes; each response wraps
 * status, message and a nullable Size payload, a list for retrieval.
 */
package com.seldaro.core.feature.inventory.size.network

import com.seldaro.core.feature.inventory.size.model.Size
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSizeRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class RetrieveSizeResponse(val status: String = "", val message: String = "", val payload: List<Size>? = null)

@Serializable
data class CreateSizeRequest(
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)

@Serializable
data class CreateSizeResponse(val status: String = "", val message: String = "", val payload: Size? = null)

/**
 * Same fields as creation plus id; all default to empty strings, never null.
 */
@Serializable
data class UpdateSizeRequest(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)

@Serializable
data class UpdateSizeResponse(val status: String = "", val message: String = "", val payload: Size? = null)
