/*
 * Serializable product category, scoped by a business id and a business store id and carrying a
 * user id.
 */
package com.seldaro.core.feature.productCategory.model

import kotlinx.serialization.Serializable

@Serializable
data class ProductCategory(
    val id: String = "",
    val name: String = "",
    val businessId: String = "",
    val businessStoreId: String = "",
    val userId: String = "",
)
