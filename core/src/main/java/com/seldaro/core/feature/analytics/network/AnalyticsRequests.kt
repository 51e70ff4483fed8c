/*
 * Bodies for AnalyticsNetwork's retrieve call: the request names a business and an optional date
 * range.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

/** Null dates leave the range open. */
@Serializable
data class RetrieveAnalyticsRequest(val businessId: String = "", val startDate: Long? = null, val endDate: Long? = null)

/** The analytics screen's figures. */
@Serializable
data class AnalyticsPayload(
    val totalRevenue: Double = 0.0,
    val totalOrders: Int = 0,
    val totalCustomers: Int = 0,
    val averageOrderValue: Double = 0.0,
)

/**
 * A successful Result can still carry a null payload when the reply omits it.
 */
@Serializable
data class AnalyticsResponse(val status: String = "", val message: String = "", val payload: AnalyticsPayload? = null)
