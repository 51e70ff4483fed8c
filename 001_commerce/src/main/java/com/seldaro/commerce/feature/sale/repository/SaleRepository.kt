/*
 * Holds sale state as three StateFlows: the sale list, a loading flag and an optional error
 * message. Readers observe the public flows, and writes go through internal suspend emit
 * functions. clear resets all three by direct assignment, so it needs no coroutine.
 */
package com.seldaro.commerce.feature.sale.repository

import com.seldaro.core.feature.sale.model.Sale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SaleRepository {
    
    // Sales Management
    private val _salesState = MutableStateFlow<List<Sale>>(emptyList())
    val allSales: StateFlow<List<Sale>> = _salesState
    internal suspend fun emitAllSales(value: List<Sale>) {
        _salesState.emit(value)
    }
    
    // Loading State
    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState
    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }
    
    // Error State
    private val _errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _errorState
    /**
     * Null means no error is set.
     */
    internal suspend fun emitError(value: String?) {
        _errorState.emit(value)
    }
    
    // Resets all state to its defaults
    fun clear() {
        _salesState.value = emptyList()
        _isLoadingState.value = false
        _errorState.value = null
    }
}
