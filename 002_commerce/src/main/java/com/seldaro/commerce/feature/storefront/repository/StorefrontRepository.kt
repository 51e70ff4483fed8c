/*
 * Keeps storefront state (stores, products, categories, search results, featured content,
 * selections and a loading flag) in StateFlows that callers observe through read-only properties.
 * Code in the same module pushes new values through the suspend emit functions. Callers can change
 * only the two selections directly. clear returns every flow to its starting value.
 */
package com.seldaro.commerce.feature.storefront.repository

import com.seldaro.core.feature.storefront.model.CategoryItem
import com.seldaro.core.feature.storefront.model.FeaturedContent
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.feature.storefront.model.StoreListItem
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StorefrontRepository {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and uncaught
     * exceptions go to the logging handler tagged with this class name.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("StorefrontRepository")
    )

    private val _stores = MutableStateFlow<List<StoreListItem>>(emptyList())
    /**
     * Each public property is the StateFlow view of the private mutable flow declared just above
     * it.
     */
    val stores: StateFlow<List<StoreListItem>> = _stores
    private val _selectedStore = MutableStateFlow<StoreListItem?>(null)
    val selectedStore: StateFlow<StoreListItem?> = _selectedStore
    private val _products = MutableStateFlow<List<ProductListItem>>(emptyList())
    val products: StateFlow<List<ProductListItem>> = _products
    private val _selectedProduct = MutableStateFlow<ProductListItem?>(null)
    val selectedProduct: StateFlow<ProductListItem?> = _selectedProduct
    private val _categories = MutableStateFlow<List<CategoryItem>>(emptyList())
    val categories: StateFlow<List<CategoryItem>> = _categories
    private val _searchResults = MutableStateFlow<List<ProductListItem>>(emptyList())
    val searchResults: StateFlow<List<ProductListItem>> = _searchResults
    private val _featured = MutableStateFlow<FeaturedContent?>(null)
    val featured: StateFlow<FeaturedContent?> = _featured
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * A MutableStateFlow emit never suspends and acts like setting value; a value equal to the
     * current one gives collectors no new emission.
     */
    internal suspend fun emitStores(value: List<StoreListItem>) { _stores.emit(value) }
    internal suspend fun emitSelectedStore(value: StoreListItem?) { _selectedStore.emit(value) }
    internal suspend fun emitProducts(value: List<ProductListItem>) { _products.emit(value) }
    internal suspend fun emitSelectedProduct(value: ProductListItem?) { _selectedProduct.emit(value) }
    internal suspend fun emitCategories(value: List<CategoryItem>) { _categories.emit(value) }
    internal suspend fun emitSearchResults(value: List<ProductListItem>) { _searchResults.emit(value) }
    internal suspend fun emitFeatured(value: FeaturedContent?) { _featured.emit(value) }
    internal suspend fun emitIsLoading(value: Boolean) { _isLoading.emit(value) }

    /**
     * Sets the value before returning, so a read straight after the call sees the new store,
     * and calls take effect in the order they are made.
     */
    fun setSelectedStore(value: StoreListItem?) {
        _selectedStore.value = value
    }
    /**
     * Works like setSelectedStore: null clears the selection, and setting an equal product
     * notifies no collector.
     */
    fun setSelectedProduct(value: ProductListItem?) {
        _selectedProduct.value = value
    }

    /**
     * Each flow is reset one at a time, not together, so a collector may briefly see an empty
     * store list while a store is still selected.
     */
    fun clear() {
        _stores.value = emptyList()
        _selectedStore.value = null
        _products.value = emptyList()
        _selectedProduct.value = null
        _categories.value = emptyList()
        _searchResults.value = emptyList()
        _featured.value = null
        _isLoading.value = false
    }
}
