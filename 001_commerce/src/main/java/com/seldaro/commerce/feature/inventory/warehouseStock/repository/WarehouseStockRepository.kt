/*
 * Holds warehouse stock state in three StateFlows: the full list, one selected entry and one
 * product's list. Only the internal emit functions and clear change the values. Readers get
 * read-only StateFlow views.
 */
package com.seldaro.commerce.feature.inventory.warehouseStock.repository

import com.seldaro.core.feature.inventory.warehouseStock.model.WarehouseStock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for warehouse stock data.
 */
class WarehouseStockRepository {
    private val _allStocks = MutableStateFlow<List<WarehouseStock>>(mutableListOf())
    val allStocks: StateFlow<List<WarehouseStock>> get() = _allStocks

    private val _selectedStock = MutableStateFlow<WarehouseStock?>(null)
    val selectedStock: StateFlow<WarehouseStock?> get() = _selectedStock

    private val _productStocks = MutableStateFlow<List<WarehouseStock>>(mutableListOf())
    val productStocks: StateFlow<List<WarehouseStock>> get() = _productStocks

    /**
     * Emitting to a MutableStateFlow never suspends. Collectors may miss intermediate values, and
     * a value equal to the current one is not delivered again.
     */
    internal suspend fun emitAllStocks(value: List<WarehouseStock>) = _allStocks.emit(value)
    internal suspend fun emitSelectedStock(value: WarehouseStock?) = _selectedStock.emit(value)
    internal suspend fun emitProductStocks(value: List<WarehouseStock>) = _productStocks.emit(value)

    /**
     * Sets value directly instead of emitting, so it can be called outside a coroutine; it
     * restores each flow to its initial empty or null state.
     */
    fun clear() {
        _allStocks.value = mutableListOf()
        _selectedStock.value = null
        _productStocks.value = mutableListOf()
    }
}
