/*
 * Publishes the given products as they are, setting the repository's all-products state before its
 * products state.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.core.feature.product.model.Product

suspend fun ProductViewModel.emitProductsFromStorage(data: List<Product>) {
    repository.emitAllProductsState(data)
    repository.emitProductsState(data)
}
