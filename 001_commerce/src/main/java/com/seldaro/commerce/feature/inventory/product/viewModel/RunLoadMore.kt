/*
 * Fetches the next page of products and appends it to the repository. A null response sets an
 * error, and an empty or null payload turns paging off. Otherwise the page counter advances, the
 * page is stored in the product table, and new items are merged in once the insert completes.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.product.ProductDatabaseTable
import kotlinx.coroutines.launch

suspend fun ProductViewModel.runLoadMore(
    request: RetrieveProductRequest,
    nextPage: Int
) {
    ProductNetwork.shared().fetchPaginated(request) { response ->
        _isLoadingMore.value = false

        // A failed request leaves paging on, so a later loadMore asks for the same page again.
        if (response == null) {
            _error.value = "Failed to load more products"
            return@fetchPaginated
        }

        val payload = response?.payload
        if (payload.isNullOrEmpty()) {
            _hasMorePages.value = false
            SeldaroLogger.d("ProductViewModel", "loadMore page=$nextPage: no more data")
            return@fetchPaginated
        }

        _currentPage.value = nextPage

        ProductDatabaseTable().insert(payload) {
            scope.launch {
                val existing = repository.allProducts.value
                // Items are deduplicated by id. With existing ids 1 and 2 and a page holding 2 and
                // 3, only 3 is appended.
                val existingIds = existing.map { it.id }.toHashSet()

                val updatedList = existing.toMutableList()
                updatedList.addAll(payload.filter { it.id !in existingIds })

                repository.emitAllProductsState(updatedList)
                repository.emitProductsState(updatedList)
            }
        }
    }
}
