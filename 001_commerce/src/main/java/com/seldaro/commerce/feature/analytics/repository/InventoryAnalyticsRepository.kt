/*
 * Keeps the inventory reports (stock valuation, turnover, category performance and profit margin),
 * with a loading flag and an error message, in state flows that are exposed publicly as read-only
 * views. Code in the same module writes each flow through its internal emit method, and clear puts
 * every flow back to its starting value.
 */
package com.seldaro.commerce.feature.analytics.repository

import com.seldaro.core.feature.analytics.model.ProfitMarginReport
import com.seldaro.core.feature.analytics.model.StockValuationReport
import com.seldaro.core.feature.analytics.model.TurnoverReport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class InventoryAnalyticsRepository {

    private val _valuation = MutableStateFlow<StockValuationReport?>(null)
    val valuation: StateFlow<StockValuationReport?> = _valuation

    private val _turnover = MutableStateFlow<TurnoverReport?>(null)
    val turnover: StateFlow<TurnoverReport?> = _turnover

    /**
     * Uses the same report type as turnover but is a separate flow, so setting one leaves the
     * other unchanged.
     */
    private val _categoryPerformance = MutableStateFlow<TurnoverReport?>(null)
    val categoryPerformance: StateFlow<TurnoverReport?> = _categoryPerformance

    private val _profitMargin = MutableStateFlow<ProfitMarginReport?>(null)
    val profitMargin: StateFlow<ProfitMarginReport?> = _profitMargin

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /**
     * Each emit only replaces its own value; loading and error are never set here, so callers must
     * update them separately.
     */
    internal suspend fun emitValuation(value: StockValuationReport?) = _valuation.emit(value)
    internal suspend fun emitTurnover(value: TurnoverReport?) = _turnover.emit(value)
    internal suspend fun emitCategoryPerformance(value: TurnoverReport?) = _categoryPerformance.emit(value)
    internal suspend fun emitProfitMargin(value: ProfitMarginReport?) = _profitMargin.emit(value)
    internal suspend fun emitIsLoading(value: Boolean) = _isLoading.emit(value)
    internal suspend fun emitErrorMessage(value: String?) = _errorMessage.emit(value)

    /**
     * A synchronous reset that needs no coroutine; afterwards every report reads null, meaning
     * nothing is loaded.
     */
    fun clear() {
        _valuation.value = null
        _turnover.value = null
        _categoryPerformance.value = null
        _profitMargin.value = null
        _isLoading.value = false
        _errorMessage.value = null
    }
}
