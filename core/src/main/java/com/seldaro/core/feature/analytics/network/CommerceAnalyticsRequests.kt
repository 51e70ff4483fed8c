/*
 * Request and response bodies for aggregated analytics: daily revenue and order series, customer
 * counts, orders per hour and top sellers. The list responses default their payload to an empty
 * list, while CustomerStatsResponse leaves a missing payload null.
 */
package com.seldaro.core.feature.analytics.network

import com.seldaro.core.feature.product.model.Product
import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsAggregationRequest(val businessId: String = "", val period: String = "")

@Serializable
data class PopularHoursRequest(val businessId: String = "")

@Serializable
data class TopSellersRequest(val businessId: String = "", val limit: Int = 10)

/** Revenue of one day (`yyyy-MM-dd`). */
@Serializable
data class RevenuePoint(val date: String = "", val revenue: Double = 0.0)

/** Orders of one day (`yyyy-MM-dd`). */
@Serializable
data class OrderPoint(val date: String = "", val count: Int = 0)

/**
 * Holds the same three counts as CustomerAnalytics but is a separate type, so neither type can
 * stand in for the other.
 */
@Serializable
data class CustomerStats(val totalCustomers: Int = 0, val newCustomers: Int = 0, val returningCustomers: Int = 0)

/** Orders placed in one hour of the day (0..23). */
@Serializable
data class HourBucket(val hour: Int = 0, val orderCount: Int = 0)

@Serializable
data class RevenueSeriesResponse(val status: String = "", val message: String = "", val payload: List<RevenuePoint> = emptyList())

@Serializable
data class OrderSeriesResponse(val status: String = "", val message: String = "", val payload: List<OrderPoint> = emptyList())

@Serializable
data class CustomerStatsResponse(val status: String = "", val message: String = "", val payload: CustomerStats? = null)

@Serializable
data class PopularHoursResponse(val status: String = "", val message: String = "", val payload: List<HourBucket> = emptyList())

/**
 * Top sellers arrive as full Product objects; TopSellersRequest's limit is 10 when left unset.
 */
@Serializable
data class TopSellersResponse(val status: String = "", val message: String = "", val payload: List<Product> = emptyList())
