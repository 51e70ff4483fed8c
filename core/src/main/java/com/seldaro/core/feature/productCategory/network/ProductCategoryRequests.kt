/*
 * Request and response bodies for product category calls; each response has a payload that is a
 * list for retrieve and a single ProductCategory otherwise.
 */
package com.seldaro.core.feature.productCategory.network

import com.seldaro.core.feature.productCategory.model.ProductCategory
import kotlinx.serialization.Serializable

/**
 * Sends only a business id, with no store filter.
 */
@Serializable
data class RetrieveProductCategoryRequest(val businessId: String = "")

@Serializable
data class RetrieveProductCategoryResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ProductCategory>? = null,
)

@Serializable
data class CreateProductCategoryRequest(
    val name: String = "",
    val businessId: String = "",
    val businessStoreId: String = "",
    val userId: String = "",
)

@Serializable
data class CreateProductCategoryResponse(val status: String = "", val message: String = "", val payload: ProductCategory? = null)

/**
 * Sends the whole category, id included, rather than only the changed fields.
 */
@Serializable
data class UpdateProductCategoryRequest(
    val name: String = "",
    val id: String = "",
    val businessId: String = "",
    val businessStoreId: String = "",
    val userId: String = "",
)

@Serializable
data class UpdateProductCategoryResponse(val status: String = "", val message: String = "", val payload: ProductCategory? = null)

/**
 * Names the category by id alone, without a business id.
 */
@Serializable
data class DeleteProductCategoryRequest(val id: String = "")

@Serializable
data class DeleteProductCategoryResponse(val status: String = "", val message: String = "", val payload: ProductCategory? = null)
