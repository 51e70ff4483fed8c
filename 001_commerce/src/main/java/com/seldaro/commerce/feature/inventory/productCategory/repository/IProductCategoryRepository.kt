/*
 * Declares the read-only state a product category screen observes: all categories, the selected
 * banner and edited category, and a product list.
 */
package com.seldaro.commerce.feature.inventory.productCategory.repository

import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.productCategory.model.ProductCategory
import kotlinx.coroutines.flow.StateFlow

interface IProductCategoryRepository {

    val allCategory: StateFlow<List<ProductCategory>>

    val selectedBannerCategory: StateFlow<ProductCategory?>

    val editCategory: StateFlow<ProductCategory?>

    val products: StateFlow<List<Product>>

}
