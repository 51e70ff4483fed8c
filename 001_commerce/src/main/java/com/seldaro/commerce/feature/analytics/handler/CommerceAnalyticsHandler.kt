/*
 * Wraps the callback-style analytics network calls so coroutines can await revenue, order,
 * customer, popular-hour and top-seller data for a business. Every method follows the same
 * pattern: it builds a request, passes a callback that completes a CompletableDeferred, then
 * suspends on await until that callback runs. No state is shared between calls beyond the injected
 * network instance.
 */
package com.seldaro.commerce.feature.analytics.handler

import com.seldaro.commerce.feature.analytics.network.CommerceAnalyticsNetwork
import com.seldaro.core.feature.analytics.network.AnalyticsAggregationRequest
import com.seldaro.core.feature.analytics.network.CustomerStats
import com.seldaro.core.feature.analytics.network.HourBucket
import com.seldaro.core.feature.analytics.network.OrderPoint
import com.seldaro.core.feature.analytics.network.PopularHoursRequest
import com.seldaro.core.feature.analytics.network.RevenuePoint
import com.seldaro.core.feature.analytics.network.TopSellersRequest
import com.seldaro.core.feature.product.model.Product
import kotlinx.coroutines.CompletableDeferred
import org.koin.mp.KoinPlatform

// Turns the callback-based network calls into suspending functions.
class CommerceAnalyticsHandler {

    /**
     * Resolved from Koin's root scope when the handler is constructed, so Koin must already be
     * started with a CommerceAnalyticsNetwork definition.
     */
    private val network: CommerceAnalyticsNetwork =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    /**
     * If the callback is never invoked, await keeps suspending until the calling coroutine is
     * cancelled; a second invocation is ignored because complete only succeeds once.
     */
    suspend fun revenue(businessId: String, period: String): List<RevenuePoint> {
        val deferred = CompletableDeferred<List<RevenuePoint>>()
        network.revenue(AnalyticsAggregationRequest(businessId, period)) { deferred.complete(it) }
        return deferred.await()
    }

    suspend fun orders(businessId: String, period: String): List<OrderPoint> {
        val deferred = CompletableDeferred<List<OrderPoint>>()
        network.orders(AnalyticsAggregationRequest(businessId, period)) { deferred.complete(it) }
        return deferred.await()
    }

    /**
     * Unlike the list methods, a null from the network is passed straight through to the caller.
     */
    suspend fun customers(businessId: String, period: String): CustomerStats? {
        val deferred = CompletableDeferred<CustomerStats?>()
        network.customers(AnalyticsAggregationRequest(businessId, period)) { deferred.complete(it) }
        return deferred.await()
    }

    suspend fun popularHours(businessId: String): List<HourBucket> {
        val deferred = CompletableDeferred<List<HourBucket>>()
        network.popularHours(PopularHoursRequest(businessId)) { deferred.complete(it) }
        return deferred.await()
    }

    suspend fun topSellers(businessId: String, limit: Int): List<Product> {
        val deferred = CompletableDeferred<List<Product>>()
        network.topSellers(TopSellersRequest(businessId, limit)) { deferred.complete(it) }
        return deferred.await()
    }

    companion object {
        /**
         * Whether this returns the same instance each time depends on how the handler is defined
         * in Koin.
         */
        fun shared(): CommerceAnalyticsHandler =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
}
