/*
 * Sends the given list straight to both repository product states without filtering, all-products
 * state first.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.core.feature.product.model.Product

suspend fun ProductViewModel.emitSearchProductsForBusiness(data: List<Product>) {
    repository.emitAllProductsState(data)
    repository.emitProductsState(data)
}
