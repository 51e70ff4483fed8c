/*
 * Fetches products over the network, then sets or clears the error message depending on the
 * response. It inserts the payload into the local product table, then reloads that business's
 * products and prices from storage. onSettled runs last, inside the insert callback.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.product.ProductDatabaseTable

suspend fun ProductViewModel.retrieveProductsForBusiness(request: RetrieveProductRequest,id: String, onSettled: (() -> Unit)? = null) {
    ProductNetwork.shared().retrieve(request) { productResponse: RetrieveProductResponse? ->
        stopLoading()
        val payload = productResponse?.payload
        if (payload == null) {
            SeldaroLogger.e("ProductViewModel", "loadProductForBusiness: null response or payload")
            _error.value = "Failed to load products"
        } else {
            _error.value = null
        }
        // The insert runs even when payload is null, so the storage reload and onSettled still
        // happen after a failed fetch.
        ProductDatabaseTable().insert(payload) {
            loadProductsForBusinessFromStorage(id)
            priceViewModel.loadPricesForBusiness(businessId = id)
            onSettled?.invoke()
        }
    }
}
