/*
 * Each fetch method starts a coroutine that sets the repository's loading flag and asks the
 * network client for data, passing a callback. When the callback delivers its result, a new
 * coroutine on the same scope passes it to a matching top-level loader. The loader writes the data
 * into the repository and clears the flag. The repository is the state callers observe, and both
 * it and the network client are resolved from Koin when the handler is built.
 */
package com.seldaro.commerce.feature.storefront.handler

import com.seldaro.commerce.feature.storefront.network.StorefrontNetwork
import com.seldaro.commerce.feature.storefront.repository.StorefrontRepository
import com.seldaro.core.feature.storefront.model.CategoryItem
import com.seldaro.core.feature.storefront.model.FeaturedContent
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.feature.storefront.model.StoreListItem
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Storefront handler that loads store and product data.
 */
class StorefrontHandler {
    /**
     * Public so that the top-level loaders below, which sit outside the class, can reach it
     * through the handler.
     */
    val repository: StorefrontRepository = KoinPlatform.getKoin().get()
    private val network: StorefrontNetwork = KoinPlatform.getKoin().get()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later fetches can still
     * run; uncaught exceptions go to the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    companion object {
        private const val TAG = "StorefrontHandler"
        // Resolves the handler from Koin instead of constructing one, so callers get whatever
        // instance Koin's definition supplies.
        fun shared(): StorefrontHandler = KoinPlatform.getKoin().get()
    }

    fun fetchStores() {
        scope.launch {
            repository.emitIsLoading(true)
            // The loaders are suspend functions, so the callback launches a fresh coroutine on
            // scope to call them.
            network.listStores { result ->
                scope.launch { loadStores(result, this@StorefrontHandler) }
            }
        }
    }

    fun fetchStoreDetail(storeId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.getStoreDetail(storeId) { result ->
                scope.launch { loadStoreDetail(this@StorefrontHandler, result) }
            }
        }
    }

    fun fetchStoreProducts(storeId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            // Products fetched for a store are published through emitProducts, separate from
            // search results.
            network.getStoreProducts(storeId) { result ->
                scope.launch { loadStoreProducts(result, this@StorefrontHandler) }
            }
        }
    }

    fun fetchProductDetail(productId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.getProductDetail(productId) { result ->
                scope.launch { loadProductDetail(this@StorefrontHandler, result) }
            }
        }
    }

    fun fetchCategories(businessId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.getCategories(businessId) { result ->
                scope.launch { loadCategories(result, this@StorefrontHandler) }
            }
        }
    }

    fun searchProducts(query: String) {
        scope.launch {
            repository.emitIsLoading(true)
            // Results go to the search-results stream, so a search leaves the store product list
            // from fetchStoreProducts as it was.
            network.searchProducts(query) { result ->
                scope.launch { loadSearchResults(result, this@StorefrontHandler) }
            }
        }
    }

    fun fetchFeatured() {
        scope.launch {
            repository.emitIsLoading(true)
            // Unlike the list fetches, a null featured result is published as null, not replaced
            // with a default.
            network.getFeatured { result ->
                scope.launch { loadFeatured(this@StorefrontHandler, result) }
            }
        }
    }
}

// What the network callbacks hand over, stored in the repository; each ends the loading started for
// it. A failed list fetch publishes an empty list, a failed detail fetch clears the selection.

private suspend fun loadStores(result: List<StoreListItem>?, handler: StorefrontHandler) {
    // A null from the network becomes emptyList(), so observers see zero stores rather than a
    // null.
    handler.repository.emitStores(result ?: emptyList())
    handler.repository.emitIsLoading(false)
}

private suspend fun loadStoreDetail(handler: StorefrontHandler, result: StoreListItem?) {
    handler.repository.emitSelectedStore(result)
    handler.repository.emitIsLoading(false)
}

private suspend fun loadStoreProducts(result: List<ProductListItem>?, handler: StorefrontHandler) {
    handler.repository.emitProducts(result ?: emptyList())
    handler.repository.emitIsLoading(false)
}

/**
 * Passes result through unchanged, so a null replaces any previously selected product.
 */
private suspend fun loadProductDetail(handler: StorefrontHandler, result: ProductListItem?) {
    handler.repository.emitSelectedProduct(result)
    handler.repository.emitIsLoading(false)
}

private suspend fun loadCategories(result: List<CategoryItem>?, handler: StorefrontHandler) {
    handler.repository.emitCategories(result ?: emptyList())
    handler.repository.emitIsLoading(false)
}

private suspend fun loadSearchResults(result: List<ProductListItem>?, handler: StorefrontHandler) {
    handler.repository.emitSearchResults(result ?: emptyList())
    handler.repository.emitIsLoading(false)
}

private suspend fun loadFeatured(handler: StorefrontHandler, result: FeaturedContent?) {
    handler.repository.emitFeatured(result)
    handler.repository.emitIsLoading(false)
}
