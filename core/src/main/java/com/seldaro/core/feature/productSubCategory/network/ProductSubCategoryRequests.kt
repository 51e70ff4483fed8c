/*
 * Request and response bodies for sub-category calls, scoped by seller rather than businessId; the
 * payload is a list for retrieve and a single ProductSubCategory otherwise.
 */
package com.seldaro.core.feature.productSubCategory.network

import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import kotlinx.serialization.Serializable

/**
 * Filters by seller only; with no productCategoryId here, this request does not narrow the results
 * to one category.
 */
@Serializable
data class RetrieveProductSubCategoryRequest(val seller: String = "")

@Serializable
data class RetrieveProductSubCategoryResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ProductSubCategory>? = null,
)

@Serializable
data class CreateProductSubCategoryRequest(
    val name: String = "",
    val productCategoryId: String = "",
    val seller: String = "",
    val userId: String = "",
)

@Serializable
data class CreateProductSubCategoryResponse(val status: String = "", val message: String = "", val payload: ProductSubCategory? = null)

/**
 * Sends every field, id included, and none of them is nullable.
 */
@Serializable
data class UpdateProductSubCategoryRequest(
    val name: String = "",
    val id: String = "",
    val productCategoryId: String = "",
    val seller: String = "",
    val userId: String = "",
)

@Serializable
data class UpdateProductSubCategoryResponse(val status: String = "", val message: String = "", val payload: ProductSubCategory? = null)
