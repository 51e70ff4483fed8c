/*
 * Retrieves products, sets or clears the load error, then writes the payload to the product table.
 * After the insert, the view model reloads products from storage and fetches prices for its
 * business.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.product.ProductDatabaseTable

suspend fun ProductViewModel.runLoadProduct(request: RetrieveProductRequest) {
    ProductNetwork.shared().retrieve(request) { response ->
        stopLoading()

        val payload = response?.payload
        // A null payload sets the error but still reaches the insert below.
        if (payload == null) {
            SeldaroLogger.e("ProductViewModel", "loadProduct: null response or payload")
            _error.value = "Failed to load products"
        } else {
            _error.value = null
        }

        ProductDatabaseTable().insert(payload) {
            loadProductsFromStorage()
            priceViewModel.loadPricesForBusiness(business.id)
        }
    }
}
