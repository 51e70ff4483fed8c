package com.seldaro.core.feature.productSubCategory.model

import kotlinx.serialization.Serializable

/** A sub-category of a product category; [seller] is the business that owns it. */
@Serializable
data class ProductSubCategory(
    val id: String = "",
    val name: String = "",
    val productCategoryId: String = "",
    val seller: String = "",
    val userId: String = "",
)
