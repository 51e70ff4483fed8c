/*
 * Holds inventory screen state as seven independent state flows. They are a search query, the full
 * inventory list, a product inventory list, and four single Inventory slots for lowest, highest,
 * min and max price. Each flow has a read-only StateFlow view and an internal suspend emitter. No
 * flow is computed from another, so the caller doing the emitting keeps them consistent. clear()
 * puts all seven back to their starting values.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.inventory.model.Inventory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InventoryRepository {

    /**
     * Search Query
     * */
    private val _searchQueryState: MutableStateFlow<String> = MutableStateFlow("")
    val searchQuery: StateFlow<String>
        get() = _searchQueryState

    /**
     * MutableStateFlow.emit never suspends; it just sets the value, and a slow collector sees only
     * the latest of several quick emissions.
     */
    internal suspend fun emitSearchQueryState(value: String) {
        _searchQueryState.emit(value)
    }

    /**
     * All Inventories
     * */
    private val _allInventoriesState: MutableStateFlow<List<Inventory>> =
        MutableStateFlow(mutableListOf())
    val allInventories: StateFlow<List<Inventory>>
        get() = _allInventoriesState

    internal suspend fun emitAllInventoriesState(value: List<Inventory>) {
        _allInventoriesState.emit(value)
    }

    /**
     * Product Inventory
     * */
    private val _productInventoryState: MutableStateFlow<List<Inventory>> =
        MutableStateFlow(mutableListOf())
    val productInventory: StateFlow<List<Inventory>>
        get() = _productInventoryState

    internal suspend fun emitProductInventoryState(value: List<Inventory>) {
        _productInventoryState.emit(value)
    }

    /**
     * Lowest Price Product
     * */
    private val _lowestPriceProductState: MutableStateFlow<Inventory?> = MutableStateFlow(null)
    /**
     * Lowest and highest here, and min and max below, are four separate slots; nothing in this
     * class ties any of them to the lists above.
     */
    val lowestPriceProduct: StateFlow<Inventory?>
        get() = _lowestPriceProductState

    internal suspend fun emitLowestPriceProductState(value: Inventory?) {
        _lowestPriceProductState.emit(value)
    }

    /**
     * Highest Price Product
     * */
    private val _highestPriceProductState: MutableStateFlow<Inventory?> = MutableStateFlow(null)
    val highestPriceProduct: StateFlow<Inventory?>
        get() = _highestPriceProductState

    internal suspend fun emitHighestPriceProductState(value: Inventory?) {
        _highestPriceProductState.emit(value)
    }

    /**
     * Min price product
     * */
    private val _minPriceProductState: MutableStateFlow<Inventory?> = MutableStateFlow(null)
    val minPriceProduct: StateFlow<Inventory?>
        get() = _minPriceProductState

    internal suspend fun emitMinPriceProductState(value: Inventory?) {
        _minPriceProductState.emit(value)
    }

    /**
     * Max price product
     * */
    private val _maxPriceProductState: MutableStateFlow<Inventory?> = MutableStateFlow(null)
    val maxPriceProduct: StateFlow<Inventory?>
        get() = _maxPriceProductState

    internal suspend fun emitMaxPriceProductState(value: Inventory?) {
        _maxPriceProductState.emit(value)
    }

    /**
     * Plain value assignments, so this can run outside a coroutine. A flow already at its reset
     * value notifies no collector, because StateFlow compares by equals; for example, emptyList()
     * over the initial empty list sends nothing.
     */
    fun clear() {
        _searchQueryState.value = ""
        _allInventoriesState.value = emptyList()
        _productInventoryState.value = emptyList()
        _lowestPriceProductState.value = null
        _highestPriceProductState.value = null
        _minPriceProductState.value = null
        _maxPriceProductState.value = null
    }
}
