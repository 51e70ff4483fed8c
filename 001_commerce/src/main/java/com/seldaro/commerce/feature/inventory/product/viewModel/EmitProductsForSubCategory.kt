/*
 * Pushes the given list unchanged into the repository's all-products state first, then into its
 * products state.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.core.feature.product.model.Product

suspend fun ProductViewModel.emitProductsForSubCategory(data: List<Product>) {
    repository.emitAllProductsState(data)
    repository.emitProductsState(data)
}
