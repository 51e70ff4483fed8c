/*
 * Runs three kinds of dashboard fetches (metrics, customer analytics and sales analytics) on a
 * background coroutine scope. Each fetch sets the repository to loading, clears its error message,
 * and builds a request from the business id, period, store id and optional date range. It then
 * passes the request to the network client along with a callback. The callback launches again in
 * the same scope to give the result to the matching repository process method.
 */
package com.seldaro.commerce.feature.analytics.handler

import com.seldaro.commerce.feature.analytics.network.DashboardAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.DashboardAnalyticsRequest
import com.seldaro.commerce.feature.analytics.repository.DashboardAnalyticsRepository
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/** Fetches dashboard metrics and analytics through [DashboardAnalyticsNetwork]. */
class DashboardAnalyticsHandler {

    companion object {
        /**
         * Labels exceptions that the scope's logging handler catches.
         */
        private const val TAG = "DashboardAnalyticsHandler"
        /** Shared instance resolved from the root Koin scope. */
        fun shared(): DashboardAnalyticsHandler =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    /**
     * Public, so callers can reach the repository that this handler fills.
     */
    val repository: DashboardAnalyticsRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    private val network: DashboardAnalyticsNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    /**
     * SupervisorJob means one failed fetch does not cancel other running fetches or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * The request takes its arguments by position in the order business id, period, start date,
     * end date, store id, which differs from the order of these parameters.
     */
    fun fetchMetrics(
        businessId: String,
        period: String = "THIS_MONTH",
        storeId: String = "",
        startDate: Long? = null,
        endDate: Long? = null,
    ) {
        // Returns at once and gives back no Job, so callers cannot wait for or cancel the fetch.
        scope.launch {
            // Loading is set and the old error is cleared before the request goes out.
            repository.emitIsLoading(true)
            repository.emitErrorMessage(null)

            DashboardAnalyticsRequest(
                businessId,
                period,
                startDate,
                endDate,
                storeId
            ).let {
                // The result is handed back into our own scope.
                network.getMetrics(it) { metrics ->
                    scope.launch { repository.processMetrics(metrics) }
                }
            }
        }
    }

    /**
     * Same flow as fetchMetrics, but the result goes to processCustomerAnalytics.
     */
    fun fetchCustomerAnalytics(
        businessId: String,
        period: String = "THIS_MONTH",
        storeId: String = "",
        startDate: Long? = null,
        endDate: Long? = null,
    ) {
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitErrorMessage(null)

            DashboardAnalyticsRequest(
                businessId,
                period,
                startDate,
                endDate,
                storeId
            ).let {
                network.getCustomerAnalytics(it) { analytics ->
                    scope.launch { repository.processCustomerAnalytics(analytics) }
                }
            }
        }
    }

    /**
     * Same flow as fetchMetrics, but the result goes to processSalesAnalytics.
     */
    fun fetchSalesAnalytics(
        businessId: String,
        period: String = "THIS_MONTH",
        storeId: String = "",
        startDate: Long? = null,
        endDate: Long? = null,
    ) {
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitErrorMessage(null)

            DashboardAnalyticsRequest(
                businessId,
                period,
                startDate,
                endDate,
                storeId
            ).let {
                network.getSalesAnalytics(it) { analytics ->
                    scope.launch { repository.processSalesAnalytics(analytics) }
                }
            }
        }
    }
}
