package com.seldaro.commerce.feature.analytics.network

import kotlinx.serialization.Serializable

/**
 * Only businessId is required; the period and category are optional filters.
 */
@Serializable
data class InventoryAnalyticsRequest(
    val businessId: String,
    val storeId: String = "",
    val startDate: Long? = null,
    val endDate: Long? = null,
    val categoryId: String? = null,
)
