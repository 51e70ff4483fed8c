/*
 * Bodies for listing, creating, updating and deleting product bundles; each call pairs a request
 * with a status, message and payload response.
 */
package com.seldaro.core.feature.bundle.network

import com.seldaro.core.feature.bundle.model.ProductBundle
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductBundleRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class RetrieveProductBundleResponse(val status: String = "", val message: String = "", val payload: List<ProductBundle>? = null)

/**
 * ProductBundle's fields without the id.
 */
@Serializable
data class CreateProductBundleRequest(
    val name: String = "",
    val description: String = "",
    val productIds: List<String> = emptyList(),
    val price: Double = 0.0,
    val businessId: String = "",
    val storeId: String = "",
)

@Serializable
data class CreateProductBundleResponse(val status: String = "", val message: String = "", val payload: ProductBundle? = null)

/**
 * Every field except id defaults to null, so an unset field can be told apart from an empty one,
 * such as a price of 0.0 or an empty product list.
 */
@Serializable
data class UpdateProductBundleRequest(
    val id: String = "",
    val name: String? = null,
    val description: String? = null,
    val productIds: List<String>? = null,
    val price: Double? = null,
)

@Serializable
data class UpdateProductBundleResponse(val status: String = "", val message: String = "", val payload: ProductBundle? = null)

@Serializable
data class DeleteProductBundleRequest(val id: String = "")

/**
 * The delete response still carries a ProductBundle payload, which is null when the body has none.
 */
@Serializable
data class DeleteProductBundleResponse(val status: String = "", val message: String = "", val payload: ProductBundle? = null)
