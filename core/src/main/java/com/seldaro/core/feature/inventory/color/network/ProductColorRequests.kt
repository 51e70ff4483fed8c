/*
 * Request and reply pairs for product colours: retrieve, create and update. The retrieve reply's
 * payload is a nullable list, and the others carry a single colour.
 */
package com.seldaro.core.feature.inventory.color.network

import com.seldaro.core.feature.inventory.color.model.ProductColor
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductColorRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class RetrieveProductColorResponse(val status: String = "", val message: String = "", val payload: List<ProductColor>? = null)

@Serializable
data class CreateColorRequest(
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)

@Serializable
data class CreateColorResponse(val status: String = "", val message: String = "", val payload: ProductColor? = null)

/**
 * The update repeats every field along with id, userId included.
 */
@Serializable
data class UpdateColorRequest(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)

@Serializable
data class UpdateColorResponse(val status: String = "", val message: String = "", val payload: ProductColor? = null)
