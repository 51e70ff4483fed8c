/*
 * Asks the network layer to blacklist one product and, on a SUCCESS status, removes it by id from
 * the repository's full and visible product lists; any other answer, a null response included,
 * logs an error and reports false.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistRequest
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch

suspend fun ProductViewModel.blacklistProductRequest(
    request: CreateBlacklistRequest,
    callBack: (Boolean) -> Unit,
    product: Product
) {
    ProductNetwork.shared().blacklist(request) { response ->
        stopLoading()
        if (response?.status == "SUCCESS") {
            // The list edits run in a launched coroutine, so callBack(true) below may fire before
            // the new states are emitted.
            scope.launch {
                val updatedList = repository.allProducts.value.toMutableList()
                updatedList.removeAll { it.id == product.id }

                // Emit the updated list to the repository state; the visible list keeps its filter
                repository.emitAllProductsState(updatedList)
                repository.emitProductsState(repository.products.value.filter { it.id != product.id })
            }
            callBack(true)
        } else {
            SeldaroLogger.e("ProductViewModel", "blacklistProduct: ${"null response or failed status"}")
            callBack(false)
        }
    }
}
