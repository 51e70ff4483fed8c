/*
 * Deletes a product on the server and, on a SUCCESS status, drops it from the repository's two
 * product lists and from the local product table. The caller's callback gets the outcome, and
 * loading stops first whatever the response.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.network.DeleteProductRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.product.ProductDatabaseTable
import kotlinx.coroutines.launch

suspend fun ProductViewModel.runDeleteProduct(
    request: DeleteProductRequest,
    callBack: (Boolean) -> Unit,
    product: Product
) {
    ProductNetwork.shared().delete(request) { response ->
        stopLoading()

        if (response?.status == "SUCCESS") {
            // The list and table updates run in a launched coroutine, so callBack(true) below can
            // fire before they finish.
            scope.launch {
                val updatedList = repository.allProducts.value.toMutableList()
                updatedList.removeAll { it.id == product.id }
                repository.emitAllProductsState(updatedList)
                repository.emitProductsState(repository.products.value.filter { it.id != product.id })
                ProductDatabaseTable().delete(product.id)
            }
            callBack(true)
        } else {
            SeldaroLogger.e("ProductViewModel", "deleteProduct: null response or failed status")
            callBack(false)
        }
    }
}
