/*
 * Filters products to one category through the handler and publishes the result to both repository
 * product states.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.core.feature.product.model.Product

suspend fun ProductViewModel.emitProductsForCategory(data: List<Product>, categoryId: String) {
    val filteredProds = handler.filterByCategory(data, categoryId)
    repository.emitAllProductsState(filteredProds)
    repository.emitProductsState(filteredProds)
}
