/*
 * Summary shapes for the dashboard; every field defaults to zero, so a field that the JSON leaves
 * out decodes as zero.
 */
package com.seldaro.core.feature.analytics.model

import kotlinx.serialization.Serializable

/** The dashboard's headline figures for a period. */
@Serializable
data class DashboardMetrics(
    val totalRevenue: Double = 0.0,
    val totalOrders: Int = 0,
    val averageOrderValue: Double = 0.0,
    val totalCustomers: Int = 0,
)

/**
 * Customer counts; nothing here derives one count from the others.
 */
@Serializable
data class CustomerAnalytics(
    val totalCustomers: Int = 0,
    val newCustomers: Int = 0,
    val returningCustomers: Int = 0,
)

@Serializable
data class SalesAnalytics(
    val totalSales: Double = 0.0,
    val orderCount: Int = 0,
    val averageOrderValue: Double = 0.0,
)
