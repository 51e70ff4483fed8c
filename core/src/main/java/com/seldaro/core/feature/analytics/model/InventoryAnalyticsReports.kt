package com.seldaro.core.feature.analytics.model

import kotlinx.serialization.Serializable

/** What the stock on hand is worth at cost. */
@Serializable
data class StockValuationReport(
    val businessId: String = "",
    val totalValue: Double = 0.0,
    val totalUnits: Long = 0,
    val productCount: Int = 0,
)

/** Units sold against stock on hand, per product (turnover) or per category (category performance). */
@Serializable
data class TurnoverReport(
    val businessId: String = "",
    val overallTurnover: Double = 0.0,
    val items: List<TurnoverItem> = emptyList(),
)

@Serializable
data class TurnoverItem(
    val id: String = "",
    val name: String = "",
    val unitsSold: Long = 0,
    val stockOnHand: Long = 0,
    val turnoverRate: Double = 0.0,
)

@Serializable
data class ProfitMarginReport(
    val businessId: String = "",
    val revenue: Double = 0.0,
    val cost: Double = 0.0,
    val grossProfit: Double = 0.0,
    val marginPercent: Double = 0.0,
)
