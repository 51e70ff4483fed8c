/*
 * Publishes the given list to the repository's all-products state first, then to its products
 * state.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.core.feature.product.model.Product

suspend fun ProductViewModel.emitProductsForBusinessFromStorage(data: List<Product>) {
    repository.emitAllProductsState(data)
    repository.emitProductsState(data)
}
