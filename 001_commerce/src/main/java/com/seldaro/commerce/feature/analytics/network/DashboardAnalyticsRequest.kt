/*
 * Serializable request body that scopes dashboard analytics to a business.
 */
package com.seldaro.commerce.feature.analytics.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults to the THIS_MONTH period, no date bounds and an empty storeId.
 */
@Serializable
data class DashboardAnalyticsRequest(
    @SerialName("businessId") val businessId: String,
    val period: String = "THIS_MONTH",
    @SerialName("startDate") val startDate: Long? = null,
    @SerialName("endDate") val endDate: Long? = null,
    @SerialName("storeId") val storeId: String = ""
)
