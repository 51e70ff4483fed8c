package com.seldaro.commerce.feature.inventory.productSubCategory.repository

import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import kotlinx.coroutines.flow.StateFlow

/** Read-only view of sub-category state; the setters emit later, on the repository's scope. */
interface IProductSubCategoryRepository {

    val allSubCategory: StateFlow<List<ProductSubCategory>>

    val allSubCategoryForCategory: StateFlow<List<ProductSubCategory>>

    val selectedBannerSubCategory: StateFlow<ProductSubCategory?>

    val editSubCategory: StateFlow<ProductSubCategory?>

    fun setEditSubCategory(value: ProductSubCategory?)

    fun setSelectedSubCategory(value: ProductSubCategory?)
}
