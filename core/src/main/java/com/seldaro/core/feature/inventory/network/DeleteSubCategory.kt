/*
 * Delete-by-id exchange for a product subcategory; the response's payload is a nullable
 * ProductSubCategory from the productSubCategory feature package.
 */
package com.seldaro.core.feature.inventory.network

import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import kotlinx.serialization.Serializable

@Serializable
data class DeleteSubCategoryRequest(val id: String = "")

@Serializable
data class DeleteSubCategoryResponse(val status: String = "", val message: String = "", val payload: ProductSubCategory? = null)
