/*
 * Request and reply pairs for brands: retrieve, create and update. The retrieve reply's payload is
 * a nullable list.
 */
package com.seldaro.core.feature.inventory.brand.network

import com.seldaro.core.feature.inventory.brand.model.Brand
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBrandRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class RetrieveBrandResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Brand>? = null,
)

/**
 * updatedBy is sent with the create as well as with the update.
 */
@Serializable
data class CreateBrandRequest(
    val name: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val updatedBy: String = "",
)

@Serializable
data class CreateBrandResponse(val status: String = "", val message: String = "", val payload: Brand? = null)

/**
 * The update repeats every brand field along with id.
 */
@Serializable
data class UpdateBrandRequest(
    val name: String = "",
    val id: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val updatedBy: String = "",
)

@Serializable
data class UpdateBrandResponse(val status: String = "", val message: String = "", val payload: Brand? = null)
