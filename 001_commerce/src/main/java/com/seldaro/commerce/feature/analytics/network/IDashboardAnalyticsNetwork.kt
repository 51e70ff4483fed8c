/*
 * Declares callback-based calls that fetch dashboard metrics, customer analytics and sales
 * analytics, each delivering a nullable result to its callback.
 */
package com.seldaro.commerce.feature.analytics.network

import com.seldaro.core.feature.analytics.model.CustomerAnalytics
import com.seldaro.core.feature.analytics.model.DashboardMetrics
import com.seldaro.core.feature.analytics.model.SalesAnalytics

/**
 * All three take the same request type, so one request can drive every dashboard call.
 */
interface IDashboardAnalyticsNetwork {
    fun getMetrics(request: DashboardAnalyticsRequest, onResult: (DashboardMetrics?) -> Unit)
    fun getCustomerAnalytics(request: DashboardAnalyticsRequest, onResult: (CustomerAnalytics?) -> Unit)
    fun getSalesAnalytics(request: DashboardAnalyticsRequest, onResult: (SalesAnalytics?) -> Unit)
}
