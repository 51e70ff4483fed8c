package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.core.feature.product.model.Product

suspend fun ProductViewModel.emitUpdatedProduct(updatedProduct: Product) {
    // Update active product state
    repository.emitNewProductState(updatedProduct)

    // Work on a copy so the current allProducts value is not changed in place.
    val updatedList = repository.allProducts.value.toMutableList()
    val index = updatedList.indexOfFirst { it.id == updatedProduct.id }
    // An unknown id leaves the list unchanged. The product is not appended.
    if (index >= 0) {
        updatedList[index] = updatedProduct
    }

    // Publish the copied list with the replaced product
    repository.emitAllProductsState(updatedList)
    // The visible list is reset to the full list, which drops any earlier filter.
    repository.emitProductsState(updatedList)
}
