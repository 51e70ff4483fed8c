/*
 * Caches product prices in one StateFlow list matched by id, so callers can look up, insert or
 * replace entries and reset the cache. Each update copies the current list, changes the copy and
 * assigns it back, so collectors receive a new list. shared returns the instance that Koin holds
 * in its root scope.
 */
package com.seldaro.commerce.feature.inventory.productPrice.repository

import com.seldaro.core.feature.product.model.ProductPrice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class ProductPriceRepository {

    private val _allPricesState = MutableStateFlow<List<ProductPrice>>(emptyList())

    val allPrices: StateFlow<List<ProductPrice>>
        get() = _allPricesState

    internal suspend fun emitAllPricesState(value: List<ProductPrice>) {
        _allPricesState.emit(value)
    }

    fun findById(id: String): ProductPrice? {
        // An empty id returns null at once, without scanning the list.
        if (id.isEmpty()) return null
        return _allPricesState.value.firstOrNull { it.id == id }
    }

    fun addOrUpdate(price: ProductPrice) {
        val current = _allPricesState.value.toMutableList()
        val index = current.indexOfFirst { it.id == price.id }

        if (index >= 0) {
            current[index] = price
        } else {
            current.add(price)
        }
        _allPricesState.value = current
    }

    // Replaces prices with a matching id, appends the rest
    fun addAll(prices: List<ProductPrice>) {
        val current = _allPricesState.value.toMutableList()

        for (price in prices) {
            // The search runs over the growing copy, so of two input prices with id b only the
            // later one stays: [a1] plus [b1, b2] gives [a1, b2].
            val index = current.indexOfFirst { it.id == price.id }
            if (index >= 0) {
                current[index] = price
            } else {
                current.add(price)
            }
        }
        _allPricesState.value = current
    }
    companion object {
        fun shared(): ProductPriceRepository {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }

    fun clear() {
        _allPricesState.value = emptyList()
    }

}
