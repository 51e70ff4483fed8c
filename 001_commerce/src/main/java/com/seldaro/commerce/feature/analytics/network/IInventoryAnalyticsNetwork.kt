/*
 * Declares callback-based calls that fetch inventory valuation, turnover, category performance and
 * profit margin reports for an InventoryAnalyticsRequest, each delivering a nullable result.
 */
package com.seldaro.commerce.feature.analytics.network

import com.seldaro.core.feature.analytics.model.ProfitMarginReport
import com.seldaro.core.feature.analytics.model.StockValuationReport
import com.seldaro.core.feature.analytics.model.TurnoverReport

interface IInventoryAnalyticsNetwork {
    fun getValuation(request: InventoryAnalyticsRequest, onResult: (StockValuationReport?) -> Unit)
    fun getTurnover(request: InventoryAnalyticsRequest, onResult: (TurnoverReport?) -> Unit)
    /**
     * Returns the same TurnoverReport type as getTurnover, so callers handle both results alike.
     */
    fun getCategoryPerformance(request: InventoryAnalyticsRequest, onResult: (TurnoverReport?) -> Unit)
    fun getProfitMargin(request: InventoryAnalyticsRequest, onResult: (ProfitMarginReport?) -> Unit)
}
